package app.ui;

import com.ralnerex.messenger.MessageRole;

/**
 * Orders contacts by presence (online ones first, in the order of the presence table), then by
 * name as ContactComparator does.
 */
public final class NameComparator implements ItemComparator {

    private final ContactComparator byName = new ContactComparator();

    public final int compare(Object o1, Object o2) {
        int rc = rank(((Contact) o1).getRole()) - rank(((Contact) o2).getRole());
        return rc != 0 ? rc : byName.compare(o1, o2);
    }

    private static int rank(MessageRole role) {
        MessageRole[] roles = MessageRole.getTable()[MessageRole.getTable().length - 1];
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == role) {
                return i;
            }
        }
        return roles.length;
    }
}
