/*
 * Orders chats newest first, breaking timestamp ties by case-insensitive account username, then
 * shown name, then contact id.
 */
package app.ui;

public final class ChatComparator implements ItemComparator {
	public final int compare(final Object item1, final Object item2) {
		final Contact chat1;
		final Contact chat2;
		chat1 = (Contact)item1;
		chat2 = (Contact)item2;

        // Positive when item2 is newer: timestamps 100 and 200 give 100, so returning 1 puts the
        // older item1 after item2.
        final long difference = chat2.getTimestamp() - chat1.getTimestamp();
        if (difference > 0) {
            return 1;
        } else if (difference < 0) {
            return -1;
        } else {
    		// Ties compare lowercase text, so "Bob" and "bob" fall through to the next key; ids
    		// compare case-sensitively as the last resort.
    		final String user1 = chat1.getAccount().getUsername().toLowerCase();
    		final String user2 = chat2.getAccount().getUsername().toLowerCase();
            final int userComparison = user1.compareTo(user2);
            if (userComparison != 0) {
                return userComparison;
            }
            
            final String title1 = chat1.getShownName().toLowerCase();
            final String title2 = chat2.getShownName().toLowerCase();
            final int displayComparison = title1.compareTo(title2);
            if (displayComparison != 0) {
                return displayComparison;
            }
            
            final String id1 = chat1.getContact().getId();
            final String id2 = chat2.getContact().getId();
            return id1.compareTo(id2);
        }
	}
}
