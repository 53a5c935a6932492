/*
 * Handles keys for a focused container. Printable non-digit keys are typed at once, while keys 2
 * to 9 run multi-tap letter selection with a 1500 ms window. onKeyPressed moves the pending letter
 * along, and paint draws the overlay while the window is open. paint also commits the pending
 * letter once the window has closed, so a pending letter needs a later paint or key press to be
 * typed. commitLetter types only into the host when it is focused, and it resets the pending state
 * either way.
 */
package app.ui;

import com.ralnerex.messenger.Analytics;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-tap letter entry: keys 2 to 9 cycle through their letters while an overlay shows the row,
 * and the chosen letter is typed into the host once 1500 ms pass without another press, or at once
 * when another digit is pressed.
 */
public final class QuickSearch {

    private final Container host;
    private final Theme skin;

    /**
     * End of the multi-tap window. It is 0 when nothing is pending.
     */
    private long expiryTime;
    /**
     * Digit 2 to 9 of the pending letter, or 0 when none is pending. Row lookups use lastKey - 2.
     */
    private int lastKey;
    private int letterIndex;

    /**
     * Letter rows for keys 2 to 9. The array is built by cinitclone in the static block and must
     * be filled again after clears before any digit key or overlay paint.
     */
    private static char[][] keyLetters;

    private final Image leftImage;
    private final Image middleImage;
    private final Image middleSelectedImage;
    private final Image rightImage;

    private final int fontHeight;

    static {
        Static.regClass(14);
        cinitclone();
    }

    public QuickSearch(Container host) {
        this.host = host;

        skin = Theme.getInstance();
        leftImage = skin.getImage("quicksearch_left");
        middleImage = skin.getImage("quicksearch_middle");
        middleSelectedImage = skin.getImage("quicksearch_middle_selected");
        rightImage = skin.getImage("quicksearch_right");
        fontHeight = skin.getFontHeight(0);
    }

    /**
     * Handles a key press.
     * 
     * @param key key code
     * @return false if the key was consumed
     */
    public final boolean onKeyPressed(int key) {
        int index = 0;
        switch (key) {
            case '2':
                index = 2;
                break;
            case '3':
                index = 3;
                break;
            case '4':
                index = 4;
                break;
            case '5':
                index = 5;
                break;
            case '6':
                index = 6;
                break;
            case '7':
                index = 7;
                break;
            case '8':
                index = 8;
                break;
            case '9':
                index = 9;
                break;
            default:
                break;
        }
        if (index == 0) {
            // Any other character from space to '}' except the backquote is typed directly and
            // consumed. Keys outside that range return true, so they are passed on.
            if ((key >= ' ') && (key <= '}') && (key != '`')) {
                commitLetter((char) key);
                return false;
            }
            return true;
        }
        long currentTime = System.currentTimeMillis();
        // same key and quicksearch timer not expired
        if ((expiryTime >= currentTime) && (index == lastKey)) {
            // A repeat press within the window cycles through the row and wraps. Pressing '7' five
            // times steps through p, q, r, s and back to p.
            letterIndex = (letterIndex + 1) % keyLetters[index - 2].length;
        } else {
            // new key or timer expired: the letter still pending is typed first
            if (lastKey != 0) {
                // Pressing a different digit, or the same one after expiry, types the previous
                // pending letter before the new key starts at its first letter.
                commitLetter(keyLetters[lastKey - 2][letterIndex]);
            }
            lastKey = index;
            letterIndex = 0;
        }
        // Every digit press restarts the 1500 ms window.
        expiryTime = currentTime + 1500;
        return false;
    }

    public final void paint(Graphics graphics) {
        if (expiryTime - System.currentTimeMillis() > 0) {
            // The overlay is centered on the host and built from a left cap, one middle tile per
            // letter and a right cap. With caps 10 pixels wide and tiles 20 pixels wide, the
            // four-letter row for '7' is 100 pixels wide.
            int visibleLetters = keyLetters[lastKey - 2].length;
            int height = leftImage.getHeight();
            int width = leftImage.getWidth() + (visibleLetters * middleImage.getWidth()) + rightImage.getWidth();
            int left = host.getX() + (host.getWidth() - width) / 2;
            int top = host.getY() + (host.getHeight() - height) / 2;
            graphics.drawImage(leftImage, left, top, Graphics.TOP | Graphics.LEFT);
            int middleX = left + leftImage.getWidth();
            int textOffset = (height - fontHeight) / 2 + top;
            for (int i = 0; i < visibleLetters; i++) {
                boolean selected = letterIndex == i;
                // The selected letter gets its own tile and colour markup. Letters are uppercased
                // only for display.
                String colorcode = selected ? "`cffffff`" : "`c0`";
                String character = String.valueOf(keyLetters[lastKey - 2][i]).toUpperCase();
                int textWidth = skin.measureWidth(character, Network.unknown, 0);
                int textX = (middleImage.getWidth() - textWidth - 2) / 2;
                Image image = selected ? middleSelectedImage : middleImage;
                graphics.drawImage(image, middleX, top, Graphics.TOP | Graphics.LEFT);
                skin.drawLine(graphics, new RichText(new StringBuffer().append(colorcode).append(character).toString())
                        .toLines(false), middleX + textX, textOffset, false, false, 0);

                middleX += middleImage.getWidth();
            }
            graphics.drawImage(rightImage, middleX, top, Graphics.TOP | Graphics.LEFT);
        } else if (lastKey != 0) {
            // Once the window has passed, the next paint types the pending letter.
            commitLetter(keyLetters[lastKey - 2][letterIndex]);
        }
    }

    /**
     * Each commit is tracked as an analytics event whether or not the host has focus.
     */
    private void commitLetter(char letter) {
        Analytics.getInstance().trackEvent("qsearch");

        Item2 current = MessengerApp.getInstance().getScreenManager().getFocused();
        if (current == host) {
            // The letter is typed only when the host is still focused. Otherwise it is dropped,
            // but the state below is still reset.
            host.typeLetter(letter);
        }
        lastKey = 0;
        letterIndex = 0;
        expiryTime = 0;
    }

    public static void cinitclone() {
        keyLetters = new char[8][];
        keyLetters[0] = new char[] { 'a', 'b', 'c' };
        keyLetters[1] = new char[] { 'd', 'e', 'f' };
        keyLetters[2] = new char[] { 'g', 'h', 'i' };
        keyLetters[3] = new char[] { 'j', 'k', 'l' };
        keyLetters[4] = new char[] { 'm', 'n', 'o' };
        keyLetters[5] = new char[] { 'p', 'q', 'r', 's' };
        keyLetters[6] = new char[] { 't', 'u', 'v' };
        keyLetters[7] = new char[] { 'w', 'x', 'y', 'z' };
    }

    /**
     * After this, digit keys and the overlay cannot work until cinitclone runs again.
     */
    public static void clears() {
        keyLetters = null;
    }

}
