/*
 * Compare-and-set operations on PendingFuture and WaiterNode fields, done with a synchronized
 * block on the node instead of atomic updaters. Each cas method succeeds only if the field still
 * holds the expected reference, compared with ==, and then writes under the same lock.
 */
package unnamed;

public final class FieldCasUpdater extends AtomicHelper {
    @Override
    public final boolean casListeners(PendingFuture node, ListenerNode expected) {
        synchronized (node) {
            if (node.listeners != expected) return false;
            // The new value is always ListenerNode.TOMBSTONE; this method takes no update
            // parameter.
            node.listeners = ListenerNode.TOMBSTONE;
            return true;
        }
    }

    @Override
    public final boolean casValue(PendingFuture node, Object expected, Object update) {
        synchronized (node) {
            if (node.value != expected) return false;
            node.value = update;
            return true;
        }
    }

    @Override
    public final boolean casWaiters(PendingFuture node, WaiterNode expected, WaiterNode update) {
        synchronized (node) {
            if (node.waiters != expected) return false;
            node.waiters = update;
            return true;
        }
    }

    @Override
    public final void setNext(WaiterNode node, WaiterNode update) {
        // These are plain writes with no lock; setNext and setThread do not go through the node's
        // monitor.
        node.next = update;
    }

    @Override
    public final void setThread(WaiterNode node, Thread thread) {
        node.thread = thread;
    }
}
