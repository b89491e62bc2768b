/*
 * Holds the shared marker instances that states are compared against by identity.
 */
package unnamed;

public final class Markers {
    public static final Marker REUSABLE_CLAIMED = new Marker("REUSABLE_CLAIMED");
}
