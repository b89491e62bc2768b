package unnamed;

/** The source a SingleUseSequence hands out once. */
public interface SequenceSource extends ItemSequence {
}
