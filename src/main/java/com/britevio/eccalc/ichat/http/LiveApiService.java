package com.britevio.eccalc.ichat.http;

import io.reactivex.Observable;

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
    @GET("ver/ntoption.json")
    Observable<DistBean> getDistConfig();

    /**
     * 获取我的直播
     *
     * @return
     */
    @POST("live/data")
    Observable<List<MyLiveBean>> getMyLives(@Query("df") int df);

    /**
     * 删除直播
     *
     * @param df
     * @param id
     * @return
     */
    @POST("live/data")
    Observable<Integer> deleteLive(@Query("df") int df, @Query("id") int id);

    /**
     * 直播回放列表
     *
     * @param df
     * @param pageIndex
     * @param pageSize
     * @return
     */
    @POST("live/data")
    Observable<List<MyLiveBean>> getLivePage(@Query("df") int df, @Query("pageIndex") int pageIndex, @Query("pageSize") int pageSize);

    /**
     * 我的直播回放列表
     *
     * @param df
     * @param uid
     * @return
     */
    @POST("live/data")
    Observable<List<MyLiveBean>> getLivesByUser(@Query("df") int df, @Query("uid") String uid);

    /**
     * 申请直播
     *
     * @param df
     * @param photoBody
     * @return
     */
    @POST("live/data")
    Observable<ApplyLiveBean> applyLive(@Query("df") int df, @Body RequestBody photoBody);

    /**
     * 发送直播消息
     *
     * @param df
     * @param msg
     * @return
     */
    @POST("live/data")
    Observable<MyLiveBean> sendLiveMsg(@Query("df") int df, @Query("msg") String msg);

    /**
     * 云直播登录
     *
     * @param sdk_id
     * @param userId
     * @param userSig
     * @return
     */
    @POST("weapp/live_room/login")
    Observable<LiveLoginBean> loginLiveRoom(@Query("sdkAppID") long sdk_id, @Query("userID") String userId, @Query("userSig") String userSig,
                                @Query("platform") String platform);

    /**
     * 云直播登出
     *
     * @param userId
     * @param token
     * @return
     */
    @POST("weapp/live_room/logout")
    Observable<LiveBaseBean> logoutLiveRoom(@Query("userID") String userId, @Query("token") String token);

    /**
     * 上传直播间信息
     *
     * @param token
     * @param requestBody
     * @return
     */
    @POST("upload_room")
    Observable<LiveLoginBean> uploadRoom(@Header("Liteav-Sig") String token,@Body RequestBody requestBody);

    /**
     * 获取房间列表
     *
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/get_room_list")
    Observable<RoomListBean> getRoomList(@Query("userID") String userId, @Query("token") String token,
                                    @Body RequestBody requestBody);

    /**
     * 创建房间
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/create_room")
    Observable<CreateRoomBean> createLiveRoom(@Query("userID") String userId, @Query("token") String token,
                                   @Body RequestBody requestBody);

    /**
     * 进入房间
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/add_audience")
    Observable<LiveBaseBean> addAudience(@Query("userID") String userId, @Query("token") String token,
                                    @Body RequestBody requestBody);

    /**
     * 退出房间
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/delete_audience")
    Observable<LiveBaseBean> deleteAudience(@Query("userID") String userId, @Query("token") String token,
                                      @Body RequestBody requestBody);
    /**
     * 获取自定义信息
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/get_custom_info")
    Observable<LiveBaseBean> getCustomInfo(@Query("userID") String userId, @Query("token") String token,
                                @Body RequestBody requestBody);

    /**
     * 添加主播
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/add_anchor")
    Observable<AddPusherBean> addAnchor(@Query("userID") String userId, @Query("token") String token,
                                         @Body RequestBody requestBody);

    @POST("weapp/live_room/delete_anchor")
    Observable<LiveBaseBean> deleteAnchor(@Query("userID") String userId, @Query("token") String token,
                                   @Body RequestBody requestBody);

    @POST("weapp/live_room/set_custom_field")
    Observable<LiveBaseBean> setCustomField(@Query("userID") String userId, @Query("token") String token,
                                     @Body RequestBody requestBody);

    /**
     * 合并直播流
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/merge_stream")
    Observable<MergeStreamBean> mergeStream(@Query("userID") String userId, @Query("token") String token,
                                 @Body RequestBody requestBody);

    /**
     * 心跳
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/anchor_heartbeat")
    Observable<HeartBeatBean> anchorHeartbeat(@Query("userID") String userId, @Query("token") String token,
                                       @Body RequestBody requestBody);

    /**
     * 获取主播列表
     *
     * @param userId
     * @param token
     * @param requestBody
     * @return
     */
    @POST("weapp/live_room/get_anchors")
    Observable<AnchorsBean> getAnchors(@Query("userID") String userId, @Query("token") String token,
                                    @Body RequestBody requestBody);

    /**
     * 获取圈子内容
     *
     * @return
     */
    @GET("b/circle/msg/list")
    Observable<KnowledgeBean> getCircleMessages(@Query("access_token") String accessToken, @Query("pageSize") int pageSize,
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
    @POST("b/circle/msg/comment/add")
    Observable<AddCommentBean> addComment(@Query("access_token") String accessToken, @Query("messageId") String msgId,
                                  @Query("body") String contentId, @Query("toUserId") String toUserId,
                                   @Query("toNickname") String toName, @Query("toBody") String toContent);

    /**
     * 点赞
     *
     * @param accessToken
     * @param messageId
     * @return
     */
    @POST("b/circle/msg/praise/add")
    Observable<BaseBean> addPraise(@Query("access_token") String accessToken, @Query("messageId") String messageId);

    /**
     * 取消点赞
     *
     * @param accessToken
     * @param messageId
     * @return
     */
    @POST("b/circle/msg/praise/delete")
    Observable<BaseBean> deletePraise(@Query("access_token") String accessToken, @Query("messageId") String messageId);

    /**
     * 删除评论
     *
     * @param accessToken
     * @param msgId
     * @param commentId
     * @return
     */
    @POST("b/circle/msg/comment/delete")
    Observable<BaseBean> deleteComment(@Query("access_token") String accessToken, @Query("messageId") String msgId,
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
    @POST("b/circle/msg/add")
    Observable<WriteIdeaBean> publishIdea(@Query("access_token") String accessToken, @Query("type") String type,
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
    @POST("user/collection/list")
    Observable<BaseBean> getCollections(@Query("userId") String userId, @Query("access_token") String accessToken);

    /**
     * 首页数据
     *
     * @param df
     * @param userId
     * @return
     */
    @POST("home/data")
    Observable<HomeBean> getHomeData(@Query("df") int df, @Query("os") String os, @Query("userid") String userId);

    /**
     * 图片上传
     *
     * @param file
     * @return
     */
    @POST("upload/UploadV1Servlet")
    Observable<UploadImageBean> uploadImage(@Body RequestBody file);

    /**
     * 获取文件
     */
    @GET
    @Streaming
    Observable<ResponseBody> downloadFile(@Url String start);

    @POST("mall/wechatorder/appAlipay.php")
    Observable<PayAliBean> payByAlipay(@Query("orderid") String orderid);

    @POST("register")
    Observable<LoginCloudBean> registerCloud(@Body RequestBody requestBody);

    @POST("login")
    Observable<LoginCloudBean> loginCloud(@Body RequestBody requestBody);
}
