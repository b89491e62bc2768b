/*
 * Declares the atomic updates a future relies on: compare-and-set on a PendingFuture's listeners,
 * value and waiter stack, plus plain writes to a waiter node's next and thread.
 */
package unnamed;

/** Compare-and-set operations on the fields of a PendingFuture and its waiter nodes. */
public abstract class AtomicHelper {
    public abstract boolean casListeners(PendingFuture node, ListenerNode expected);

    public abstract boolean casValue(PendingFuture node, Object expected, Object update);

    public abstract boolean casWaiters(PendingFuture node, WaiterNode expected, WaiterNode update);

    public abstract void setNext(WaiterNode node, WaiterNode update);

    public abstract void setThread(WaiterNode node, Thread thread);
}
