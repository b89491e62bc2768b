/*
 * Carries an error envelope's code and details alongside its message as an unchecked exception.
 */
package unnamed;

/** An error envelope's code, message and details, thrown where the result was expected. */
public final class RemoteCallError extends RuntimeException {
    public final String code;
    public final Object details;

    public RemoteCallError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
