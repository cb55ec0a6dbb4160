/*
 * Extends BaseResponse with an upload's counts and its stored files. The nested Data sorts those
 * files into images, audios, videos and others, each a list of Sources. Sources names one stored
 * file by its original file name, original URL, thumbnail URL and a status. The class only holds
 * values: getTotalCount and getOriginalUrl are second names that return the same fields as
 * getTotal and getoUrl.
 */
package com.britevio.eccalc.ichat.bean;

import com.britevio.eccalc.ichat.net.BaseResponse;
import java.util.List;

/**
 * Reply of the file upload call: counts, and the URLs of what was stored.
 */
public class UploadFileResult extends BaseResponse {

    private int total;
    /**
     * Nothing here relates successCount to total or checks one against the other.
     */
    private int successCount;
    private Data data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** Uploads asked for (fastjson reads "total"). */
    public int getTotalCount() {
        return total;
    }

    /** Stored files by kind. */
    public static class Data {
        /**
         * Each list is null until set, so a caller must check every kind before iterating it.
         */
        private List<Sources> images;
        private List<Sources> audios;
        private List<Sources> videos;
        private List<Sources> others;

        public List<Sources> getImages() {
            return images;
        }

        public void setImages(List<Sources> images) {
            this.images = images;
        }

        public List<Sources> getAudios() {
            return audios;
        }

        public void setAudios(List<Sources> audios) {
            this.audios = audios;
        }

        public List<Sources> getVideos() {
            return videos;
        }

        public void setVideos(List<Sources> videos) {
            this.videos = videos;
        }

        public List<Sources> getOthers() {
            return others;
        }

        public void setOthers(List<Sources> others) {
            this.others = others;
        }
    }

    /** One stored file: oUrl the original, tUrl its thumbnail. */
    public static class Sources {
        private String oFileName;
        private String oUrl;
        private String tUrl;
        /**
         * status is an int whose values this class does not define.
         */
        private int status;

        /**
         * The accessors getoFileName, getoUrl and gettUrl keep the field's lower-case first letter
         * right after get or set.
         */
        public String getoFileName() {
            return oFileName;
        }

        public void setoFileName(String oFileName) {
            this.oFileName = oFileName;
        }

        public String getoUrl() {
            return oUrl;
        }

        public void setoUrl(String oUrl) {
            this.oUrl = oUrl;
        }

        public String gettUrl() {
            return tUrl;
        }

        public void settUrl(String tUrl) {
            this.tUrl = tUrl;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Returns oUrl, the same value as getoUrl.
         */
        public String getOriginalUrl() {
            return oUrl;
        }
    }
}
