package elte;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The emulated phone the tests run the program on: MicroEmulator's lcdui without a window, record
 * stores in memory, the JAD's properties, a file system whose drive E: lies under
 * target/testhome, and a vibrator (the device stand-in of start.sh).
 */
public class Phone
{
	public static final Hashtable PROPS = new Hashtable();

	private static boolean ready;

	/** Set when a MIDlet tells the phone it has ended. */
	public static volatile boolean ended;

	public static synchronized void boot() throws Exception
	{
		if (ready)
		{
			return;
		}

		ready = true;
		// the platform as start.sh reports it: picture post-processing and a camera
		System.setProperty("supports.mediacapabilities", "imageencoding,imagepostprocessing");
		System.setProperty("supports.video.capture", "true");
		PROPS.put("MIDlet-Name", "elte");
		PROPS.put("MIDlet-Version", "0.94");
		PROPS.put("0", "Chatline,,com.ralnerex.messenger.AppMIDlet,app.ui.Static");
		PROPS.put("AppServer", "localhost");
		PROPS.put("ResourceURL", "http://localhost");
		new File(System.getProperty("user.home"), ".microemulator/filesystem/E:").mkdirs();
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();

			private final InputMethod inputMethod = new J2SEInputMethod();

			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod()
			{
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fontManager;
			}

			public InputStream getResourceAsStream(String name)
			{
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		Common common = new Common(context)
		{
			public String getAppProperty(String key)
			{
				return (String) PROPS.get(key);
			}

			public void notifyDestroyed(MIDletContext midletContext)
			{
				ended = true;
			}
		};
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		common.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
				org.microemu.device.vibra.VibraDevice.class));
	}

	/** Waits for the emulator's event thread to show a screen of the given type. */
	public static Displayable waitFor(MIDlet midlet, Class type) throws InterruptedException
	{
		Display display = Display.getDisplay(midlet);

		for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++)
		{
			Thread.sleep(25);
		}

		return display.getCurrent();
	}
}
