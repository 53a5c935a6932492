package com.ralnerex.messenger;

import app.ui.Contact;
import app.ui.MessageItem;
import app.ui.ScrollableBox;
import app.ui.UserAccount;

import java.util.Vector;

/**
 * The chat behind one chat tab: a one-to-one chat with a contact, or a conference once it has a
 * room id. Participants are user ids.
 */
public final class Conversation {
    private final UserAccount session;
    private final String recipient;
    private final MessageItem item;
    private final Vector participants;
    private String id;
    private Vector messages;
    private Vector participantView;

    public Conversation(UserAccount session, String recipient, MessageItem item) {
        this.session = session;
        this.recipient = recipient;
        this.item = item;
        participants = new Vector();
        participants.addElement(recipient);
    }

    public UserAccount getSession() {
        return session;
    }

    /**
     * The conference id, or null for a one-to-one chat.
     */
    public String getId() {
        return id;
    }

    public String getRecipient() {
        return recipient;
    }

    public Vector getParticipants() {
        return participants;
    }

    public MessageItem getItem() {
        return item;
    }

    /**
     * A member joined. The first one to name a room makes this chat that room; a chat opened with
     * the room id as placeholder recipient then starts its member list afresh. Returns whether
     * user was not a member yet.
     */
    public boolean addParticipant(String user, String room) {
        if (room != null && id == null) {
            id = room;
            if (room.equals(recipient)) {
                participants.removeAllElements();
            }
        }
        if (participants.contains(user)) {
            return false;
        }
        participants.addElement(user);
        return true;
    }

    public void removeMember(String user) {
        participants.removeElement(user);
    }

    /**
     * The contact of a chat with one participant, or null.
     */
    public Contact getContact() {
        if (participants.size() >= 2 || participants.isEmpty()) {
            return null;
        }
        return MessengerApp.getInstance().getFormList().findContact((String) participants.firstElement(), session);
    }

    /**
     * The tab's messages, also while the participant view stands in their place.
     */
    public Vector getMessages() {
        return messages != null ? messages : item.getItems();
    }

    /**
     * The one-element list that shows the participants in place of the messages; the messages
     * are kept for getMessages.
     */
    public Vector getParticipantView() {
        if (participantView == null) {
            participantView = new Vector(1);
            participantView.addElement(new ScrollableBox("participants", "", MessengerApp.getInstance().getCanvasHandler()));
        }
        if (item.getItems() != participantView) {
            messages = item.getItems();
        }
        return participantView;
    }

    public void setTitle(String title) {
        item.setTexts(title, title);
    }
}
