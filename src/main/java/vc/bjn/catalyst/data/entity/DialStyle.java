package vc.bjn.catalyst.data.entity;

import org.springframework.util.StringUtils;

/**
 * How a meeting id, its passcode and a cluster's H.323 or SIP address make a dial string. Each
 * pattern holds the placeholders {meetingId}, {passcode} and {address}; without a passcode, its
 * placeholder goes together with the separator in front of it.
 */
public class DialStyle implements Identifiable {

    private String id;
    private String h323Pattern;
    private String sipPattern;

    /**
     * For code that fills the fields through the setters.
     */
    public DialStyle() {
    }

    public DialStyle(String id, String h323Pattern, String sipPattern) {
        this.id = id;
        this.h323Pattern = h323Pattern;
        this.sipPattern = sipPattern;
    }

    public String getDialString(boolean sip, String meetingId, String passcode, String address) {
        String pattern = sip ? sipPattern : h323Pattern;
        if (!StringUtils.hasText(passcode)) {
            // The \W? also removes one non-word character in front of the placeholder.
            // "{address}##{meetingId}#{passcode}" becomes "{address}##{meetingId}", and
            // "{meetingId}.{passcode}@{address}" becomes "{meetingId}@{address}".
            pattern = pattern.replaceAll("\\W?\\{passcode\\}", "");
        }
        // meetingId and address must not be null. Example: SIP with meeting 123, passcode 4567 and
        // address host gives "123.4567@host".
        return pattern.replace("{meetingId}", meetingId).replace("{passcode}", String.valueOf(passcode))
                .replace("{address}", address);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getH323Pattern() {
        return h323Pattern;
    }

    public void setH323Pattern(String h323Pattern) {
        this.h323Pattern = h323Pattern;
    }

    public String getSipPattern() {
        return sipPattern;
    }

    public void setSipPattern(String sipPattern) {
        this.sipPattern = sipPattern;
    }

}
