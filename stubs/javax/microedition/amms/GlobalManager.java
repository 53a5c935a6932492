package javax.microedition.amms;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-234 image post-processing API, which MicroEmulator lacks. Its processor
 * really decodes the input with the desktop's image library, scales it to the target size and
 * writes it as JPEG at the set quality. One object serves as the processor and both controls.
 */
public class GlobalManager
{
	public static MediaProcessor createMediaProcessor(String contentType) throws MediaException
	{
		if (!"image/jpeg".equals(contentType))
		{
			throw new MediaException("unsupported: " + contentType);
		}

		return new Processor();
	}

	private static class Processor implements MediaProcessor, ImageFormatControl, ImageTransformControl
	{
		private BufferedImage source;

		private OutputStream output;

		private int quality = 80;

		private int targetWidth;

		private int targetHeight;

		public void setInput(InputStream input, int length) throws MediaException
		{
			try
			{
				source = ImageIO.read(input);
			}
			catch (IOException e)
			{
				throw new MediaException(e.toString());
			}

			if (source == null)
			{
				throw new MediaException("not an image");
			}

			targetWidth = source.getWidth();
			targetHeight = source.getHeight();
		}

		public void setOutput(OutputStream output)
		{
			this.output = output;
		}

		public void complete() throws MediaException
		{
			BufferedImage target = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
			target.createGraphics().drawImage(
					source.getScaledInstance(targetWidth, targetHeight, java.awt.Image.SCALE_SMOOTH), 0, 0, null);

			try
			{
				Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
				ImageWriter writer = (ImageWriter) writers.next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality / 100f);
				ImageOutputStream out = ImageIO.createImageOutputStream(output);
				writer.setOutput(out);
				writer.write(null, new IIOImage(target, null, null), param);
				out.close();
				writer.dispose();
			}
			catch (IOException e)
			{
				throw new MediaException(e.toString());
			}
		}

		public Control getControl(String type)
		{
			return type.endsWith("ImageFormatControl") || type.endsWith("ImageTransformControl") ? this : null;
		}

		public Control[] getControls()
		{
			return new Control[] { this };
		}

		/**
		 * The format is ignored and the output is always JPEG, whereas JSR-234 uses setFormat to
		 * pick the output format.
		 */
		public void setFormat(String format)
		{
		}

		public void setParameter(String parameter, String value)
		{
		}

		public int setParameter(String parameter, int value)
		{
			if ("quality".equals(parameter))
			{
				quality = Math.max(1, Math.min(100, value));
			}

			// The requested value is returned even when it was clamped, whereas JSR-234 returns
			// the value actually set.
			return value;
		}

		public int getSourceWidth()
		{
			return source.getWidth();
		}

		public int getSourceHeight()
		{
			return source.getHeight();
		}

		/**
		 * Rotation is ignored in this stub, whereas JSR-234 rotates the target image.
		 */
		public void setTargetSize(int width, int height, int rotation)
		{
			targetWidth = width;
			targetHeight = height;
		}
	}
}
