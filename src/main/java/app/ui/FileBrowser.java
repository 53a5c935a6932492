/*
 * Browses the device file system as a tree of FileNode directories and image files, and hands
 * listings and picked images to registered listeners. The single instance, made lazily by
 * getInstance, lists the storage roots on creation, then walks to the photo directory from
 * settings or the system one. browse and loadThumbnail start worker threads, which reach the
 * private loading code through the package-level static helpers; listeners then get showFiles or
 * onImageReceived. Each directory listed becomes current and, below the roots, is saved to
 * settings.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ActionController;
import com.ralnerex.messenger.Config;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

import lib.Connector;

public final class FileBrowser {
	private static FileBrowser instance;
	private final FileNode rootDir;
	private final Vector listeners;
	private FileNode currentDir;
	private final Config settings;

	static {
		Static.regClass(17);
		cinitclone();
	}
	
	/**
	 * The instance is built on first use; after clears the next call builds a fresh tree.
	 */
	public static final FileBrowser getInstance() {
		if (instance == null) {
			instance = new FileBrowser();
		}
		return instance;
	}
	
	private FileBrowser() {
		settings = MessengerApp.getInstance().getSettings();
		rootDir = new FileNode(null, "", 0);
		listeners = new Vector();
		// Roots are listed first so initPhotoDir can match its first path segment against them.
		loadEntries(null);
		initPhotoDir();
	}
	
	private void initPhotoDir() {
		try {
			String photoDir = settings.getPhotoDir();
			if (null == photoDir)  {
				// Fall back to the system photo directory
				photoDir = System.getProperty("fileconn.dir.photos");
			}
			
			if ((null != photoDir) && !photoDir.equals("") && 
					photoDir.startsWith("file:///")) {
				FileNode node = null;
				photoDir = photoDir.substring(
						"file:///".length());
				
				if (!photoDir.endsWith("/")) {
					photoDir += "/";
				}
				String dirName;
				int pos;
				while (-1 != (pos = photoDir.indexOf("/"))) {
					dirName = photoDir.substring(
							0, pos  + 1);
					photoDir = photoDir.substring(pos  + 1);
					
					if (null == node) {
						node = findRoot(dirName);
					} else {
						node = addEntry(node, dirName);
					}
					node.markStale(true);
				}
				
				setCurrentDir(node);
			}
		} catch (Exception exp) {
		}
	}
	
	/**
	 * Matches a root by case-insensitive name, so "e:/" finds "E:/"; returns null when no root
	 * matches.
	 */
	private FileNode findRoot(String name) {
		Enumeration children = rootDir.elements();
		FileNode child;
		while (children.hasMoreElements()) {
			child = (FileNode) children.nextElement();
			
			if (name.toLowerCase().equals(child.getName().toLowerCase())) {
				// Match
				return child;
			}
		}
		return null;
	}

	public final void addListener(final ActionController listener) {
		// A listener already present by equals is not added again, so it is notified once per
		// event.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 * True only when the theme's fileexplorer property is "1" and both file connection classes
	 * load on this device.
	 */
	public static boolean isSupported() {
		if (Theme.getInstance().getProperty("fileexplorer").equals("1")) {
			try {
				Class.forName("javax.microedition.io.file.FileConnection");
				Class.forName("javax.microedition.io.file.FileSystemRegistry");
			} catch (ClassNotFoundException e) {
				return false;
			}
			return true;
		}
		return false;

	}

	/**
	 * Starts a BrowseThread for dir and returns without waiting for it.
	 */
	public final void browse(final FileNode dir) {
		new BrowseThread(this, dir).start();
	}

	/**
	 * Lists the children of node, or the storage roots when node is null, then makes it current
	 * and calls showFiles on every listener. A stale node is reset first, and a node that already
	 * reports loaded is shown without listing it again. Listing errors are swallowed, so listeners
	 * still get whatever children were added. When file access is unsupported it returns before
	 * any of this, with no notification.
	 */
	private void loadEntries(FileNode node) {
		if (!isSupported()) {
			return;
		}
		
		if (null != node) {
			if (node.isStale()) {
				node.reset();
			}
		}
		if ((null == node) || !node.isLoaded()) {
			Enumeration entries = null;

			FileConnection connection = null;
			boolean isNokia = false;
			try {
				if (null == node) {
					entries = FileSystemRegistry.listRoots();
					node = rootDir;
					
					isNokia = Theme.getInstance().getProperty("device").startsWith("nokia");
				} else {
					final String url = node.toUrl();
					connection = (FileConnection) Connector.open(url, 1);
					
					// Only a path ending in a slash is listed as a directory; a file node gets no
					// entries.
					if (url.endsWith("/")) {
						entries = connection.list();
					}
				}
				String entryPath;
				if (null != entries) {
					while (entries.hasMoreElements()) {
						entryPath = (String) entries.nextElement();
						// On Nokia devices only the drive roots are listed
						if (!isNokia || entryPath.endsWith(":/")) {
							addEntry(node, entryPath);
						}
					}
				}
			} catch (final Exception e) {
			} finally {
				if (null != connection) {
					try {
						connection.close();
					} catch (Exception e) {
					}
				}
			}
		}
		final FileNode dir = node;
		setCurrentDir(dir);
		
		for (int i = 0; i < listeners.size(); i++) {
			((ActionController) listeners.elementAt(i)).showFiles(dir);
		}
	}

	/**
	 * Picks the node type from the suffix, ignoring case: jpg or jpeg 1, gif 2, png 3, and a
	 * trailing slash 0. Anything else, such as song.mp3, is not added and gives null. The check
	 * has no dot, so a name like xpng also counts as png.
	 */
	private static FileNode addEntry(final FileNode node, String entryPath) {
		final int type;
		if (entryPath.toLowerCase().endsWith("jpg")
				|| entryPath.toLowerCase().endsWith("jpeg")) {
			type = 1;
		} else if (entryPath.toLowerCase().endsWith("png")) {
			type = 3;
		} else if (entryPath.toLowerCase().endsWith("gif")) {
			type = 2;
		} else if (entryPath.endsWith("/")) {
			type = 0;
		} else {
			type = -1;
		}

		if (type != -1) {
			final FileNode child = new FileNode(node, entryPath, type);
			node.addChild(child);
			return child;
		}
		return null;
	}

	public final void loadThumbnail(final FileNode node) {
		new ImageDecodeThread(this, node).start();
	}

	/**
	 * Returns the whole file, a resized JPEG, or null on any error. Files of 512,000,000 bytes or
	 * more always go through resizeImage, and so do files above maxSize except on S60 devices.
	 * With maxSize 100000, a 250000-byte file is resized on other devices but read whole on S60.
	 */
	private byte[] readFileBytes(final FileNode node, final int maxSize) {
		FileConnection connection = null;
		InputStream inputStream = null;
		byte[] imageBytes = null;
		try {
			connection = (FileConnection) Connector.open(node.toUrl(), 1);
			final int fileSize = (int) connection.fileSize();
			final boolean isS60 = Theme.getInstance().getProperty("series").startsWith("S60");
			if (fileSize >= (512 * 1000 * 1000)
					|| (!isS60 && fileSize > maxSize)) {
				// Too large, resize
				imageBytes = resizeImage(inputStream = connection.openInputStream(), fileSize);
			} else {
				inputStream = connection.openInputStream();
				imageBytes = new byte[fileSize];
				new DataInputStream(inputStream).readFully(imageBytes);

			}
		} catch (final Exception e) {
			// a file that ends early gives no partly filled bytes
			imageBytes = null;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (final IOException e) {
				}
			}
			if (null != connection) {
				try {
					connection.close();
				} catch (final IOException e) {
				}
			}
		}
		return imageBytes;
	}

	private static byte[] resizeImage(final InputStream inputStream,
			final int imageLen) {
		// Resizing needs the device to report both image encoding and post-processing support;
		// otherwise the result is null.
		final String amms = System.getProperty("supports.mediacapabilities");
		byte[] resized = null;
		final int maxDimension = 300;

		if (amms.indexOf("imageencoding") != -1
				&& amms.indexOf("imagepostprocessing") != -1) {
			ByteArrayOutputStream outputStream = null;

			// Any Throwable inside, errors included, is caught and leaves the result null unless
			// the bytes were already taken.
			try {
				outputStream = new ByteArrayOutputStream();

				final MediaProcessor processor = GlobalManager
						.createMediaProcessor("image/jpeg");

				processor.setInput(inputStream, imageLen);
				processor.setOutput(outputStream);
				final ImageFormatControl imageFormat = (ImageFormatControl) processor
						.getControl("javax.microedition.amms.control.ImageFormatControl");
				imageFormat.setFormat("image/jpeg");
				imageFormat.setParameter("version type", "JPEG");
				imageFormat.setParameter("quality", 70);

				final ImageTransformControl transform = (ImageTransformControl) processor
						.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
				// An image within 300 pixels in both directions is never encoded, so the result
				// stays null.
				final int width = transform.getSourceWidth();
				final int height = transform.getSourceHeight();
				// Only images larger than the maximum dimension are scaled down
				if (width > maxDimension || height > maxDimension) {
					int newWidth = maxDimension;
					int newHeight = maxDimension;

					// The longer side becomes 300 and the other keeps the ratio by integer
					// division, so 1200x900 gives 300x225 and 600x800 gives 225x300.
					if (width > height) {
						newHeight = height * maxDimension / width;
					} else {
						newWidth = width * maxDimension / height;
					}
					transform.setTargetSize(newWidth, newHeight, 0);
					// Convert to jpeg and get image
					processor.complete();
					resized = outputStream.toByteArray();
				}

			} catch (final Throwable e) {
			} finally {
				try {
					outputStream.close();
				} catch (final IOException e) {
				}
			}
		}
		return resized;
	}

    public final FileNode getCurrentDir()
    {
        return currentDir == null ? rootDir : currentDir;
    }

	/**
	 * A null dir clears the saved photo directory; a root, having no parent, is made current but
	 * not saved.
	 */
	private void setCurrentDir(final FileNode dir) {
		currentDir = dir;
		if (null == dir) {
			settings.setPhotoDir(null);
		} else if (null != dir.getParent()) {
			settings.setPhotoDir(dir.toUrl());
		}
	}

	/**
	 * These package-level entry points let the worker threads reach the private loading and
	 * reading code.
	 */
	static void loadEntriesFor(FileBrowser browser, FileNode dir) {
		browser.loadEntries(dir);
	}

	static byte[] readFileBytesFor(FileBrowser browser, FileNode node, int maxSize) {
		return browser.readFileBytes(node, maxSize);
	}

	/**
	 * Walks JPEG segments after the FF D8 start until a frame marker (C0 to CF but C4, C8 and CC;
	 * C2 for a progressive JPEG). Its payload is one precision byte, then big-endian height and
	 * width. Other segments are skipped by their length, which counts its own two bytes. The
	 * result compares the pixel count with the limit, e.g. 640x480 = 307200; without a frame
	 * marker the size is unknown and over the limit.
	 */
	static boolean isJpegWithinLimit(FileBrowser browser, byte[] file, int maxImageSize) {
        try {
            // Check marker bytes FF D8 to see if the stream is JPEG
            if (((int)file[0] & 255) != 255 || ((int)file[1] & 255) != 216)
                return false;

            // Iterate through the JPEG headers until we find width/height
            int offset = 2;
            int height = Integer.MAX_VALUE;
            int width = Integer.MAX_VALUE;
            // Stops at the first byte that is not FF, leaving width and height at MAX_VALUE.
            while (((int)file[offset++] & 255) == 255)
            {
                int marker = ((int)file[offset++] & 255);
                int length =
                      ((int)file[offset++] & 255) << 8
                    | ((int)file[offset++] & 255);
                if (marker >= 192 && marker <= 207 && marker != 196 && marker != 200 && marker != 204)
                {
                    offset++;
                    height =
                          (((int)file[offset++] & 255) << 8)
                        | ((int)file[offset++] & 255);
                    width =
                          (((int)file[offset++] & 255) << 8)
                        | ((int)file[offset++] & 255);
                    break;
                }
                // A segment of length 16 moves offset 14 more, onto the byte where the next marker
                // should start.
                offset += length - 2;
            }

            // The long product cannot overflow: an unknown size gives MAX_VALUE squared, above any
            // int limit, so the result is false.
            return (long) width * height <= maxImageSize;
        } catch (ArrayIndexOutOfBoundsException e) {
            // an empty or cut-off file ends before its size: it is not taken
            return false;
        }
    }

	static void notifyImageLoaded(FileBrowser browser, byte[] file, Image thumb) {
        // Frees memory before each listener receives the file bytes and thumbnail.
        System.gc();
		for (int i = 0; i < browser.listeners.size(); i++) {
			((ActionController) browser.listeners.elementAt(i)).onImageReceived(file, thumb);
		}		
	}

	public static void cinitclone() {
	}

	public static void clears() {
		instance = null;
	}
}
