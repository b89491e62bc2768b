/*
 * Lets callers read the written bytes in place; a later write that grows the stream replaces the
 * array, so an earlier reference goes stale.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** A byte stream whose internal array can be read without the copy toByteArray makes. */
public final class ExposedOutputStream extends ByteArrayOutputStream {
    /** The internal array; only its first size() bytes are written. */
    public final byte[] getBuffer() {
        return this.buf;
    }
}
