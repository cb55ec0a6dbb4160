/*
 * Turns log arguments into text. Throwables become full stack traces, arrays are printed element
 * by element with nested arrays expanded, and null becomes the word null. The class cannot be
 * instantiated, and its members are package-private, so only code in com.alvanex can call them.
 */
package com.alvanex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Small helpers shared by the log classes.
 */
final class LogUtil {

    private LogUtil() {
    }

    /**
     * Returns its argument so the check can sit inline in an assignment; a null argument throws a
     * NullPointerException with no message.
     */
    static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * Only null or length zero count as empty, so whitespace-only text such as " " is not empty
     * here.
     */
    static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The full stack trace of a throwable. An UnknownHostException anywhere in the cause chain
     * gives an empty string, as android.util.Log does, to keep offline logs short.
     */
    static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        // Every cause is checked, not only the top throwable, so an exception that wraps an
        // UnknownHostException also gives an empty string.
        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }
        // printStackTrace writes into the StringWriter through the PrintWriter, and flush pushes
        // any pending text to sw before it is read.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * A readable text for any object; arrays are printed element by element.
     */
    static String objectToString(Object object) {
        if (object == null) {
            return "null";
        }
        // Non-arrays use their own toString, so the result is only as readable as that method.
        if (!object.getClass().isArray()) {
            return object.toString();
        }
        if (object instanceof boolean[]) {
            return Arrays.toString((boolean[]) object);
        }
        if (object instanceof byte[]) {
            return Arrays.toString((byte[]) object);
        }
        if (object instanceof char[]) {
            return Arrays.toString((char[]) object);
        }
        if (object instanceof short[]) {
            return Arrays.toString((short[]) object);
        }
        if (object instanceof int[]) {
            return Arrays.toString((int[]) object);
        }
        if (object instanceof long[]) {
            return Arrays.toString((long[]) object);
        }
        if (object instanceof float[]) {
            return Arrays.toString((float[]) object);
        }
        if (object instanceof double[]) {
            return Arrays.toString((double[]) object);
        }
        // Object[] matches arrays of any reference type, including arrays of arrays; deepToString
        // expands nested arrays, e.g. new int[][]{{1,2},{3}} gives [[1, 2], [3]].
        if (object instanceof Object[]) {
            return Arrays.deepToString((Object[]) object);
        }
        return "Couldn't find a correct type for the object";
    }
}
