/*
 * Fetches and lists the users that the server pairs with the current user's shake, using the
 * current position. configView sets up the title bar and calls loadShakeUsers straight away.
 * loadShakeUsers shows a cancelable progress dialog and posts the access token, the user id, and
 * the longitude and latitude read from the application's location helper. On success it either
 * fills the list through showUsers or swaps the list for a no-data message and shows a toast.
 * Tapping a row opens BasicInfoActivity for that user.
 */
package com.britevio.eccalc.ichat.ui.shake;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.UserListAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.shake.Shakebean;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.permission.OnItemClickListener;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.divider.DividerDecoration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class ShakeDailActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private UserListAdapter adapter;
    /**
     * Container whose children are rearranged when the server returns no users.
     */
    private LinearLayout mRootView;

    public int getLayoutId() {
        return R.layout.activity_shake_dail;
    }

    public void initData() {
    }

    public void configView(Bundle savedInstanceState) {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintIcon(ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        mRootView=(LinearLayout) findViewById(R.id.root_shake_view);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getThemeColor());
        tvTitle.setText(InternationalizationHelper.getString("JX_shake"));
        recyclerView = (RecyclerView) findviewById(R.id.rv_showinfo);
        loadShakeUsers();
    }

    private void loadShakeUsers(){
        // Cancelling only closes the dialog. The request itself is not cancelled, so its callback
        // still runs later.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        Map<String, String> params = new HashMap<>();
        // The token is read from login preferences under the application's cache key.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", MyApplication.getApp().getUserId());
        double lng = MyApplication.getApp().getLocationHelper().getLongitude();//获取经度
        double lat = MyApplication.getApp().getLocationHelper().getLatitude();//获取纬度
        // Coordinates are sent as decimal strings built by concatenation; for example, 116.4
        // becomes "116.4".
        params.put("lng", lng+"");
        params.put("lat", lat+"");
        ApiClient.getClient()
                .url(mConfig.SHAKE_URL)
                .params(params)
                .build()
                .enqueue(new ApiCallback<Shakebean.DataBean>(Shakebean.DataBean.class) {
            @Override
            public void onSuccess(ListResponse<Shakebean.DataBean> response) {
                DialogUtils.dismissProgress();
                // A null list and an empty list both lead to the no-data branch.
                if (response.getInstance() != null && response.getInstance().size() != 0) {
                    showUsers(response.getInstance());
                } else {
                    // Inflating against mRootView with attachToRoot set to false gives the view
                    // layout params suited to the root without adding it yet. It is added two
                    // lines below.
                    View view = LayoutInflater.from(ShakeDailActivity.this).inflate(R.layout.no_more_data_layout, mRootView,false);
                    TextView mNoDataView = (TextView) view.findViewById(R.id.noDataMessageView);
                    mNoDataView.setText(InternationalizationHelper.getString("JX_no_shake_at_same_time"));
                    // Removes the list and inserts the message as the root's second child (index
                    // 1).
                    mRootView.removeView(recyclerView);
                    mRootView.addView(view, 1);
                    ToastUtils.showToast(ShakeDailActivity.this, InternationalizationHelper.getString("JX_no_shake_at_same_time"));
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // On failure the dialog closes and the error is shown in a toast.
                DialogUtils.dismissProgress();
                ToastUtils.showUnknownError(ShakeDailActivity.this);
            }
        });
    }
    private void showUsers(List<Shakebean.DataBean> infoList) {
        // Sets the layout manager, the adapter and a 2-pixel gray divider; this runs once for each
        // successful load.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserListAdapter(this, infoList);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration()
                .setDividerSize(2).setColor(Color.GRAY));
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The user id is passed to the profile screen as a string through concatenation.
                Intent intent = new Intent(mContext, BasicInfoActivity.class);
                System.out.println("-----------------id666-------------"+adapter.getItem(position).getUserId());
                intent.putExtra("userId", ""+adapter.getItem(position).getUserId());
                mContext.startActivity(intent);
            }
        });
    }
}
