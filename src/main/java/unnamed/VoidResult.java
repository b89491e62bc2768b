/*
 * Provides one shared instance for results that carry no value.
 */
package unnamed;

/** The one value of a function that returns nothing. */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();
}
