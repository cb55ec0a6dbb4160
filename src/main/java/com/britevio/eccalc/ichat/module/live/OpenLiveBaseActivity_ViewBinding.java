/*
 * Binds the views of OpenLiveBaseActivity's layout to its fields in the ButterKnife style and
 * routes six clickable views to the activity's single onClick method. The constructor looks up
 * each id under a source view and fails through Utils when a required view is missing or has the
 * wrong type. It also keeps its own references to the clicked views so that unbind can detach
 * their listeners. unbind then nulls every bound field and listener. It is meant to run once,
 * since afterwards target is null and a second call throws.
 */
package com.britevio.eccalc.ichat.module.live;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.view.CountDownView;
import com.britevio.eccalc.ichat.view.MarqueeTextView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import master.flame.danmaku.ui.widget.DanmakuView;

public class OpenLiveBaseActivity_ViewBinding  implements Unbinder {
    /**
     * Held until unbind; null marks the bindings as cleared.
     */
    private OpenLiveBaseActivity target;

    /**
     * The clickable views are kept apart from the target's fields because unbind must reach all
     * six to remove their listeners. Two of them, back and the send text view, have no field on
     * the activity.
     */
    private View viewIvSwitch;

    private View viewLlOpenLive;

    private View viewIvFullScreen;

    private View viewIvSendBullet;

    private View viewIvBack;

    private View viewTvSendBullet;

    /**
     * For activities this binds against the window's decor view, so the content view must already
     * be set, or the required lookups fail.
     */
    public OpenLiveBaseActivity_ViewBinding(OpenLiveBaseActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Every lookup searches under source. The quoted field or method text is used only in the
     * exception thrown when an id is absent or has the wrong type.
     */
    public OpenLiveBaseActivity_ViewBinding(final OpenLiveBaseActivity target, View source) {
        this.target = target;

        target.recyclerMessage = Utils.findRequiredViewAsType(source, R.id.recycle_view_open_bullet_chat, "field 'recyclerMessage'", RecyclerView.class);
        target.viewBulletChat = Utils.findRequiredViewAsType(source, R.id.view_bullet_chat, "field 'viewBulletChat'", DanmakuView.class);
        target.flVideo = Utils.findRequiredViewAsType(source, R.id.fl_video, "field 'flVideo'", FrameLayout.class);
        target.progressBarOpen = Utils.findRequiredViewAsType(source, R.id.progress_open_live, "field 'progressBarOpen'", ProgressBar.class);
        target.rlPusherInfo = Utils.findRequiredViewAsType(source, R.id.layout_live_pusher_info, "field 'rlPusherInfo'", RelativeLayout.class);
        target.mHeadIcon = Utils.findRequiredViewAsType(source, R.id.anchor_iv_head_icon, "field 'mHeadIcon'", ImageView.class);
        // Reused for each view that gets both a field and a click listener.
        View view;
        // Found and cast in two steps because the same view is also stored and given a listener.
        view = Utils.findRequiredView(source, R.id.iv_live_switch, "field 'ivSwitch' and method 'onClick'");
        target.ivSwitch = Utils.castView(view, R.id.iv_live_switch, "field 'ivSwitch'", ImageView.class);
        viewIvSwitch = view;
        // The debouncing listener filters rapid repeat clicks before calling doClick. All six
        // listeners call the same target.onClick, which must tell the views apart by their id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_open_live_input_message, "field 'etMessage'", EditText.class);
        target.llInputMessage = Utils.findRequiredViewAsType(source, R.id.ll_open_live_edit, "field 'llInputMessage'", LinearLayout.class);
        target.tvMarquee = Utils.findRequiredViewAsType(source, R.id.tv_open_live_marquee, "field 'tvMarquee'", MarqueeTextView.class);
        view = Utils.findRequiredView(source, R.id.ll_open_live, "field 'llOpenLive' and method 'onClick'");
        target.llOpenLive = Utils.castView(view, R.id.ll_open_live, "field 'llOpenLive'", LinearLayout.class);
        viewLlOpenLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mTXCloudVideoView = Utils.findRequiredViewAsType(source, R.id.anchor_video_view, "field 'mTXCloudVideoView'", TXCloudVideoView.class);
        target.mRecordBall = Utils.findRequiredViewAsType(source, R.id.anchor_iv_record_ball, "field 'mRecordBall'", ImageView.class);
        target.mBroadcastTime = Utils.findRequiredViewAsType(source, R.id.anchor_tv_broadcasting_time, "field 'mBroadcastTime'", TextView.class);
        target.mMemberCount = Utils.findRequiredViewAsType(source, R.id.anchor_tv_member_counts, "field 'mMemberCount'", TextView.class);
        target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_live_cover, "field 'ivCover'", ImageView.class);
        target.countDownView = Utils.findRequiredViewAsType(source, R.id.view_count_down, "field 'countDownView'", CountDownView.class);
        target.llOpenCount = Utils.findRequiredViewAsType(source, R.id.ll_open_count, "field 'llOpenCount'", LinearLayout.class);
        target.llLiveCountDown = Utils.findRequiredViewAsType(source, R.id.ll_live_count_down, "field 'llLiveCountDown'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_live_full_screen, "field 'ivFullScreen' and method 'onClick'");
        target.ivFullScreen = Utils.castView(view, R.id.iv_live_full_screen, "field 'ivFullScreen'", ImageView.class);
        viewIvFullScreen = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_send_bullet_chat, "field 'ivSendBullet' and method 'onClick'");
        target.ivSendBullet = Utils.castView(view, R.id.iv_send_bullet_chat, "field 'ivSendBullet'", ImageView.class);
        viewIvSendBullet = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.tvEnterInfo = Utils.findRequiredViewAsType(source, R.id.tv_enter_room_info, "field 'tvEnterInfo'", TextView.class);
        // The back view gets only a click binding and no field, so viewIvBack is its only
        // reference.
        view = Utils.findRequiredView(source, R.id.iv_open_live_back, "method 'onClick'");
        viewIvBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // Like back, the send text view is bound for clicks only.
        view = Utils.findRequiredView(source, R.id.tv_live_send_bullet, "method 'onClick'");
        viewTvSendBullet = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied into a local so that the null check and the clearing act on the
        // same reference.
        OpenLiveBaseActivity target = this.target;
        // A repeated unbind throws instead of silently doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // The fields are nulled so the activity no longer holds its views once the layout is gone.
        target.recyclerMessage = null;
        target.viewBulletChat = null;
        target.flVideo = null;
        target.progressBarOpen = null;
        target.rlPusherInfo = null;
        target.mHeadIcon = null;
        target.ivSwitch = null;
        target.etMessage = null;
        target.llInputMessage = null;
        target.tvMarquee = null;
        target.llOpenLive = null;
        target.mTXCloudVideoView = null;
        target.mRecordBall = null;
        target.mBroadcastTime = null;
        target.mMemberCount = null;
        target.ivCover = null;
        target.countDownView = null;
        target.llOpenCount = null;
        target.llLiveCountDown = null;
        target.ivFullScreen = null;
        target.ivSendBullet = null;
        target.tvEnterInfo = null;

        // Each anonymous listener captures target, so the listeners are removed to keep the views
        // from holding the activity.
        viewIvSwitch.setOnClickListener(null);
        viewIvSwitch = null;
        viewLlOpenLive.setOnClickListener(null);
        viewLlOpenLive = null;
        viewIvFullScreen.setOnClickListener(null);
        viewIvFullScreen = null;
        viewIvSendBullet.setOnClickListener(null);
        viewIvSendBullet = null;
        viewIvBack.setOnClickListener(null);
        viewIvBack = null;
        viewTvSendBullet.setOnClickListener(null);
        viewTvSendBullet = null;
    }
}
