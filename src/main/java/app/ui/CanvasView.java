package app.ui;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;

import lib.Canvas;

public final class CanvasView extends Canvas
{
    CanvasView(CameraPanel host)
    {
        // full screen, as the messenger's canvas: the soft keys come here as keys
        setFullScreenMode(true);
    }

    /**
     * This view draws nothing of its own.
     */
    protected final void PAINT(Graphics g)
    {
    }

    /**
     * Keys go to the messenger's canvas, where the camera screen's soft keys capture or go back.
     */
    protected final void leyPressed(int keyCode)
    {
        MessengerApp.getInstance().getDisplay().leyPressed(keyCode);
    }

    protected final void leyReleased(int keyCode)
    {
        MessengerApp.getInstance().getDisplay().leyReleased(keyCode);
    }
}
