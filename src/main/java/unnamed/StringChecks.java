/*
 * Tests whether text is blank and whether a request header may be sent beyond the download's
 * origin.
 */
package unnamed;

import java.util.Locale;

public final class StringChecks {
    /** True when the text is empty or holds only whitespace. */
    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Checking both tests also counts non-breaking spaces as blank, which isWhitespace
            // alone would reject; an empty string returns true.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) return false;
        }
        return true;
    }

    /**
     * Whether a header may be sent to a host other than the download's origin. Only headers that
     * carry no credentials pass; Cookie, Authorization, Referer and any other header stay with the
     * origin.
     */
    public static boolean isSafeHeader(String name) {
        // The comparison ignores case, so ACCEPT passes as well.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("user-agent") || lower.equals("accept") || lower.equals("accept-language");
    }
}
