/*
 * Fills a ViewPager with image pages that seem to repeat without end: it reports a very large
 * fixed page count and maps each virtual position onto the image array by modulo. Each position
 * gets a freshly inflated page whose image is loaded through the shared ImageLoader with
 * center-crop, a placeholder and rounded corners. The inflated view is added to the container,
 * returned as the page key, and removed again on destroy.
 */
package com.britevio.eccalc.ichat.view.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.ImageLoader;

//滚动广告 适配器
public class BannerPagerAdapter extends PagerAdapter {
    private int[] imageResIds;
    private Context context;

    public BannerPagerAdapter(int[] imageResIds, Context context) {
        this.imageResIds = imageResIds;
        this.context = context;
    }


    @Override
    public int getCount() {
        // The real image count only enters through the modulo in instantiateItem, so this fixed
        // count lets the pager scroll in both directions from a start position far from zero.
        return 500000;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.banner_img_layout, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        // Example: with 3 images, position 2000 maps to index 2000 % 3 = 2; an empty array would
        // divide by zero here.
        int resId = imageResIds[position % imageResIds.length];
        loadImage(resId, imageView);
        container.addView(view);
        return view;
    }

    private void loadImage(int ResId, ImageView img) {
        // The radius of 6 is in dp and is converted to pixels by the transformation.
        RequestOptions glideOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .placeholder(R.drawable.default_banner)
                .transform(new RoundedCornersTransformation(6))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        ImageLoader.getInstance().displayImage(context, img, ResId, glideOptions);
    }

}
