/*
 * Wraps a successor so that a marked next field cannot be mistaken for a live node.
 */
package unnamed;

/** Stored as a node's next to mark that node removed; ref is the removed node's successor. */
public final class RemovedNode {
    public final LinkedNode ref;

    public RemovedNode(LinkedNode ref) {
        this.ref = ref;
    }
}
