/*
 * A mutable record of one room system, with setters that check nothing. Two getters mean more than
 * their field: getPort falls back on the control protocol's default port, and a null from
 * getDialStyle means the default dial style. SignalingProtocol.getForEndpoint reads
 * signalingProtocol and returns its "none" choice when it is null.
 */
package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A room system: how to reach and log in to it, how it dials, and which calendar is its room's.
 */
public class Endpoint implements Identifiable {

    private String id;
    private String name;
    private String calendarId;
    private CalendarPushMode calendarPushMode;
    /**
     * A string rather than a DialStyle, so it can hold either a stored style's id or a
     * BuiltInDialStyles constant name such as MEETING_ID_ONLY.
     */
    private String dialStyle;
    private ControlProtocol controlProtocol;
    private SignalingProtocol signalingProtocol;
    private String address;
    /**
     * An Integer, so null can mean "not set". getPort then supplies the protocol's default.
     */
    private Integer port;
    private String username;
    /**
     * Held exactly as set; this class neither encrypts nor decrypts it.
     */
    private String password;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public CalendarPushMode getCalendarPushMode() {
        return calendarPushMode;
    }

    public void setCalendarPushMode(CalendarPushMode calendarPushMode) {
        this.calendarPushMode = calendarPushMode;
    }

    /**
     * The id of a dial style, or the name of a built-in one; null for the default.
     */
    public String getDialStyle() {
        return dialStyle;
    }

    public void setDialStyle(String dialStyle) {
        this.dialStyle = dialStyle;
    }

    public ControlProtocol getControlProtocol() {
        return controlProtocol;
    }

    public void setControlProtocol(ControlProtocol controlProtocol) {
        this.controlProtocol = controlProtocol;
    }

    public SignalingProtocol getSignalingProtocol() {
        return signalingProtocol;
    }

    public void setSignalingProtocol(SignalingProtocol signalingProtocol) {
        this.signalingProtocol = signalingProtocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The control port: the one set, else the control protocol's default.
     */
    public Integer getPort() {
        // Examples: with port null and a control protocol set, this returns that protocol's
        // default port. With port 8443 it returns 8443 whatever the protocol. With both null it
        // returns null.
        return port == null && controlProtocol != null ? controlProtocol.getDefaultControlPort() : port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
