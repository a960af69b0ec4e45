package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * One AV_PAIR of an NTLM target info list (MS-NLMP 2.2.2.1): a string or a 64-bit value.
 */
public class AttributeValuePair {
    /**
     * The MsvAv ids, each constant at its wire value (its ordinal).
     */
    public enum Id {
        /**
         * Order is the wire id: MSV_AV_EOL is 0, MSV_AV_CHANNEL_BINDINGS 10; inserting or moving a
         * constant changes what is read and written.
         */
        MSV_AV_EOL,
        MSV_AV_NB_COMPUTER_NAME,
        MSV_AV_NB_DOMAIN_NAME,
        MSV_AV_DNS_COMPUTER_NAME,
        MSV_AV_DNS_DOMAIN_NAME,
        MSV_AV_DNS_TREE_NAME,
        MSV_AV_FLAGS,
        MSV_AV_TIMESTAMP,
        MSV_AV_SINGLE_HOST,
        MSV_AV_TARGET_NAME,
        MSV_AV_CHANNEL_BINDINGS
    }

    private final Id id;
    private final Object value;

    public AttributeValuePair(Id id, String value) {
        this.id = id;
        this.value = value;
    }

    public AttributeValuePair(Id id, Long value) {
        this.id = id;
        this.value = value;
    }

    public Id getId() {
        return id;
    }

    /**
     * The value as written on the wire: a string in the given charset, a number as 8 bytes.
     */
    byte[] getValueBytes(ByteOrder order, Charset charset) {
        if (value instanceof Long) {
            // Always 8 bytes in the writer's byte order: little-endian 1 is 01 00 00 00 00 00 00
            // 00.
            return ByteBuffer.allocate(8).order(order).putLong((Long) value).array();
        }
        return ((String) value).getBytes(charset);
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }
}
