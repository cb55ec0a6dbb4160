package com.briribex.common.util;

/**
 * String checks and URL joining.
 */
public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * head and path joined by exactly one '/'. An empty path gives head, an empty head gives path.
     */
    public static String joinUrl(String head, String path) {
        if (isEmpty(path)) {
            return head == null ? "" : head;
        }
        if (isEmpty(head)) {
            return path;
        }
        boolean headSlash = head.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        if (headSlash && pathSlash) {
            return head + path.substring(1);
        }
        if (!headSlash && !pathSlash) {
            return head + "/" + path;
        }
        return head + path;
    }

    /**
     * A url that already names its scheme (http:, https:, file: ...) is kept as it is; a relative
     * one is joined to head.
     */
    public static String buildUrl(String head, String url) {
        if (url != null && url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        return joinUrl(head, url);
    }
}
