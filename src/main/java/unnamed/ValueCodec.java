/*
 * Serialises null, booleans, ints, longs, doubles, strings, lists and maps into a tagged byte
 * stream and reads them back. writeValue recurses into list elements and map entries; readValue
 * mirrors it, reading the type byte first and then exactly the bytes that type wrote. One shared
 * instance with no state serves all calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each value is a type byte followed by its data. Multi-byte numbers, string byte counts and
 * element counts are written in native byte order, so the reader must set that order.
 */
public final class ValueCodec {
    public static final ValueCodec INSTANCE = new ValueCodec();

    /**
     * Writer and reader share these tags, so changing a value makes bytes already written
     * unreadable.
     */
    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 5;
    private static final byte STRING = 6;
    private static final byte LIST = 7;
    private static final byte MAP = 8;

    public final void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            // A boolean takes one byte with no payload: the tag alone is the value.
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            stream.write(INT);
            // An int becomes 5 bytes: its tag, then four payload bytes.
            writeBytes(stream, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt((Integer) value));
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeBytes(stream, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long) value));
        } else if (value instanceof Double) {
            stream.write(DOUBLE);
            writeBytes(stream, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble((Double) value));
        } else if (value instanceof String) {
            stream.write(STRING);
            // The count written is the UTF-8 byte length, not the character count: "é" gives 2.
            byte[] bytes = ((String) value).getBytes(CharsetConstants.UTF_8);
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            List list = (List) value;
            stream.write(LIST);
            writeSize(stream, list.size());
            for (Object element : list) {
                writeValue(stream, element);
            }
        } else if (value instanceof Map) {
            Map map = (Map) value;
            stream.write(MAP);
            // Each entry is written as key then value, in the map's own iteration order.
            writeSize(stream, map.size());
            for (Object element : map.entrySet()) {
                Map.Entry entry = (Map.Entry) element;
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Any other type, such as Float or Short, is rejected here.
            throw new IllegalArgumentException("Unsupported value: " + value + " of " + value.getClass());
        }
    }

    public final Object readValue(ByteBuffer buffer) {
        // A buffer with too few bytes makes ByteBuffer throw BufferUnderflowException.
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return buffer.getDouble();
            case STRING: {
                byte[] bytes = new byte[buffer.getInt()];
                buffer.get(bytes);
                return new String(bytes, CharsetConstants.UTF_8);
            }
            // For the list [1, "ab"] the stream is tag 7, a 4-byte count of 2, 5 bytes for 1 and 7
            // for "ab", 17 bytes in all.
            case LIST: {
                int size = buffer.getInt();
                ArrayList<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = buffer.getInt();
                // LinkedHashMap keeps the entries in stream order; a repeated key keeps the later
                // value.
                LinkedHashMap<Object, Object> map = new LinkedHashMap<>(CollectionUtils.mapCapacity(size));
                for (int i = 0; i < size; i++) {
                    // The key is read into a local first so that it is taken from the stream
                    // before its value.
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                // An unknown tag means the stream is out of step with the writer, so reading
                // stops.
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeSize(ByteArrayOutputStream stream, int size) {
        writeBytes(stream, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(size));
    }

    private static void writeBytes(ByteArrayOutputStream stream, ByteBuffer bytes) {
        // The full 4 or 8 bytes are copied; the position left after the put does not matter
        // because the backing array is read directly.
        stream.write(bytes.array(), 0, bytes.capacity());
    }
}
