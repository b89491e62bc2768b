package unnamed;

public final class Intrinsics {
    /** Fails the read of a late-initialized property that was never set. */
    public static void w(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
