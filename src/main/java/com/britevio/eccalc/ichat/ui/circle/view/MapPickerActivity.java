/*
 * Lets the user pick a location by dragging a Baidu map whose centre marks the chosen point, then
 * returns that point to the caller or hands it to an external navigation app. configView reads the
 * device's coordinates from the app's location helper before initViews runs, because initMap
 * centres the map on them and looks up their address. Each finished map move passes the new centre
 * to requestAddress, which stores it in latitude and longitude and starts a reverse geocode. The
 * result fills the info panel and slides it in, and the next drag slides it out. The send button
 * returns the stored coordinates and address as the activity result.
 */
package com.britevio.eccalc.ichat.ui.circle.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.mucfile.CollectionUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MapPickerActivity extends BaseActivity{

    BaiduMap mapView;
    ImageView navButton;
    /**
     * Point last passed to requestAddress, or the start point after locateToHome; the send button
     * and all three navigation intents read these two fields.
     */
    private double latitude;
    private double longitude;
    TextureMapView textureMapView;
    RelativeLayout infoLayout;
    TextView nameView;
    TextView addressView;
    Button sendButton;

    /**
     * Device coordinates captured once in configView; locateToHome returns the map and the
     * selection to them.
     */
    private double initialLatitude;
    private double initialLongitude;

    /**
     * Measured height of the info panel, used as the distance both slide animations travel.
     */
    private int infoOffset;
    private TranslateAnimation showAnimation;
    private TranslateAnimation hideAnimation;
    /**
     * True from the moment an address result shows the panel until the next map change starts;
     * animationListener reads it to decide the panel's final visibility.
     */
    private boolean infoShown;

    @Override
    public void configView(Bundle savedInstanceState) {
        ThemeUtil.tintImage((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView centerTv = findViewById(R.id.tv_title_center);
        centerTv.setTextColor(ThemeUtil.getTitleTextColor());
        centerTv.setText(InternationalizationHelper.getString("JXUserInfoVC_Loation"));
        // The coordinates are read right after the request, so they are whatever the helper holds
        // at that moment; they must be set before initViews, because initMap centres on them and
        // geocodes them.
        MyApplication.getApp().getLocationHelper().requestLocation();
        initialLatitude=MyApplication.getApp().getLocationHelper().getLatitude();
        initialLongitude=MyApplication.getApp().getLocationHelper().getLongitude();
        initViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_map_picker;
    }

    @Override
    public void initData() {

    }

    public void initViews() {
        findViewById(R.id.iv_location).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                locateToHome();
            }
        });
        textureMapView = (TextureMapView) findViewById(R.id.mTexturemap);
        infoLayout = (RelativeLayout) findViewById(R.id.map_picker_info);
        nameView = (TextView) findViewById(R.id.map_name_tv);
        addressView = (TextView) findViewById(R.id.map_dateils_tv);
        sendButton = (Button) findViewById(R.id.map_send_data);
        // Measured here, before initAnimations runs, because both animations are built from this
        // height.
        infoOffset = CollectionUtils.measureHeight(infoLayout);
        navButton=findViewById(R.id.daohang);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-width dialog pinned to the bottom of the screen that offers navigation to
                // the stored centre point in one of three apps.
                final Dialog dialog=new Dialog(MapPickerActivity.this, R.style.BottomDialog);
                final View contentView = LayoutInflater.from(MapPickerActivity.this).inflate(R.layout.map_dialog, null);
                dialog.setContentView(contentView);
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                dialog.show();
                dialog.findViewById(R.id.bdmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the Baidu map app is installed it is started with a driving route to
                        // the stored latitude and longitude; otherwise a toast is shown and the
                        // market page for that package is opened.
                        boolean baidu_a = isPackageInstalled(getApplicationContext(),"com.baidu.BaiduMap");
                        if (baidu_a) {
                            Intent intent = null;
                            try {
                                intent = Intent.getIntent("intent://map/direction?" +
                                        "destination=latlng:"+latitude+","+longitude+"|name:我的目的地"+        //终点
                                        "&mode=driving&region=北京&" +          //导航路线方式
                                        "src=DemoApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                startActivity(intent); //启动调用
                            } catch (URISyntaxException e) {


                            }
                        }else{
                            Toast.makeText(getApplicationContext(), InternationalizationHelper.getString("not_installed_Baidu_map"), Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=" + "com.baidu.BaiduMap");
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                dialog.findViewById(R.id.gdmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern as above for the package com.autonavi.minimap, launched
                        // with a navi URI that carries the stored latitude and longitude.
                        boolean gd_a = isPackageInstalled(getApplicationContext(),"com.autonavi.minimap");
                        if (gd_a) {
                            Intent intent = null;
                            try {
                                intent = Intent.getIntent("androidamap://navi?sourceApplication=DemoApp&poiname=我的目的地&lat="+latitude+"&lon="+longitude+"&dev=0");
                                startActivity(intent); //启动调用
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),  InternationalizationHelper.getString("not_installed_Amap"), Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=" + "com.autonavi.minimap");
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                dialog.findViewById(R.id.ggmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern again for the Google Maps package, launched with a
                        // google.navigation URI and limited to that package through setPackage.
                        boolean google_a = isPackageInstalled(getApplicationContext(),"com.google.android.apps.maps");
                        if(google_a){
                           Uri uri = Uri.parse("google.navigation:q="+latitude+","+longitude+", + Sydney +Australia");
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            intent.setPackage("com.google.android.apps.maps");
                           startActivity(intent);
                      }else {
                            Toast.makeText(getApplicationContext(),  InternationalizationHelper.getString("not_installed_Google_map"), Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=" + "com.google.android.apps.maps");
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                       }

                    }
                });
                dialog.findViewById(R.id.quxiao).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        sendButton.setText(InternationalizationHelper.getString("JX_Send"));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The address text stays empty until the first reverse geocode result arrives, so
                // in that case the location helper's own address is sent; the coordinates are
                // always the stored centre.
                String address = addressView.getText().toString();
                if (TextUtils.isEmpty(address)) {
                    address =MyApplication.getApp().getLocationHelper().getAddress();

                }
                Intent data = new Intent();
                data.putExtra("latitude", latitude);
                data.putExtra("longitude", longitude);
                data.putExtra("address", address);

                setResult(RESULT_OK, data);
                finish();
            }
        });
        // initAnimations must run before initMap, because the geocoder callback registered there
        // starts showAnimation.
        initAnimations();
        initMap();
    }

    //判断应用是否安装
    public static boolean isPackageInstalled(Context context, String packagename) {
        // Collects the name of every installed package and then checks membership, so the cost
        // grows with the number of installed apps; a null package list yields false.
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packagename);
    }


    private void initMap() {
        mapView = textureMapView.getMap();
        UiSettings mapUi = mapView.getUiSettings();
        mapUi.setOverlookingGesturesEnabled(false);//俯视手势
        mapUi.setRotateGesturesEnabled(false);//旋转手势
        // Hides the map view's child at index 1, alongside the zoom controls hidden on the next
        // line.
        textureMapView.getChildAt(1).setVisibility(View.GONE);
        textureMapView.showZoomControls(false);//隐藏缩放控件
        // Registered here so that each later drag hides the info panel and each finished move
        // calls requestAddress with the new centre.
        mapView.setOnMapStatusChangeListener(mapStatusListener);
        moveMapTo(initialLatitude, initialLongitude);
        //拖动地图（根据中心点显示地址）
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // Prefers the business-circle name and falls back to the semantic description when
                // that is empty; the full address goes into the second text view.
                String name = result.getBusinessCircle();
                if (TextUtils.isEmpty(name)) {
                    name = result.getSematicDescription();
                }
                nameView.setText(name);
                addressView.setText(result.getAddress());
                // Set before the animation starts so that its end callback keeps the panel
                // visible.
                infoShown = true;
                infoLayout.startAnimation(showAnimation);
            }
        });
        // First lookup for the start point, so the panel fills without waiting for a drag.
        requestAddress(new LatLng(initialLatitude, initialLongitude));
    }

    private void initAnimations() {
        // Slides the panel up from infoOffset pixels below its place to its place; for a 300 px
        // panel it starts 300 px lower and ends at 0, and hideAnimation does the reverse.
        // fillAfter keeps the panel at the end position after each 400 ms run.
        showAnimation = new TranslateAnimation(0, 0, infoOffset, 0);
        showAnimation.setFillAfter(true);
        showAnimation.setDuration(400);

        hideAnimation = new TranslateAnimation(0, 0, 0, infoOffset);
        hideAnimation.setFillAfter(true);
        hideAnimation.setDuration(400);
        hideAnimation.setAnimationListener(animationListener);
        showAnimation.setAnimationListener(animationListener);
    }

    /**
     * Shared by both animations: the panel becomes visible as either one starts, and at the end it
     * stays visible only if infoShown is still true, so it ends GONE after a hide.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
            infoLayout.setVisibility(View.VISIBLE);
        }

        @Override public void onAnimationEnd(Animation animation) {
            if (infoShown) {
                infoLayout.setVisibility(View.VISIBLE);
            } else {
                infoLayout.setVisibility(View.GONE);
            }
        }

        @Override public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Ties map movement to the info panel: the start of a change hides a shown panel once, and the
     * end of a change looks up the address of the new centre.
     */
    private BaiduMap.OnMapStatusChangeListener mapStatusListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        // Only this overload hides the panel; the overload that takes an extra int does nothing.
        @Override public void onMapStatusChangeStart(MapStatus mapStatus) {
            if (infoShown) {
                infoShown = false;
                infoLayout.startAnimation(hideAnimation);
            }
        }

        @Override public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override public void onMapStatusChangeFinish(MapStatus mapStatus) {
            //更新地址
            requestAddress(mapStatus.target);
        }
    };

    /**
     * Created in initMap and released in onDestroy.
     */
    private GeoCoder geoCoder = null;

    /**
     * Stores the point as the selection before the lookup, so sending or navigating uses it even
     * while the result is pending or if none arrives; the result comes back on the listener set in
     * initMap.
     */
    private void requestAddress(LatLng point) {
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(point);
        latitude = point.latitude;
        longitude = point.longitude;
        geoCoder.reverseGeoCode(option);
    }

    /**
     * Resets the selection to the start coordinates and animates the map back to them.
     */
    public void locateToHome() {
        latitude = initialLatitude;
        longitude = initialLongitude;
        moveMapTo(latitude, longitude);
    }

    public void moveMapTo(double latitude, double longitude) {

        // Moves only once the map exists and both values exceed 0.1, so a 0,0 pair or any negative
        // coordinate leaves the map where it is; 39.9, 116.4 centres the map there at zoom level
        // 16.
        if (mapView != null && latitude > 0.1 && longitude > 0.1) {
            LatLng point = new LatLng(latitude, longitude);
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(point).zoom(16).build());
            mapView.animateMapStatus(update);
        }
    }

    @Override public void onResume() {

        super.onResume();
        // The map view receives the activity's resume and pause calls so that its rendering
        // follows the activity lifecycle.
        textureMapView.onResume();
    }

    @Override public void onPause() {

        super.onPause();
        textureMapView.onPause();
    }

    @Override public void onDestroy() {

        super.onDestroy();
        // The geocoder is released before the map view is destroyed; the null check covers the
        // case where initMap never created it.
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        textureMapView.onDestroy();
    }
}
