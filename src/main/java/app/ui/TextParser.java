package app.ui;

/**
 * Drops the markup tags of a text and keeps what lies between them: "<b>a</b> b" gives "a b".
 * A '<' opens a tag and the first '>' after it closes it; text without tags passes unchanged.
 */
public final class TextParser {

    private final String text;

    public TextParser(String text) {
        this.text = text;
    }

    public String parse() {
        if (text == null) {
            return null;
        }
        KeyMatcher open = new KeyCodeMatcher();
        KeyMatcher close = new SpaceAndQuoteFilter();
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inTag) {
                // The filter also matches spaces between attributes; only '>' ends the tag.
                inTag = !(close.matches(c) && c == '>');
            } else if (open.matches(c)) {
                inTag = true;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
