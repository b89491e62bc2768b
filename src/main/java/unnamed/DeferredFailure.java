/*
 * Records a tag and a value together with a StrictModeViolation built at construction time, and
 * decides only later, in resolve, what to do with it according to mode. The constructor cuts the
 * violation's stack so that it points at where the check was created rather than at this class.
 * resolve then throws, logs or does nothing.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;

public final class DeferredFailure extends ValueCheck {
    public final Object value;
    public final String tag;
    public final int mode;
    public final StrictModeViolation exception;

    public DeferredFailure(Object value, String tag, CheckLogger logger, int mode) {
        this.value = value;
        this.tag = tag;
        this.mode = mode;
        // The message is the tag, " value: " and the value's string form, the same text resolve
        // logs.
        final StrictModeViolation violation = new StrictModeViolation(tag + " value: " + value);
        // Drop the two innermost frames so the trace starts at the caller.
        StackTraceElement[] stackTrace = violation.getStackTrace();
        // Clamped at zero, so a stack of fewer than two frames gives an empty trace. For example,
        // 10 frames give a count of 8.
        int count = stackTrace.length - 2;
        if (count < 0) {
            count = 0;
        }
        if (count < 0) {
            Failures.failWithCount("Requested element count ", count, " is less than zero.");
            throw null;
        }
        Collection trimmed;
        if (count == 0) {
            trimmed = EmptyLists.EMPTY;
        } else {
            int length = stackTrace.length;
            if (count >= length) {
                trimmed = ArrayUtils.toList(stackTrace);
            } else if (count == 1) {
                trimmed = CollectionUtils.listOf(stackTrace[length - 1]);
            } else {
                // Keeps the last count elements: with 10 frames, from is 2, so copyOfRange copies
                // indexes 2 to 9.
                int from = length - count;
                int size = stackTrace.length;
                if (length > size) {
                    Failures.failWithRange("toIndex (", length, ") is greater than size (", size, ").");
                    throw null;
                }
                trimmed = Arrays.asList(Arrays.copyOfRange(stackTrace, from, length));
            }
        }
        // The trimmed list replaces the trace on the exception that resolve may throw later.
        violation.setStackTrace((StackTraceElement[]) trimmed.toArray(new StackTraceElement[0]));
        this.exception = violation;
    }

    @Override
    public final Object resolve() {
        // ModeUtil.ordinal picks the branch: 0 throws the stored violation, 1 logs under tag "rf",
        // 2 returns null silently, and any other ordinal throws UnmatchedBranchException.
        int ordinal = ModeUtil.ordinal(this.mode);
        if (ordinal == 0) {
            throw sneakyThrow(this.exception);
        }
        if (ordinal != 1) {
            if (ordinal != 2) {
                throw new UnmatchedBranchException();
            }
            return null;
        }
        if (this.value == null) {
            throw null;
        }
        Log.d("rf", this.tag + " value: " + this.value);
        return null;
    }

    @Override
    public final ValueCheck withContext(String message, UnaryFunction condition) {
        // Ignores both the message and the condition and returns this same check.
        return this;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
