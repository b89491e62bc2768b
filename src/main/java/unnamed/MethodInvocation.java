/*
 * Pairs a called method's name with its arguments object.
 */
package unnamed;

public final class MethodInvocation {
    public final String method;
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
