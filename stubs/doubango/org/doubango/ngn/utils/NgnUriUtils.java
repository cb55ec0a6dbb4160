// Stand-in for the doubango SIP/media engine (native, not served on Maven Central): SIP URI helpers.
package org.doubango.ngn.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NgnUriUtils {
    private static final Pattern SIP_URI = Pattern.compile("^(sips?|tel):([^@\\s<>\"]+)(@([^@\\s<>\"]+))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME_ADDR = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$");

    /**
     * Gives the URI when it is a well-formed sip:, sips: or tel: URI (a bare "user@host" gets
     * "sip:" in front), else null.
     */
    public static String makeValidSipUri(String uri) {
        if (NgnStringUtils.isNullOrEmpty(uri)) {
            return null;
        }
        String candidate = uri.trim();
        if (!candidate.matches("(?i)^(sips?|tel):.*")) {
            candidate = "sip:" + candidate;
        }
        Matcher m = SIP_URI.matcher(candidate);
        if (!m.matches()) {
            return null;
        }
        // sip and sips need a host part
        if (!"tel".equalsIgnoreCase(m.group(1)) && NgnStringUtils.isNullOrEmpty(m.group(4))) {
            return null;
        }
        return candidate;
    }

    /** The display name of a name-addr, else the user part of the URI, else null. */
    public static String getDisplayName(String uri) {
        if (NgnStringUtils.isNullOrEmpty(uri)) {
            return null;
        }
        String target = uri.trim();
        Matcher n = NAME_ADDR.matcher(target);
        if (n.matches()) {
            if (!NgnStringUtils.isNullOrEmpty(n.group(1).trim())) {
                return n.group(1).trim();
            }
            target = n.group(2).trim();
        }
        Matcher m = SIP_URI.matcher(target);
        if (m.matches()) {
            return m.group(2);
        }
        return target;
    }
}
