package com.britevio.eccalc.selectphoto.intent;

import android.content.Context;
import android.content.Intent;

import com.britevio.eccalc.selectphoto.PhotoPickerActivity;
import com.britevio.eccalc.selectphoto.PhotoSelectMode;

import java.util.ArrayList;

/**
 * Starts the photo picker; its result carries the chosen file paths as the string list extra
 * "select_result".
 */
public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context context) {
        super(context, PhotoPickerActivity.class);
    }

    public void setSelectMode(PhotoSelectMode mode) {
        putExtra(PhotoPickerActivity.EXTRA_SELECT_MODE, mode == PhotoSelectMode.MULTI ? 1 : 0);
    }

    /** Same as {@link #setSelectMode(PhotoSelectMode)}. */
    public void setSelectModel(PhotoSelectMode mode) {
        setSelectMode(mode);
    }

    public void setShowCamera(boolean showCamera) {
        putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, showCamera);
    }

    /** Most pictures returned in all, those already selected included. */
    public void setMaxTotal(int total) {
        putExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, total);
    }

    /** Same as {@link #setMaxTotal(int)}. */
    public void setMaxCount(int count) {
        setMaxTotal(count);
    }

    /** Paths picked before; they come back first in the result. */
    public void setSelectedPaths(ArrayList<String> paths) {
        putStringArrayListExtra(PhotoPickerActivity.EXTRA_SELECTED, paths);
    }

    /** Who asked (handed back unchanged as the extra "from_type"). */
    public void setFrom(String from) {
        putExtra(PhotoPickerActivity.EXTRA_FROM, from);
    }
}
