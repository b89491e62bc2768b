/*
 * Holds the three volatile fields of a future that AtomicHelper updates.
 */
package unnamed;

/** A future's listeners, value and waiting threads. */
public final class PendingFuture {
    public volatile ListenerNode listeners;
    public volatile Object value;
    public volatile WaiterNode waiters;
}
