package unnamed;

/** Support for devices below SDK 34. */
public final class LegacyPlatformSupport extends PlatformSupport {
}
