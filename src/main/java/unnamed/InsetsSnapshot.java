/*
 * Lets window insets, or their absence, be compared and hashed by value.
 */
package unnamed;

import android.view.WindowInsets;

/** Wraps the platform's WindowInsets, which may be null, with value equality. */
public final class InsetsSnapshot {
    public final WindowInsets insets;

    public InsetsSnapshot(WindowInsets insets) {
        this.insets = insets;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        // The null-safe comparison makes two snapshots that both hold null insets equal.
        return obj instanceof InsetsSnapshot && Checks.areEqual(insets, ((InsetsSnapshot) obj).insets);
    }

    @Override
    public final int hashCode() {
        // Null maps to 0, which keeps hashCode consistent with equals.
        return insets == null ? 0 : insets.hashCode();
    }

    @Override
    public final String toString() {
        return "InsetsSnapshot{" + insets + '}';
    }
}
