/*
 * Chooses the PlatformSupport once, when the class loads.
 */
package unnamed;

public abstract class Platform {
    public Platform(int i) {
    }

    public Platform() {
    }

    /**
     * LegacyPlatformSupport is used only when a known SDK level is below 34; a null level, or 34
     * and above, gives DefaultPlatformSupport.
     */
    public static final PlatformSupport INSTANCE = BuildInfo.sdkLevel != null && BuildInfo.sdkLevel.intValue() < 34 ? new LegacyPlatformSupport() : new DefaultPlatformSupport();
}
