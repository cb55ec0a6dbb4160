/*
 * Lists nearby users in a two-column grid, fetched page by page from a server query built around
 * the device's current location. configView sets up the title bar and then either requests
 * location permission, so the grid is built only in onLocationPermissionSuccess, or builds the
 * grid and loads at once. loadNearbyUsers is the single path to the server. Swipe-to-refresh calls
 * it with page 0, and scrolling to the bottom advances pageIndex and calls it with the next page.
 * Its callback replaces or extends the shared users list that the adapter draws, while the
 * latitude and longitude fields it sets are reused by the adapter to show distances.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.nearby.UserSearchActivity;
import com.britevio.eccalc.ichat.util.DensityUtil;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class NearPersonActivity extends BaseActivity{

    /**
     * Shared by the adapter, the tap handler and the request callback; page 0 results replace its
     * contents and later pages append.
     */
    private List<User> users = new ArrayList<>();
    private NearbyAdapter adapter;
    @BindView(R.id.fragment_list_recyview)
    RecyclerView recylerView;
    @BindView(R.id.fragment_list_swip)
    SwipeRefreshLayout mSSRlayout;
    /**
     * Last page requested. It starts at 0, the scroll listener raises it, a successful page-0
     * reply resets it to 0, and a failure of the latest page steps it back by one.
     */
    int pageIndex;

    /**
     * Overwritten at the start of every request. The adapter measures distances from these, so
     * after a refresh all rows, even those from older pages, use the newest coordinates.
     */
    double latitude;
    double longitude;

    @Override
    public int getLayoutId() {
        return R.layout.nearby_grid_fragment;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        setupTitleBar();
        // When runtime permission is needed, nothing is built or loaded here; that waits for
        // onLocationPermissionSuccess.
        if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
            getPermissionManagerUtil().requestLocationPermission(0);
        }else {
            initListViews();
            loadNearbyUsers(pageIndex);
        }


    }

    private void initListViews()
    {
        mSSRlayout.setColorSchemeResources(R.color.text_select, R.color.dialog_normal, R.color.color_violet);
        mSSRlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull always reloads the first page; the success callback then clears the list
                // and resets pageIndex.
                loadNearbyUsers(0);
            }
        });
        GridLayoutManager recylerViewLayoutManager = new GridLayoutManager(this,2);
        recylerView.setLayoutManager(recylerViewLayoutManager);
        adapter = new NearbyAdapter();
        recylerView.setAdapter(adapter);
        recylerView.addOnScrollListener(new NearbyScrollListener());
    }

    /**
     * Requests one page of 20 users around the current location. The spinner is turned on before
     * the request is sent, and the scroll listener checks it, so no further page is asked for
     * while this one is in flight.
     */
    private void loadNearbyUsers(int page){
        MyApplication.getApp().getLocationHelper().refresh();
        latitude = MyApplication.getApp().getLocationHelper().getLatitude();
        longitude = MyApplication.getApp().getLocationHelper().getLongitude();
        mSSRlayout.setRefreshing(true);
        HashMap<String, String> params = new HashMap<>();
        // The access token is looked up with the application's cache key.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("pageIndex", String.valueOf(page));
        params.put("pageSize", String.valueOf(20));
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        ApiClient.newShopApi().url(mConfig.nearbyUserUrl).params(params).build().execute(new ApiCallback<User>(User.class){

            @Override
            public void onSuccess(ListResponse response) {
                mSSRlayout.setRefreshing(false);
                // page is this request's own argument, not the field. Example: with pages 0 to 2
                // on screen, a pull sends page 0; its reply empties users, sets pageIndex to 0 and
                // then adds the fresh results.
                if (page == 0){
                    users.clear();
                    pageIndex = 0;
                    adapter.notifyDataSetChanged();
                }
                List<User> friends = response.getInstance();
                // A null or empty page only shows the "no more data" toast. pageIndex is not
                // rolled back, so if page 3 comes back empty, the next scroll to the bottom asks
                // for page 4.
                if (friends != null && friends.size() > 0){
                    users.addAll(friends);
                    adapter.notifyDataSetChanged();
                }else {
                    ToastUtils.showToast(NearPersonActivity.this, InternationalizationHelper.getString("JX_NotMoreData"));
                }
            }

            @Override
            public void onError(Call call, Exception error) {
                mSSRlayout.setRefreshing(false);
                // The increment is undone only when the failed page is still the latest one asked
                // for. Example: a scroll sets pageIndex to 3 and page 3 fails, so pageIndex goes
                // back to 2 and the next scroll asks for 3 again. A failed page 0 leaves pageIndex
                // unchanged.
                if (page > 0 && page == pageIndex) {
                    pageIndex = page - 1;
                }
                ToastUtils.showUnknownError(NearPersonActivity.this);
            }

        });


    }

    /**
     * Does the same set-up as the branch of configView that needs no permission. The scroll
     * listener is attached only inside initListViews, so nothing has advanced pageIndex before
     * this first load.
     */
    @Override
    public void onLocationPermissionSuccess(int requestCode) {
        initListViews();
        loadNearbyUsers(pageIndex);
    }

    private void setupTitleBar() {
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.applyBackIcon(back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getTitleColor());
        tvTitle.setText(InternationalizationHelper.getString("JXNearVC_NearPer"));
        // The right-hand title icon opens the user search screen on top of this one.
        ImageView more = findViewById(R.id.iv_title_right);
        more.setImageResource(R.drawable.search_near);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NearPersonActivity.this,UserSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Draws the outer users list; the item count follows its size, so every change to the list
     * must be followed by a notify call, as the request callback does.
     */
    class NearbyAdapter extends RecyclerView.Adapter<NearbyViewHolder> {

        @Override
        public void onBindViewHolder(NearbyViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public NearbyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        public NearbyViewHolder inflateItemView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_nearby_grid, parent, false);
            return new NearbyViewHolder(view);
        }

        public void bindItem(NearbyViewHolder holder, int position) {
            // Binding is skipped while the list is empty.
            if (users != null && users.size() > 0){
                User nearbyUser = users.get(position);
                // The same user's avatar fills both the round head view and the larger photo view;
                // only the boolean argument differs between the two calls.
                ImageLoader.getInstance().displayAvatar(nearbyUser.getUserId(), holder.headView, true);
                ImageLoader.getInstance().displayAvatar(nearbyUser.getUserId(), holder. photoView, false);
                // Distance runs from the activity's current latitude and longitude to this user.
                String distance = DensityUtil.formatDistance(latitude, longitude, nearbyUser);
                holder.distanceView.setText(distance);
                holder.nameView.setText(nearbyUser.getNickName());
                // The time view shows the user's birthday as TimeUtil formats it.
                holder.timeView.setText(TimeUtil.formatBirthday(nearbyUser.getBirthday()));
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * Holds one grid cell's views; a tap anywhere on the cell's root layout opens that user's
     * profile.
     */
    class NearbyViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        TextView distanceView;
        TextView nameView;
        TextView timeView;
        CircleImageView headView;
        LinearLayout rootLayout;
        NearbyViewHolder(View view) {
            super(view);
            rootLayout = (LinearLayout)view.findViewById(R.id.ll_nearby_grid_root);
            photoView = (ImageView)view.findViewById(R.id.iv_nearby_img);
            distanceView = (TextView) view.findViewById(R.id.tv_nearby_distance);
            nameView = (TextView)view.findViewById(R.id.tv_nearby_name);
            timeView = (TextView)view.findViewById(R.id.tv_nearby_time);
            headView = (CircleImageView)view.findViewById(R.id.iv_nearby_head);

            rootLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it matches the list as it is laid out
                    // now, not as it was when the holder was created.
                    openUserInfo(getLayoutPosition());
                }
            });
        }

        public void openUserInfo(int position) {
            // BasicInfoActivity receives the user id under the extra "userId".
            String userId = users.get(position).getUserId();
            Intent intent = new Intent(NearPersonActivity.this, BasicInfoActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }

    /**
     * Asks for the next page when the list has been scrolled to its end.
     */
    public class NearbyScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Load the next page once the list is scrolled to its end
            int lastVisibleItemPosition = recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset();
            // Extent plus offset reaches the scroll range exactly at the bottom. Example: with a
            // range of 3000, an extent of 1000 and an offset of 2000 the sum is 3000, so pageIndex
            // goes up by one and that page is loaded. The isRefreshing check stops further
            // increments while a request is running.
            if (!mSSRlayout.isRefreshing() && lastVisibleItemPosition >= recyclerView.computeVerticalScrollRange()) {
                pageIndex += 1;
                loadNearbyUsers(pageIndex);
            }
        }
    }



 }
