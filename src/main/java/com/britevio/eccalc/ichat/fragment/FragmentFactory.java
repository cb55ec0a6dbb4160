/*
 * Maps the four bottom-menu view ids to tab fragments through static state shared by every caller.
 * getOrCreateFragment, and getFragment through it, builds each fragment once per id into
 * fragmentCache, and getExistingFragments reads that cache back in a fixed order. initFragments
 * instead returns four new instances that never enter the cache, and records each id's list
 * position in menuIndexMap. getPosition and getMenuIdAt translate between ids and positions, so
 * they only find the four ids after initFragments has run.
 */
package com.britevio.eccalc.ichat.fragment;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.me.MeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按菜单 id 缓存各个 Tab 的 Fragment，缓存中没有时才创建。
 */
public class FragmentFactory {
    /**
     * Keyed by menu view id; entries stay until clearCache, so a tab keeps getting the same
     * instance across calls.
     */
    private static SparseArrayCompat<Fragment> fragmentCache = new SparseArrayCompat<>();
    /**
     * Menu view id to list position, filled only by initFragments with home 0, knowledge 1, iot 2
     * and me 3.
     */
    private static Map<Integer, Integer> menuIndexMap = new HashMap<>();

    /**
     * Returns the instance held for menuId and builds one only when fragmentCache.get gives null. An
     * unknown menuId yields null, and that null is passed to fragmentCache.put as well.
     */
    public static Fragment getOrCreateFragment(int menuId) {
        Fragment fragment = fragmentCache.get(menuId);
        if (fragment == null) {
            switch (menuId) {
                case R.id.ll_menu_home:
                    fragment = new HomeFragment();
                    break;
                case R.id.ll_menu_knowledge:
                    fragment = new KnowledgeFragment();
                    break;
                case R.id.ll_menu_iot:
                    fragment = new IotFragment();
                    break;
                case R.id.ll_menu_me:
                    fragment = new MeFragment();
                    break;
                default:
                    break;
            }
            fragmentCache.put(menuId, fragment);
        }
        return fragment;
    }

    /**
     * 清空缓存
     */
    public static void clearCache() {
        fragmentCache.clear();
    }

    /**
     * Collects whichever of the four tabs are already cached, always in the order home, knowledge,
     * iot, me; with only me and home cached the list is [home, me].
     */
    public static List<Fragment> getExistingFragments() {
        List<Fragment> fragments = new ArrayList<>();
        Fragment fragment = fragmentCache.get(R.id.ll_menu_home);
        if (fragment != null) {
            fragments.add(fragment);
        }
        fragment = fragmentCache.get(R.id.ll_menu_knowledge);
        if (fragment != null) {
            fragments.add(fragment);
        }
        fragment = fragmentCache.get(R.id.ll_menu_iot);
        if (fragment != null) {
            fragments.add(fragment);
        }
        fragment = fragmentCache.get(R.id.ll_menu_me);
        if (fragment != null) {
            fragments.add(fragment);
        }
        return fragments;
    }

    public static List<Fragment> initFragments() {
        List<Fragment> fragments = new ArrayList<>();
        Fragment fragment;

        fragment = new HomeFragment();
        fragments.add(fragment);

        fragment = new KnowledgeFragment();
        fragments.add(fragment);

        fragment = new IotFragment();
        fragments.add(fragment);

        fragment = new MeFragment();
        fragments.add(fragment);
        // Clearing first keeps the map at exactly these four entries however often the method
        // runs.
        menuIndexMap.clear();
        menuIndexMap.put(R.id.ll_menu_home, 0);
        menuIndexMap.put(R.id.ll_menu_knowledge, 1);
        menuIndexMap.put(R.id.ll_menu_iot, 2);
        menuIndexMap.put(R.id.ll_menu_me, 3);

        return fragments;
    }

    public static Fragment getFragment(int menuId) {
        if (menuIndexMap == null) {
            initFragments();
        }
        return getOrCreateFragment(menuId);
    }

    public static int getPosition(int menuId) {
        if (menuIndexMap == null) {
            initFragments();
        }

        // An id with no entry gives null here, and unboxing that null to int throws
        // NullPointerException.
        return menuIndexMap.get(menuId);
    }

    public static int getMenuIdAt(int position) {
        int tab = 0;
        if (menuIndexMap != null) {
            for (Map.Entry<Integer, Integer> entry : menuIndexMap.entrySet()) {
                // Stops at the first entry whose position matches; with no match, including before
                // initFragments has run, the method returns 0, so position 5 gives 0.
                if (entry.getValue() == position) {
                    tab = entry.getKey();
                    break;
                }
            }
        }

        return tab;
    }
}
