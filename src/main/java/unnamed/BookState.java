package unnamed;

/** A book's reading state in the reader's settings. */
public final class BookState {
}
