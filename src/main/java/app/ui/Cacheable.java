package app.ui;

/**
 * An entry of the contact list: a contact, a group node or a row of the recent chats.
 */
public interface Cacheable {
}
