package cn.jpush.android.http;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
