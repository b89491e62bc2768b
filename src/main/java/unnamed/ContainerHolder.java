/*
 * Holds one mutable field shared between the container.xml parser and its caller.
 */
package unnamed;

/** Receives the OPF path that META-INF/container.xml names; null until one is found. */
public final class ContainerHolder {
    public String rootPath;
}
