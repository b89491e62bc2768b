/*
 * Value object that pairs window bounds with an insets snapshot; equality, hash and text are all
 * built from both fields.
 */
package unnamed;

public final class WindowMetricsData {
    public final BoundsRect bounds;
    public final InsetsSnapshot windowInsets;

    public WindowMetricsData(BoundsRect bounds, InsetsSnapshot windowInsetsCompat) {
        this.bounds = bounds;
        this.windowInsets = windowInsetsCompat;
    }

    @Override
    public final boolean equals(Object obj) {
        Class cls;
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            cls = obj.getClass();
        } else {
            cls = null;
        }
        // Requires exactly this class, so null or any other type is unequal; Checks.areEqual then
        // compares bounds and insets.
        if (!WindowMetricsData.class.equals(cls)) {
            return false;
        }
        if (!Checks.areEqual(this.bounds, ((WindowMetricsData) obj).bounds)) {
            return false;
        }
        return Checks.areEqual(this.windowInsets, ((WindowMetricsData) obj).windowInsets);
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes with the usual multiplier of 31; it calls hashCode on both
        // fields, so neither may be null here.
        return this.windowInsets.hashCode() + (this.bounds.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "WindowMetrics( bounds=" + this.bounds + ", windowInsetsCompat=" + this.windowInsets + ")";
    }
}
