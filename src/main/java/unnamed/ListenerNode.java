/*
 * Defines the listener-list node type and its shared sentinel instance.
 */
package unnamed;

public final class ListenerNode {
    /** Stored in place of the listeners once they have been taken to run. */
    public static final ListenerNode TOMBSTONE = new ListenerNode();
}
