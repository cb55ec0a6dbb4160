/*
 * Shows a list of MyLiveBean entries for review, each row with a cover image, a title and an
 * author name. Tapping a row opens AdminExamineLiveActivity with that entry. The adapter keeps its
 * own list: setData replaces it, addData appends to it, and both redraw every row. All rows use
 * the single holder type LiveViewHolder, whose views ButterKnife binds when the holder is created.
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

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.module.live.activity.AdminExamineLiveActivity;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *@ClassName AdminExamineAdapter
 *@Description: 审核适配器
 */

public class AdminExamineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Filled only by copying elements, so the caller's list is never stored and later changes to
     * it do not touch the rows.
     */
    private List<MyLiveBean> dataList = new ArrayList<>(16);


    public AdminExamineAdapter(Context mContext) {
        this.mContext = mContext;
    }


    public void setData(List<MyLiveBean> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Appends without removing duplicates, so a bean added twice shows as two rows.
     */
    public void addData(List<MyLiveBean> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_admin_examine, parent, false);
        return new LiveViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates LiveViewHolder.
        LiveViewHolder liveViewHolder = (LiveViewHolder) holder;
        final MyLiveBean MyLiveBean = dataList.get(position);
        // The cover path is turned into a full URL by ImageUtils.buildUrl before loading.
        ImageLoader.getInstance().displayImage(mContext, liveViewHolder.ivCover, ImageUtils.buildUrl(MyLiveBean.getCoverurl()));
        liveViewHolder.tvTitle.setText(MyLiveBean.getTitle());
        liveViewHolder.tvName.setText(MyLiveBean.getAuthorname());
        // The lambda captures the bean at this position, and a rebind of the holder sets a new
        // listener in its place. putExtra passes the bean object itself, so MyLiveBean must be
        // Serializable or Parcelable.
        liveViewHolder.llItemLive.setOnClickListener(v->{
            Intent intent = new Intent(mContext, AdminExamineLiveActivity.class);
            intent.putExtra("liveData",MyLiveBean);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class  LiveViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.ll_item_admin_examine)
        LinearLayout llItemLive;
        @BindView(R.id.iv_item_admin_examine_cover)
        ImageView ivCover;
        @BindView(R.id.tv_item_admin_examine_title)
        TextView tvTitle;
        @BindView(R.id.tv_item_admin_examine_name)
        TextView tvName;

        public LiveViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields above from the row view, through the matching ViewBinding
            // class.
            ButterKnife.bind(this, itemView);
        }
    }
}
