/*
 * Runs FileBrowser.loadEntriesFor for one browser and node on its own thread.
 */
package app.ui;

public final class BrowseThread extends Thread {
	private final FileBrowser loader;
	private final FileNode request;

	BrowseThread(FileBrowser loader, FileNode request) {
		this.loader = loader;
		this.request = request;
	}

	public final void run() {
		FileBrowser.loadEntriesFor(loader, request);
	}
}
