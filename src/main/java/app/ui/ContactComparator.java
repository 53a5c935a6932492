/*
 * Orders contacts first by shown name, then by display name, both compared case-insensitively, and
 * then by account name compared case-sensitively. The result is 0 only when all three match.
 */
package app.ui;

public final class ContactComparator implements ItemComparator {

    public final int compare(Object o1, Object o2) {
        final Contact c1 = (Contact) o1;
        final Contact c2 = (Contact) o2;
        int rc;
        // * name
        // * display name
        // * account name

        // Name
        if ((rc = c1.getShownName().toLowerCase().
                compareTo(c2.getShownName().toLowerCase())) != 0) {
            return rc;
        }
        // Display name
        if ((rc = c1.getDisplayName().toLowerCase().
                compareTo(c2.getDisplayName().toLowerCase())) != 0) {

            return rc;
        }
        // Account name
        if ((rc = c1.getAccount().getName().compareTo(c2.getAccount().getName())) != 0) {
            return rc;
        }
        // rc is 0 here, because every field compared equal.
        return rc;
    }
}
