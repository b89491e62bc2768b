/*
 * Signals a strict-mode check failure as an unchecked exception with a message.
 */
package unnamed;

public final class StrictModeViolation extends RuntimeException {
    public StrictModeViolation(String message) {
        super(message);
    }
}
