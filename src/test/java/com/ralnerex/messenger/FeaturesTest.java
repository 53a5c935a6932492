/*
 * Runs the messenger's feature tests against one signed-in client and a locally started server, in
 * method-name order, so each test starts from the screen and data the earlier ones left behind.
 * Before any test, signUp writes an ad list, an ad image and an emoticon folder into the server
 * data folder. It also fills the emulator's Photos folder, starts the server, signs a user up,
 * adds a contact who sends one message, and opens that contact's chat tab. Each test then drives
 * the client with keys and taps and checks panels, dialogs, stored records, counted uploads, the
 * SMS connector's log or the vibration log. The private helpers poll until a condition holds, and
 * they reach private fields by reflection where the test needs internal state.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;

import app.ui.AdModel;
import app.ui.Item2;
import app.ui.StyledPanel;

import org.microemu.cldc.sms.Connection;
import org.microemu.device.vibra.VibraDevice;

/**
 * The feature jobs of one signed-in user (sarah, on MSN, with the contact carol whose phone talks
 * to the server directly), in the order a user might do them.
 */
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class FeaturesTest
{
	/**
	 * Shared by every test; created in signUp and closed only in stop.
	 */
	private static Client client;

	/**
	 * Server data folder; the ad list, the ad image and the emoticon pack folder are written here
	 * before startServer is called.
	 */
	private static final File DATA = new File("target/server-data");

	/**
	 * Drive E:'s Photos folder in the emulator's file system under the user's home folder, which
	 * the file browser test lists.
	 */
	private static final File PHOTOS = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:/Photos");

	/**
	 * Recipient address used whenever the contact sends a message or a nudge to the signed-up
	 * user.
	 */
	private static final String SARAH = "sarah10@im.com";

	@BeforeClass
	public static void signUp() throws Exception
	{
		// a text ad, then an image ad, in turn
		DATA.mkdirs();
		// A blank 60×20 PNG, referenced by the second ad entry.
		ImageIO.write(new java.awt.image.BufferedImage(60, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(DATA, "ad.png"));
		FileOutputStream ads = new FileOutputStream(new File(DATA, "ads.properties"));
		// Three numbered ads: text, image, text. The banner tests expect ad 1 as the first top
		// banner, ad 2 (type 1, an image) as the exit banner and ad 3 as the next top banner.
		ads.write("ad.1.text=Try Chatline\nad.1.link=http://127.0.0.1/text\nad.2.image=ad.png\nad.2.link=http://127.0.0.1/image\nad.3.text=Chat more\nad.3.link=http://127.0.0.1/more\n".getBytes());
		ads.close();
		// Removing a pack copied by an earlier run lets the emoticon test first see it as
		// unavailable. It also keeps that test's Files.copy from failing, because copy without
		// REPLACE_EXISTING throws when the target exists.
		new File(DATA, "emos/fbconnectxtrapack.eep").delete();
		FeatureSteps.sent(true);
		new File(DATA, "emos").mkdirs();
		// the phone's pictures: a photo and an empty file
		PHOTOS.mkdirs();
		// Deletes whatever an earlier run left, so the browser lists exactly the files created
		// below.
		String[] old = PHOTOS.list();
		for (int i = 0; i < old.length; i++)
		{
			new File(PHOTOS, old[i]).delete();
		}
		java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 160 * 120; i++)
		{
			// i % 160 is the column and i / 160 the row; for example, i = 161 sets pixel (1, 1) to
			// 161 * 7919.
			photo.setRGB(i % 160, i / 160, i * 7919);
		}
		// The only readable picture; it is used for the profile picture and for the chat upload.
		ImageIO.write(photo, "jpg", new File(PHOTOS, "cat.jpg"));
		// A zero-byte file with a picture ending, which the browser lists but fails to open
		// ("fileimagefail").
		new FileOutputStream(new File(PHOTOS, "empty.jpg")).close();
		new File(PHOTOS, "b.GIF").createNewFile();
		// By the browser test's expected listing, the upper-case GIF ending counts as a picture
		// and the .txt file is left out.
		new File(PHOTOS, "notes.txt").createNewFile();
		Client.startServer(false);
		client = new Client();
		// The sign-up step must answer "0" before the contact is added.
		assertEquals("0", FeatureSteps.signUp(client, new String[] {"sarah10", "0"}));
		FeatureSteps.befriend(client, "carol10", SARAH);
		FeatureSteps.say("carol10", "msg", "to", SARAH, "msg", "Hello Sarah");
		// Later tests, chat() among them, select this tab.
		FeatureSteps.tab(client, new String[] { "carol10@im.com" });
	}

	/**
	 * The final snapshot is taken before the client closes, and the client closes before the
	 * server stops.
	 */
	@AfterClass
	public static void stop() throws Exception
	{
		new File(DATA, "ads.properties").delete();
		client.snapshot("features-last");
		client.close();
		Client.stopServer();
	}

	@Test
	public void adsShowInTheBannerAndTheExitDialog() throws Exception
	{
		// Polls at most 300 times at 100 ms, about 30 s, until the exit banner (index 1) has
		// loaded.
		for (int i = 0; i < 300 && client.app().getPopup().getBanner(1) == null; i++)
		{
			Thread.sleep(100);
		}
		// Index 0 is the top banner and index 1 the exit banner.
		AdModel banner = client.app().getPopup().getBanner(0), exit = client.app().getPopup().getBanner(1);
		assertEquals("Try Chatline", banner.getText());
		assertEquals("an image ad", 1, exit.getType());
		client.snapshot("ads-banner");
		client.key(Client.SOFT_RIGHT).waitDialog("exit");
		// The exit dialog carries the very banner object the manager holds, not a copy.
		assertSame(exit, client.desktop().getDialogs().currentData());
		// the ad follows the question
		app.ui.NotificationItem dialog = AccountSteps.shownDialog(client);
		Item2 ad = (Item2) dialog.getItems().lastElement();
		// The ad's top edge must be at or below the label's bottom edge, y + height.
		assertTrue("the ad below the question", ad.getY() >= dialog.getDetailLabel().getY() + dialog.getDetailLabel().getHeight());
		client.snapshot("ads-exit");
		client.key(Client.FIRE);
		client.key(Client.SOFT_RIGHT);
		// The two keys above must leave no dialog open.
		assertNull(client.dialog());
	}

	/**
	 * Writes a pack in its stored form: each entry is writeUTF(name), writeInt(length), then the
	 * bytes.
	 */
	@Test
	public void packsAreReadEntryByEntryAndPicturesScaledToTheScreen() throws Exception
	{
		// a pack as a download stores it: a picture, the emoticons (two frames, black and blue,
		// with a code for MSN, one for the others; a line without codes), then a picture cut off
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 32×16 strip whose left 16×16 half stays black and right half is painted blue; these
		// are the two frames.
		java.awt.image.BufferedImage strip = new java.awt.image.BufferedImage(32, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics paint = strip.getGraphics();
		paint.setColor(java.awt.Color.BLUE);
		paint.fillRect(16, 0, 16, 16);
		ImageIO.write(strip, "png", png);
		// Each line gives picture/x:y:w:h:frames followed by optional codes. The first line has
		// two frames, a named code for one network and a default code. The second line has one
		// frame and no codes.
		byte[] emoticons = "rules.png/0:0:16:16:2 MSN=(R) :r\nrules.png/16:0:16:16:1\n".getBytes("UTF-8");
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pack);
		out.writeUTF("rules.png");
		out.writeInt(png.size());
		png.writeTo(out);
		out.writeUTF("emoticons");
		out.writeInt(emoticons.length);
		out.write(emoticons);
		out.writeUTF("cut.png");
		out.writeInt(png.size());
		out.write(png.toByteArray(), 0, 20);
		app.ui.RecordStoreUtil.saveBytes("rules.eep", pack.toByteArray());
		// The pack goes into the record store "rules.eep" first, then the loader reads it from
		// there.
		DataFileLoader.load("rules.eep", true);

		// the last emoticon is the first line's: the line without codes made none
		java.util.Vector icons = DataFileLoader.getEmoticons();
		// The line without codes made no emoticon, so the last one in the vector comes from the
		// first line.
		app.ui.AnimatedIcon icon = (app.ui.AnimatedIcon) icons.elementAt(icons.size() - 1);
		assertEquals("(R)", icon.getValue(Network.findByName("MSN")));
		// A network with no code of its own gets the default code.
		assertEquals(":r", icon.getValue(Network.findByName("Yahoo")));
		// its frames take turns: the second one shows too
		icon.load();
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(16, 16);
		int[] pixel = new int[1];
		// Draws the icon up to 20 times, 100 ms apart, and samples pixel (8, 8) until it is pure
		// blue 0x0000FF, proving the second frame appears.
		for (int i = 0; i < 20 && (pixel[0] & 0xFFFFFF) != 0xFF; i++)
		{
			icon.draw(shot.getGraphics(), 0, 0, 0);
			shot.getRGB(pixel, 0, 1, 8, 8, 1, 1);
			Thread.sleep(100);
		}
		assertEquals(0xFF, pixel[0] & 0xFFFFFF);
		// The full 32-pixel strip is kept as one image, not cut into frames.
		assertEquals(32, DataFileLoader.getImage("rules.png").getWidth());
		assertNull(DataFileLoader.getImage("cut.png"));
		// a phone whose record stores are small keeps a pack in a chain of them, here eleven
		byte[] bytes = pack.toByteArray();
		// Splits the pack into 11 slices stored as chain.eep, chain.eep_1 … chain.eep_10. Slice i
		// runs from length*i/11 to length*(i+1)/11; for 110 bytes, store 3 holds bytes 30–39, so
		// the slices leave no gap.
		for (int i = 0; i <= 10; i++)
		{
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("chain.eep" + (i == 0 ? "" : "_" + i), true);
			store.addRecord(bytes, bytes.length * i / 11, bytes.length * (i + 1) / 11 - bytes.length * i / 11);
			store.closeRecordStore();
		}
		// loadBytes must rejoin the eleven stores in order.
		assertArrayEquals(bytes, app.ui.RecordStoreUtil.loadBytes("chain.eep"));

		// pictures wider than 80 % of the screen are scaled down to it, keeping their shape
		javax.microedition.lcdui.Image wide = Theme.toDisplayImage(javax.microedition.lcdui.Image.createImage(400, 100));
		// For a 176-pixel-wide screen, the limit is 176*8/10 = 140 by integer division, and the
		// 4:1 picture becomes 140×35.
		assertEquals(client.current().getWidth() * 8 / 10, wide.getWidth());
		assertEquals(wide.getWidth() / 4, wide.getHeight());
		javax.microedition.lcdui.Image narrow = javax.microedition.lcdui.Image.createImage(50, 90);
		// A 50-pixel-wide picture is under the limit and comes back as the same object.
		assertSame(narrow, Theme.toDisplayImage(narrow));
	}

	/**
	 * Expects screen 2 to be the settings form, whose fields are found by name.
	 */
	@Test
	public void settingsAreSavedAppliedAndKept() throws Exception
	{
		AccountSteps.command(client, 14);
		client.waitScreen(2);
		int accent = Theme.getInstance().getColor(Theme.accentColor);
		StartSteps.choose(client, "sortby", 1);
		StartSteps.choose(client, "showby", 1);
		// These three choices are the sort, layout and preset values that assertSettings expects
		// (1, 1, 2).
		StartSteps.choose(client, "customColor", 2);
		String[] checks = {"hideoffline", "showrecentchats", "directTextInput", "showdp", "blockSpimMsgs", "showdyk"};
		for (int i = 0; i < checks.length; i++)
		{
			// Each FIRE toggles one box. assertSettings then expects hide offline, direct text
			// input and spam blocking on, and the other three off.
			client.focus(client.find(checks[i])).key(Client.FIRE);
		}
		// Three steps right must leave the volume at the 8 that assertSettings checks.
		client.focus(client.find("sound")).key(Client.RIGHT).key(Client.RIGHT).key(Client.RIGHT);
		// The left soft key saves and returns to screen 0.
		client.key(Client.SOFT_LEFT).waitScreen(0);
		Config config = client.app().getSettings();
		assertSettings(config);
		assertTrue("colours change at once", accent != Theme.getInstance().getColor(Theme.accentColor));
		client.snapshot("settings-applied");

		// what a restart reads: the record store as saved (reopening in the same launcher fails, see the report)
		Config saved = new Config(client.app(), new app.ui.SettingsStore("settings"));
		// A fresh Config over a fresh store named "settings" reads back what was saved, rather
		// than the live object.
		saved.load();
		assertSettings(saved);
		// a table saved empty is read back as one
		app.ui.SettingsStore store = new app.ui.SettingsStore("settings");
		// An empty table saved and read by a new store must come back non-null and empty.
		store.putTable("empty", new java.util.Hashtable());
		store.save();
		assertTrue(new app.ui.SettingsStore("settings").getTable("empty").isEmpty());
	}

	/**
	 * Relies on the ads test having loaded ad 1 on top and ad 2 at the exit place.
	 */
	@Test
	public void bannersRotateAtTheTopWhileTheExitBannerStays() throws Exception
	{
		final app.ui.BannerManager ads = client.app().getPopup();
		AdModel exit = ads.getBanner(1);
		// the refresh interval has passed, but refresh is off: no new ad
		ads.setRefreshInterval(1);
		ads.enableRefresh(false);
		ads.refreshBanners();
		Thread.sleep(1500);
		assertEquals("Try Chatline", ads.getBanner(0).getText());
		// on again, the next refresh asks for the top banner only
		ads.enableRefresh(true);
		ads.refreshBanners();
		AccountSteps.until(client, "the next ad", new AccountSteps.Check()
		{
			boolean ok()
			{
				return "Chat more".equals(ads.getBanner(0).getText());
			}
		});
		assertSame(exit, ads.getBanner(1));

		// a list that listens at the exit banner's place gets the ads for that place, not the top ones
		app.ui.BannerManager other = new app.ui.BannerManager();
		// A separate manager with a list registered only at place 1, the exit banner's place.
		app.ui.Container list = new app.ui.Container("list", null);
		other.addListener(list, 1);
		// Reflection pushes places 0 and 1 onto the private pendingKeys stack, then registers one
		// key per place and delivers one text event per key.
		java.lang.reflect.Field pending = app.ui.BannerManager.class.getDeclaredField("pendingKeys");
		pending.setAccessible(true);
		((app.ui.ObjectStack) pending.get(other)).push(new Integer(0));
		((app.ui.ObjectStack) pending.get(other)).push(new Integer(1));
		other.registerKey("top");
		other.registerKey("exit");
		other.onTextLoaded(ContactsTest.event("banner_id", "top", "text", "Top ad", "link", "http://127.0.0.1/top"));
		other.onTextLoaded(ContactsTest.event("banner_id", "exit", "text", "Exit ad", "link", "http://127.0.0.1/exit"));
		String shown = FeatureSteps.texts(list);
		// The list's joined texts must start with the exit ad, not the top ad.
		assertTrue(shown, shown.startsWith("Exit ad|"));
	}

	@Test
	public void cameraTakesTheProfilePictureAndOneForAChat() throws Exception
	{
		// Uploads are counted before and after, so each step must add exactly one.
		int files = uploads();
		FeatureSteps.profilePicture(client).key(Client.SOFT_LEFT).waitScreen(15);
		// Screen 15 must be the camera view.
		assertTrue("the camera view is shown", client.current() instanceof app.ui.CanvasView);
		client.key(Client.SOFT_LEFT).waitDialog("imageok");
		client.snapshot("camera-profile");
		client.key(Client.SOFT_LEFT);
		// Confirming the picture triggers one profile-picture upload.
		waitUploads(files + 1);

		chat().key(Client.SOFT_LEFT).waitScreen(20);
		client.key(Client.SOFT_LEFT).waitDialog("tp_ok");
		// Size in whole kilobytes, for example "Send this picture? (12kB)".
		assertTrue(AccountSteps.dialogText(client).matches("Send this picture\\? \\(\\d+kB\\)"));
		client.snapshot("camera-chat");
		client.key(Client.FIRE);
		// The chat picture is the second upload.
		waitUploads(files + 2);
	}

	@Test
	public void emoticonPacksAreDownloadedAfterTheirSizeIsConfirmed() throws Exception
	{
		// Opens the emoticon picker; its icon count is taken before the download.
		FeatureSteps.emoticons(client, null);
		assertTrue(client.desktop().isActivePanel("emoselect"));
		int shown = emoticons();

		// With no pack file on the server (removed in signUp), the same tap reports it
		// unavailable.
		client.tap(88, 214).waitDialog("emopackna");
		client.key(Client.SOFT_LEFT);
		java.nio.file.Files.copy(new File("stubs/server/data/emos/fbconnectxtrapack.eep").toPath(), new File(DATA, "emos/fbconnectxtrapack.eep").toPath());
		// After the stub pack is copied into the server folder, the tap shows screen 17 with its
		// needed size.
		client.tap(88, 214).waitScreen(17);
		assertTrue(FeatureSteps.texts(client.find("scroll")).indexOf("Space needed: 0 kB") > 0);
		client.key(Client.SOFT_LEFT).waitDialog("emosuccess");
		// The downloaded pack adds four emoticons to the picker.
		assertEquals(shown + 4, emoticons());
		client.snapshot("emoticons");
		FeatureSteps.noDialog(client);

		// the launcher's URL map sends the pack's address nowhere: the download fails
		String emos = "http://" + Client.HOST + "/emos/*";
		// The mapping holds only for this tap, so later requests reach the server again.
		elte.elte_2.map.put(emos, "http://127.0.0.1:9/");
		client.tap(88, 214).waitDialog("emofailed");
		elte.elte_2.map.remove(emos);
		// back in the composer, which is left without posting
		client.key(Client.SOFT_LEFT);
		FeatureSteps.noDialog(client);
		// Leaves the composer through its command 1 after the right soft key.
		client.key(Client.SOFT_RIGHT).command(client.current(), 1);
	}

	@Test
	public void fileBrowserListsOpensAndPreviewsPictures() throws Exception
	{
		// Counts uploads before the profile picture and the chat picture each add one.
		int files = uploads();
		FeatureSteps.profilePicture(client).key(Client.SOFT_RIGHT);
		StyledPanel browser = client.desktop().getPanel("fileexplorer");
		// The root lists only drive E:.
		assertEquals("`idir`  E:/|", FeatureSteps.texts(browser));
		FeatureSteps.open(client, "E:/");
		FeatureSteps.open(client, "Photos/");
		// The listing has the folder path, an up entry, then the pictures by name; notes.txt is
		// left out.
		assertEquals("pictures by their names' endings", "E:/Photos/|`idir_up`|`ipic`  b.GIF|`ipic`  cat.jpg|`ipic`  empty.jpg|", FeatureSteps.texts(browser));
		// An empty name goes up one level, back to E:/ with its up entry and the Photos folder.
		FeatureSteps.open(client, "");
		assertTrue(FeatureSteps.texts(browser).startsWith("E:/|`idir_up`|`idir`  Photos/"));
		new File(PHOTOS, "dog.png").createNewFile();
		FeatureSteps.open(client, "Photos/");
		// A file created after the listing appears only after this tap, which the wait confirms.
		client.tap(88, 214);
		waitTexts(browser, "dog.png");

		FeatureSteps.open(client, "empty.jpg");
		// The zero-byte file fails to open as a picture.
		client.waitDialog("fileimagefail");
		client.key(Client.SOFT_LEFT);
		FeatureSteps.profilePicture(client).key(Client.SOFT_RIGHT);
		FeatureSteps.open(client, "cat.jpg");
		client.waitDialog("fileimageok").key(Client.SOFT_LEFT);
		// Opening the readable picture for the profile adds one upload.
		waitUploads(files + 1);

		chat().key(Client.SOFT_RIGHT);
		FeatureSteps.open(client, "cat.jpg");
		client.waitDialog("fileimageok");
		// Size is the file length divided by 1024 with integer division; for example, 5,000 bytes
		// shows as "(4kB)".
		assertEquals("Send this picture? (" + new File(PHOTOS, "cat.jpg").length() / 1024 + "kB)", AccountSteps.dialogText(client));
		client.key(Client.SOFT_LEFT);
		waitUploads(files + 2);
	}

	@Test
	public void smsInvitesGoThroughTheLaunchersConnector() throws Exception
	{
		// Clears the connector's log so indexes 0 and 1 are this test's messages.
		Connection.SENT.removeAllElements();
		sms("");
		// An empty number is refused before anything is sent.
		assertEquals("Please enter a phone number and a message.", AccountSteps.dialogText(client.waitDialog("smsfailed")));
		client.key(Client.SOFT_LEFT);
		sms("0812345");
		client.waitDialog("smsok");
		sms("1065551234");
		client.waitDialog("smsok");
		String text = "Chat with me on Chatline, the messenger for all your networks! Get it at \"http://get.chatline.example\"";
		// The first number is sent with port 5555 appended.
		assertEquals("sms://0812345:5555|" + text, Connection.SENT.elementAt(0));
		// The second number reaches the connector as a different address, through the launcher's
		// map.
		assertEquals("the launcher's map covers 106...", "sms://10086|" + text, Connection.SENT.elementAt(1));
		sms("9990");
		// This number gives the failure dialog.
		assertEquals("The text message could not be sent.", AccountSteps.dialogText(client.waitDialog("smsfailed")));
		client.key(Client.SOFT_LEFT);
	}

	/**
	 * The leading z makes name order run this test last, after it turns vibration off.
	 */
	@Test
	public void zMessagesAndNudgesVibrateWhileVibrationIsOn() throws Exception
	{
		FeatureSteps.tab(client, new String[] { "contactstree" });
		// Clears the vibration log so the counts below start at zero.
		VibraDevice.VIBRATIONS.removeAllElements();
		FeatureSteps.say("carol10", "msg", "to", SARAH, "msg", "Are you there?");
		waitVibrations(1);
		FeatureSteps.say("carol10", "nudge", "to", SARAH);
		waitVibrations(2);
		// The nudge's entry in the log is 500.
		assertEquals(new Integer(500), VibraDevice.VIBRATIONS.elementAt(1));

		AccountSteps.command(client, 14);
		// Toggles the "vibra" box on screen 2 and saves with the left soft key.
		client.waitScreen(2).focus(client.find("vibra")).key(Client.FIRE).key(Client.SOFT_LEFT);
		FeatureSteps.tab(client, new String[] { "contactstree" });
		FeatureSteps.say("carol10", "msg", "to", SARAH, "msg", "Still there?");
		// Waiting until the message shows in the chat proves it arrived, so an unchanged count
		// means it did not vibrate.
		waitTexts(ContactSteps.tab(client, "carol10@im.com"), "Still there?");
		// The failure message shows the log and the vibrate setting.
		assertEquals("vibrations " + VibraDevice.VIBRATIONS + " vibrate " + client.app().getSettings().isVibrate(), 2, VibraDevice.VIBRATIONS.size());
	}

	/** Options, SMS a friend; the number typed (if any) and Send. */
	private static void sms(String number) throws Exception
	{
		FeatureSteps.noDialog(client);
		FeatureSteps.tab(client, new String[] { "contactstree" });
		// After a failed send the SMS form is still active, so the menu is opened only when it is
		// not.
		if (!client.desktop().isActivePanel("send_sms"))
		{
			ContactSteps.menu(client, new String[] { "SMS a friend" });
		}
		// An empty number types nothing into the field.
		if (number.length() > 0)
		{
			client.type("phonenumber", number);
		}
		client.key(Client.SOFT_LEFT);
	}

	/** Carol's chat, Options, Send picture: the dialog asking where the picture comes from. */
	private static Client chat() throws Exception
	{
		// When screen 2 is showing, the right soft key first returns to screen 0, where the tabs
		// are.
		if (client.screen() == 2)
		{
			client.key(Client.SOFT_RIGHT).waitScreen(0);
		}
		FeatureSteps.tab(client, new String[] { "carol10@im.com" });
		ContactSteps.menu(client, new String[] { "Send picture" });
		return client.waitDialog("selectpicsrc");
	}

	private static void waitTexts(final Item2 item, final String text) throws Exception
	{
		// Polls until the item's joined texts contain the given text.
		AccountSteps.until(client, text, new AccountSteps.Check()
		{
			boolean ok()
			{
				return FeatureSteps.texts(item).indexOf(text) >= 0;
			}
		});
	}

	private static int uploads()
	{
		// Counts the entries FeatureSteps.sent(false) returns, the figure waitUploads compares
		// against.
		return FeatureSteps.sent(false).length;
	}

	private static void waitUploads(final int count) throws Exception
	{
		// Waits until that count reaches the given total.
		FeatureSteps.waitSent(client, count);
	}

	private static void waitVibrations(final int count) throws Exception
	{
		AccountSteps.until(client, count + " vibrations", new AccountSteps.Check()
		{
			boolean ok()
			{
				// At least, not exactly, so an extra entry does not stall the wait.
				return VibraDevice.VIBRATIONS.size() >= count;
			}
		});
	}

	/** How many emoticons the picker offers. */
	private static int emoticons() throws Exception
	{
		// Reads the picker panel's private "icons" vector by reflection.
		java.lang.reflect.Field icons = app.ui.EmoticonPicker.class.getDeclaredField("icons");
		icons.setAccessible(true);
		return ((java.util.Vector) icons.get(client.desktop().getPanel("emoselect"))).size();
	}

	/**
	 * Checked against both the live settings and the copy reloaded from the record store.
	 */
	private static void assertSettings(Config config)
	{
		assertEquals(1, config.getSortMode());
		assertEquals(1, config.getLayoutMode());
		assertEquals(2, config.getColorPreset());
		assertEquals(8, config.getVolume());
		assertTrue(config.isHideOffline() && config.isDirectTextInput() && config.isBlockSpam());
		assertFalse(config.isShowRecentChats() || config.isShowPictures() || config.isShowTips());
	}
}
