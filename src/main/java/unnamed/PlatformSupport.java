package unnamed;

/** What the running platform supports; Platform.INSTANCE picks the kind for the device. */
public abstract class PlatformSupport extends Platform {
}
