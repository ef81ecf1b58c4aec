/*
 * Encodes and decodes packets. On the wire a packet is an int id, then an int count and that many
 * values. Each value is a one-byte tag followed by its payload, and lists nest recursively. read
 * fills output, while write sends input and flushes, so a received packet's values are not written
 * back unless they are copied into input.
 */
package core.net.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A packet: output holds the values read, input the values to send. */
public class BytePacket {

    /**
     * These five tags are the only kinds of value that can travel.
     */
    private static final int NULL = 0, INTEGER = 1, DOUBLE = 2, STRING = 3, LIST = 4;

    public int id;
    public List<Object> output = new ArrayList<Object>();
    public List<Object> input = new ArrayList<Object>();

    public BytePacket(int id) {
        this.id = id;
    }

    public static BytePacket read(DataInputStream in) throws IOException {
        // At end of stream readInt throws EOFException, which is what ends a connection's read
        // loop.
        BytePacket packet = new BytePacket(in.readInt());
        packet.output = readList(in);
        return packet;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(id);
        writeList(out, input);
        out.flush();
    }

    private static List<Object> readList(DataInputStream in) throws IOException {
        int count = in.readInt();
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < count; i++) {
            values.add(readValue(in));
        }
        return values;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case NULL: return null;
            case INTEGER: return in.readInt();
            case DOUBLE: return in.readDouble();
            case STRING: return in.readUTF();
            case LIST: return readList(in);
            // Any other tag fails the stream rather than being skipped, since the payload length
            // is unknown.
            default: throw new IOException("unknown value tag " + tag);
        }
    }

    private static void writeList(DataOutputStream out, List<?> values) throws IOException {
        // Example: input [7, "a"] goes out as count 2, then tag 1 with int 7, then tag 3 with the
        // string in modified UTF-8 behind a two-byte length.
        out.writeInt(values.size());
        for (Object value : values) {
            writeValue(out, value);
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value instanceof List) {
            out.writeByte(LIST);
            writeList(out, (List<?>) value);
        } else {
            // Long, Boolean and other types are refused, so callers convert them, for example a
            // long to a Double.
            throw new IllegalArgumentException("can't encode " + value.getClass().getName());
        }
    }
}
