package cn.jpush.android.http;

public final class StringUtils2 {

    private StringUtils2() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
