package com.britevio.eccalc.ichat.ui.tool;

import android.os.Bundle;

import com.britevio.eccalc.ichat.fragment.ImagePreviewFragment;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;

/**
 * Pages through several images full screen. The intent extras ("images", "position",
 * "change_selected", "msg_id", "friend_user_id", "isReadDel", ...) are handed unchanged to
 * ImagePreviewFragment, which shows the pager and its save, collect and forward actions.
 */
public class MultiImagePreviewActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        // No layout of its own: the fragment goes into the window's content frame.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            ImagePreviewFragment fragment = new ImagePreviewFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void initData() {
    }
}
