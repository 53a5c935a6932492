/*
 * Checks sign-up form fields, found by their toString names inside a panel whose toString is
 * "ea_signup", and records each result as the field's index: 1 with an error message, 2 when
 * valid, 0 to be checked again. validate runs only on index 0. A username that passes the local
 * checks keeps index 3, joins pendingFields and triggers a validateLoginName request, and
 * applyUsernameResult later turns the server's reply into 1 or 2. findFocusTarget walks the item
 * tree, validating unchecked fields, and returns the first field left at 1 or 3. cinitclone must
 * have run before use, since clears sets pendingFields to null.
 */
package app.ui;

import java.util.Vector;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

public final class SignupValidator {

    /**
     * Username fields waiting for the server check. applyUsernameResult acts only on fields found
     * here.
     */
    private static Vector pendingFields;

    static {
        Static.regClass(32);
        cinitclone();
    }

    public static void validate(Selectable field) {
        // Only unchecked fields are validated. The error is cleared and index 3 set first, so a
        // field outside the sign-up panel, or a username sent to the server, stays at 3.
        if (field.getIndex() == 0) {
            field.setErrorMessage(null);
            field.setIndex(3);

            Selectable item = field;
            Item2 itemsHolder = item.getParentPanel();
            if ("ea_signup".equals(itemsHolder.toString())) {
                if ("username".equals(item.toString())) {
                    String username;
                    if ((username = ((TextInputField) item).getText()).equals("")) {
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_USERNAME_EMPTY%"));
                        item.setIndex(1);
                    } else if (username.indexOf('@') > 0) {
                        ((TextInputField) item).setText(username.substring(0, username.indexOf('@')));
                        item.setIndex(0);
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_LOGINNAME_EMAIL%"));
                        ((TextInputField) item).setLocked(true);
                        MessengerApp.getInstance().getScreenManager().setFocus((Item2) item);
                    } else if (username.length() < 5 || username.length() > 20) {
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_LOGINNAME_LENGTH%"));
                        item.setIndex(1);
                    } else {
                        pendingFields.addElement(item);
                        Vector requests;
                        (requests = MessengerApp.getInstance().getPendingItems()).removeAllElements();
                        MessengerApp.getInstance().resetRequests();
                        requests.addElement(MessengerApp.getInstance().ensureDialog().validateLoginName(username));
                    }
                } else if ("password".equals(item.toString())) {
                    final String password;
                    // Passwords of 6 to 16 characters are valid.
                    if ((password = ((TextInputField) item).getText()).length() >= 6
                        && password.length() <= 16) {
                        item.setIndex(2);
                    } else {
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_PASSWORD_LENGTH%"));
                        item.setIndex(1);
                    }
                } else if ("password2".equals(item.toString())) {
                    TextInputField input;
                    // The repeat must equal the field named password. When it does, it takes index
                    // 2 only if that field is already valid, and otherwise 0, so it is validated
                    // again later.
                    if (!(input = (TextInputField) itemsHolder.find("password")).getText().equals(((TextInputField) item).getText())) {
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_INVALID_PASSWORDS%"));
                        item.setIndex(1);
                    } else if (input.getIndex() == 2) {
                        item.setIndex(2);
                    } else {
                        item.setIndex(0);
                    }
                } else if ("email".equals(item.toString())) {
                    final String email;
                    if (isValidEmail(email = ((TextInputField) item).getText())) {
                        item.setIndex(2);
                    } else {
                        item.setIndex(1);
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_INVALID_EMAIL%"));
                    }
                } else if ("gender".equals(item.toString())) {
                    final String gender;
                    if ((gender = ((RadioGroup) item).getValue()) != null) {
                        item.setIndex(2);
                    } else {
                        item.setIndex(1);
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_CHOOSE_GENDER%"));
                    }
                } else if ("age".equals(item.toString())) {
                    // Any parse failure leaves i null. Only whole numbers from 1 to 99 pass, so
                    // "0" or "abc" get the age error.
                    Integer i = null;
                    try {
                        i = new Integer(Integer.parseInt(((TextInputField) item).getText()));
                    } catch (Exception exception) {
                    }
                    if (i == null || i.intValue() < 1 || i.intValue() > 99) {
                        item.setIndex(1);
                        item.setErrorMessage(Theme.getInstance().getString("%TXT_AGE_INVALID%"));
                    } else {
                        item.setIndex(2);
                    }
                } else {
                    // Any other field in the sign-up panel is accepted as valid.
                    item.setIndex(2);
                }
            }
        }
    }

    public static void clearPending() {
        // Returns every pending field to index 0 and empties the list, so applyUsernameResult
        // ignores replies that arrive later.
        for (int i = 0; i < pendingFields.size(); i++) {
            Selectable item = (Selectable) pendingFields.elementAt(i);
            item.setIndex(0);
        }
        pendingFields.removeAllElements();
    }

    public static void applyUsernameResult(Selectable field, String result) {
        // Only a username field still pending in the sign-up panel is updated, and it stays in
        // pendingFields.
        if (pendingFields.contains(field)
            && "ea_signup".equals(field.getParentPanel().toString())
            && "username".equals(field.toString())) {
            // A null result means the name is accepted. BLACKLISTED and LOGINNAME_INVALID get
            // their own messages, and any other string is reported as taken.
            if (result == null) {
                field.setIndex(2);
            } else if (result.equals("BLACKLISTED")) {
                field.setIndex(1);
                field.setErrorMessage(Theme.getInstance().getString("%TXT_BLACKLISTED%"));
            } else if (result.equals("LOGINNAME_INVALID")) {
                field.setIndex(1);
                field.setErrorMessage(Theme.getInstance().getString("%TXT_LOGINNAME_INVALID%"));
            } else {
                field.setIndex(1);
                field.setErrorMessage(Theme.getInstance().getString("%TXT_USERNAMETAKEN%"));
            }
        }
    }

    public static Item2 findFocusTarget(Item2 root) {
        Item2 target = null;
        Vector children = root.getItems();
        // Depth-first over visible children. A match found inside a child is kept ahead of the
        // child itself, and later fields are still validated after a target is found.
        for (int i = 0; i < children.size(); i++) {
            Item2 child;
            if ((child = (Item2) children.elementAt(i)).isVisible()) {
                if (child.getItems().size() > 0) {
                    Item2 found = findFocusTarget(child);
                    if (target == null) {
                        target = found;
                    }
                }
                if (child instanceof Selectable && ((Selectable) child).isValidated()) {
                    // Index 0 is validated now and taken if it ends at 1 or 3. Fields already at 1
                    // or 3 are taken as they are, and index 2 is skipped.
                    switch (((Selectable) child).getIndex()) {
                        case 0: {
                            validate((Selectable) child);
                            int state;
                            if ((state = ((Selectable) child).getIndex()) != 1
                                    && state != 3) break;
                            if (target == null) {
                                target = child;
                            }
                            break;
                        }
                        case 1:
                        case 3: {
                            if (target == null) {
                                target = child;
                            }
                        }
                    }
                }
            }
        }
        return target;
    }

    public static void removePending(Selectable field) {
        // Drops the field from the pending list and marks it unchecked again.
        pendingFields.removeElement(field);
        field.setIndex(0);
    }

    public static boolean isValidEmail(final String email) {
        if (email != null) {
            int pos1;
            // Accepts 5 to 99 characters with none of a fixed list of rejected character codes, no
            // "..", and no code 32 inside the trimmed text. It must have exactly one code-64
            // character that is neither first nor last, and no '.' at either end or next to that
            // character.
            if (email.length() >= 5 && email.length() < 100
                    && email.indexOf(58) == -1 && email.indexOf(38) == -1 && email.indexOf(8364) == -1
                    && email.indexOf(63) == -1 && email.indexOf(59) == -1 && email.indexOf(33) == -1
                    && email.indexOf(35) == -1 && email.indexOf(42) == -1 && email.indexOf(47) == -1
                    && email.indexOf(125) == -1 && email.indexOf(123) == -1 && email.indexOf(93) == -1
                    && email.indexOf(91) == -1 && email.indexOf(37) == -1 && email.indexOf(96) == -1
                    && email.indexOf(36) == -1 && email.indexOf(61) == -1 && email.indexOf(43) == -1
                    && email.indexOf(8356) == -1 && email.indexOf(182) == -1 && email.indexOf(10) == -1
                    && email.indexOf(124) == -1 && email.indexOf(191) == -1 && email.indexOf(167) == -1
                    && email.indexOf(163) == -1 && email.indexOf(60) == -1 && email.indexOf(62) == -1
                    && email.indexOf(39) == -1 && email.indexOf(34) == -1 && email.indexOf(165) == -1
                    && email.indexOf(126) == -1 && email.indexOf(164) == -1 && email.indexOf(161) == -1
                    && email.indexOf(167) == -1 && email.indexOf(166) == -1 && email.indexOf(40) == -1
                    && email.indexOf(41) == -1 && email.indexOf(94) == -1 && email.indexOf(92) == -1
                    && email.indexOf(44) == -1 && email.indexOf("..") == -1
                    && email.trim().indexOf(32) == -1 && (pos1 = email.indexOf(64)) > 0
                    && pos1 + 1 < email.length() && email.indexOf(64, pos1 + 1) == -1
                    && email.charAt(0) != '.' && email.charAt(email.length() - 1) != '.'
                    && email.charAt(pos1 + 1) != '.' && email.charAt(pos1 - 1) != '.') {
                int pos3 = email.length();
                int pos2;
                // The text after that character must hold code 46, searched from max(pos1 + 2,
                // length - 4) and found before length - 2. For example, length 12 with pos1 4
                // starts at max(6, 8) = 8, so the code must sit at index 8 or 9.
                if ((pos1 = email.indexOf(46, pos2 = pos1 + 2 > pos3 - 4
                        ? pos1 + 2
                        : pos3 - 4)) != -1 && pos1 < pos3 - 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void cinitclone() {
        // Creates the pending list, which clears later sets to null.
        pendingFields = new Vector();
    }

    public static void clears() {
        pendingFields = null;
    }
}
