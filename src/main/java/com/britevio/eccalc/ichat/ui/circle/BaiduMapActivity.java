package com.britevio.eccalc.ichat.ui.circle;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.Locale;

/**
 * Where a user was last seen: the map centred on the extras "latitude" and "longitude", titled
 * with "userName", and a button that hands the place to a navigation app.
 */
public class BaiduMapActivity extends BaseActivity {

    private TextureMapView mapView;
    private double latitude;
    private double longitude;
    private String userName;

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        userName = getIntent().getStringExtra("userName");

        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(17);
        title.setPadding(0, (int) (12 * d), 0, (int) (12 * d));
        title.setText(userName);
        root.addView(title);

        mapView = new TextureMapView(this);
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView place = new TextView(this);
        place.setGravity(Gravity.CENTER);
        place.setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        root.addView(place);

        Button navigate = new Button(this);
        navigate.setText(InternationalizationHelper.getString("JX_Navigation"));
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate();
            }
        });
        root.addView(navigate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initData() {
        LatLng point = new LatLng(latitude, longitude);
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(point).zoom(16).build()));
    }

    private void navigate() {
        String label = userName == null ? "" : Uri.encode(userName);
        Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", latitude, longitude, latitude, longitude, label));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_NoMapApp"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
