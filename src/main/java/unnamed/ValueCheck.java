/*
 * Declares lazily resolved checks that can gain a message and a condition, and holds shared
 * helpers.
 */
package unnamed;

/** A check on a value that acts when resolved. */
public abstract class ValueCheck {
    /** The state of a job that has nothing attached and is active. */
    public static final EmptyState EMPTY_STATE = new EmptyState(true);

    public abstract Object resolve();

    public abstract ValueCheck withContext(String message, UnaryFunction condition);

    /** The object's identity hash in hex, as toString methods show it. */
    public static String hexAddress(Object object) {
        // The identity hash is used, so the text stays the same even when hashCode is overridden.
        return Integer.toHexString(System.identityHashCode(object));
    }
}
