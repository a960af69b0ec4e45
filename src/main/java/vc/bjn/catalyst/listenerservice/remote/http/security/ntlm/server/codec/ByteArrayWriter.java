package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Writes an NTLM message: fields go to the fixed part in order; a reference writes a security
 * buffer descriptor there and queues its payload, which {@link #serialize()} appends after the fixed
 * part, filling in each descriptor's offset.
 */
public class ByteArrayWriter implements AutoCloseable {
    private final ByteOrder order;
    private final Charset charset;
    private final ByteArrayOutputStream fixedPart = new ByteArrayOutputStream();
    /**
     * descriptorPositions[i] is where the offset of payloads[i] goes; both lists grow together.
     */
    private final List<Integer> descriptorPositions = new ArrayList<>();
    private final List<byte[]> payloads = new ArrayList<>();

    public ByteArrayWriter(ByteOrder order, Charset charset) {
        this.order = order;
        this.charset = charset;
    }

    private ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size).order(order);
    }

    public void writeBytes(byte[] bytes) {
        fixedPart.writeBytes(bytes);
    }

    public void writeByte(byte value) {
        fixedPart.write(value);
    }

    public void writeShort(short value) {
        writeBytes(allocate(2).putShort(value).array());
    }

    public void writeInt(int value) {
        writeBytes(allocate(4).putInt(value).array());
    }

    public void writeLong(long value) {
        writeBytes(allocate(8).putLong(value).array());
    }

    public void writeString(String value, Charset stringCharset) {
        writeBytes(value.getBytes(stringCharset));
    }

    /**
     * Writes the 32-bit flag field holding the given constants' bits.
     */
    public <E extends Enum<E> & BitFieldEnum> void writeFlags(Set<E> flags, Class<E> type) {
        int bits = 0;
        for (E flag : flags) {
            bits |= 1 << (31 - flag.getOffset());
        }
        writeInt(bits);
    }

    /**
     * A reference to a string in the writer's charset; null is written as an empty buffer.
     */
    public void writeReference(String value) {
        // Null and "" both give a zero-length buffer that still gets an offset.
        writeReference(value == null ? new byte[0] : value.getBytes(charset));
    }

    /**
     * A reference to an AV pair list, its strings in the given charset, closed by MsvAvEOL.
     */
    public void writeReference(List<AttributeValuePair> pairs, Charset stringCharset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AttributeValuePair pair : pairs) {
            byte[] value = pair.getValueBytes(order, stringCharset);
            // Each pair starts with its id and its value length, 16 bits each.
            out.writeBytes(allocate(4).putShort((short) pair.getId().ordinal()).putShort((short) value.length).array());
            out.writeBytes(value);
        }
        // Four zero bytes: id 0 (MSV_AV_EOL) and length 0.
        out.writeBytes(new byte[4]); // MsvAvEOL
        writeReference(out.toByteArray());
    }

    private void writeReference(byte[] payload) {
        writeShort((short) payload.length);
        writeShort((short) payload.length);
        // Recorded before the int is written, so it points at the offset field itself.
        descriptorPositions.add(fixedPart.size());
        writeInt(0); // offset, filled in by serialize
        payloads.add(payload);
    }

    public byte[] serialize() {
        // Exactly the fixed part plus the payloads; nothing is padded or aligned.
        ByteBuffer message = allocate(fixedPart.size() + payloads.stream().mapToInt(p -> p.length).sum());
        message.put(fixedPart.toByteArray());
        for (int i = 0; i < payloads.size(); i++) {
            // The absolute putInt leaves the position alone, so it stays the next payload's
            // offset: with a 40-byte fixed part and payloads of 6 and 10 bytes, the offsets are 40
            // and 46.
            message.putInt(descriptorPositions.get(i), message.position());
            message.put(payloads.get(i));
        }
        return message.array();
    }

    @Override
    public void close() {
    }
}
