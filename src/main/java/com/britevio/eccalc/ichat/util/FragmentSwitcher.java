/*
 * Keeps one fragment visible in a container at a time. Fragments are registered with addFragments
 * and then chosen by their registration index through showFragment, which hides the visible one
 * and shows the target, adding it only the first time it is shown.
 */
package com.britevio.eccalc.ichat.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one of several fragments in a container: each is added once, on first show, and then only
 * hidden and shown again, so it keeps its state.
 */
public class FragmentSwitcher {

    private final FragmentManager manager;
    private final int containerId;
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Index of the visible fragment in fragments, or -1 before the first showFragment.
     */
    private int current = -1;

    public FragmentSwitcher(FragmentActivity activity, int containerId) {
        this.manager = activity.getSupportFragmentManager();
        this.containerId = containerId;
    }

    public void addFragments(Fragment... list) {
        for (Fragment f : list) {
            fragments.add(f);
        }
    }

    public void showFragment(int index) {
        // An out-of-range index or the already visible one returns without starting a transaction.
        if (index < 0 || index >= fragments.size() || index == current) {
            return;
        }
        FragmentTransaction tx = manager.beginTransaction();
        if (current >= 0) {
            tx.hide(fragments.get(current));
        }
        Fragment target = fragments.get(index);
        if (target.isAdded()) {
            tx.show(target);
        } else {
            tx.add(containerId, target);
        }
        // Commits even after the activity has saved its state, so the change may not survive a
        // restore.
        tx.commitAllowingStateLoss();
        current = index;
    }

    public int getCurrentIndex() {
        return current;
    }

    public Fragment getCurrentFragment() {
        return current < 0 ? null : fragments.get(current);
    }
}
