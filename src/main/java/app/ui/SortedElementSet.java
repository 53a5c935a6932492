/*
 * Keeps distinct objects in the order given by an ItemComparator, with balanced insertion, removal
 * and neighbour lookup. Nodes use nextNode as the smaller child, prevNode as the larger child,
 * peerNode as the parent and flagged for red, and one shared sentinel stands for every missing
 * child and for the root's parent. add descends by comparison and then recolours and rotates;
 * remove unlinks a node with at most one child and repairs black heights. get, previous, contains
 * and remove find nodes through the table without comparing, so an element whose sort key changes
 * must be removed and added again.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Red-black tree ordered by the comparator; the map gives direct access to each element's node.
public final class SortedElementSet {
    private ItemComparator comparator;
    private LinkNode root;
    /**
     * Must stay unflagged: the insert loop stops on reaching an unflagged parent, and the sentinel
     * is the root's parent.
     */
    private final LinkNode sentinel;
    private int size;
    /**
     * Keys follow the elements' equals and hashCode, so two objects that are equal by equals
     * cannot both be held.
     */
    private final Hashtable map;

    public SortedElementSet(ItemComparator comparator) {
        map = new Hashtable();
        sentinel = new LinkNode();
        root = sentinel;
        size = 0;
        if (comparator == null) {
            throw new IllegalArgumentException();
        } else {
            this.comparator = comparator;
            return;
        }
    }

    public final ItemComparator getComparator() {
        return comparator;
    }

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final void clear() {
        root = sentinel;
        size = 0;
        map.clear();
    }

    public final boolean contains(Object obj) {
        return map.containsKey(obj);
    }

    public final void copyTo(Vector vector) {
        collect(root, vector, true);
    }

    /**
     * The enumeration walks a copied Vector, so later adds or removes do not affect it.
     */
    public final Enumeration elements() {
        Vector vector = new Vector();
        collect(root, vector, true);
        return vector.elements();
    }

    /**
     * In-order walk, smaller subtree first, so the Vector fills in ascending comparator order;
     * isElement picks data or the nodes themselves.
     */
    private void collect(LinkNode node, Vector vector, boolean isElement) {
        if (node != sentinel) {
            collect(node.nextNode, vector, isElement);
            vector.addElement(isElement ? node.data : node);
            collect(node.prevNode, vector, isElement);
        }
    }

    /**
     * Returns the element that follows obj in order, not obj itself; null if obj is absent or
     * last.
     */
    public final Object get(Object obj) {
        LinkNode node = (LinkNode) map.get(obj);
        if (node == null) {
            return null;
        }
        node = successor(node);
        if (node == sentinel) {
            return null;
        } else {
            return node.data;
        }
    }

    /**
     * With a larger subtree the successor is its leftmost node; otherwise climb until arriving
     * from a smaller child, reaching the sentinel when node is the largest.
     */
    private LinkNode successor(LinkNode node) {
        if (node.prevNode != sentinel) {
            return minimum(node.prevNode);
        }
        LinkNode parentNode = node.peerNode;
        for (LinkNode childNode = node; parentNode != sentinel && childNode == parentNode.prevNode; parentNode = parentNode.peerNode) {
            childNode = parentNode;
        }
        return parentNode;
    }

    /**
     * Mirror of get: the element just before obj, or null when obj is absent or first.
     */
    public final Object previous(Object obj) {
        LinkNode node = (LinkNode) map.get(obj);
        if (node == null) {
            return null;
        }
        LinkNode result;
        if (node.nextNode != sentinel) {
            result = maximum(node.nextNode);
        } else {
            result = node.peerNode;
            LinkNode child = node;
            for (; result != sentinel && child == result.nextNode; result = result.peerNode) {
                child = result;
            }
        }
        if (result == sentinel) {
            return null;
        } else {
            return result.data;
        }
    }

    public final Object firstElement() {
        LinkNode node = minimum(root);
        if (node == sentinel) {
            return null;
        } else {
            return node.data;
        }
    }

    private LinkNode minimum(LinkNode node) {
        for (; node.nextNode != sentinel; node = node.nextNode) {
            ;
        }
        return node;
    }

    public final Object lastElement() {
        LinkNode node = maximum(root);
        if (node == sentinel) {
            return null;
        } else {
            return node.data;
        }
    }

    private LinkNode maximum(LinkNode node) {
        for (; node.prevNode != sentinel; node = node.prevNode) {
            ;
        }
        return node;
    }

    /**
     * Lifts the larger child above node, gives node the pivot's smaller subtree, and relinks
     * parent or root; in-order sequence is unchanged.
     */
    private void rotateLeft(LinkNode node) {
        LinkNode pivot = node.prevNode;
        node.prevNode = pivot.nextNode;
        if (pivot.nextNode != sentinel) {
            pivot.nextNode.peerNode = node;
        }
        pivot.peerNode = node.peerNode;
        if (node.peerNode == sentinel) {
            root = pivot;
        } else if (node == node.peerNode.nextNode) {
            node.peerNode.nextNode = pivot;
        } else {
            node.peerNode.prevNode = pivot;
        }
        pivot.nextNode = node;
        node.peerNode = pivot;
    }

    private void rotateRight(LinkNode node) {
        LinkNode pivot = node.nextNode;
        node.nextNode = pivot.prevNode;
        if (pivot.prevNode != sentinel) {
            pivot.prevNode.peerNode = node;
        }
        pivot.peerNode = node.peerNode;
        if (node.peerNode == sentinel) {
            root = pivot;
        } else if (node == node.peerNode.prevNode) {
            node.peerNode.prevNode = pivot;
        } else {
            node.peerNode.nextNode = pivot;
        }
        pivot.prevNode = node;
        node.peerNode = pivot;
    }

    public final void add(Object obj) {
        if (map.containsKey(obj)) {
            return;
        }
        LinkNode newNode = new LinkNode();
        newNode.data = obj;
        map.put(obj, newNode);
        size++;
        LinkNode parent = sentinel;
        LinkNode current = root;
        // Ties go to the larger side, so a new element comparing equal to held ones is placed
        // after them.
        for (; current != sentinel; current = comparator.compare(newNode.data, current.data) < 0 ? current.nextNode : current.prevNode) {
            parent = current;
        }

        newNode.peerNode = parent;
        if (parent == sentinel) {
            root = newNode;
        } else if (comparator.compare(newNode.data, parent.data) < 0) {
            parent.nextNode = newNode;
        } else {
            parent.prevNode = newNode;
        }
        newNode.prevNode = sentinel;
        newNode.nextNode = sentinel;
        // A new node starts red, which keeps black heights; only a red parent needs repair.
        newNode.flagged = true;
        // Rebalance after insertion
        for (LinkNode node = newNode; node.peerNode.flagged;) {
            LinkNode uncle;
            if (node.peerNode == node.peerNode.peerNode.nextNode) {
                uncle = node.peerNode.peerNode.prevNode;
                // Red uncle: parent and uncle turn black, the grandparent red, and the check moves
                // up two levels.
                if (uncle.flagged) {
                    node.peerNode.flagged = false;
                    uncle.flagged = false;
                    node.peerNode.peerNode.flagged = true;
                    node = node.peerNode.peerNode;
                } else {
                    // An inner child is first rotated outward so one rotation at the grandparent
                    // finishes the repair.
                    if (node == node.peerNode.prevNode) {
                        node = node.peerNode;
                        rotateLeft(node);
                    }
                    node.peerNode.flagged = false;
                    node.peerNode.peerNode.flagged = true;
                    rotateRight(node.peerNode.peerNode);
                }
            } else {
                uncle = node.peerNode.peerNode.nextNode;
                if (uncle.flagged) {
                    node.peerNode.flagged = false;
                    uncle.flagged = false;
                    node.peerNode.peerNode.flagged = true;
                    node = node.peerNode.peerNode;
                } else {
                    if (node == node.peerNode.nextNode) {
                        node = node.peerNode;
                        rotateRight(node);
                    }
                    node.peerNode.flagged = false;
                    node.peerNode.peerNode.flagged = true;
                    // Inserting 1, 2, 3 with natural order: 3 is the larger child of red 2 whose
                    // uncle is the sentinel, so 2 turns black, 1 red, and rotateLeft(1) makes 2
                    // the root over 1 and 3.
                    rotateLeft(node.peerNode.peerNode);
                }
            }
        }

        // Red-uncle steps can redden the root, so it is repainted black.
        root.flagged = false;
    }

    public final boolean remove(Object obj) {
        LinkNode nodeX;
        LinkNode target = (LinkNode) map.get(obj);
        if (target == null) {
            return false;
        }
        LinkNode spliced;
        // A node with two children keeps its place and takes its successor's data; that successor
        // has no smaller child and is the node unlinked.
        if (target.nextNode != sentinel && target.prevNode != sentinel) {
            spliced = successor(target);
        } else {
            spliced = target;
        }
        if (spliced.nextNode != sentinel) {
            nodeX = spliced.nextNode;
        } else {
            nodeX = spliced.prevNode;
        }
        // Done even when nodeX is the sentinel, because the repair loop climbs from nodeX through
        // peerNode.
        nodeX.peerNode = spliced.peerNode;
        if (spliced.peerNode == sentinel) {
            root = nodeX;
        } else if (spliced == spliced.peerNode.nextNode) {
            spliced.peerNode.nextNode = nodeX;
        } else {
            spliced.peerNode.prevNode = nodeX;
        }
        // Removing 2 from root 2 over 1 and 3: spliced is 3, nodeX the sentinel, 3 moves into the
        // root node and the table points 3 at it; 3 was red, so no repair runs.
        if (spliced != target) {
            target.data = spliced.data;
            map.put(target.data, target);
        }
        // Rebalance after removal
        if (!spliced.flagged) {
            LinkNode nodeZ = nodeX;
            // nodeZ carries the missing black; a red nodeZ or the root absorbs it by turning black
            // after the loop.
            while (nodeZ != root && !nodeZ.flagged) {
                if (nodeZ == nodeZ.peerNode.nextNode) {
                    LinkNode sibling = nodeZ.peerNode.prevNode;
                    // Red sibling: recolour and rotate so the new sibling is black.
                    if (sibling.flagged) {
                        sibling.flagged = false;
                        nodeZ.peerNode.flagged = true;
                        rotateLeft(nodeZ.peerNode);
                        sibling = nodeZ.peerNode.prevNode;
                    }
                    if (sibling.nextNode.flagged || sibling.prevNode.flagged) {
                        // Only the near child is red: rotate the sibling so its far child is red.
                        if (!sibling.prevNode.flagged) {
                            sibling.nextNode.flagged = false;
                            sibling.flagged = true;
                            rotateRight(sibling);
                            sibling = nodeZ.peerNode.prevNode;
                        }
                        sibling.flagged = nodeZ.peerNode.flagged;
                        nodeZ.peerNode.flagged = false;
                        sibling.prevNode.flagged = false;
                        // Far child red: one rotation at the parent restores black heights, and
                        // moving nodeZ to root ends the loop.
                        rotateLeft(nodeZ.peerNode);
                        nodeZ = root;
                    } else {
                        // Both of the sibling's children black: the sibling turns red and the
                        // shortage moves up to the parent.
                        sibling.flagged = true;
                        nodeZ = nodeZ.peerNode;
                    }
                } else {
                    LinkNode sibling = nodeZ.peerNode.nextNode;
                    if (sibling.flagged) {
                        sibling.flagged = false;
                        nodeZ.peerNode.flagged = true;
                        rotateRight(nodeZ.peerNode);
                        sibling = nodeZ.peerNode.nextNode;
                    }
                    if (sibling.prevNode.flagged || sibling.nextNode.flagged) {
                        if (!sibling.nextNode.flagged) {
                            sibling.prevNode.flagged = false;
                            sibling.flagged = true;
                            rotateLeft(sibling);
                            sibling = nodeZ.peerNode.nextNode;
                        }
                        sibling.flagged = nodeZ.peerNode.flagged;
                        nodeZ.peerNode.flagged = false;
                        sibling.nextNode.flagged = false;
                        rotateRight(nodeZ.peerNode);
                        nodeZ = root;
                    } else {
                        sibling.flagged = true;
                        nodeZ = nodeZ.peerNode;
                    }
                }
            }
            nodeZ.flagged = false;
        }
        size--;
        // obj's key goes last, after any moved element was rebound to its new node.
        map.remove(obj);
        return true;
    }
}
