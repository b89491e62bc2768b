/*
 * Holds a volatile reusable-state slot and the updater used to change it atomically.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A dispatched step; its reusable state is null, REUSABLE_CLAIMED, a cause, or another value. */
public final class DispatchedStep {
    /**
     * Lets callers compare-and-set reusableState without taking a lock.
     */
    public static final AtomicReferenceFieldUpdater REUSABLE_STATE = AtomicReferenceFieldUpdater.newUpdater(DispatchedStep.class, Object.class, "reusableState");

    public volatile Object reusableState;
}
