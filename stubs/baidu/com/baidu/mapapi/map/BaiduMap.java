// Stand-in for the Baidu map SDK (not served on Maven Central): the map's state. No tiles are drawn; a
// status change is applied on the main thread and told to the status listener (start, change,
// finish), as a finished animation would.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

public final class BaiduMap {
    public interface OnMapStatusChangeListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus mapStatus = new MapStatus.Builder().build();
    private OnMapStatusChangeListener statusListener;

    BaiduMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setMapStatus(MapStatusUpdate update) {
        apply(update);
    }

    public void animateMapStatus(final MapStatusUpdate update) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                apply(update);
            }
        });
    }

    private void apply(MapStatusUpdate update) {
        if (update == null || update.status == null) {
            return;
        }
        OnMapStatusChangeListener l = statusListener;
        if (l != null) {
            l.onMapStatusChangeStart(mapStatus);
            l.onMapStatusChangeStart(mapStatus, OnMapStatusChangeListener.REASON_DEVELOPER_ANIMATION);
        }
        mapStatus = update.status;
        if (l != null) {
            l.onMapStatusChange(mapStatus);
            l.onMapStatusChangeFinish(mapStatus);
        }
    }
}
