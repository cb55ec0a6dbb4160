/*
 * Exposes the Retrofit interface LiveApiService through one process-wide instance bound to the
 * current AppConfig.baseUrl. Live-room methods put their fields into a fastjson JSONObject, send
 * it as an application/json body, and pass user id and token as query parameters. Circle and
 * collection methods add the device token from MyApplication as access_token. The remaining
 * methods forward their arguments unchanged. Each method returns the Retrofit RxJava 2 Observable,
 * so no request is sent until a caller subscribes.
 */
package com.britevio.eccalc.ichat.http;

import android.content.Context;

import io.reactivex.Observable;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.GsonBuilder;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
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
import com.britevio.eccalc.ichat.module.live.CloudLiveManage;
import com.britevio.eccalc.ichat.module.live.TCUtils;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DeviceInfo;
import com.britevio.eccalc.ichat.util.LocaleHelper;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRepository {

    private Retrofit retrofit;
    private LiveApiService apiService;
    private Context context;
    /**
     * Snapshot of the base URL taken when this instance was built; getInstance compares it with
     * the current AppConfig.baseUrl to decide whether to rebuild.
     */
    private final String base = AppConfig.baseUrl;
    private static volatile ApiRepository instance;

    /**
     * Retrofit is built on HttpClientManager's shared OkHttpClient, so every call here shares its
     * timeouts, disk cache and logging interceptor; Gson parses the responses.
     */
    private ApiRepository(Context context) {
        // Kept for the device id and system language lookups in publishIdea.
        this.context = context;
        retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(HttpClientManager.getInstance().getClient())
                .build();
        // Retrofit generates the LiveApiService implementation that every method below delegates
        // to.
        apiService = retrofit.create(LiveApiService.class);
    }

    /**
     * The outer check avoids taking the lock on the common path, and the inner recheck stops two
     * threads that both saw a stale instance from each building one. The context is used only when
     * a new instance is built; while the URL is unchanged, later callers' context is ignored.
     */
    public static ApiRepository getInstance(Context context) {
        // A new server address (AppConfig.saveConfig) needs a new Retrofit.
        if (null == instance || !instance.base.equals(AppConfig.baseUrl)) {
            synchronized (ApiRepository.class) {
                if (null == instance || !instance.base.equals(AppConfig.baseUrl)) {
                    instance = new ApiRepository(context);
                }
            }
        }
        return instance;
    }

    /**
     * 登录腾讯云
     *
     * @return
     */
    public Observable<LiveLoginBean> loginLiveRoom(long sdk_id, String userId, String userSig) {
        // The platform query value is always the literal "Android".
        return apiService.loginLiveRoom(sdk_id, userId, userSig, "Android");
    }

    /**
     * 创建直播
     *
     * @return
     */
    public Observable<LiveLoginBean> createLive(String title, String coverUrl) {
        JSONObject object = new JSONObject();
        object.put("title", title);
        // The same "hvac"-prefixed app user id is written under both "userId" and "userid".
        object.put("userId","hvac" + MyApplication.getApp().getUserId());
        object.put("frontCover", coverUrl);
        object.put("userid", "hvac" + MyApplication.getApp().getUserId());
        // Seconds rather than milliseconds, e.g. 12345678 ms becomes 12345.
        object.put("timestamp", System.currentTimeMillis()/1000);
        object.put("expires", 10);
        // The signature is md5(userToken + md5(json)). Because the JSON is serialized again for
        // the body, the object must not change between these two lines, or the signed text and the
        // sent text would differ.
        String sign = TCUtils.md5(CloudLiveManage.getInstance().getUserToken() + TCUtils.md5(object.toJSONString()));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),object.toJSONString());
        // The signature travels in a request header and the JSON in the body.
        return apiService.uploadRoom(sign, requestBody);
    }

    /**
     * 登录云服务
     *
     * @return
     */
    public Observable<LoginCloudBean> loginCloud(String userId, String password) {
        // loginCloud and registerCloud build the same {userid, password} body and differ only in
        // the endpoint.
        JSONObject params = new JSONObject();
        params.put("userid", userId);
        params.put("password", password);
        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());
        return apiService.loginCloud(requestArrayBody);
    }

    /**
     * 注册云服务
     *
     * @return
     */
    public Observable<LoginCloudBean> registerCloud(String userId, String password) {
        JSONObject params = new JSONObject();
        params.put("userid", userId);
        params.put("password", password);
        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());
        return apiService.registerCloud(requestArrayBody);
    }

    /**
     * 创造房间
     *
     * @param roomId
     * @return
     */
    public Observable<CreateRoomBean> createRoom(String userId, String token, String roomId, String roomInfo) {
        // userId appears both as a query parameter and as "userID" in the body; roomInfo is put as
        // a string, not as a nested object.
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);
        params.put("roomInfo", roomInfo);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        // The "room" methods below follow the same pattern: identity in the query, operation
        // fields in the JSON body.
        return apiService.createLiveRoom(userId, token, requestArrayBody);
    }

    /**
     * 添加主播
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<AddPusherBean> addAnchor(String userId, String token, String roomId, String userName, String userAvatar, String pushUrl) {
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);
        params.put("userName", userName);
        params.put("userAvatar", userAvatar);
        params.put("pushURL", pushUrl);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.addAnchor(userId, token, requestArrayBody);
    }

    /**
     * 发送心跳包
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<HeartBeatBean> sendHeartbeat(String userId, String token, String roomId, int roomStatusCode) {
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);
        // roomStatusCode is serialized as a JSON number.
        params.put("roomStatusCode", roomStatusCode);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.anchorHeartbeat(userId, token, requestArrayBody);
    }

    /**
     * 获取房间主播列表
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<AnchorsBean> getAnchors(String userId, String token, String roomId) {
        JSONObject params = new JSONObject();
        // Only the room id goes in the body; the caller's id travels solely as the userID query
        // parameter.
        params.put("roomID", roomId);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.getAnchors(userId, token, requestArrayBody);
    }

    /**
     * 注销腾讯云
     *
     * @return
     */
    public Observable<LiveBaseBean> logoutLiveRoom(String userId, String token) {
        // Sends no body, only the userID and token query parameters.
        return apiService.logoutLiveRoom(userId, token);
    }

    /**
     * 获取房间列表
     *
     * @return
     */
    public Observable<RoomListBean> getRoomList(String userId, String token, int cnt, int index) {
        JSONObject params = new JSONObject();
        // cnt and index are the paging fields, sent as JSON numbers.
        params.put("cnt", cnt);
        params.put("index", index);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.getRoomList(userId, token, requestArrayBody);
    }

    /**
     * 添加观众
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<LiveBaseBean> addAudience(String userId, String token, String roomId, String userInfo) {
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);
        // userInfo is sent as a string value inside the JSON.
        params.put("userInfo", userInfo);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.addAudience(userId, token, requestArrayBody);
    }

    /**
     * 删除观众
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<LiveBaseBean> deleteAudience(String userId, String token, String roomId) {
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.deleteAudience(userId, token, requestArrayBody);
    }

    /**
     * 获取用户自定义信息
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<LiveBaseBean> getCustomInfo(String userId, String token, String roomId) {
        JSONObject params = new JSONObject();
        // As in getAnchors, the body carries only roomID.
        params.put("roomID", roomId);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.getCustomInfo(userId, token, requestArrayBody);
    }

    /**
     * 删除主播
     *
     * @param userId
     * @param token
     * @param roomId
     * @return
     */
    public Observable<LiveBaseBean> deleteAnchor(String userId, String token, String roomId) {
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.deleteAnchor(userId, token, requestArrayBody);
    }

    /**
     * 设置用户自定义信息
     *
     * @param userId
     * @param token
     * @param roomId
     * @param fieldName
     * @param operation
     * @param value
     * @return
     */
    public Observable<LiveBaseBean> setCustomField(String userId, String token, String roomId, String fieldName, String operation, Object value) {
        JSONObject params = new JSONObject();
        params.put("roomID", roomId);
        params.put("fieldName", fieldName);
        params.put("operation", operation);
        // fastjson serializes value according to its runtime type, so a number stays a number and
        // a JSONObject stays a nested object.
        params.put("value", value);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.setCustomField(userId, token, requestArrayBody);
    }

    /**
     * 合并直播流
     *
     * @param userId
     * @param token
     * @param roomId
     * @param mergeParams
     * @return
     */
    public Observable<MergeStreamBean> mergeStream(String userId, String token, String roomId, JSONObject mergeParams) {
        JSONObject params = new JSONObject();
        params.put("userID", userId);
        params.put("roomID", roomId);
        // mergeParams is embedded as a nested JSON object, not as a string.
        params.put("mergeParams", mergeParams);

        RequestBody requestArrayBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),params.toJSONString());

        return apiService.mergeStream(userId, token, requestArrayBody);
    }

    /**
     * 获取圈子内容
     *
     * @return
     */
    public Observable<KnowledgeBean> getCircleMessages(String accessToken, int pageSize, String messageId) {
        // pageSize and messageId go straight into the query string; the caller supplies its own
        // access token here.
        return apiService.getCircleMessages(accessToken, pageSize, messageId);
    }

    /**
     * @param msgId
     * @param contentId
     * @param toUserId
     * @param toName
     * @param toContent
     * @return
     */
    public Observable<AddCommentBean> addComment(String msgId, String contentId, String toUserId, String toName, String toContent) {
        // The device token is used as access_token. contentId is sent under the "body" query name
        // and toName under "toNickname".
        return apiService.addComment(MyApplication.getApp().getDeviceToken(), msgId, contentId, toUserId, toName, toContent);
    }

    /**
     * @param msgId
     * @param commentId
     * @return
     */
    public Observable<BaseBean> deleteComment(String msgId, String  commentId) {
        return apiService.deleteComment(MyApplication.getApp().getDeviceToken(), msgId, commentId);
    }

    public Observable<BaseBean> addPraise(String messageId) {
        // addPraise and deletePraise differ only in the endpoint path.
        return apiService.addPraise(MyApplication.getApp().getDeviceToken(), messageId);
    }

    public Observable<BaseBean> deletePraise(String messageId) {
        return apiService.deletePraise(MyApplication.getApp().getDeviceToken(), messageId);
    }

    /**
     * 直播回放列表
     *
     * @param df
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public Observable<List<MyLiveBean>> getLivePage(int df, int pageIndex, int pageSize) {
        // getLivePage and the other live-list methods all POST to the same "live/data" path; the
        // df value and the extra query parameters select the operation.
        return apiService.getLivePage(df, pageIndex, pageSize);
    }

    /**
     * 获取我的直播
     *
     * @return
     */
    public Observable<List<MyLiveBean>> getMyLives(int df) {
        return apiService.getMyLives(df);
    }

    /**
     * 某用户的直播列表
     */
    public Observable<List<MyLiveBean>> getLiveList(int df, String uid) {
        // Same service call as getLivesByUser below.
        return apiService.getLivesByUser(df, uid);
    }

    /**
     * 发送直播消息
     *
     * @param df
     * @param msg
     * @return
     */
    public Observable<MyLiveBean> sendLiveMsg(int df, String msg) {
        return apiService.sendLiveMsg(df, msg);
    }


    /**
     * @param df
     * @param uid
     * @return
     */
    public Observable<List<MyLiveBean>> getLivesByUser(int df, String uid) {
        return apiService.getLivesByUser(df, uid);
    }

    /**
     * 申请直播
     *
     * @param df
     * @param requestBody
     * @return
     */
    public Observable<ApplyLiveBean> applyLive(int df, RequestBody requestBody) {
        // The caller builds the request body; it is passed through unchanged.
        return apiService.applyLive(df, requestBody);
    }

    /**
     * @param df
     * @param id
     * @return
     */
    public Observable<Integer> deleteLive(int df, int id) {
        // The response is parsed as a bare Integer.
        return apiService.deleteLive(df, id);
    }

    /**
     * 收藏列表
     *
     * @param userId
     * @return
     */
    public Observable<BaseBean> getCollections(String userId) {
        // Unlike the circle calls, the device token goes second here, after userId.
        return apiService.getCollections(userId, MyApplication.getApp().getDeviceToken());
    }

    /**
     * 首页数据
     *
     * @param df
     * @param userId
     * @return
     */
    public Observable<HomeBean> getHomeData(int df, String userId) {
        // The os query value is always the literal "android".
        return apiService.getHomeData(df, "android", userId);
    }

    /**
     * 图片上传
     *
     * @param photoList
     * @return
     */
    public Observable<UploadImageBean> uploadImage(String token, List<String> photoList) {

        // Multipart form that holds three fixed text fields followed by one file part per path; an
        // empty list sends only the text fields.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("access_token", MyApplication.getApp().getDeviceToken());
        builder.addFormDataPart("from", "moments");
        // The form field named "userId" carries the token argument.
        builder.addFormDataPart("userId", token);

        for (int i = 0; i < photoList.size(); i++) {
            String path = photoList.get(i);
            // Keeps the text after the last "/": "/sdcard/DCIM/a.jpg" gives "a.jpg", and a path
            // with no "/" is used whole because lastIndexOf returns -1.
            String fileName = path.substring(photoList.get(i).lastIndexOf("/") + 1);
            // Parts are named file0, file1 and so on, in list order. OkHttp reads the file
            // contents only when the body is written, that is, after subscription.
            builder.addFormDataPart("file" + i, fileName, RequestBody.create(MediaType.parse(getMimeType(fileName)), new File(path)));
        }
        return apiService.uploadImage(builder.build());
    }

    /**
     * 判断图片类型
     *
     * @param fileName
     * @return
     */
    public String getMimeType(String fileName) {
        //根据后缀名判断
        if (fileName.endsWith(".png") || fileName.endsWith(".PNG")) {
            return "image/png";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".JPEG") || fileName.endsWith(".JPG")) {
            return "image/jpg";
        } else if (fileName.endsWith(".bmp") || fileName.endsWith(".BMP")) {
            return "image/bmp";
        }
        //默认返回二进制流类型
        return "application/octet-stream";
    }

    /**
     * @param type: 要发布的消息类型
     * @param text: 要发布的内容
     * @param img:  要发布的图片
     */
    public Observable<WriteIdeaBean> publishIdea(String type, String text, String img) {
        // By the service's query names, the values "3", "1" and "0" fill flag, visible and cityId;
        // img fills images; then come model, osVersion, serialNumber and languageType.
        return apiService.publishIdea(MyApplication.getApp().getDeviceToken(), type, text, "3", "1", img, "0",
                DeviceInfo.getDeviceModel(), DeviceInfo.getOsVersion(), CheckUtils.isNotEmpty(DeviceInfo.getDeviceId(context)) ? DeviceInfo.getDeviceId(context) : null
                , LocaleHelper.getSystemLanguage(context));
    }

    /**
     * 获取直播服务器基础信息
     *
     * @return
     */
    public Observable<DistBean> getDistConfig() {
        // Plain GET with no parameters.
        return apiService.getDistConfig();
    }

    /**
     * 获取文件
     */
    public Observable<ResponseBody> downloadFile(String start) {
        // start is passed as a @Url, so it may be a full URL that replaces the base URL. The
        // response is streamed rather than buffered by Retrofit, but the logging interceptor still
        // buffers textual content types.
        return apiService.downloadFile(start);
    }

    /**
     * 支付宝支付
     *
     * @param orderid 订单id
     * @return
     */
    public Observable<PayAliBean> payByAlipay(String orderid) {
        // orderid is forwarded as a query parameter.
        return apiService.payByAlipay(orderid);
    }

}
