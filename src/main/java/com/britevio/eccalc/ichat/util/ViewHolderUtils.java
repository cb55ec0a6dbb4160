package com.britevio.eccalc.ichat.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a child of a list row once and keeps it in the row's tag (so the row's tag is this cache), so scrolling does not search
 * the row again.
 */
public class ViewHolderUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        Object tag = row.getTag();
        SparseArray<View> holder;
        if (tag instanceof SparseArray) {
            holder = (SparseArray<View>) tag;
        } else {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }

    public static <T extends View> T findViewCached(View row, int id) {
        return get(row, id);
    }
}
