/*
 * Sorts JSON download entries so the newest comes first.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders download entries newest first by their createdAt time in milliseconds. */
public final class DownloadComparator implements Comparator<Object> {
    @Override
    public final int compare(Object first, Object second) {
        // The arguments are swapped to sort descending; a missing createdAt reads as 0, so such
        // entries sort last.
        return Long.compare(((JSONObject) second).optLong("createdAt"), ((JSONObject) first).optLong("createdAt"));
    }
}
