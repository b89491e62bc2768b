/*
 * Provides a single shared empty list instead of allocating new ones.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    /** The one shared empty, immutable list. */
    public static final List EMPTY = Collections.emptyList();
}
