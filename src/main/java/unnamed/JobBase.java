/*
 * Keeps a job's state in one volatile field that is changed through an atomic updater, and turns a
 * cancelled state into an exception.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A job's state: EMPTY_STATE, a single attached node, a JobNodeList, or, once cancelled, the
 * cause it was cancelled with.
 */
public class JobBase {
    public static final AtomicReferenceFieldUpdater STATE = AtomicReferenceFieldUpdater.newUpdater(JobBase.class, Object.class, "state");

    /**
     * A new job starts empty and active.
     */
    public volatile Object state = ValueCheck.EMPTY_STATE;

    public final Object getState() {
        return this.state;
    }

    public final CancellationException getCancellationException() {
        Object current = this.state;
        if (current instanceof CancellationException) return (CancellationException) current;
        // Calling this while the state is not a Throwable is a caller error; it throws
        // IllegalStateException showing the current state.
        if (!(current instanceof Throwable)) throw new IllegalStateException("Job is not cancelled: " + current);
        // Any other cause is wrapped so the caller always gets a CancellationException.
        CancellationException exception = new CancellationException("Job was cancelled");
        exception.initCause((Throwable) current);
        return exception;
    }
}
