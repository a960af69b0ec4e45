/*
 * Holds the fields of a parsed NTLMv2 client challenge blob, filled through its setters. The
 * timestamp is kept as the raw FILETIME value and converted only when asked for as a date. The AV
 * pairs are kept twice: as a map keyed by raw id, and as the bytes exactly as sent, since the map
 * drops MsvAvEOL and keeps only the last value of a repeated id, so it cannot rebuild the original
 * bytes.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

import java.util.Date;
import java.util.Map;

import com.google.common.io.BaseEncoding;

/**
 * The NTLMv2_CLIENT_CHALLENGE blob (MS-NLMP 2.2.2.7) that follows the NTProofStr in an NTLMv2
 * response.
 */
public class NtV2ClientChallenge {
    /**
     * Together with highResponseType, the two bytes that NtlmCrypto.computeNtResponse writes as 1
     * and 1 at the start of the blob it hashes.
     */
    private byte responseType;
    private byte highResponseType;
    private short reserved1;
    private int reserved2;
    private long timestamp;
    /**
     * The client's nonce, which computeNtResponse places right after the timestamp; its length is
     * not checked here.
     */
    private byte[] challengeFromClient;
    private int reserved3;
    private Map<Integer, byte[]> attributeValueMap;
    private byte[] attributeValuePairsBytes;

    public byte getResponseType() {
        return responseType;
    }

    public void setResponseType(byte responseType) {
        this.responseType = responseType;
    }

    public byte getHighResponseType() {
        return highResponseType;
    }

    public void setHighResponseType(byte highResponseType) {
        this.highResponseType = highResponseType;
    }

    public short getReserved1() {
        return reserved1;
    }

    public void setReserved1(short reserved1) {
        this.reserved1 = reserved1;
    }

    public int getReserved2() {
        return reserved2;
    }

    public void setReserved2(int reserved2) {
        this.reserved2 = reserved2;
    }

    /**
     * The client's time as a date.
     */
    public Date getTimestamp() {
        // Truncates to whole milliseconds: a raw value of 116444736000000000 gives 11644473600000
        // after the division, which minus the epoch difference gives new Date(0).
        return LdapTimestampUtils.toDate(timestamp);
    }

    /**
     * The client's time as sent: the raw 64-bit FILETIME value.
     */
    public long getTimestampLdap() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getChallengeFromClient() {
        return challengeFromClient;
    }

    public void setChallengeFromClient(byte[] challengeFromClient) {
        this.challengeFromClient = challengeFromClient;
    }

    public int getReserved3() {
        return reserved3;
    }

    public void setReserved3(int reserved3) {
        this.reserved3 = reserved3;
    }

    public void setAttributeValueMap(Map<Integer, byte[]> attributeValueMap) {
        this.attributeValueMap = attributeValueMap;
    }

    /**
     * The AV pairs exactly as sent, up to and including MsvAvEOL.
     */
    public byte[] getAttributeValuePairsBytes() {
        return attributeValuePairsBytes;
    }

    public void setAttributeValuePairsBytes(byte[] attributeValuePairsBytes) {
        this.attributeValuePairsBytes = attributeValuePairsBytes;
    }

    @Override
    public String toString() {
        // Expects challengeFromClient and the AV map to be set; only the AV ids are shown, not
        // their values.
        return "NtV2ClientChallenge [timestamp=" + timestamp + ", challengeFromClient="
                + BaseEncoding.base16().encode(challengeFromClient) + ", attributeValueIds="
                + attributeValueMap.keySet() + "]";
    }
}
