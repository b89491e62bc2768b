/*
 * Sequence that can be iterated only once. iterator atomically takes the source out, so a second
 * call, even from another thread, finds null and goes to Failures.fail.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleUseSequence implements ItemSequence {
    public final AtomicReference sequence;

    public SingleUseSequence(SequenceSource source) {
        this.sequence = new AtomicReference(source);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet(null) ensures that, of several racing callers, only one gets the source.
        ItemSequence current = (ItemSequence) this.sequence.getAndSet(null);
        if (current != null) {
            return current.iterator();
        }
        Failures.fail("This sequence can be consumed only once.");
        return null;
    }
}
