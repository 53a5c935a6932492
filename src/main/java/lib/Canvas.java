package lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A hosted program's canvas. The program paints in PAINT and gets keys in leyPressed and
 * leyReleased; the launcher's background image is drawn over each frame. Holding the minimize key
 * (menukey) for waittime ms returns to the launcher, holding the screenshot key (screenshotKey) for
 * screenshotTime ms saves the screen as a PNG under savepath; a shorter press of either reaches the
 * program on release.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas
{
	public static int menukey = KEY_STAR;

	public static long waittime = 500;

	public static int screenshotKey = -10;

	public static long screenshotTime = 200;

	public static int savelevel = 1;

	public static String savepath = "file:///E:/";

	public static Image image;

	public static Image buff;

	private static int[] crcTable;

	/** Bits not yet written by the compressor, and how many. */
	private static int bits;

	private static int bitCount;

	/** The minimize or screenshot key that is down and not yet acted on, or 0. */
	private int heldKey;

	/** Counts presses, so a timer only acts on the press that started it. */
	private int pressCount;

	protected abstract void PAINT(Graphics g);

	protected void leyPressed(int keyCode)
	{
	}

	protected void leyReleased(int keyCode)
	{
	}

	protected final void paint(Graphics g)
	{
		PAINT(g);

		if (image != null)
		{
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void keyPressed(final int keyCode)
	{
		if (keyCode != menukey && keyCode != screenshotKey)
		{
			leyPressed(keyCode);
			return;
		}

		final int press = ++pressCount;
		heldKey = keyCode;

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(keyCode == menukey ? waittime : screenshotTime);
				}
				catch (InterruptedException e)
				{
				}

				if (heldKey != keyCode || pressCount != press)
				{
					return;
				}

				heldKey = 0;

				if (keyCode == menukey)
				{
					Display.mc.pause();
				}
				else
				{
					screenshot();
				}
			}
		}).start();
	}

	protected final void keyReleased(int keyCode)
	{
		if (keyCode != menukey && keyCode != screenshotKey)
		{
			leyReleased(keyCode);
			return;
		}

		if (heldKey == keyCode)
		{
			heldKey = 0;
			leyPressed(keyCode);
			leyReleased(keyCode);
		}
	}

	private void screenshot()
	{
		try
		{
			int width = getWidth();
			int height = getHeight();

			if (buff == null || buff.getWidth() != width || buff.getHeight() != height)
			{
				buff = Image.createImage(width, height);
			}

			paint(buff.getGraphics());
			int[] pixels = new int[width * height];
			buff.getRGB(pixels, 0, width, 0, 0, width, height);

			FileConnection file = (FileConnection) javax.microedition.io.Connector.open(savepath
					+ System.currentTimeMillis() + ".png");

			if (!file.exists())
			{
				file.create();
			}

			OutputStream out = file.openOutputStream();
			out.write(encodePng(pixels, width, height));
			out.close();
			file.close();
		}
		catch (Throwable e)
		{
			Display.mc.showError(e, this);
		}
	}

	/**
	 * An 8-bit RGB PNG. Its image data is compressed at savelevel: 0 stores it, a higher level
	 * looks at more earlier matches.
	 */
	static byte[] encodePng(int[] pixels, int width, int height) throws IOException
	{
		byte[] raw = new byte[(width * 3 + 1) * height];
		int pos = 0;

		for (int y = 0; y < height; y++)
		{
			raw[pos++] = 0;

			for (int x = 0; x < width; x++)
			{
				int p = pixels[y * width + x];
				raw[pos++] = (byte) (p >> 16);
				raw[pos++] = (byte) (p >> 8);
				raw[pos++] = (byte) p;
			}
		}

		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		zlib.write(0x78);
		zlib.write(0x01);
		int a = 1;
		int b = 0;

		for (int i = 0; i < raw.length; i++)
		{
			a = (a + (raw[i] & 0xFF)) % 65521;
			b = (b + a) % 65521;
		}

		if (savelevel > 0)
		{
			deflate(raw, savelevel, zlib);
		}
		else
		{
			for (int off = 0; off < raw.length || off == 0; off += 65535)
			{
				int len = Math.min(65535, raw.length - off);
				zlib.write(off + len >= raw.length ? 1 : 0);
				zlib.write(len);
				zlib.write(len >> 8);
				zlib.write(~len);
				zlib.write(~len >> 8);
				zlib.write(raw, off, len);
			}
		}

		int adler = b << 16 | a;
		zlib.write(adler >>> 24);
		zlib.write(adler >> 16);
		zlib.write(adler >> 8);
		zlib.write(adler);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		// bit depth 8, colour type 2 (RGB), deflate, no filter method, no interlace
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", zlib.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		out.flush();
		return png.toByteArray();
	}

	/**
	 * One deflate block with the fixed Huffman codes; each position is matched against up to
	 * level earlier positions with the same three bytes, within the last 32 KB.
	 */
	private static void deflate(byte[] data, int level, ByteArrayOutputStream out)
	{
		int[] lengthBase = new int[29];
		int[] distanceBase = new int[30];

		for (int i = 0, base = 3; i < 28; base += 1 << extraBits(i, 8, 4), i++)
		{
			lengthBase[i] = base;
		}

		lengthBase[28] = 258;

		for (int i = 0, base = 1; i < 30; base += 1 << extraBits(i, 4, 2), i++)
		{
			distanceBase[i] = base;
		}

		int[] head = new int[1 << 15];
		int[] prev = new int[1 << 15];
		bits = 0;
		bitCount = 0;
		putBits(out, 3, 3); // last block, fixed codes

		for (int i = 0; i < data.length;)
		{
			int best = 0;
			int distance = 0;

			if (i + 2 < data.length)
			{
				int hash = ((data[i] & 0xFF) << 10 ^ (data[i + 1] & 0xFF) << 5 ^ (data[i + 2] & 0xFF)) & 0x7FFF;
				int candidate = head[hash] - 1;

				for (int tries = level; candidate >= 0 && i - candidate <= 32768 && tries > 0; tries--)
				{
					int len = 0;

					while (len < 258 && i + len < data.length && data[candidate + len] == data[i + len])
					{
						len++;
					}

					if (len > best)
					{
						best = len;
						distance = i - candidate;
					}

					candidate = prev[candidate & 0x7FFF] - 1;
				}

				prev[i & 0x7FFF] = head[hash];
				head[hash] = i + 1;
			}

			if (best < 3)
			{
				putSymbol(out, data[i++] & 0xFF);
				continue;
			}

			int code = 28;

			while (lengthBase[code] > best)
			{
				code--;
			}

			putSymbol(out, 257 + code);
			putBits(out, best - lengthBase[code], code == 28 ? 0 : extraBits(code, 8, 4));
			code = 29;

			while (distanceBase[code] > distance)
			{
				code--;
			}

			putCode(out, code, 5);
			putBits(out, distance - distanceBase[code], extraBits(code, 4, 2));
			i += best;
		}

		putSymbol(out, 256);
		putBits(out, 0, 7);
	}

	/** Extra bits of length code i (plain 8, 4 a step) or distance code i (plain 4, 2 a step). */
	private static int extraBits(int i, int plain, int step)
	{
		return i < plain ? 0 : i / step - 1;
	}

	private static void putBits(ByteArrayOutputStream out, int value, int count)
	{
		bits |= value << bitCount;
		bitCount += count;

		while (bitCount >= 8)
		{
			out.write(bits);
			bits >>>= 8;
			bitCount -= 8;
		}
	}

	/** A Huffman code goes out with its most significant bit first. */
	private static void putCode(ByteArrayOutputStream out, int code, int length)
	{
		int reversed = 0;

		for (int i = 0; i < length; i++)
		{
			reversed = reversed << 1 | (code >> i & 1);
		}

		putBits(out, reversed, length);
	}

	private static void putSymbol(ByteArrayOutputStream out, int symbol)
	{
		if (symbol < 144)
		{
			putCode(out, 0x30 + symbol, 8);
		}
		else if (symbol < 256)
		{
			putCode(out, 0x190 + symbol - 144, 9);
		}
		else if (symbol < 280)
		{
			putCode(out, symbol - 256, 7);
		}
		else
		{
			putCode(out, 0xC0 + symbol - 280, 8);
		}
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] name = type.getBytes();
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		int crc = crc(0xFFFFFFFF, name);
		out.writeInt(~crc(crc, data));
	}

	private static int crc(int crc, byte[] data)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];

			for (int n = 0; n < 256; n++)
			{
				int c = n;

				for (int k = 0; k < 8; k++)
				{
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}

				crcTable[n] = c;
			}
		}

		for (int i = 0; i < data.length; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}

		return crc;
	}
}
