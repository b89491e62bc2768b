/*
 * Gives a distinct object with a readable name that equals only itself; REUSABLE_CLAIMED prints as
 * <REUSABLE_CLAIMED>.
 */
package unnamed;

/** A named symbol, equal only to itself. */
public final class Marker {
    public final String name;

    public Marker(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return "<" + this.name + ">";
    }
}
