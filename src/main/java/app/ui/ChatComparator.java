package app.ui;

/**
 * Newer timestamps sort first. Ties are broken by lowercased user, then lowercased title, then
 * contact id. Returning the sign of the long difference avoids overflow from narrowing it to int.
 */
public final class ChatComparator implements ItemComparator {
	public final int compare(final Object item1, final Object item2) {
		final Conversation chat1;
		final Conversation chat2;
		chat1 = (Conversation)item1;
		chat2 = (Conversation)item2;

        final long difference = chat2.getTimestamp() - chat1.getTimestamp();
        if (difference > 0) {
            return 1;
        } else if (difference < 0) {
            return -1;
        } else {
    		final String user1 = chat1.getUser().toLowerCase();
    		final String user2 = chat2.getUser().toLowerCase();
            final int userComparison = user1.compareTo(user2);
            if (userComparison != 0) {
                return userComparison;
            }
            
            final String title1 = chat1.getTitle().toLowerCase();
            final String title2 = chat2.getTitle().toLowerCase();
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
