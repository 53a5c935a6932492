package com.ralnerex.messenger;

import app.ui.MainCanvas;
import app.ui.Static;

import lib.Display;
import lib.MIDlet;

/**
 * The messenger as the launcher hosts it: shows the one MainCanvas, which starts everything else.
 */
public final class AppMIDlet extends MIDlet {

    private static AppMIDlet instance;

    private MainCanvas canvas;

    static {
        Static.regClass(3);
        cinitclone();
    }

    public AppMIDlet() {
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        } else {
            canvas.resume();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (MessengerApp.isCreated()) {
            MessengerApp.getInstance().requestExit();
        }
    }

    /**
     * Ends the messenger and hands control back to the launcher.
     */
    public void requestExit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void cinitclone() {
    }

    public static void clears() {
        instance = null;
    }
}
