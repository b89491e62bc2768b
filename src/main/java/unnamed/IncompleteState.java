/*
 * Declares what a job state that has not yet completed reports: its node list and whether it is
 * active.
 */
package unnamed;

/** A job state before completion; the list is null when no node list is attached. */
public interface IncompleteState {
    JobNodeList getList();

    boolean isActive();
}
