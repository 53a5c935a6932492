package app.ui;

/**
 * The inline message field of a chat tab, used with direct text input: keys are typed into it in
 * place. Digit keys cycle through their letters (multi-tap) while pressed again within 1000 ms;
 * printable characters from a keyboard are typed as they are.
 */
public final class ChatInputField extends TextInputField {

    /**
     * Characters of the keys '0' to '9'. clears() drops the table and cinitclone() builds it.
     */
    private static String[] keyChars;

    private int lastKey;
    private int charIndex;
    private long lastPress;

    static {
        Static.regClass(13);
        cinitclone();
    }

    public ChatInputField(String id, String title, AlertSource listener) {
        super(id, title, listener);
    }

    /**
     * Adds s at the end of the text.
     */
    public final void insert(String s) {
        lastKey = 0;
        changeText(text + s);
    }

    /**
     * Removes the last character.
     */
    public final void deleteChar() {
        lastKey = 0;
        if (text.length() > 0) {
            changeText(text.substring(0, text.length() - 1));
        }
    }

    /**
     * While locked, typed keys are not used.
     */
    public final boolean handleCommand(int keyCode, int action) {
        if (isLocked()) {
            return true;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            String chars = keyChars[keyCode - '0'];
            long now = System.currentTimeMillis();
            if (keyCode == lastKey && now - lastPress < 1000 && text.length() > 0) {
                // the same key again replaces the last character with the next one of the key
                charIndex = (charIndex + 1) % chars.length();
                changeText(text.substring(0, text.length() - 1) + chars.charAt(charIndex));
            } else {
                charIndex = 0;
                changeText(text + chars.charAt(0));
            }
            lastKey = keyCode;
            lastPress = now;
            return false;
        }
        if (keyCode == 8 || keyCode == -8) {
            deleteChar();
            return false;
        }
        // The backtick starts markup in drawn text, so it is not typed.
        if (keyCode >= ' ' && keyCode <= '~' && keyCode != '`') {
            insert(String.valueOf((char) keyCode));
            return false;
        }
        return super.handleCommand(keyCode, action);
    }

    public static void cinitclone() {
        keyChars = new String[] { " 0", ".,?!'\"1-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
                "tuv8", "wxyz9" };
    }

    public static void clears() {
        keyChars = null;
    }
}
