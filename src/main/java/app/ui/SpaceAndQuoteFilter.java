/*
 * Matches key 62 always, and key 32 unless an odd number of 34s have been seen.
 */
package app.ui;

public final class SpaceAndQuoteFilter implements KeyMatcher {

    private boolean inQuotes;

    SpaceAndQuoteFilter() {
        inQuotes = false;
    }

    public final boolean matches(int c) {
        if (c == 34) {
            inQuotes = !inQuotes;
        }
        return c == 62 || (c == 32 && !inQuotes);
    }
}
