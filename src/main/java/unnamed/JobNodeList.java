/*
 * Makes the head of the node list serve directly as an active, incomplete job state.
 */
package unnamed;

/** The head of a job's node list, which is also the job's state while nodes are attached. */
public final class JobNodeList extends LinkedNode implements IncompleteState {
    @Override
    public final JobNodeList getList() {
        // The head is the list itself, so no separate lookup is needed.
        return this;
    }

    @Override
    public final boolean isActive() {
        // A state that holds nodes always reports itself active.
        return true;
    }
}
