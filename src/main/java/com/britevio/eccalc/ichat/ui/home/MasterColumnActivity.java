/*
 * Shows a vertical scrolling list of entries, each with a picture, name, position and work unit.
 * configView sets up the status bar, title and back button, attaches a LinearLayoutManager and a
 * MasterAdapter to the RecyclerView, then builds six fixed MasterInfo entries and passes them to
 * setItems, which copies them and redraws. MasterViewHolder caches each row's child views, and
 * onBindViewHolder fills them from the entry at that position.
 */
package com.britevio.eccalc.ichat.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.MasterInfo;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

//大师专栏
public class MasterColumnActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Assigned in configView and filled by MasterAdapter.
     */
    private RecyclerView recyclerView;
    @Override
    public int getLayoutId(){
        return R.layout.activity_master_column;
    }
    @Override
    public void initData(){

    }
    @Override
    public void configView(Bundle savedInstanceState) {
        // White status bar with dark text, with the content kept clear of the bar.
        mImmersionBar.statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init();
        ((TextView)findviewById(R.id.tv_common_title)).setText("大师专栏");
        // The back arrow finishes the activity through onClick below.
        findviewById(R.id.iv_common_back).setOnClickListener(this);
        recyclerView=(RecyclerView) findviewById(R.id.recycle_view_master);
        LinearLayoutManager mRecyclerViewManager = new LinearLayoutManager(this);
        mRecyclerViewManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mRecyclerViewManager);
        // The adapter is attached while still empty; setItems at the end of this method fills it
        // and triggers the redraw.
        MasterAdapter adapter = new MasterAdapter(this);
        recyclerView.setAdapter(adapter);
        // Six hard-coded entries that differ only in the name; the list shows them in insertion
        // order.
        List<MasterInfo> infos = new ArrayList<>();
        MasterInfo info1 = new MasterInfo();
        info1.setDrawableId(R.drawable.default_master);
        info1.setName("王小明1");
        info1.setPosition("·总工");
        info1.setWorkUnit("南京市建筑设计师研究院");
        infos.add(info1);
        MasterInfo info2 = new MasterInfo();
        info2.setDrawableId(R.drawable.default_master);
        info2.setName("王小明2");
        info2.setPosition("·总工");
        info2.setWorkUnit("南京市建筑设计师研究院");
        infos.add(info2);
        MasterInfo info3 = new MasterInfo();
        info3.setDrawableId(R.drawable.default_master);
        info3.setName("王小明3");
        info3.setPosition("·总工");
        info3.setWorkUnit("南京市建筑设计师研究院");
        infos.add(info3);
        MasterInfo info4 = new MasterInfo();
        info4.setDrawableId(R.drawable.default_master);
        info4.setWorkUnit("南京市建筑设计师研究院");
        info4.setPosition("·总工");
        info4.setName("王小明4");
        infos.add(info4);
        MasterInfo info5 = new MasterInfo();
        info5.setDrawableId(R.drawable.default_master);
        info5.setName("王小明5");
        info5.setPosition("·总工");
        info5.setWorkUnit("南京市建筑设计师研究院");
        infos.add(info5);
        MasterInfo info6 = new MasterInfo();
        info6.setDrawableId(R.drawable.default_master);
        info6.setName("王小明6");
        info6.setPosition("·总工");
        info6.setWorkUnit("南京市建筑设计师研究院");
        infos.add(info6);
        adapter.setItems(infos);
    }
    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_common_back) {
            finish();
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    /**
     * Rows map one-to-one to indices of the adapter's own list.
     */
    private class MasterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<MasterInfo> items = new ArrayList<>();
        private Context context;
        public MasterAdapter(Context context) {
            this.context = context;
        }
        /**
         * Clears and refills the adapter's own list instead of keeping the caller's reference, so
         * later edits to the passed list do not reach the view; notifyDataSetChanged then rebinds
         * every row, and an empty list clears the view.
         */
        public void setItems(List<MasterInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // One row layout serves every viewType; it is inflated without a parent, and the
            // RecyclerView attaches it.
            View contactView = View.inflate(viewGroup.getContext(), R.layout.item_master_info, null);
            return new MasterViewHolder(contactView);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MasterViewHolder viewHolder = (MasterViewHolder) holder;
            MasterInfo info = items.get(position);
            // Only the first row shows the margin view. The else branch is needed because holders
            // are recycled: a holder that once showed row 0 would otherwise keep its margin when
            // rebound to row 4.
            if(position==0){
                viewHolder.marginView.setVisibility(View.VISIBLE);
            }else{
                viewHolder.marginView.setVisibility(View.GONE);
            }
            // The picture comes from a drawable resource id, loaded through ImageLoader with the
            // adapter's context.
            ImageLoader.getInstance().display(context,viewHolder.pictureView,info.getDrawableId());
            viewHolder.nameView.setText(info.getName());
            viewHolder.titleView.setText(info.getPosition());
            viewHolder.companyView.setText(info.getWorkUnit());
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        /**
         * Looks up the five child views once per inflated row, so binding never searches the
         * hierarchy again.
         */
        public class MasterViewHolder extends RecyclerView.ViewHolder {
            ImageView pictureView;
            TextView nameView;
            TextView titleView;
            TextView companyView;
            View marginView;
            public MasterViewHolder(View view) {
                super(view);
                pictureView=view.findViewById(R.id.iv_master_picture);
                nameView=view.findViewById(R.id.tv_master_name);
                titleView=view.findViewById(R.id.tv_master_title);
                companyView=view.findViewById(R.id.tv_master_company);
                marginView=view.findViewById(R.id.view_master_margin);
            }
        }
    }
}
