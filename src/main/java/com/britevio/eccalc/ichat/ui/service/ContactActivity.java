package com.britevio.eccalc.ichat.ui.service;

import android.os.Bundle;

import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.cardcast.FriendListFragment;

/**
 * The contacts ("service") page opened from the knowledge tab: friends with their groups,
 * blacklist and new-friend entries, search and the add menu, all in FriendListFragment, which
 * brings its own title bar and back button.
 */
public class ContactActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        // No layout of its own: the fragment fills the window's content frame.
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FriendListFragment())
                    .commit();
        }
    }

    @Override
    public void initData() {
    }
}
