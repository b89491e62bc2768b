/*
 * Declares how method calls and success or error result envelopes are encoded to ByteBuffers and
 * decoded back.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Turns method calls and their result envelopes into bytes and back. */
public interface CallCodec {
    Object decodeEnvelope(ByteBuffer byteBuffer);

    MethodInvocation decodeMethodCall(ByteBuffer byteBuffer);

    /**
     * Two error forms exist: one with a message and stack trace that may throw IOException, one
     * with a code, message and details.
     */
    ByteBuffer encodeErrorEnvelope(String message, String stacktrace) throws IOException;

    ByteBuffer encodeErrorEnvelopeWithDetails(String code, String message, Object details);

    ByteBuffer encodeMethodCall(MethodInvocation call);

    ByteBuffer encodeSuccessEnvelope(Object result);
}
