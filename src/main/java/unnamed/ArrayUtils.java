/*
 * Copies an array's elements into a new insertion-ordered set or a new list, each sized up front
 * from the array's length.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ArrayUtils {
    /** The array's elements as a set, in array order. */
    public static <T> Set<T> asSet(T[] array) {
        // Sized with mapCapacity so every element fits without rehashing; a duplicate keeps its
        // first position and later copies are dropped.
        LinkedHashSet<T> set = new LinkedHashSet<>(CollectionUtils.mapCapacity(array.length));
        for (T element : array) {
            set.add(element);
        }
        return set;
    }

    /** A new list holding the array's elements in order. */
    public static <T> List<T> toList(T[] array) {
        ArrayList<T> list = new ArrayList<>(array.length);
        for (T element : array) {
            list.add(element);
        }
        return list;
    }
}
