package cn.jpush.android.http;

import java.util.regex.Pattern;

public final class Patterns {

    private Patterns() {
    }

    /** A report result as the server returns it: letters, digits, '-' and '_'. */
    public static final Pattern RESULT = Pattern.compile("^[A-Za-z0-9_\\-]{1,128}$");
}
