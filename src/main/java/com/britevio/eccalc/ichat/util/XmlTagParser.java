package com.britevio.eccalc.ichat.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the sender of a stored XMPP message stanza.
 */
public class XmlTagParser {

    private static final Pattern FROM = Pattern.compile("<message[^>]*\\sfrom\\s*=\\s*['\"]([^'\"]+)['\"]");

    /** The user part of the stanza's from address ("10001@host/mobile" -> "10001"); null when absent. */
    public static String extractSender(String stanza) {
        if (stanza == null) {
            return null;
        }
        Matcher m = FROM.matcher(stanza);
        if (!m.find()) {
            return null;
        }
        String from = m.group(1);
        int at = from.indexOf('@');
        String user = at >= 0 ? from.substring(0, at) : from;
        int slash = user.indexOf('/');
        if (slash >= 0) {
            user = user.substring(0, slash);
        }
        return user.isEmpty() ? null : user;
    }
}
