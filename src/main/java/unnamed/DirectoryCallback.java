/*
 * Declares the callback that receives the outcome of a directory pick.
 */
package unnamed;

import java.util.Map;

public interface DirectoryCallback {
    /** Receives the chosen tree's "uri" and "label", or null when the pick was cancelled. */
    void onResult(Map<String, String> result);
}
