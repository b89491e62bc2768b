/*
 * Checks BinaryCallCodec round trips: method calls with nested, mixed-type arguments and success
 * or error envelopes are encoded to a ByteBuffer and decoded back. Malformed input must be refused
 * with an IllegalArgumentException naming what was corrupted. Encoders leave the buffer's position
 * at the end of what they wrote, so tests flip before decoding, and the bytes and join helpers
 * copy and splice raw bytes to build damaged input.
 */
package unnamed;

import static org.junit.Assert.*;

import android.util.Log;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryCallCodecTest {
    private static final BinaryCallCodec CODEC = BinaryCallCodec.INSTANCE;

    @Test
    public void methodCallWithNestedArgumentsRoundTrips() {
        // Map.of rejects null values, so its entries are copied into a LinkedHashMap to add a null
        // argument; the nested list checks that mixed element types survive.
        Map<String, Object> args = new LinkedHashMap<>(Map.of("s", "text", "i", 7, "l", 1L << 40, "d", 2.5, "b", true, "list", List.of(1, "x", false)));
        args.put("n", null);
        MethodInvocation call = CODEC.decodeMethodCall(CODEC.encodeMethodCall(new MethodInvocation("open", args)).flip());
        assertEquals("open", call.method);
        assertEquals(args, call.arguments);
    }

    @Test
    public void successEnvelopeDecodesToResult() {
        assertEquals(List.of("a", 2), CODEC.decodeEnvelope(CODEC.encodeSuccessEnvelope(List.of("a", 2)).flip()));
    }

    @Test
    public void errorEnvelopeThrowsWithCodeMessageAndDetails() {
        // An error envelope does not decode to a value: decodeEnvelope throws a RemoteCallError
        // carrying the code, message and details.
        RemoteCallError error = decodeError(CODEC.encodeErrorEnvelopeWithDetails("E1", "boom", List.of("why", 3)).flip());
        assertEquals("E1", error.code);
        assertEquals("boom", error.getMessage());
        assertEquals(List.of("why", 3), error.details);
        Throwable cause = new IllegalStateException("bad");
        // A Throwable given as details arrives as its stack trace text.
        assertEquals(Log.getStackTraceString(cause), decodeError(CODEC.encodeErrorEnvelopeWithDetails("E2", null, cause).flip()).details);
    }

    @Test
    public void corruptInputIsRefused() {
        byte[] unknownFlag = bytes(CODEC.encodeSuccessEnvelope("x"));
        // The first byte is the envelope flag, and a value the decoder does not recognise is
        // refused.
        unknownFlag[0] = 2;
        assertRefused("Envelope corrupted", () -> CODEC.decodeEnvelope(join(unknownFlag)));
        // An error envelope with a null code is refused.
        assertRefused("Envelope corrupted", () -> CODEC.decodeEnvelope(CODEC.encodeErrorEnvelopeWithDetails(null, "m", null).flip()));
        byte[] error = bytes(CODEC.encodeErrorEnvelopeWithDetails("c", "m", "d"));
        // Bytes left over after a complete envelope are refused.
        assertRefused("Envelope corrupted", () -> CODEC.decodeEnvelope(join(error, bytes(CODEC.encodeSuccessEnvelope("x")))));
        // A null method name is refused, as are two calls back to back.
        assertRefused("Method call corrupted", () -> CODEC.decodeMethodCall(CODEC.encodeMethodCall(new MethodInvocation(null, "a")).flip()));
        byte[] call = bytes(CODEC.encodeMethodCall(new MethodInvocation("m", 1)));
        assertRefused("Method call corrupted", () -> CODEC.decodeMethodCall(join(call, call)));
        // success("x") followed by the error's code, message and details (its flag dropped)
        RemoteCallError error2 = decodeError(join(bytes(CODEC.encodeSuccessEnvelope("x")), Arrays.copyOfRange(error, 1, error.length)));
        // The decoder reads this splice as the error, taking its code and details from the
        // appended part.
        assertEquals("c", error2.code);
        assertEquals("d", error2.details);
    }

    private static RemoteCallError decodeError(ByteBuffer readable) {
        return assertThrows(RemoteCallError.class, () -> CODEC.decodeEnvelope(readable));
    }

    private static void assertRefused(String message, ThrowingRunnable decode) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, decode).getMessage());
    }

    private static byte[] bytes(ByteBuffer encoded) {
        // An encoder's position equals the written length, so flip and get copy exactly those
        // bytes.
        byte[] out = new byte[encoded.position()];
        encoded.flip().get(out);
        return out;
    }

    private static ByteBuffer join(byte[]... parts) {
        // The buffer is sized to the parts' total, then flipped so decoding reads from the start.
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) all.put(part);
        return all.flip();
    }
}
