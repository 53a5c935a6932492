package org.microemu.cldc.capture;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for a phone camera: MicroEmulator has none, so "capture://" URLs opened through the
 * connector give this player. Its view is a test card (a gradient with the time), painted over
 * the canvas it was given while that canvas is shown and the player runs; each snapshot is that
 * card as a 320x240 JPEG, made with the desktop's image library.
 */
public class Connection implements ConnectionImplementation
{
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException
	{
		return new Camera();
	}

	private static class Camera implements javax.microedition.io.Connection, Player, VideoControl, DisplayRepaintListener
	{
		private static final int WIDTH = 320;

		private static final int HEIGHT = 240;

		private int state = UNREALIZED;

		private boolean visible;

		private int x, y;

		/** The canvas the view is painted on. */
		private javax.microedition.lcdui.Canvas canvas;

		public void realize()
		{
			if (state == UNREALIZED)
			{
				state = REALIZED;
			}
		}

		public void prefetch()
		{
			realize();
			if (state == REALIZED)
			{
				state = PREFETCHED;
			}
		}

		public void start()
		{
			prefetch();
			// JSR-135 throws IllegalStateException on a closed player, but this stub starts even
			// after close.
			state = STARTED;
		}

		public void stop()
		{
			if (state == STARTED)
			{
				state = PREFETCHED;
			}
		}

		public void deallocate()
		{
			if (state != CLOSED && state != UNREALIZED)
			{
				state = REALIZED;
			}
		}

		public void close()
		{
			state = CLOSED;
			display().removeDisplayRepaintListener(this);
		}

		private static DisplayComponent display()
		{
			return DeviceImpl.getEmulatorContext().getDisplayComponent();
		}

		/** After each repaint of the phone's screen: the card over the canvas, while it runs and shows. */
		public void repaintInvoked(MutableImage screen)
		{
			if (state == STARTED && visible && canvas != null && screen instanceof J2SEMutableImage
					&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas)
			{
				Graphics2D g = (Graphics2D) ((J2SEMutableImage) screen).getImage().getGraphics();
				g.drawImage(card(), 0, 0, canvas.getWidth(), canvas.getHeight(), null);
				g.dispose();
			}
		}

		public long setMediaTime(long now)
		{
			return 0;
		}

		public long getMediaTime()
		{
			return TIME_UNKNOWN;
		}

		public int getState()
		{
			return state;
		}

		public long getDuration()
		{
			return TIME_UNKNOWN;
		}

		public String getContentType()
		{
			return "video/raw";
		}

		public void setLoopCount(int count)
		{
		}

		/**
		 * Listeners are ignored, so no player events are ever delivered, unlike in JSR-135.
		 */
		public void addPlayerListener(PlayerListener listener)
		{
		}

		public void removePlayerListener(PlayerListener listener)
		{
		}

		public Control[] getControls()
		{
			return new Control[] { this };
		}

		public Control getControl(String type)
		{
			return type.endsWith("VideoControl") ? this : null;
		}

		public Object initDisplayMode(int mode, Object arg)
		{
			if (arg instanceof javax.microedition.lcdui.Canvas)
			{
				canvas = (javax.microedition.lcdui.Canvas) arg;
				display().addDisplayRepaintListener(this);
			}
			return null;
		}

		public void setDisplayLocation(int x, int y)
		{
			this.x = x;
			this.y = y;
		}

		public int getDisplayX()
		{
			return x;
		}

		public int getDisplayY()
		{
			return y;
		}

		public void setVisible(boolean visible)
		{
			this.visible = visible;
		}

		/**
		 * Size and full-screen requests are ignored: the display size stays 320x240, and the card
		 * is drawn over the whole canvas rather than at the set location.
		 */
		public void setDisplaySize(int width, int height)
		{
		}

		public void setDisplayFullScreen(boolean fullScreenMode)
		{
		}

		public int getSourceWidth()
		{
			return WIDTH;
		}

		public int getSourceHeight()
		{
			return HEIGHT;
		}

		public int getDisplayWidth()
		{
			return WIDTH;
		}

		public int getDisplayHeight()
		{
			return HEIGHT;
		}

		/**
		 * imageType is ignored and the result is always JPEG, whereas JSR-135 picks the encoding
		 * from it.
		 */
		public byte[] getSnapshot(String imageType) throws MediaException
		{
			if (state == CLOSED || state == UNREALIZED)
			{
				throw new MediaException("camera not realized");
			}

			BufferedImage image = card();
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try
			{
				ImageIO.write(image, "jpg", out);
			}
			catch (IOException e)
			{
				throw new MediaException(e.toString());
			}

			return out.toByteArray();
		}

		private static BufferedImage card()
		{
			BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setPaint(new GradientPaint(0, 0, new Color(0x3060a0), WIDTH, HEIGHT, new Color(0xf0c040)));
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Color.WHITE);
			g.drawString("camera stand-in " + new Date(), 10, HEIGHT / 2);
			g.dispose();
			return image;
		}
	}
}
