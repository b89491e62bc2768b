/*
 * Holds four immutable pixel edges and gives them value equality, a matching hash and a readable
 * string.
 */
package unnamed;

/** A window's bounds in pixels. */
public final class BoundsRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public BoundsRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BoundsRect)) return false;
        BoundsRect other = (BoundsRect) obj;
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
    }

    @Override
    public final int hashCode() {
        // Mixes the edges with factor 31 in the order left, top, right, bottom; bounds (1,2,3,4)
        // hash to ((1*31+2)*31+3)*31+4 = 31810.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public final String toString() {
        return "Bounds{[" + left + ',' + top + ',' + right + ',' + bottom + "]}";
    }
}
