/*
 * Base for nodes that a JobBase holds either directly as its whole state or inside its node list.
 * notifyCompletion removes this node from wherever the job currently keeps it, and subclasses
 * supply onCancelled. The job field must be set before getJob, notifyCompletion or toString are
 * used.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.jvm.internal.Intrinsics;

public abstract class JobChildNode extends LinkedNode implements Releasable, IncompleteState, UnaryFunction {
    public JobBase job;

    @Override
    public final void notifyCompletion() {
        JobBase job = getJob();
        while (true) {
            Object state = job.getState();
            // The job's state is no longer a single node, so this node, if still present, sits in
            // a list.
            if (!(state instanceof JobChildNode)) {
                if ((state instanceof IncompleteState) && ((IncompleteState) state).getList() != null) {
                    // Mark this node as removed and let the list unlink it.
                    while (true) {
                        Object next = getNext();
                        // The node was already marked removed by another call, so there is nothing
                        // to do.
                        if (next instanceof RemovedNode) {
                            return;
                        }
                        // A next that points back at this node means the node is not linked into
                        // any list.
                        if (next == this) {
                            return;
                        }
                        LinkedNode nextNode = (LinkedNode) next;
                        AtomicReferenceFieldUpdater updater = LinkedNode.REMOVED_REF;
                        // The RemovedNode wrapper for nextNode is kept in REMOVED_REF; it is
                        // created and stored only if absent, and later callers reuse it.
                        RemovedNode newNode = (RemovedNode) updater.get(nextNode);
                        if (newNode == null) {
                            newNode = new RemovedNode(nextNode);
                            updater.lazySet(nextNode, newNode);
                        }
                        do {
                            // Swinging this node's next to the wrapper marks it removed, and
                            // helpRemove on the successor does the unlinking. If next changed in
                            // the meantime, the loop reads it again.
                            if (LinkedNode.NEXT.compareAndSet(this, next, newNode)) {
                                nextNode.helpRemove();
                                return;
                            }
                        } while (LinkedNode.NEXT.get(this) == next);
                    }
                }
                return;
            }
            // Another node or state has taken over, so this node is no longer the job's state.
            if (state != this) {
                return;
            }
            do {
                // This node was the job's only state, and resetting it to EMPTY_STATE removes it.
                // Losing a race with another state change makes the loop reread the state.
                if (JobBase.STATE.compareAndSet(job, state, ValueCheck.EMPTY_STATE)) {
                    return;
                }
            } while (JobBase.STATE.get(job) == state);
        }
    }

    @Override
    public final JobNodeList getList() {
        return null;
    }

    @Override
    public final boolean isActive() {
        // A node standing as the state counts as an active job with no list.
        return true;
    }

    public abstract void onCancelled(Throwable cause);

    public final JobBase getJob() {
        JobBase job = this.job;
        if (job != null) {
            return job;
        }
        // Throws when job was never set; the throw null after it is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("job");
        throw null;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '@' + ValueCheck.hexAddress(this) + "[job@" + ValueCheck.hexAddress(getJob()) + ']';
    }
}
