package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

/**
 * An enum constant naming one bit of a 32-bit flag field. The offset counts from the most
 * significant bit: offset 0 is 0x80000000 and offset 31 is 0x00000001, the order in which MS-NLMP
 * lists the NTLM negotiate flags.
 */
public interface BitFieldEnum {
    /**
     * Must be 0 to 31; offset 30 is 0x00000002.
     */
    int getOffset();
}
