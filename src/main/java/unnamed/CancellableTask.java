/*
 * Holds a task's delegate, its handle on the parent job, and the first cancellation cause.
 */
package unnamed;

/** A suspended task that a job's cancellation can cancel. */
public final class CancellableTask {
    public Object delegate;
    /** The task's handle on its parent job. */
    public Releasable parentHandle;
    public volatile Throwable cancelCause;

    /** Reusable while its delegate is a step that holds a reusable state. */
    public final boolean isReusable() {
        // Both conditions are needed: a delegate of another type, or a step whose reusable state
        // is null, is not reusable.
        return this.delegate instanceof DispatchedStep && ((DispatchedStep) this.delegate).reusableState != null;
    }

    /** Records the first cause only; a task already cancelled stays as it was. */
    public final synchronized void cancel(Throwable cause) {
        if (this.cancelCause == null) this.cancelCause = cause;
    }

    public final void detachChild() {
        Releasable handle = this.parentHandle;
        // A task never attached to a parent has a null handle, and detaching then does nothing.
        if (handle != null) handle.notifyCompletion();
    }
}
