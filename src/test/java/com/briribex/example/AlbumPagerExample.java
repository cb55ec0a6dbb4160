/*
 * Builds a PhotoLocalAlbumViewPager in code, with no attributes, and fills it from an inline
 * PagerAdapter whose pages are plain TextViews. The pager becomes the activity's content and is
 * kept public so a test can reach it.
 */
package com.briribex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.briribex.common.photocapture.mult.PhotoLocalAlbumViewPager;

/** An album of three pages in PhotoLocalAlbumViewPager; a zoomed picture locks the swipe. */
public class AlbumPagerExample extends Activity {

    public PhotoLocalAlbumViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new PhotoLocalAlbumViewPager(this, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity is the
                // whole match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                // Labels count from one: position 0 shows Photo 1.
                page.setText("Photo " + (position + 1));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The key is the view added in instantiateItem, so removing it undoes exactly that
                // step.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
