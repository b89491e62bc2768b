/*
 * Reads the Android SDK level once, by reflection, when the class loads.
 */
package unnamed;

public final class BuildInfo {
    /** The device's SDK level, or null when not running on Android. */
    public static Integer sdkLevel = readSdkLevel();

    private static Integer readSdkLevel() {
        // Reflection lets this class load off Android; any failure, such as the class being
        // absent, gives null.
        try {
            return Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
        } catch (Throwable notAndroid) {
            return null;
        }
    }
}
