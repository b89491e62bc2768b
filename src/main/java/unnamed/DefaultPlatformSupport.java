package unnamed;

/** Support for SDK 34 and up, and off Android. */
public final class DefaultPlatformSupport extends PlatformSupport {
}
