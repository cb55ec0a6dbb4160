/*
 * Lets the user pick a map location, names it by reverse geocoding, and either returns it to the
 * caller or hands it to an installed navigation app. configView reads a starting position from the
 * app's location helper, then initMapView wires the views and geocodes that position. Each camera
 * drag hides the info panel and cancels any pending lookup. When the camera settles, the map
 * centre is geocoded and the panel slides back in. selectedLat/selectedLng hold the coordinates
 * that the send and navigation buttons use. infoVisible is the shared flag that decides whether a
 * camera stop triggers a new lookup.
 */
package com.britevio.eccalc.ichat.ui.circle.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.mucfile.CollectionUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map-ready callback and as the camera listener. Camera move-start and
 * idle events drive the hide, geocode and show cycle for the info panel.
 */
public class GoogleMapPickerActivity extends BaseActivity  implements
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationChangeListener,GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, OnMapReadyCallback {

    /**
     * Position read from the location helper in onMapReady, where the camera first opens.
     */
    LatLng startLatLng;

    double currentLat, currentLng;
    /**
     * Position captured once in configView. useMyLocation returns to it, so later location updates
     * do not change where that button goes.
     */
    private double defaultLat, defaultLng;

    RelativeLayout infoLayout;
    TextView nameText, addressText;
    Button sendButton;

    /**
     * Coordinates of the last point passed to requestGeocode or useMyLocation. They are sent back
     * in the result and used as the navigation destination.
     */
    private double selectedLat, selectedLng;

    private TranslateAnimation hideAnimation, showAnimation;
    /**
     * Measured height of the info panel in pixels, used as the vertical travel of both slide
     * animations.
     */
    private int infoOffset;

    /**
     * True while the panel is shown or sliding in. onCameraIdle geocodes only when this is false,
     * so a stop without a prior move-start does not start a new lookup.
     */
    private boolean infoVisible;
    private GoogleMap googleMap;
    private ImageView navButton;
    /**
     * Most recent lookup, kept so that a new camera move can cancel it before its result
     * overwrites the panel.
     */
    private GeocodeTask geocodeTask;


    @Override
    public int getLayoutId() {
        return R.layout.activity_googlemap_picker;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle bundle) {
        ImageView iv_title_left=(ImageView)findViewById(R.id.iv_title_left);
        ThemeUtil.tintIcon(iv_title_left);
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView)findViewById(R.id.tv_title_center);

        titleView.setTextColor(ThemeUtil.getThemeColor());
        titleView.setText(InternationalizationHelper.getString("JXUserInfoVC_Loation"));

        // Asks for a fresh fix, but the two getters below are read at once, so they may return the
        // previously known position.
        MyApplication.getApp().getLocationHelper().requestLocation();
        defaultLat = MyApplication.getApp().getLocationHelper().getLatitude();
        defaultLng = MyApplication.getApp().getLocationHelper().getLongitude();
        // Starts true because the panel is on screen at launch. The first lookup comes from
        // initMapView rather than from a camera stop.
        infoVisible = true;
        initMapView();

    }

    /**
     * The map arrives asynchronously in onMapReady, so googleMap stays null until then. The button
     * listeners set here touch the map only through useMyLocation.
     */
    private void initMapView() {
        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map)).getMapAsync(this);

        findViewById(R.id.iv_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useMyLocation();
            }
        });


        infoLayout = (RelativeLayout) findViewById(R.id.map_picker_info);
        nameText = (TextView) findViewById(R.id.map_name_tv);
        addressText = (TextView) findViewById(R.id.map_dateils_tv);
        sendButton = (Button) findViewById(R.id.map_send_data);
        // Measured here, before initAnimations at the end of this method, because the animations
        // capture infoOffset when they are built.
        infoOffset = CollectionUtils.measureHeight(infoLayout);

        // 导航功能
        navButton = (ImageView) findViewById(R.id.daohang);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bottom sheet offering three navigation apps. Every choice uses
                // selectedLat/selectedLng as read at click time.
                final Dialog bottomDialog = new Dialog(GoogleMapPickerActivity.this, R.style.BottomDialog);
                View contentView = LayoutInflater.from(GoogleMapPickerActivity.this).inflate(R.layout.map_dialog, null);
                bottomDialog.setContentView(contentView);
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                // Stretches the dialog content to the full screen width, and the gravity below
                // pins it to the bottom.
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);
                bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
                bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                bottomDialog.show();

                bottomDialog.findViewById(R.id.bdmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The installed check decides the branch. If the app is present, it is
                        // launched with a direction deep link; otherwise a toast is shown and the
                        // app's store page opens.
                        if (isAppInstalled(getApplicationContext(), "com.baidu.BaiduMap")) {
                            Intent intent = null;
                            try {
                                // Intent.getIntent parses the intent: URI form, so the package and
                                // scheme come from the string's Intent section.
                                intent = Intent.getIntent("intent://map/direction?" +
                                        "destination=latlng:"+selectedLat+","+selectedLng+"|name:我的目的地" +
                                        "&mode=driving&" +
                                        "region=北京" +
                                        "&src=示例应用#Intent;" +
                                        "scheme=bdapp;package=com.baidu.BaiduMap;end");
                                startActivity(intent);
                            } catch (URISyntaxException e) {
                            }
                        } else {
                            // Same fallback as the other two entries: notify the user, then open
                            // the market listing for the package that is missing.
                            Toast.makeText(getApplicationContext(), InternationalizationHelper.getString("not_installed_Baidu_map"), Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=" + "com.baidu.BaiduMap");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    }
                });

                bottomDialog.findViewById(R.id.gdmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 构建 导航参数


                        if (isAppInstalled(getApplicationContext(), "com.autonavi.minimap")) {
                            try {
                                Intent intent = Intent.getIntent("androidamap://navi?" +
                                        "sourceApplication=示例应用&poiname=我的目的地&lat="+selectedLat+"&lon="+selectedLng+"&dev=0");
                                startActivity(intent);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), InternationalizationHelper.getString("not_installed_Amap"), Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=" + "com.autonavi.minimap");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }


                    }
                });

                bottomDialog.findViewById(R.id.ggmap).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // google.navigation: with setPackage restricts the view intent to the
                        // Google Maps app found above.
                        if (isAppInstalled(getApplicationContext(), "com.google.android.apps.maps")) {

                            // Uri.parse 需要填写终点，PackageName需要对应上你使用的是哪个应用
                            Uri uri = Uri.parse("google.navigation:q="+selectedLat+","+selectedLng+", + Sydney +Australia");

                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            it.setPackage("com.google.android.apps.maps");
                            startActivity(it);
                        } else {
                            Toast.makeText(getApplicationContext(), InternationalizationHelper.getString("not_installed_Google_map"), Toast.LENGTH_LONG).show();
                            Uri uri = Uri.parse("market://details?id=" + "com.google.android.apps.maps");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    }
                });

                bottomDialog.findViewById(R.id.quxiao).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomDialog.dismiss();
                    }
                });


            }
        });

        sendButton.setText(InternationalizationHelper.getString("JX_Send"));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addressText is cleared by requestGeocode, so it is empty while a lookup is
                // pending or after one that failed to parse. In that case the helper's stored
                // address is sent instead.
                String addressName = addressText.getText().toString();
                if (TextUtils.isEmpty(addressName)) {
                    addressName = MyApplication.getApp().getLocationHelper().getAddress();
                }
                Intent intent = new Intent();
                // Caller receives latitude/longitude as doubles plus an address string, with
                // RESULT_OK.
                intent.putExtra("latitude", selectedLat);
                intent.putExtra("longitude", selectedLng);
                intent.putExtra("address", addressName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        initAnimations();

        // Runs last so that addressText and showAnimation already exist when the lookup sets text
        // and starts the show animation.
        requestGeocode(new LatLng(defaultLat, defaultLng));
    }

    /**
     * Fetches geocode JSON off the main thread in doInBackground, then in onPostExecute fills the
     * panel and slides it in on the UI thread.
     */
    class GeocodeTask extends AsyncTask<String, Void, String> {

        StringBuilder builder = new StringBuilder();

        /**
         * params[0] is the full request URL built by requestGeocode. The result is the raw body,
         * or an empty or partial string on failure.
         */
        @Override
        protected String doInBackground(String... params) {
            // Download json file.
            String json = downloadText(params[0]);

            return json;

        }

        @Override
        protected void onPostExecute(final String s) {

            super.onPostExecute(s);


            // An empty body from downloadText makes the JSONObject constructor throw, which is
            // caught below, so the panel stays hidden and unchanged.
            try {
                JSONObject jsonObject = new JSONObject(s);

                JSONArray resultArray = jsonObject.getJSONArray("results");
                // Only the first (best) result is used. An empty results array shows the location
                // error toast instead.
                if (resultArray != null && resultArray.length() > 0) {

                    JSONObject firstObject = resultArray.getJSONObject(0);
                    JSONArray resultAddress = firstObject.getJSONArray("address_components");
                    if (resultAddress != null) {

                        String addressName = "";
                        String addressDetails = "";
                        // The short name is built only when there are at least five components.
                        // For example, components A,B,C,D,E give "A,B,C". Four or fewer leave it
                        // empty, while the formatted address is still shown.
                        if (resultAddress.length() > 4) {
                            addressName = resultAddress.getJSONObject(0).getString("long_name") + ","
                                    + resultAddress.getJSONObject(1).getString("long_name") + ","
                                    + resultAddress.getJSONObject(2).getString("long_name");
                        }

                        addressDetails = firstObject.getString("formatted_address");


                        nameText.setText(addressName);
                        addressText.setText(addressDetails);
                        // Reset here because onCameraMoveStarted cleared it. This lets the next
                        // drag hide the panel again.
                        infoVisible = true;
                        infoLayout.startAnimation(showAnimation);
                    }
                }else{
                    ToastUtils.showToast(GoogleMapPickerActivity.this, InternationalizationHelper.getString("JX_location_error"));
                }
            } catch (JSONException ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Records the point as the selection before the lookup finishes. This means send and
     * navigation use it even if the name never arrives.
     */
    private void requestGeocode(LatLng latLng) {

        selectedLat = latLng.latitude;
        selectedLng = latLng.longitude;
        addressText.setText("");

        // Reverse geocoding by latitude and longitude, with English results. The coordinates are
        // the doubles' default string forms.
        String url = "https://maps.google.com/maps/api/geocode/json?latlng=" + selectedLat + ","
                + selectedLng + "&&language=en&key=YOUR_GOOGLE_MAPS_API_KEY";
        geocodeTask = new GeocodeTask();
        geocodeTask.execute(url);
    }

    /**
     * Blocking HTTP GET that joins all lines without separators. It must run off the main thread,
     * as it does from doInBackground.
     */
    public String downloadText(String url) {
        InputStream in = null;
        HttpClient client = null;
        StringBuilder builder = new StringBuilder();
        try {
            client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse responce = client.execute(get);
            // Any status other than 200 returns an empty string, which onPostExecute then fails to
            // parse.
            if (responce.getStatusLine().getStatusCode() != 200) {

                Log.e("JSON", "Failed to download file");
                return "";
            }
            in = responce.getEntity().getContent();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, and closes the stream and shuts the
            // client down.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        // Reached only after an exception. It returns whatever lines were read before the failure,
        // possibly none.
        return builder.toString();
    }

    /**
     * Builds the list of every installed package name and checks for an exact match. A null list
     * gives false.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                packageNames.add(installedPackages.get(i).packageName);
            }
        }
        return packageNames.contains(packagename);
    }

    /**
     * Moves the map to the user's place; the idle listener then names it.
     */
    public void useMyLocation() {
        // The selection is set at once. The camera move then fires move-start and idle, which
        // re-geocode the centre, which is the same point.
        selectedLat = defaultLat;
        selectedLng = defaultLng;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLng), 15f));
    }


    /**
     * Registers the camera and click listeners only after the first moveCamera, and hides the
     * built-in location button in favour of the layout's own.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;


        // Reads the helper again here because the map can become ready after configView, when a
        // newer fix may be available.
        currentLat = MyApplication.getApp().getLocationHelper().getLatitude();
        currentLng = MyApplication.getApp().getLocationHelper().getLongitude();
        startLatLng = new LatLng(currentLat, currentLng);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, 15f));

        // Turns on the blue-dot location layer, which needs location permission to have been
        // granted already.
        this.googleMap.setMyLocationEnabled(true);

        this.googleMap.setOnCameraIdleListener(this);// 当屏幕停止移动时要执行的回调方法
        this.googleMap.setOnCameraMoveStartedListener(this);// 当屏幕开始移动时要执行的回调方法
        this.googleMap.setOnCameraMoveListener(this);// 当屏幕移动时要执行的回调方法

        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);// 是否显示地图自带的显示当前位置按钮

        // 以下可注册一些地图上的事件
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMyLocationButtonClickListener(this);
        this.googleMap.setOnMyLocationChangeListener(this);
    }

    /**
     * Shared by both slides. The panel is made visible when either starts; at the end it stays
     * visible or becomes GONE depending on infoVisible.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            infoLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (infoVisible) {
                infoLayout.setVisibility(View.VISIBLE);
            } else {
                infoLayout.setVisibility(View.GONE);
            }
        }
    };

    private void initAnimations() {
        // Slides from infoOffset pixels below its place up to it. With infoOffset 300 it travels
        // from y+300 to y in 400 ms, and fillAfter keeps the end position.
        showAnimation = new TranslateAnimation(0, 0, infoOffset, 0);
        showAnimation.setFillAfter(true);
        showAnimation.setDuration(400);

        // Reverse of showAnimation: the panel moves down by its own height and then becomes GONE
        // through the listener.
        hideAnimation = new TranslateAnimation(0, 0, 0, infoOffset);
        hideAnimation.setFillAfter(true);
        hideAnimation.setDuration(400);
        hideAnimation.setAnimationListener(animationListener);
        showAnimation.setAnimationListener(animationListener);
    }

    /**
     * Called whenever the camera stops, including after useMyLocation. It geocodes the new centre
     * only if a move-start hid the panel first.
     */
    @Override
    public void onCameraIdle() {
        System.out.println("onCameraIdle ============");
        // 当地图停止滑动时调用.并让逆地址编码重新更新
        if (!infoVisible) {
            requestGeocode(googleMap.getCameraPosition().target);
        }
    }

    @Override
    public void onCameraMove() {
        System.out.println("onCameraMove ============");

    }

    /**
     * A new drag invalidates the pending lookup. cancel(false) lets the download finish, but
     * AsyncTask then skips onPostExecute, so a stale address is never shown.
     */
    @Override
    public void onCameraMoveStarted(int i) {
        System.out.println("onCameraMoveStarted ============");
        if (geocodeTask != null) {
            geocodeTask.cancel(false);
        }
        // Guards against restarting the hide animation when move-start fires again before the next
        // idle.
        if (infoVisible) {
            infoVisible = false;
            infoLayout.startAnimation(hideAnimation);
        }
    }

    /**
     * Returning false leaves the map's default handling in place for a click on its own location
     * button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onMyLocationChange(Location location) {

    }

}
