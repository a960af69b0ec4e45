/*
 * Classifies a meeting as an ordinary meeting or as one of three Primetime roles. Each constant
 * carries a regular expression for its meeting ID and an OAuth role name. MEETME's pattern is five
 * or more digits, such as 10990, and it has no role name. The Primetime roles share a
 * case-insensitive pattern of two letters then five or more digits, such as Ab12345.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

/**
 * This MeetingType allows you to distinguish between normal
 * MEET ME meetings and the roles in Primetime events.
 */
public enum MeetingType { 
    
    @DocComment("a normal Blue Jeans meeting")
    MEETME(             "\\d{5,}", null),
    @DocComment("a Presenter in a Blue Jeans Primetime event")
    PRIMETIME_ATTENDEE( "(?i)[a-z]{2}\\d{5,}", "attendee"), 
    @DocComment("an Attendee in a Blue Jeans Primetime event")
    PRIMETIME_PANELIST( "(?i)[a-z]{2}\\d{5,}", "panelist"), 
    @DocComment("a Moderator in a Blue Jeans Primetime event")
    PRIMETIME_MODERATOR("(?i)[a-z]{2}\\d{5,}", "moderator");

    private final String pattern;
    private final String oauthRole;

    private MeetingType(String pattern, String oauthRole) {
        this.pattern = pattern;
        this.oauthRole = oauthRole;
    }

    public String getPattern() {
        return pattern;
    }

    public String getOauthRole() {
        return oauthRole;
    }

    /**
     * Lowercases the name before matching, so "Moderator" gives PRIMETIME_MODERATOR. Null, empty
     * or unknown names give null, and MEETME is never returned.
     */
    public static MeetingType forPrimetimeRoleName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        name = name.toLowerCase();
        if ("panelist".equals(name)) {
            return PRIMETIME_PANELIST;
        } else if ("moderator".equals(name)) {
            return PRIMETIME_MODERATOR;
        } else if ("attendee".equals(name)) {
            return PRIMETIME_ATTENDEE;
        } else {
            return null;
        }
    }

}
