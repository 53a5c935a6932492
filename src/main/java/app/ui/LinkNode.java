package app.ui;

/**
 * Node used for linked lists.
 */
public final class LinkNode {

    Object data;
    boolean flagged;

    /**
     * A new node links to itself in all three directions, forming a one-element circular list.
     */
    LinkNode nextNode = this;
    LinkNode prevNode = this;
    LinkNode peerNode = this;

    public LinkNode() {
        flagged = false;
    }
}
