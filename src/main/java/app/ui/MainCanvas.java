/*
 * Drives the whole app from one full-screen canvas. A run thread repaints and advances the model
 * at a fixed frame delay, while the event thread feeds in pointer and key input. States 0 and 1
 * show the splash through numbered paint steps while a WorkerThread is started. State 2 hands
 * painting, input and updates to the screen manager. Volatile flags shared by the two threads
 * carry pause, recent input and the blank-screen timeout after 30 idle seconds.
 */
package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import lib.Alert;
import lib.AlertType;
import lib.Canvas;
import lib.Display;

public final class MainCanvas extends Canvas implements Runnable {
	private int lastBannerRefresh = 0;
	private volatile boolean paused = false;
    /**
     * Set by every input event and cleared by the run loop, which blanks the screen when it stays
     * false for over 30 seconds.
     */
    private volatile boolean inputActive = true;
    private volatile boolean timedOut = false;

	private static int screenWidth;
	private static int screenHeight;
	private static boolean pointerSupported;

	/**
	 * Milliseconds since construction, refreshed on each loop pass; tick and the splash timing
	 * read it.
	 */
	private static int elapsedMillis;
	private long startTime;
	private long pageStartTime;
	private int state;
	private int paintStep;
	private SplashScreen splash;
	private int frameDelay;
	private Desktop gameScreen;

	private MessengerApp app;
	private Thread runThread = null;

	static {
		Static.regClass(18);
		cinitclone();
	}

	public MainCanvas() {
		setFullScreenMode(true);
		startTime = System.currentTimeMillis();
		frameDelay = 200;
		pointerSupported = this.hasPointerEvents();
	}

	protected final void pointerPressed(final int x, final int y) {
	    inputActive = true;
	    // Input while blanked only sets inputActive to wake the screen; the event itself is
	    // dropped.
	    if (timedOut)
            return;
		if ((state == 2) && (gameScreen != null)) {
		    // Codes 1, 2 and 3 mark press, drag and release for the screen manager.
		    gameScreen.pointerEvent(x, y, 1);
		}
	}

	protected final void pointerDragged(final int x, final int y) {
        inputActive = true;
        if (timedOut)
            return;
		if ((state == 2) && (gameScreen != null)) {
            gameScreen.pointerEvent(x, y, 2);
		}
	}

	protected final void pointerReleased(final int x, final int y) {
        inputActive = true;
        if (timedOut)
            return;
		if ((state == 2) && (gameScreen != null)) {
		    gameScreen.pointerEvent(x, y, 3);
		}
	}
	
	protected final void keyRepeated(final int keyCode) {
		leyPressed(keyCode);
	}

	protected final void leyPressed(final int keyCode) {
        inputActive = true;
        if (timedOut)
            return;
		// Only negative key codes are mapped to a game action; others, and codes the device
		// rejects, pass Integer.MAX_VALUE.
		if ((state == 2) && (gameScreen != null) && !app.isExitRequested()) {
			int gameAction = Integer.MAX_VALUE;
			if (keyCode < 0) {
				try {
					gameAction = getGameAction(keyCode);
				} catch (IllegalArgumentException exp) {
					gameAction = Integer.MAX_VALUE;
				}
			}
			gameScreen.onKeyEvent(keyCode, gameAction);
		}
	}

	protected final void leyReleased(final int keyCode) {
			if ((state == 2) && (gameScreen != null) && !app.isExitRequested()) {
				if (keyCode < 0) {
					try {
						getGameAction(keyCode);
					} catch (IllegalArgumentException exp) {
					}
				}
			}
	}

	/**
	 * Clearing the registered thread makes the running loop exit at its next check.
	 */
	protected final synchronized void hideNotify() {
		runThread = null;
	}

	protected final synchronized void showNotify() {
	    inputActive = true;
	    
		// A thread is started only if none is registered, so repeated show calls do not stack
		// loops.
		if (runThread == null) {
			runThread = new Thread(this);
			runThread.start();
		}
		if (gameScreen != null) {
			gameScreen.showNotify();
		}
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	private synchronized Thread getRunThread() {
		return runThread;
	}

	private synchronized void clearRunThread() {
		runThread = null;
	}

	/**
	 * Runs while this thread is still the registered one and no exit is requested, nor the app
	 * dropped by showOutOfMemory; state 0 ignores both. Frames keep a frameDelay cadence with sleeps of at least 10 ms. When behind,
	 * lastFrame resyncs to now so missed frames are not replayed.
	 */
	public final void run() {
        long lastFrame = System.currentTimeMillis();
        long lastActive = lastFrame;
        boolean pauseWorkaround = false;

        while (((state == 0) || ((null != app) && !app.isExitRequested()))
                && (Thread.currentThread() == getRunThread())) {
            if (!paused && !timedOut) {
                pauseWorkaround = false;
                repaint();
                tick();
            } else if (!pauseWorkaround && (pauseWorkaround = true)) {
                repaint();
                tick();
            }

            final long now = System.currentTimeMillis();

            elapsedMillis = (int)(now - startTime);
            // Time left in this frame: with delay 200, lastFrame 1000 and now 1150 it sleeps 50 ms
            // and lastFrame becomes 1200; anything below 10 sleeps 10.
            long logicTime = lastFrame + frameDelay - now;
            if (logicTime > 0) {
                if (logicTime < 10)
                    logicTime = 10;

                try {
                    Thread.sleep(logicTime);
                }
                catch (InterruptedException e) {}

                lastFrame += frameDelay;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                lastFrame = now;
            }

            // Blank the screen after 30 seconds without input
            if (inputActive) {
                lastActive = now;
                timedOut = false;
                inputActive = false;
            } else {                
                long elapsed = now - lastActive;
                if (elapsed > 30000) {
                    timedOut = true;
                }
            }
        }
		// Passes an exit request on to the MIDlet once the loop ends; after showOutOfMemory app is
		// null, so nothing is requested.
		if ((null != app) && app.isExitRequested()) {
			AppMIDlet.getInstance().requestExit();
		}
	}

	private void tick() {
		if (state == 2) {
			// lastBannerRefresh starts at 0, so the first banner refresh comes after 15 seconds
			// and later ones after each further 15.
			if (elapsedMillis - lastBannerRefresh > 15000) {
				lastBannerRefresh = elapsedMillis;
				app.getPopup().refreshBanners();
			}
			gameScreen.update();
		}
	}

	protected final void PAINT(final Graphics g) {
		if ((state == 0) || (state == 1)) {
			// paintStep counts paint calls: step 1 reads the screen size, step 2 builds the
			// splash, step 3 starts the WorkerThread, and later steps repaint the splash.
			switch (paintStep) {
			case 0:
				break;
			case 1:
				screenWidth = getWidth();
				screenHeight = getHeight();
				break;
			case 2:
				splash = new SplashScreen();
				splash.setStatusText("Memuat Chatline...");
				pageStartTime = elapsedMillis;
				splash.PAINT(g);
				break;
			case 3:
				state = 0;
				new WorkerThread(this).start();
				// falls through
			default:
				splash.PAINT(g);				
				// Once state is 1, the splash stays until at least 500 ms have passed since it
				// first appeared, and then state 2 takes over.
				if (state == 1) {
					long elapsed = elapsedMillis - pageStartTime;
				    if (elapsed >= 500) {
				        state = 2;
				        splash = null;
					}
				}
			}
			paintStep++;
		} else if (timedOut) {
		    
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
		} else {
            gameScreen.PAINT(g);
		}
	}

	/**
	 * Drops the app, the run thread and the screen so memory can be reclaimed, then shows an alert
	 * with no timeout whose Exit and Download commands go to OomDialogListener. Device info is
	 * loaded if missing so the message can name the phone and build.
	 */
	public final void showOutOfMemory() {
		final String subject = "Out of Memory";
		app = null;
		MessengerApp.release();
		clearRunThread();
		gameScreen = null;
		System.gc();
		Theme theme = Theme.getInstance();
		if (theme.getProperty("device") == null) {
			theme.loadDeviceInfo();
		}
		String message1 = "Your phone does not have enough memory to continue."
				+ " Please report this to Chatline at this address: feedback@chatline.example, so we can"
				+ " fix this issue. Please make sure to include the following"
				+ " information: \nPhone type: " + theme.getProperty("device")
				+ ", build: " + theme.getProperty("build") + "\n"
				+ "For now, you can download the previous version.";

		Alert alert = new Alert(subject, message1, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		final Command close = new Command("Exit", Command.EXIT, 1);
		alert.addCommand(close);
		final Command download = new Command("Download", Command.OK, 1);
		alert.addCommand(download);

		alert.setCommandListener(new OomDialogListener(this, close, download));
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(alert);
		state = 1;
	}
	
	public static int getElapsedMillis() {
		return elapsedMillis;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static boolean isPointerSupported()
	{
		return pointerSupported;
	}

	protected final void sizeChanged(final int width, final int height) {
		screenWidth = width;
		screenHeight = height;

		if (gameScreen != null) {
			gameScreen.update();
		}
	}

	/**
	 * Binds the config to the MIDlet and loads the language file named by the first two locale
	 * letters, with en.txt as fallback. It sets the frame delay from fps, so 20 gives 50 ms, then
	 * creates the app and its screen manager. Running out of memory here shows the error alert
	 * instead of reaching state 1.
	 */
	static void initApp(MainCanvas parent) {
		try {
			AppConfig.getInstance().setMidlet(AppMIDlet.getInstance());
			
			Theme theme = Theme.getInstance();
			String locale = Theme.getLocale();
			String lang = locale.substring(0, 2).toLowerCase();
			if (! theme.load(lang + ".txt", false)) {
				theme.load("en.txt", false);
			}
			theme.load("language.txt", true);
			theme.init();
			parent.frameDelay = 1000 / Integer.parseInt(theme.getProperty("fps"));
			
			parent.app = MessengerApp.create(parent);
			parent.gameScreen = parent.app.getScreenManager();
			
		} catch (OutOfMemoryError e) {
			parent.showOutOfMemory();
			return;
		}
        // transition to the game screen after 500 milliseconds
        parent.state = 1;
	}

	/**
	 * -1 marks the size as unknown until paint step 1 or sizeChanged sets it.
	 */
	public static void cinitclone() {
		screenWidth = -1;
		screenHeight = -1;
	}

	public static void clears() {
		screenWidth = 0;
		screenHeight = 0;
		pointerSupported = false;
		elapsedMillis = 0;
	}
}
