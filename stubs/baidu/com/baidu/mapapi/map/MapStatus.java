// Stand-in for the Baidu map SDK (not served on Maven Central): where the map looks (centre and zoom).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps only centre and zoom, unlike the SDK's MapStatus, which also holds rotate and overlook.
 */
public final class MapStatus {
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target = new LatLng(39.914935, 116.403119);
        private float zoom = 12f;

        public Builder() {
        }

        public Builder(MapStatus previous) {
            target = previous.target;
            zoom = previous.zoom;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = Math.max(4f, Math.min(21f, zoom));
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
