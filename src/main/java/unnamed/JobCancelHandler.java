/*
 * Job node that forwards a job's cancellation to one CancellableTask. On cancellation it takes the
 * job's CancellationException. For a reusable task, it first tries to hand that cause to the
 * task's DispatchedStep through REUSABLE_STATE, and it cancels the task directly only when that is
 * not possible.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class JobCancelHandler extends CancellingNode {
    public final CancellableTask continuation;

    public JobCancelHandler(CancellableTask continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object obj) {
        onCancelled((Throwable) obj);
        // The argument must be a Throwable or null; VoidResult is returned as the empty result.
        return VoidResult.INSTANCE;
    }

    @Override
    public final void onCancelled(Throwable error) {
        CancellationException cause = getJob().getCancellationException();
        CancellableTask task = this.continuation;
        if (task.isReusable()) {
            DispatchedStep step = (DispatchedStep) task.delegate;
            AtomicReferenceFieldUpdater updater = DispatchedStep.REUSABLE_STATE;
            // Try to postpone the cancellation on the reusable step; clearing its state means cancel now.
            postpone:
            while (true) {
                Object current = updater.get(step);
                Marker claimed = Markers.REUSABLE_CLAIMED;
                // The step is marked claimed, so storing the cause in its state postpones
                // cancellation and the handler returns. If the CAS loses and the state has
                // changed, the outer loop reads it again.
                if (Checks.areEqual(current, claimed)) {
                    do {
                        if (updater.compareAndSet(step, claimed, cause)) {
                            return;
                        }
                    } while (updater.get(step) == claimed);
                    continue;
                }
                // A cause is already stored, so nothing more is done.
                if (current instanceof Throwable) {
                    return;
                }
                do {
                    // Any other state is replaced by null, and the loop exits to cancel the task
                    // right away.
                    if (updater.compareAndSet(step, current, null)) {
                        break postpone;
                    }
                } while (updater.get(step) == current);
            }
        }
        task.cancel(cause);
        // Only non-reusable tasks are detached from their parent after cancel.
        if (!task.isReusable()) {
            task.detachChild();
        }
    }
}
