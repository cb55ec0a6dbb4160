/*
 * Click callback that also hands over the clicked item's data object.
 */
package com.britevio.eccalc.ichat.permission;

import android.view.View;

public interface OnItemDataClickListener {
    void onItemClick(int position, Object o, View view);
}
