/*
 * Checks how a cancel handler node leaves its job's state and how it cancels its task. A lone node
 * held as job.state is swapped for the empty active state, but only while it is still the state. A
 * node in a ring headed by a JobNodeList is unlinked alone. Invoking with the job's cancellation
 * cause either cancels the task and releases its parent handle, or stores the cause in the task's
 * step when that step holds the claimed marker.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.Test;

public class JobNodesTest {
    private final JobBase job = new JobBase();

    @Test
    public void releasingSoleNodeEmptiesJobUnlessReplaced() {
        JobCancelHandler node = handler(new CancellableTask());
        JobCancelHandler other = handler(new CancellableTask());
        job.state = node;
        node.notifyCompletion();
        assertSame(ValueCheck.EMPTY_STATE, job.state);
        assertEquals("Empty{Active}", job.state.toString());
        job.state = other;
        node.notifyCompletion();
        assertSame(other, job.state);
    }

    @Test(timeout = 5000)
    public void releasingListedNodeUnlinksOnlyIt() {
        JobNodeList head = new JobNodeList();
        // Links head and three handlers into a ring: each next points on, each prev points back,
        // and the last wraps to head.
        List<LinkedNode> ring = List.of(head, handler(new CancellableTask()), handler(new CancellableTask()), handler(new CancellableTask()));
        for (int i = 0; i < ring.size(); i++) {
            LinkedNode next = ring.get((i + 1) % ring.size());
            ring.get(i).next = next;
            next.prev = ring.get(i);
        }
        job.state = head;
        JobCancelHandler middle = (JobCancelHandler) ring.get(2);
        // A second release of the same node, and a release of a node never linked, must both leave
        // the ring as it is.
        middle.notifyCompletion();
        middle.notifyCompletion();
        handler(new CancellableTask()).notifyCompletion();
        List<Object> walked = new ArrayList<>();
        // The cap of five stops the walk if the links loop without returning to head, so a broken
        // ring fails the assertion instead of hanging.
        for (Object n = head.next; n != head && walked.size() < 5; n = ((LinkedNode) n).next) walked.add(n);
        assertEquals(List.of(ring.get(1), ring.get(3)), walked);
        assertSame(ring.get(1), ring.get(3).prev);
        assertSame(head, job.state);
    }

    @Test
    public void cancelledJobCancelsTaskOrPostponesOnClaimedStep() {
        CancellationException cause = new CancellationException("stop");
        job.state = cause;
        int[] released = {0};
        CancellableTask plain = task(null);
        plain.parentHandle = () -> released[0]++;
        assertSame(VoidResult.INSTANCE, handler(plain).invoke(cause));
        assertSame(cause, plain.cancelCause);
        assertEquals(1, released[0]);
        assertSame(cause, job.state);

        CancellableTask claimed = task(Markers.REUSABLE_CLAIMED);
        handler(claimed).invoke(cause);
        assertSame(cause, ((DispatchedStep) claimed.delegate).reusableState);
        assertNull(claimed.cancelCause);

        CancellableTask other = task("other");
        handler(other).invoke(cause);
        assertNull(((DispatchedStep) other.delegate).reusableState);
        assertSame(cause, other.cancelCause);
    }

    private JobCancelHandler handler(CancellableTask task) {
        JobCancelHandler node = new JobCancelHandler(task);
        node.job = job;
        return node;
    }

    private static CancellableTask task(Object reusableState) {
        DispatchedStep step = new DispatchedStep();
        step.reusableState = reusableState;
        CancellableTask task = new CancellableTask();
        task.delegate = step;
        return task;
    }
}
