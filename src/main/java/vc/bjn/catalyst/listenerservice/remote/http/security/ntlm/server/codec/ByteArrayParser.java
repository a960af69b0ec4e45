package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads the fields of an NTLM message in order from a position that each read moves on; the reads
 * that take an offset are absolute and leave the position alone. Reading past the end throws an
 * unchecked exception.
 */
public class ByteArrayParser implements AutoCloseable {
    private final ByteBuffer buffer;
    private final Charset charset;

    public ByteArrayParser(byte[] bytes, ByteOrder order, Charset charset) {
        // Wraps without copying, so later changes to the array show through.
        this(ByteBuffer.wrap(bytes), order, charset);
    }

    private ByteArrayParser(ByteBuffer buffer, ByteOrder order, Charset charset) {
        this.buffer = buffer.order(order);
        this.charset = charset;
    }

    public byte readByte() {
        return buffer.get();
    }

    public short readShort() {
        return buffer.getShort();
    }

    /**
     * Offsets count from this parser's start; for one made by readReference, that is the start of
     * its span.
     */
    public short readShort(int offset) {
        return buffer.getShort(offset);
    }

    public int readInt() {
        return buffer.getInt();
    }

    public int readInt(int offset) {
        return buffer.getInt(offset);
    }

    public long readLong() {
        return buffer.getLong();
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    public byte[] readBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        buffer.get(offset, bytes);
        return bytes;
    }

    public byte[] readRemainingBytes() {
        return readBytes(buffer.remaining());
    }

    /**
     * Reads all remaining bytes as a string in the parser's charset.
     */
    public String readString() {
        return new String(readRemainingBytes(), charset);
    }

    public String readString(int byteLength) {
        return readString(byteLength, charset);
    }

    public String readString(int byteLength, Charset stringCharset) {
        return new String(readBytes(byteLength), stringCharset);
    }

    /**
     * Reads a security buffer descriptor (length, maximum length, offset from the message start)
     * and returns a parser over the bytes it points to.
     */
    public ByteArrayParser readReference() {
        // Read unsigned: a length of 0x8000 stays 32768, not -32768.
        int length = readShort() & 0xFFFF;
        readShort(); // maximum length
        int offset = readInt();
        // The offset counts from the whole message's start even in a nested parser, since array()
        // is the full backing array; one out of range throws IndexOutOfBoundsException.
        ByteBuffer span = ByteBuffer.wrap(buffer.array(), offset, length).slice();
        return new ByteArrayParser(span, buffer.order(), charset);
    }

    /**
     * Reads a 32-bit flag field into the set of constants whose bits are on.
     */
    public <E extends Enum<E> & BitFieldEnum> Set<E> readBitField(Class<E> type) {
        int bits = readInt();
        Set<E> flags = EnumSet.noneOf(type);
        for (E flag : type.getEnumConstants()) {
            if ((bits & (1 << (31 - flag.getOffset()))) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }

    /**
     * Reads AV pairs up to and including MsvAvEOL, keyed by their raw id; ids this code does not
     * know are kept too.
     */
    public Map<Integer, byte[]> readAttributeValueMap() {
        Map<Integer, byte[]> pairs = new LinkedHashMap<>();
        // A list with no MsvAvEOL reads past the end and throws BufferUnderflowException.
        while (true) {
            int id = readShort() & 0xFFFF;
            byte[] value = readBytes(readShort() & 0xFFFF);
            // The EOL pair's value is read before returning, so the position ends after it.
            if (id == AttributeValuePair.Id.MSV_AV_EOL.ordinal()) {
                return pairs;
            }
            // A repeated id replaces the earlier value but keeps its first place in the order.
            pairs.put(id, value);
        }
    }

    public int getPosition() {
        return buffer.position();
    }

    @Override
    public void close() {
    }
}
