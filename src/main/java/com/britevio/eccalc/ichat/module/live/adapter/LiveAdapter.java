/*
 * Renders a list of lives, one row per MyLiveBean, and handles each row's edit, delete and open
 * actions. setData or addData fill dataList. setLiveRoom supplies a map from author id to a
 * room-info string that is compared with each live's start datetime. onBindViewHolder derives each
 * row's label and buttons from the bean's state, its start time, the current user and that map.
 * Deleting calls the server, drops the row from dataList and reports its index to MyLiveListener,
 * while binding reports pending or upcoming lives through setHasLive. setLiveRoom does not redraw
 * rows itself, so call it before the data refresh.
 */
package com.britevio.eccalc.ichat.module.live.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.LookLiveActivity;
import com.britevio.eccalc.ichat.module.live.OpenLiveBaseActivity;
import com.britevio.eccalc.ichat.module.live.activity.ApplyLiveActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.TimeUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.LoadingDialog;
import com.britevio.eccalc.ichat.view.dialog.CommonDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    List<MyLiveBean> dataList = new ArrayList<>(16);
    /**
     * Maps an author id, as a string, to the room-info string of an open room; only setLiveRoom
     * fills it.
     */
    private Map<String, String> liveRoomList = new HashMap<>(16);

    public LiveAdapter(Context context) {
        mContext = context;
    }

    /**
     * The rows are copied into dataList, so later changes to the caller's list do not reach the
     * adapter; every row is redrawn.
     */
    public void setData(List<MyLiveBean> list) {
        dataList.clear();
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<MyLiveBean> list) {
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so the new map shows only when rows are next bound.
     */
    public void setLiveRoom(Map<String, String> map) {
        liveRoomList.clear();
        liveRoomList.putAll(map);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_live, parent, false);
        return new LiveViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        LiveViewHolder liveViewHolder = (LiveViewHolder) holder;
        final MyLiveBean bean = dataList.get(position);
        // The cover URL is built from the bean's cover url, with 4 dp converted to pixels as the
        // last argument.
        ImageLoader.getInstance().display(mContext, liveViewHolder.ivCover, ImageUtils.buildUrl(bean.getCoverurl()),
                DisplayUtil.dpToPx(mContext, 4.0F));
        liveViewHolder.tvTitle.setText(bean.getTitle());
        liveViewHolder.tvName.setText(bean.getAuthorname());
        // Every state sets the label, the live-now icon and both buttons, so a recycled holder
        // keeps nothing of the row it showed before.
        switch (bean.getState()) {
            // State 0 shows the pending label and both buttons to every user, and reports a live
            // to the listener.
            case 0:
                //待审批
                liveViewHolder.tvTime.setText("待审批");
                liveViewHolder.ivLiveOn.setVisibility(View.GONE);
                liveViewHolder.ivDelete.setVisibility(View.VISIBLE);
                liveViewHolder.ivEdit.setVisibility(View.VISIBLE);
                if (CheckUtils.isValid(listener)) {
                    listener.setHasLive(true);
                }
                break;
            case 1:
            case 3:
                long m = TimeUtil.toMillis(bean.getFireDatetime());
                long n = System.currentTimeMillis() - m;
                // A live counts as expired once more than a day has passed since its start: a
                // start 25 hours ago gives n/1000 = 90000, above 86400, while 23 hours ago gives
                // 82800 and keeps it upcoming.
                if (n / 1000 > 24 * 60 * 60) {
                    //已过期
                    liveViewHolder.tvTime.setText("已过期");
                    liveViewHolder.ivEdit.setVisibility(View.GONE);
                    // Only the author, whose id as a string equals the app's user id, keeps the
                    // delete button on an expired live.
                    if (CheckUtils.isEqual(NumberUtils.intToString(bean.getAuthorid()), MyApplication.getApp().getUserId())) {
                        liveViewHolder.ivDelete.setVisibility(View.VISIBLE);
                    } else {
                        liveViewHolder.ivDelete.setVisibility(View.GONE);
                    }
                } else {
                    //未过期
                    String fireTime = "";
                    if (CheckUtils.isNotEmpty(bean.getFiretime())) {
                        fireTime = TimeUtils.formatTime(bean.getFiretime());
                    }
                    // For example, a start today reads as the today word, then the formatted time,
                    // then the waiting label; a day that is neither today nor tomorrow is printed
                    // as given, followed by a space.
                    liveViewHolder.tvTime.setText(getDate(bean.getFiredate()) + fireTime + "待直播");

                    if (CheckUtils.isEqual(NumberUtils.intToString(bean.getAuthorid()), MyApplication.getApp().getUserId())) {
                        liveViewHolder.ivDelete.setVisibility(View.VISIBLE);
                        liveViewHolder.ivEdit.setVisibility(View.VISIBLE);
                    } else {
                        liveViewHolder.ivDelete.setVisibility(View.GONE);
                        liveViewHolder.ivEdit.setVisibility(View.GONE);
                    }

                    // n below zero means the start time is still ahead, and only then is a live
                    // reported; a live that started within the last day is not.
                    if (n < 0 && CheckUtils.isValid(listener)) {
                        listener.setHasLive(true);
                    }
                }
                // the author's room is open and its info matches this live's start time
                if (liveRoomList.containsKey(NumberUtils.intToString(bean.getAuthorid()))) {
                    // An open room counts only when its info string equals this live's start
                    // datetime, so another live by the same author stays unmarked.
                    if (CheckUtils.isEqual(liveRoomList.get(NumberUtils.intToString(bean.getAuthorid())),
                            bean.getFireDatetime())) {
                        // The live-now label replaces the time or expired label, and no user gets
                        // delete or edit, the author included; since the label changes, the
                        // row-tap check below lets this row open.
                        liveViewHolder.ivLiveOn.setVisibility(View.VISIBLE);
                        liveViewHolder.tvTime.setText("直播中");

                        liveViewHolder.ivDelete.setVisibility(View.GONE);
                        liveViewHolder.ivEdit.setVisibility(View.GONE);
                    } else {
                        liveViewHolder.ivLiveOn.setVisibility(View.GONE);
                    }
                } else {
                    liveViewHolder.ivLiveOn.setVisibility(View.GONE);
                }
                break;
            default:
                // Any other state: no label, no live-now icon, no edit; delete only for the author,
                // as on an expired live.
                liveViewHolder.tvTime.setText("");
                liveViewHolder.ivLiveOn.setVisibility(View.GONE);
                liveViewHolder.ivEdit.setVisibility(View.GONE);
                liveViewHolder.ivDelete.setVisibility(
                        CheckUtils.isEqual(NumberUtils.intToString(bean.getAuthorid()), MyApplication.getApp().getUserId())
                                ? View.VISIBLE : View.GONE);
                break;
        }
        // The listeners are set again on every bind and capture this bean, so a recycled holder
        // acts on the row it now shows.
        liveViewHolder.ivEdit.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, ApplyLiveActivity.class);
            // putExtra with the bean requires MyLiveBean to be Serializable or Parcelable.
            intent.putExtra("type", 1);
            intent.putExtra("data", bean);
            mContext.startActivity(intent);
        });
        liveViewHolder.ivDelete.setOnClickListener(view -> new CommonDialog.Builder(mContext)
                .setContent("是否删除该直播？")
                .setRightClickListener(v -> {
                    // The loading dialog is dismissed in both onNext and onError.
                    LoadingDialog.showLoadingWithMessage(mContext, InternationalizationHelper.getString("JX_Loading"));
                    ApiRepository.getInstance(mContext)
                            .deleteLive(10, bean.getId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Integer>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(Integer integer) {
                                    LoadingDialog.dismissLoading();
                                    // The reply counts as success only when it returns this live's
                                    // id; any other value leaves the row in place and shows no
                                    // toast.
                                    if (CheckUtils.isValid(integer) && integer.intValue() == bean.getId()) {
                                        ToastUtils.showToast(mContext, "删除成功");
                                        // Looks up the row's current index and passes the same
                                        // index to the listener.
                                        int index = dataList.indexOf(bean);
                                        // A negative index means dataList no longer holds the
                                        // bean, and then the list, the listener and the view are
                                        // left as they are.
                                        if (index >= 0) {
                                            dataList.remove(index);
                                            if (CheckUtils.isValid(listener)) {
                                                // The listener gets the index the row had before it
                                                // was removed.
                                                listener.deleteLive(index);
                                            }
                                            notifyDataSetChanged();
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LoadingDialog.dismissLoading();
                                }

                                @Override
                                public void onComplete() {
                                }
                            });

                }).show());
        liveViewHolder.llItemLive.setOnClickListener(view -> {
            // A tap opens nothing for state 0 or when the label reads the expired text. Because
            // the check reads the label, a live-now row opens even past a day, and rows in other
            // states open too.
            if ((bean.getState() != 0) && !CheckUtils.isEqual(liveViewHolder.tvTime.getText().toString(), "已过期")) {
                Intent intent;
                // The author opens OpenLiveBaseActivity and any other user opens LookLiveActivity,
                // both with the bean.
                if (CheckUtils.isEqual(NumberUtils.intToString(bean.getAuthorid()), MyApplication.getApp().getUserId())) {
                    intent = new Intent(mContext, OpenLiveBaseActivity.class);
                } else {
                    intent = new Intent(mContext, LookLiveActivity.class);
                }
                intent.putExtra("data", bean);
                mContext.startActivity(intent);
            }
        });

    }

    /**
     * Strips the dashes and compares the day with today's and tomorrow's dates. A match with today
     * gives today and with tomorrow gives tomorrow. Otherwise the raw day is returned with a trailing space so the time can
     * follow. A null or empty day gives an empty string.
     */
    private String getDate(String day) {
        String date = "";
        int currentDate = NumberUtils.parseIntSafe(TimeUtils.formatDate(new Date()).replace("-", ""));
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls over the ends of months and years when it adds the day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int tomorrowDate = NumberUtils.parseIntSafe(TimeUtils.formatDate(calendar.getTime()).replace("-", ""));
        if (CheckUtils.isNotEmpty(day)) {
            int preDate = NumberUtils.parseIntSafe((day.replace("-", "")));
            // The nested condition maps today to 0, tomorrow to 1 and any other day to -1 for the
            // switch.
            switch (preDate == currentDate ? 0 : (preDate == tomorrowDate ? 1 : -1)) {
                case 0:
                    date = "今天";
                    break;
                case 1:
                    date = "明天";
                    break;
                default:
                    date = day + " ";
                    break;
            }
        }
        return date;
    }

    /**
     * May stay null; every use is guarded with CheckUtils.isValid.
     */
    MyLiveListener listener;

    public void setMyLiveListener(MyLiveListener listener) {
        this.listener = listener;
    }

    public interface MyLiveListener {
        /**
         * Receives the dataList index that the deleted row had.
         */
        void deleteLive(int position);

        /**
         * Called with true during binding for a pending live or for one whose start is still
         * ahead; the code shown never passes false.
         */
        void setHasLive(boolean hasLive);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class LiveViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.ll_item_live)
        LinearLayout llItemLive;
        @BindView(R.id.iv_item_live_cover)
        ImageView ivCover;
        @BindView(R.id.tv_item_live_title)
        TextView tvTitle;
        @BindView(R.id.tv_item_live_name)
        TextView tvName;
        @BindView(R.id.tv_item_live_time)
        TextView tvTime;
        @BindView(R.id.iv_item_live_delete)
        ImageView ivDelete;
        @BindView(R.id.iv_item_live_edit)
        ImageView ivEdit;
        @BindView(R.id.iv_live_on)
        ImageView ivLiveOn;

        public LiveViewHolder(View v) {
            super(v);
            // ButterKnife finds the matching view-binding class by name and runs it, which fills
            // the annotated fields from v.
            ButterKnife.bind(this, v);
        }
    }
}
