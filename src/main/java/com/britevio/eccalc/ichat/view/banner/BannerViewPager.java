/*
 * Hosts an auto-scrolling, looping image banner inside a RelativeLayout. setImages must run first:
 * it inflates the banner layout, wires a BannerPagerAdapter to the inner ViewPager at virtual
 * position 2000, and sets the views and array that the other builder calls use for spacing,
 * indicator placement and indicator bars, before attachView adds the banner. currentIndex holds
 * the real image index, derived by modulo, and is shared by page selection, the auto-play task,
 * indicator highlighting and the tap callback. Auto-play runs on a Handler; it is paused when the
 * view or banner detaches and posted again on attach.
 */
package com.britevio.eccalc.ichat.view.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.DisplayUtil;

/**
 * banner viewPager
 */
public class BannerViewPager extends RelativeLayout implements View.OnTouchListener,ViewPager.OnPageChangeListener{
    private int[] imageResIds;
    private Activity activity;
    private OnPageClickListener listener;

    private BannerPagerAdapter adapter;
    private View bannerView;
    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private TextView[] indicators;

    /**
     * Gap between indicator bars in dp, kept so setImageBackground can rebuild the same layout
     * params.
     */
    private int indicatorMargin;
    private int currentIndex = 0;

    /**
     * Virtual position the pager opens at; its distance from zero leaves room to swipe backward.
     * Example: with 3 images the banner starts on index 2000 % 3 = 2.
     */
    private int startPosition = 2000;
    /**
     * Timestamps of the last touch down and up, compared in onTouch to tell a tap from a swipe.
     */
    private long upTime = 0L;
    private long downTime = 0L;

    //是否居中，默认靠右
    private boolean centerIndicators = false;
    private Handler handler = null;
    private AutoPlayTask autoPlayTask  = null;
    /**
     * Read as seconds, because each post multiplies it by 1000; startAutoPlay sets it before the
     * first post, so startAutoPlay(5) waits 5000 ms between pages.
     */
    private int autoPlayInterval=5000;

    //标志指示器是否设置完毕
    private boolean indicatorsCreated = false;
    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity; it is kept for inflating the banner, building indicator
        // views and converting dp.
        activity = (Activity) context;
    }

    /**
     * set image data.
     *
     * @param imageResIds image res ids array.
     * @param centerIndicators whether put the indicators in the center or in the right.
     * @return
     */
    public BannerViewPager setImages(int[] imageResIds,boolean centerIndicators) {
        this.imageResIds = imageResIds;
        this.centerIndicators = centerIndicators;
        // Inflated without a parent and added to this layout only in attachView, so the builder
        // calls can adjust it first.
        bannerView = LayoutInflater.from(activity).inflate(R.layout.banner_view_layout, null);
        viewPager = (ViewPager) bannerView.findViewById(R.id.viewPager);
        indicatorLayout = (LinearLayout) bannerView.findViewById(R.id.lineIndicator);

        /**
         * 无限循环处理，默认起始位置position，不从0开始。滑动向右（ >>> ），position++；
         * 向左（ <<< ），position--；
         */
        currentIndex = startPosition % imageResIds.length;
        adapter = new BannerPagerAdapter(imageResIds, activity);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPosition);
        // Keeps two pages on each side alive, so neighbouring pages are ready when the pager is
        // narrowed by setPageSpacing.
        viewPager.setOffscreenPageLimit(2);
        // onTouch returns false, so this listener only watches for taps and the pager still
        // handles swipes.
        viewPager.setOnTouchListener(this);
        viewPager.addOnPageChangeListener(this);
        return this;
    }

    /**
     * @param pageMargin spacing between pages.
     * @param pageOffset pages offset to the both sides.
     * @return
     */
    public BannerViewPager setPageSpacing(int pageMargin,int pageOffset) {
        // Both values are in dp. The new params replace the pager's own with full width and
        // wrapped height, narrowed by pageOffset on each side; example: pageOffset 20 at density 2
        // gives 40 px margins.
        viewPager.setPageMargin(dpToPx(pageMargin));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(pageOffset), 0, dpToPx(pageOffset), 0);
        viewPager.setLayoutParams(params);
        return this;
    }

    public BannerViewPager layoutIndicators(){
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Indicators sit at the bottom, either centred or at the end edge, 30 dp above the bottom
        // with a fixed 12 dp row height.
        if (centerIndicators){
            params.addRule(CENTER_HORIZONTAL);
        }else{
            params.addRule(ALIGN_PARENT_END);
        }
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, DisplayUtil.dpToPx(activity,30f));
        // Same dp conversion as dpToPx, except the cast truncates instead of rounding.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12, getResources().getDisplayMetrics());
        indicatorLayout.setLayoutParams(params);
        return this;
    }

    /**
     * @param indicatorMargin margin of each indicator.
     * @return
     */
    public BannerViewPager createIndicators(int indicatorMargin) {
        // Builds one 10 by 2 dp bar per image, giving the bar at currentIndex the selected
        // background so the row matches the start page.
        this.indicatorMargin = indicatorMargin;
        indicatorsCreated = true;
        indicators = new TextView[imageResIds.length];
        for (int i = 0; i < imageResIds.length; i++) {
            TextView tv = new TextView(activity);
            if (i == currentIndex) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(2));
                // Half the margin goes on each side so neighbouring bars end up indicatorMargin
                // apart; example: indicatorMargin 8 at density 2 is 16 px, 8 px per side.
                layoutParams.setMargins(dpToPx(indicatorMargin) / 2, 0 , dpToPx(indicatorMargin) / 2, dpToPx(2));
                tv.setLayoutParams(layoutParams);
                tv.setBackgroundResource(R.drawable.banner_select_round);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(2));
                layoutParams.setMargins(dpToPx(indicatorMargin) / 2, 0, dpToPx(indicatorMargin) / 2, dpToPx(2));
                tv.setLayoutParams(layoutParams);
                tv.setBackgroundResource(R.drawable.banner_unselect_round);
            }
            //将已生产好的指示器添加到集合
            indicators[i] = tv;
            //将已生产好的指示器添加到指示器布局器中
            indicatorLayout.addView(tv);
        }
        return this;
    }

    /**
     *  only display images.
     *
     * @return
     */
    public BannerViewPager attachView(){
        // Also restarts auto-play if startAutoPlay was called before the banner was attached.
        this.addView(bannerView);
        resumeAutoPlay();
        return this;
    }

    /**
     * detach view.
     */
    public void detachView(){
        // The null check makes repeat calls do nothing; clearing bannerView also stops
        // resumeAutoPlay from posting again.
        if (bannerView != null){
            pauseAutoPlay();
            this.removeView(bannerView);
            bannerView = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a started auto-play when the view returns to the window.
        resumeAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending post so the task does not keep advancing a detached pager.
        pauseAutoPlay();
        super.onDetachedFromWindow();
    }

    private void pauseAutoPlay() {
        // Leaves the task's running flag set, so resumeAutoPlay can post it again later.
        if (handler != null && autoPlayTask != null) {
            handler.removeCallbacks(autoPlayTask);
        }
    }

    private void resumeAutoPlay() {
        // Posts only after startAutoPlay has run and while the banner is attached; removing first
        // prevents two posts of the same task.
        if (handler != null && autoPlayTask != null && autoPlayTask.running && bannerView != null) {
            handler.removeCallbacks(autoPlayTask);
            handler.postDelayed(autoPlayTask, autoPlayInterval * 1000);
        }
    }

    /**
     * use outside the control of the activity
     * so do not forget destroy it somewhere like 'detachWindow' function.
     *
     * @return
     */
    public BannerViewPager startAutoPlay(int interval) {
        // The Handler is created on the calling thread's Looper. Later calls only change the
        // interval, which applies from the next post on.
        this.autoPlayInterval = interval;
        if (handler==null){
            handler = new Handler();
        }
        if (autoPlayTask==null){
            autoPlayTask = new AutoPlayTask();
        }
        autoPlayTask.start();
        return this;
    }

    private class AutoPlayTask implements Runnable{
        /**
         * Set by start; pausing only removes the post, so this flag lets resumeAutoPlay tell a
         * started task from one never started.
         */
        boolean running = false;
        @Override
        public void run() {
            if (running) {
                // Advances one virtual page and then reschedules itself; detaching the view or the
                // banner removes the pending post, and attaching it again posts it anew.
                int currentPosition = viewPager.getCurrentItem() + 1;
                // Example: with 3 images, item 2000 becomes 2001 and the index becomes 2001 % 3 =
                // 0.
                viewPager.setCurrentItem(currentPosition);
                currentIndex = currentPosition % imageResIds.length;
                setImageBackground(currentIndex);

                // Reposting itself keeps the cycle going until the post is removed.
                handler.postDelayed(this, autoPlayInterval * 1000);
            }
        }
        public void start(){
            // The flag makes repeated start calls no-ops, so only one post is ever pending.
            if (!running){
                running = true;
                handler.removeCallbacks(this);
                handler.postDelayed(this, autoPlayInterval * 1000);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A touch from down to up in under 100 ms counts as a tap and reports the real image
        // index, not the virtual page.
        if (listener != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    if (upTime - downTime < 100) {
                        listener.onPageClick(currentIndex);
                    }
                default:
                    break;
            }
        }
        // Returning false leaves the event to the ViewPager so swiping keeps working.
        return false;
    }

    /**
     * dp to pixels
     *
     * @param dps
     * @return
     */
    public int dpToPx(float dps) {
        final float scale = activity.getResources().getDisplayMetrics().density;//屏幕密度（当前设置、即一个dip的像素数）
        // Adding 0.5 rounds to the nearest pixel; example: 10 dp at density 2.75 gives 27.5 + 0.5,
        // truncated to 28.
        return (int) (dps * scale + 0.5f);
    }

    /**
     * single tap for each image view in ViewPager.
     * which image view is be clicked depends by the 'currentIndex'.
     */
    public interface OnPageClickListener {
        /**
         * position is the real image index, from 0 to the image count minus 1.
         */
        public void onPageClick(int position);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        //virtual position.
        currentIndex = i % imageResIds.length;
        // Example: page 2003 with 3 images highlights indicator 2.
        setImageBackground(currentIndex);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    //改变指示器，切换背景
    private void setImageBackground(int selectItems) {
        // Every bar gets the same size and margins; only the background marks the selected one.
        if (indicatorsCreated){
            for(int i=0; i<indicators.length; i++){
                if(i == selectItems){
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(2));
                    layoutParams.setMargins(dpToPx(indicatorMargin) / 2, 0 , dpToPx(indicatorMargin) / 2, dpToPx(2));
                    indicators[i].setLayoutParams(layoutParams);
                    indicators[i].setBackgroundResource(R.drawable.banner_select_round);
                }
                else{
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(10), dpToPx(2));
                    layoutParams.setMargins(dpToPx(indicatorMargin) / 2, 0, dpToPx(indicatorMargin) / 2, dpToPx(2));
                    indicators[i].setLayoutParams(layoutParams);
                    indicators[i].setBackgroundResource(R.drawable.banner_unselect_round);
                }
            }
        }
    }
}
