/*
 * Holds a lock-free circular list node whose next and removal marker change through atomic
 * updaters, and unlinks removed predecessors.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node of a circular doubly linked list. A node is removed by swinging its next to a
 * RemovedNode wrapping its successor; the successor's helpRemove then unlinks it.
 */
public class LinkedNode {
    public static final AtomicReferenceFieldUpdater NEXT = AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, Object.class, "next");
    public static final AtomicReferenceFieldUpdater REMOVED_REF = AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, Object.class, "removedRef");

    /** Points to the node itself until the node is linked. */
    public volatile Object next = this;
    public volatile Object prev = this;
    /** The RemovedNode that wraps this node, made once and reused. */
    public volatile Object removedRef;

    public final Object getNext() {
        return this.next;
    }

    /** Unlinks the removed node or run of removed nodes right before this one. */
    public final void helpRemove() {
        while (true) {
            LinkedNode removed = (LinkedNode) this.prev;
            // There is nothing to do when the node just before this one is live.
            if (!(removed.next instanceof RemovedNode)) return;
            // Walk back to the nearest node that is not removed.
            LinkedNode first = removed;
            LinkedNode before = (LinkedNode) removed.prev;
            while (before.next instanceof RemovedNode) {
                first = before;
                before = (LinkedNode) before.prev;
            }
            // For A -> B(removed) -> C(removed) -> this, the walk stops at A and this CAS points
            // A.next straight at this, dropping B and C at once; if A.next changed meanwhile, the
            // CAS fails and the loop starts again from this.prev.
            if (NEXT.compareAndSet(before, first, this)) {
                this.prev = before;
                return;
            }
        }
    }
}
