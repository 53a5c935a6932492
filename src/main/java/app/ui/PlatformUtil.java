package app.ui;

/**
 * Utility class containing commonly used methods that access platform-implementation
 * specific API's that some platform implementations might not support.
 **/
public final class PlatformUtil {

	private PlatformUtil() {
	}
	
	/**
	 * SMS counts as supported only if the messaging connection class can be found by name.
	 */
	public static boolean isSmsSupported() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch(ClassNotFoundException e) {
			return false;
		}
	}
	
	public static void startTask(String number, String message, Object panel, AlertSource callback, Object source) {
		new SmsSender(number, message, callback, panel, source).start();
	}
	
}
