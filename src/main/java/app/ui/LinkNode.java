package app.ui;

/**
 * A node of the red-black tree of SortedElementSet: nextNode is the left child, prevNode the
 * right child, peerNode the parent, and flagged marks a red node.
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
