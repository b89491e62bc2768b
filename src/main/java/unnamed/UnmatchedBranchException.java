package unnamed;

/** Thrown when a value matches none of the branches meant to cover every case. */
public final class UnmatchedBranchException extends RuntimeException {
}
