package unnamed;

/** A job node that runs when its job is cancelling. */
public abstract class CancellingNode extends JobChildNode {
}
