/*
 * Forms a stack of waiting threads that AtomicHelper links and clears.
 */
package unnamed;

/** A thread waiting on a future, linked to the next waiter. */
public final class WaiterNode {
    public volatile WaiterNode next;
    public volatile Thread thread;
}
