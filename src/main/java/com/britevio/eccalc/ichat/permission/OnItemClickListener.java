/*
 * Callback that reports which position and view were clicked.
 */
package com.britevio.eccalc.ichat.permission;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(int position, View view);
}
