/*
 * Declares a handle that can detach itself from its holder.
 */
package unnamed;

public interface Releasable {
    /** Detaches this handle from what holds it. */
    void notifyCompletion();
}
