package app.ui;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;

public final class CanvasView extends Canvas
{
    CanvasView(AppHost host)
    {
    }

    /**
     * This view draws nothing of its own.
     */
    protected final void PAINT(Graphics g)
    {
    }
}
