/*
 * Converts method calls and their replies to and from bytes. Each value goes through ValueCodec: a
 * call is the method name followed by the arguments, and a reply is an envelope that starts with
 * one flag byte, 0 for success followed by the result, or 1 for error followed by code, message
 * and details. Decoders switch the given buffer to native byte order and reject any buffer that
 * still has bytes left over. Encoders collect bytes in an ExposedOutputStream and copy exactly
 * stream.size() of them into a new direct buffer.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryCallCodec implements CallCodec {
    /**
     * Shared instance; the codec keeps no state of its own.
     */
    public static final BinaryCallCodec INSTANCE = new BinaryCallCodec();

    @Override
    public final Object decodeEnvelope(ByteBuffer byteBuffer) {
        // Changes the order of the caller's buffer, so it stays native after the call returns.
        byteBuffer.order(ByteOrder.nativeOrder());
        byte flag = byteBuffer.get();
        switch (flag) {
            case 0: {
                Object result = ValueCodec.INSTANCE.readValue(byteBuffer);
                // Returns only when the result used up the whole buffer; otherwise control falls
                // into case 1.
                if (!byteBuffer.hasRemaining()) {
                    return result;
                }
            }
            // A success envelope with trailing data is read on as an error envelope.
            case 1: {
                Object code = ValueCodec.INSTANCE.readValue(byteBuffer);
                Object message = ValueCodec.INSTANCE.readValue(byteBuffer);
                Object details = ValueCodec.INSTANCE.readValue(byteBuffer);
                // A valid error needs a String code, a message that is null or a String, and no
                // bytes left, and the call then ends by throwing RemoteCallError with all three
                // values. Any other flag value or shape reaches the corrupted-envelope exception.
                if ((code instanceof String) && (message == null || (message instanceof String)) && !byteBuffer.hasRemaining()) {
                    throw new RemoteCallError((String) code, (String) message, details);
                }
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    @Override
    public final MethodInvocation decodeMethodCall(ByteBuffer byteBuffer) {
        byteBuffer.order(ByteOrder.nativeOrder());
        Object method = ValueCodec.INSTANCE.readValue(byteBuffer);
        Object arguments = ValueCodec.INSTANCE.readValue(byteBuffer);
        // The method name must be a String and the arguments must end the buffer; a non-String
        // name or trailing bytes are rejected.
        if (!(method instanceof String) || byteBuffer.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodInvocation((String) method, arguments);
    }

    @Override
    public final ByteBuffer encodeErrorEnvelope(String message, String stacktrace) throws IOException {
        ExposedOutputStream stream = new ExposedOutputStream();
        // Flag byte 1 marks an error envelope.
        stream.write(1);
        // Writes the fixed code "error", then the message, a null, and the stack trace, in that
        // order.
        ValueCodec.INSTANCE.writeValue(stream, "error");
        ValueCodec.INSTANCE.writeValue(stream, message);
        ValueCodec.INSTANCE.writeValue(stream, null);
        ValueCodec.INSTANCE.writeValue(stream, stacktrace);
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.getBuffer(), 0, stream.size());
        return buffer;
    }

    @Override
    public final ByteBuffer encodeErrorEnvelopeWithDetails(String code, String message, Object details) {
        try {
            ExposedOutputStream stream = new ExposedOutputStream();
            stream.write(1);
            ValueCodec.INSTANCE.writeValue(stream, code);
            ValueCodec.INSTANCE.writeValue(stream, message);
            // A Throwable in details is sent as its stack trace text from Log.getStackTraceString
            // rather than as the object; any other details go to ValueCodec unchanged.
            if (details instanceof Throwable) {
                ValueCodec.INSTANCE.writeValue(stream, Log.getStackTraceString((Throwable) details));
            } else {
                ValueCodec.INSTANCE.writeValue(stream, details);
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.getBuffer(), 0, stream.size());
            return buffer;
        } catch (Throwable thrown) {
            // Rethrows whatever failed, a checked IOException included, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ByteBuffer encodeMethodCall(MethodInvocation call) {
        ExposedOutputStream stream = new ExposedOutputStream();
        // There is no flag byte here: a call is just the method value followed by the arguments
        // value, which decodeMethodCall reads back in the same order.
        ValueCodec.INSTANCE.writeValue(stream, call.method);
        ValueCodec.INSTANCE.writeValue(stream, call.arguments);
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.getBuffer(), 0, stream.size());
        return buffer;
    }

    @Override
    public final ByteBuffer encodeSuccessEnvelope(Object result) {
        try {
            ExposedOutputStream stream = new ExposedOutputStream();
            // Flag byte 0 marks success, matching case 0 of decodeEnvelope.
            stream.write(0);
            ValueCodec.INSTANCE.writeValue(stream, result);
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.getBuffer(), 0, stream.size());
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lets a checked exception escape from a method that does not declare it. The cast to T is
     * unchecked after erasure, so the original Throwable is thrown as is, and the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
