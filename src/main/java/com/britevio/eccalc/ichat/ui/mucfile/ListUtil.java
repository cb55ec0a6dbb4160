package com.britevio.eccalc.ichat.ui.mucfile;

import java.util.Collection;

/**
 * Null-safe checks on lists.
 */
public class ListUtil {

    /** True when the collection is not null and holds at least one element. */
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
