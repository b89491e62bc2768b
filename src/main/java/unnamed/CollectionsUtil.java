package unnamed;

/** Compare-and-set operations on the fields of a PendingFuture and its waiter nodes. */
public abstract class CollectionsUtil {
    public abstract boolean casDescriptor(PendingFuture node, ListenerNode expected);

    public abstract boolean casValue(PendingFuture node, Object expected, Object update);

    public abstract boolean casNext(PendingFuture node, WaiterNode expected, WaiterNode update);

    public abstract void setPrevNode(WaiterNode node, WaiterNode update);

    public abstract void setOwnerThread(WaiterNode node, Thread thread);
}
