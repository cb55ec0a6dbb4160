package com.britevio.eccalc.ichat.http;

import b.b.f_2;

import com.britevio.eccalc.ichat.bean.AddCommentBean;
import com.britevio.eccalc.ichat.bean.AddPusherBean;
import com.britevio.eccalc.ichat.bean.ApplyLiveBean;
import com.britevio.eccalc.ichat.bean.BaseBean;
import com.britevio.eccalc.ichat.bean.CreateRoomBean;
import com.britevio.eccalc.ichat.bean.DistBean;
import com.britevio.eccalc.ichat.bean.HeartBeatBean;
import com.britevio.eccalc.ichat.bean.HomeBean;
import com.britevio.eccalc.ichat.bean.KnowledgeBean;
import com.britevio.eccalc.ichat.bean.LiveBaseBean;
import com.britevio.eccalc.ichat.bean.LiveLoginBean;
import com.britevio.eccalc.ichat.bean.LoginCloudBean;
import com.britevio.eccalc.ichat.bean.MergeStreamBean;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.bean.PayAliBean;
import com.britevio.eccalc.ichat.bean.RoomListBean;
import com.britevio.eccalc.ichat.bean.UploadImageBean;
import com.britevio.eccalc.ichat.bean.WriteIdeaBean;
import com.britevio.eccalc.ichat.bean.shake.AnchorsBean;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface LiveApiService {
    /**
     * 获取直播服务器基础信息
     *
     * @return
     */
    @GET("http://app.example/ver/ntoption.json")
    f_2<DistBean> getDistConfig();

    /**
     * 获取我的直播
     *
     * @return
     */
    @POST("http://app.example/live/data")
    f_2<List<MyLiveBean>> getMyLives(@Query("df") int df);

    /**
     * 删除直播
     *
     * @param df
     * @param id
     * @return
     */
    @POST("http://app.example/live/data")
    f_2<Integer> deleteLive(@Query("df") int df, @Query("id") int id);

    /**
     * 直播回放列表
     *
     * @param df
     * @param pageIndex
     * @param pageSize
     * @return
     */
    @POST("http://app.example/live/data")
    f_2<List<MyLiveBean>> getLivePage(@Query("df") int df, @Query("pageIndex") int pageIndex, @Query("pageSize") int pageSize);

    /**
     * 我的直播回放列表
     *
     * @param df
     * @param uid
     * @return
     */
    @POST("http://app.example/live/data")
    f_2<List<MyLiveBean>> getLivesByUser(@Query("df") int df, @Query("uid") String uid);

    /**
     * 申请直播
     *
     * @param df
     * @param photoBody
     * @return
     */
    @POST("http://app.example/live/data")
    f_2<ApplyLiveBean> applyLive(@Query("df") int df, @Body RequestBody photoBody);

    /**
     * 发送直播消息
     *
     * @param df
     * @param msg
     * @return
     */
    @POST("http://app.example/live/data")
    f_2<MyLiveBean> sendLiveMsg(@Query("df") int df, @Query("msg") String msg);

    /**
     * 云直播登录
     *
     * @param sdk_id
     * @param userId
     * @param userSig
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/login")
    f_2<LiveLoginBean> loginLiveRoom(@Query("sdkAppID") long sdk_id, @Query("userID") String userId, @Query("userSig") String userSig,
                                @Query("platform") String platform);

    /**
     * 云直播登出
     *
     * @param userId
     * @param token
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/logout")
    f_2<LiveBaseBean> logoutLiveRoom(@Query("userID") String userId, @Query("token") String token);

    /**
     * 上传直播间信息
     *
     * @param token
     * @param requestBody
     * @return
     */
    @POST("http://203.0.113.10:/upload_room")
    f_2<LiveLoginBean> uploadRoom(@Header("Liteav-Sig") String token,@Body RequestBody requestBody);

    /**
     * 获取房间列表
     *
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/get_room_list")
    f_2<RoomListBean> getRoomList(@Query("userID") String userId, @Query("token") String token,
                                    @Body RequestBody requestBody);

    /**
     * 创建房间
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/create_room")
    f_2<CreateRoomBean> createLiveRoom(@Query("userID") String userId, @Query("token") String token,
                                   @Body RequestBody requestBody);

    /**
     * 进入房间
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/add_audience")
    f_2<LiveBaseBean> addAudience(@Query("userID") String userId, @Query("token") String token,
                                    @Body RequestBody requestBody);

    /**
     * 退出房间
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/delete_audience")
    f_2<LiveBaseBean> deleteAudience(@Query("userID") String userId, @Query("token") String token,
                                      @Body RequestBody requestBody);
    /**
     * 获取自定义信息
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/get_custom_info")
    f_2<LiveBaseBean> getCustomInfo(@Query("userID") String userId, @Query("token") String token,
                                @Body RequestBody requestBody);

    /**
     * 添加主播
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/add_anchor")
    f_2<AddPusherBean> addAnchor(@Query("userID") String userId, @Query("token") String token,
                                         @Body RequestBody requestBody);

    @POST("https://liveroom.qcloud.com/weapp/live_room/delete_anchor")
    f_2<LiveBaseBean> deleteAnchor(@Query("userID") String userId, @Query("token") String token,
                                   @Body RequestBody requestBody);

    @POST("https://liveroom.qcloud.com/weapp/live_room/set_custom_field")
    f_2<LiveBaseBean> setCustomField(@Query("userID") String userId, @Query("token") String token,
                                     @Body RequestBody requestBody);

    /**
     * 合并直播流
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/merge_stream")
    f_2<MergeStreamBean> mergeStream(@Query("userID") String userId, @Query("token") String token,
                                 @Body RequestBody requestBody);

    /**
     * 心跳
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/anchor_heartbeat")
    f_2<HeartBeatBean> anchorHeartbeat(@Query("userID") String userId, @Query("token") String token,
                                       @Body RequestBody requestBody);

    /**
     * 获取主播列表
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("https://liveroom.qcloud.com/weapp/live_room/get_anchors")
    f_2<AnchorsBean> getAnchors(@Query("userID") String userId, @Query("token") String token,
                                    @Body RequestBody requestBody);

    /**
     * 获取圈子内容
     *
     * @return
     */
    @GET("http://circle.example:9901/b/circle/msg/list")
    f_2<KnowledgeBean> getCircleMessages(@Query("access_token") String accessToken, @Query("pageSize") int pageSize,
                                         @Query("messageId") String messageId);

    /**
     * 添加评论
     *
     * @param accessToken
     * @param msgId
     * @param contentId
     * @param toUserId
     * @param toName
     * @param toContent
     * @return
     */
    @POST("http://circle.example:9901/b/circle/msg/comment/add")
    f_2<AddCommentBean> addComment(@Query("access_token") String accessToken, @Query("messageId") String msgId,
                                  @Query("body") String contentId, @Query("toUserId") String toUserId,
                                   @Query("toNickname") String toName, @Query("toBody") String toContent);

    /**
     * 点赞
     *
     * @param accessToken
     * @param messageId
     * @return
     */
    @POST("http://circle.example:9901/b/circle/msg/praise/add")
    f_2<BaseBean> addPraise(@Query("access_token") String accessToken, @Query("messageId") String messageId);

    /**
     * 取消点赞
     *
     * @param accessToken
     * @param messageId
     * @return
     */
    @POST("http://circle.example:9901/b/circle/msg/praise/delete")
    f_2<BaseBean> deletePraise(@Query("access_token") String accessToken, @Query("messageId") String messageId);

    /**
     * 删除评论
     *
     * @param accessToken
     * @param msgId
     * @param commentId
     * @return
     */
    @POST("http://circle.example:9901/b/circle/msg/comment/delete")
    f_2<BaseBean> deleteComment(@Query("access_token") String accessToken, @Query("messageId") String msgId,
                                  @Query("commentId") String commentId);

    /**
     * 发布云圈
     *
     * @param accessToken
     * @param type
     * @param content
     * @param img
     * @param model
     * @param oSVersion
     * @param tmei
     * @param language
     * @return
     */
    @POST("http://circle.example:9901/b/circle/msg/add")
    f_2<WriteIdeaBean> publishIdea(@Query("access_token") String accessToken, @Query("type") String type,
                                   @Query("text") String content, @Query("flag") String img,
                                   @Query("visible") String model, @Query("images") String address,
                                   @Query("cityId") String oSVersion, @Query("model") String tmei,
                                   @Query("osVersion") String language, @Query("serialNumber") String publicIdMi,
                                   @Query("languageType") String publicIdVivo);

    /**
     * 收藏列表
     *
     * @param userId
     * @param accessToken
     * @return
     */
    @POST("http://circle.example:9901/user/collection/list")
    f_2<BaseBean> getCollections(@Query("userId") String userId, @Query("access_token") String accessToken);

    /**
     * 首页数据
     *
     * @param df
     * @param userId
     * @return
     */
    @POST("http://app.example/home/data")
    f_2<HomeBean> getHomeData(@Query("df") int df, @Query("os") String os, @Query("userid") String userId);

    /**
     * 图片上传
     *
     * @param file
     * @return
     */
    @POST("http://circle.example:8210/upload/UploadV1Servlet")
    f_2<UploadImageBean> uploadImage(@Body RequestBody file);

    /**
     * 获取文件
     */
    @GET
    @Streaming
    f_2<ResponseBody> downloadFile(@Url String start);

    @POST("http://app.example/mall/wechatorder/appAlipay.php")
    f_2<PayAliBean> payByAlipay(@Query("orderid") String orderid);

    @POST("http://203.0.113.10:/register")
    f_2<LoginCloudBean> registerCloud(@Body RequestBody requestBody);

    @POST("http://203.0.113.10:/login")
    f_2<LoginCloudBean> loginCloud(@Body RequestBody requestBody);
}
