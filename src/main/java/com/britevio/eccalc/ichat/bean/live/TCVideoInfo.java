package com.britevio.eccalc.ichat.bean.live;

/**
 * A live or recorded video as the room list shows it.
 */
public class TCVideoInfo {

    public String userId;
    public String groupId;
    public int viewerCount;
    public int likeCount;
    public String title;
    public String playUrl;
    public String fileId;
    public String nickname;
    public String avatar;
    public String frontCover;
    public String location;
    public String createTime;
    public boolean livePlay;
}
