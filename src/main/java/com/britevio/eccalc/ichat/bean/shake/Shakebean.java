/*
 * Adds the data list of a shake reply to whatever LiveBaseBean carries. Each DataBean gives one
 * found user's id, nickname and distance.
 */
package com.britevio.eccalc.ichat.bean.shake;

import com.britevio.eccalc.ichat.bean.LiveBaseBean;
import java.util.List;

/**
 * Reply of the shake call: the users found.
 */
public class Shakebean extends LiveBaseBean {

    /**
     * Nothing here replaces a missing list with an empty one, so this may be null.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /** A user found by shaking. */
    public static class DataBean {
        private String userId;
        private String nickname;
        /**
         * A double, in whatever unit the reply uses.
         */
        private double distance;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }
    }
}
