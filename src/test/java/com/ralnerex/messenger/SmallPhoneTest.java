package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;

/**
 * A phone with little memory (a 64 MB heap, in a JVM of its own), signed in as tiny: what does not
 * fit in it, an emoticon pack, a picture file and the stored language at start-up.
 */
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class SmallPhoneTest
{
	private static Peer phone;

	private static final File PACK = new File("target/server-data/emos/fbconnectxtrapack.eep");

	@BeforeClass
	public static void start() throws Exception
	{
		Client.startServer(false);
		FeatureSteps.sent(true);
		AccountSteps.user("tiny10", new String[] { "MSN:tiny10@im.com:pw" });
		new File("target/peer-small/.microemulator/filesystem/E:/Photos").mkdirs();
		// a progressive JPEG of 4000x3000, far past a ninth of the phone's free memory in pixels,
		// written before the first browse: the browser lists a folder once
		javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
		param.setProgressiveMode(javax.imageio.ImageWriteParam.MODE_DEFAULT);
		OutputStream file = new java.io.FileOutputStream("target/peer-small/.microemulator/filesystem/E:/Photos/wide.jpg");
		javax.imageio.stream.ImageOutputStream out = ImageIO.createImageOutputStream(file);
		writer.setOutput(out);
		writer.write(null, new javax.imageio.IIOImage(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), null, null), param);
		out.close();
		file.close();
		phone = new Peer("small", "-Xmx64m");
		phone.call("AccountSteps.ready");
		phone.call("AccountSteps.logIn", new String[] { "tiny10" });
	}

	@AfterClass
	public static void stop()
	{
		phone.stop();
		PACK.delete();
		Client.stopServer();
	}

	@Test
	public void aPackBiggerThanTheRecordStoreIsRefused() throws Exception
	{
		PACK.getParentFile().mkdirs();
		RandomAccessFile pack = new RandomAccessFile(PACK, "rw");
		pack.setLength(80 << 20);
		pack.close();
		assertEquals("The phone memory is full.", phone.call("FeatureSteps.downloadEmoticons", new String[] { "rmsfull" }));
		PACK.delete();
	}

	@Test
	public void bAPictureOverTheFileLimitIsScaledBeforeUpload() throws Exception
	{
		// a 640x480 JPEG padded with comments to 13 MB, past a sixth of the phone's free memory
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] image = jpeg.toByteArray();
		File photos = new File("target/peer-small/.microemulator/filesystem/E:/Photos");
		photos.mkdirs();
		OutputStream out = new BufferedOutputStream(new java.io.FileOutputStream(new File(photos, "big.jpg")));
		out.write(image, 0, 2);
		for (int i = 0; i < 200; i++)
		{
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF });
			out.write(new byte[65533]);
		}
		out.write(image, 2, image.length - 2);
		out.close();

		phone.call("FeatureSteps.profilePictureFile", new String[] { "E:/", "Photos/", "big.jpg" });
		for (int i = 0; i < 400 && FeatureSteps.sent(false).length == 0; i++)
		{
			Thread.sleep(50);
		}
		BufferedImage sent = ImageIO.read(FeatureSteps.sent(false)[0]);
		assertEquals(300, sent.getWidth());
		assertEquals(225, sent.getHeight());
	}

	@Test
	public void bProgressivePictureOverThePixelLimitIsOfferedWithoutShowingIt() throws Exception
	{
		assertEquals("The picture cannot be shown. Use it anyway?", phone.call("FeatureSteps.profilePictureFile", new String[] { "wide.jpg" }));
	}

	@Test
	public void cOutOfMemoryAtStartUpOffersExitAndDownload() throws Exception
	{
		assertEquals("Out of Memory|Exit|Download", phone.call("FeatureSteps.bigLanguage", new String[] { "24" }));
		assertEquals("the messenger ends", "false lib.List", phone.call("FeatureSteps.alertCommand", new String[] { "Exit" }));
	}
}
