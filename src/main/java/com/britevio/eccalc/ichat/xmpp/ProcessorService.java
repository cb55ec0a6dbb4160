/*
 * Runs chat-history sync jobs and a few one-off server requests, each started by an Intent whose
 * action picks the job. onStartCommand wraps the Intent in an IntentTask and runs it on a shared
 * background executor. The task reads the extras and calls filterMucChat, filterSingleChat,
 * deleteMessages, loadConfig, fetchServerUpdate or checkChinaRegion. A filter job registers its
 * chat id in pendingIds, compares local database messages with the server, fetches records through
 * requestChatRecords, and processChatRecords stores new ones and reports them to the static
 * MessageListener. Each filter path ends in removePending, which stops the service once no chat id
 * is pending, so a new branch that skips it leaves the service running.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.adapter.IndexHolder;
import com.britevio.eccalc.ichat.adapter.UserProfile;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.ChatRecord;
import com.britevio.eccalc.ichat.bean.message.TimeRoom;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.call.JsonObjectCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.XmlTagParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class ProcessorService extends Service {
    /**
     * Set from each Intent's ISFOOTERLOAD extra. When true, paths that find nothing new send the
     * No_new_message hint. The field is shared by all tasks, so the most recently started task's
     * value applies.
     */
    private boolean footerLoad;
    /**
     * Refreshed on every onStartCommand. It is the owner key for every DAO query and is compared
     * with a record's sender to mark the user's own messages.
     */
    private String userId;

    // 处理消息记录的过滤、删除同步以及配置等网络请求

    private long maxTime = 4070880000L;// 查询本地消息的时间上限
    /**
     * Reset to true before each comparison in processChatRecords and set to false when any server
     * message is saved. It decides whether the listener gets the local list as read or a list
     * re-read after the inserts.
     */
    private boolean allCached = true;
    private ThreadPoolExecutor executor;
    /**
     * Static, so it outlives any single service instance. It is set through setListener and used
     * by every filter path to report results or hints.
     */
    private static MessageListener listener;
    /**
     * Chat ids whose filter is in flight, guarded by the synchronized addPending and
     * removePending. A second request for an id already listed is dropped until the first one
     * finishes.
     */
    private List<String> pendingIds;

    @Override
    public void onCreate() {
        super.onCreate();
        pendingIds = new ArrayList<String>();
        executor = BackgroundExecutor.getExecutor();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The class lock covers only the submission. The work runs on the executor, so tasks for
        // different intents can run at the same time.
        userId = MyApplication.getApp().getUserId();
        synchronized (ProcessorService.class) {
            IntentTask task = new IntentTask(intent);
            executor.execute(task);
        }
        // With START_REDELIVER_INTENT the system restarts the service and delivers the last intent
        // again if the process is killed before stopSelf.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * 判断是否是国内地区
     */
    private void checkChinaRegion() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.get().url(MyApplication.getApp().getMessageHelper().ipLocationUrl).params(params).build().execute(new JsonObjectCallback<String>(String.class) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Only a non-empty response whose country is exactly "CN" sets the flag. Any other
                // country, an empty object or an error leaves it unchanged.
                if (jsonObject != null && jsonObject.size() > 0) {
                    String country = jsonObject.getString("country");
                    if ("CN".equals(country)) {
                        MyApplication.getApp().isFirstLaunch = true;
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });
    }

    /**
     * 获取服务器更新通知
     */
    private void fetchServerUpdate() {
        Map<String, String> params = new HashMap<>();
        // The access token is read from the login preferences under the application's cacheKey,
        // the same way as in every authenticated request here.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        ApiClient.get().url(MyApplication.getApp().getMessageHelper().serverUpdateNoticeUrl).params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> dataResponse) {
                Log.i("ProcessorService+++", "onResponse: asdfasd");
                int result = dataResponse.getCode();
                String msg = dataResponse.getInstance();

                // Code 1 means success throughout this class. The payload is a JSON string that
                // has to be parsed a second time, and it must hold a JSON object for the cast
                // below to work.
                if (result == 1 && !TextUtils.isEmpty(msg)) {
                    JSONObject object = (JSONObject) JSON.parse(dataResponse.getInstance());
                    String title = object.getString("msgId");
                    String image = object.getString("text");
                    String company = object.getString("text_big5");
                    String region = object.getString("text_en");
                    String description = object.getString("text_zh");

                    // The parsed fields are copied into a UserProfile exactly as the setters below
                    // assign them, then posted on EventBus for whatever subscribes to that type.
                    UserProfile info = new UserProfile();
                    info.setName(title);
                    info.setAvatar(image);
                    info.setRegion(company);
                    info.setCompany(region);
                    info.setRemark(description);

                    EventBus.getDefault().post(info);
                }
            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });
    }

    /**
     * Any response that is not a successful one falls back to a default ConfigBean, so a received
     * response always saves a config and posts an IndexHolder. A network error saves nothing.
     */
    private void loadConfig() {
        ApiClient.get().url(AppConfig.configUrl).build().execute(new JsonCallback<ConfigBean>(ConfigBean.class) {
            @Override
            public void onSuccess(DataResponse<ConfigBean> response) {
                ConfigBean bean;
                if (response != null && response.getCode() == 1 && response.getInstance() != null) {
                    bean = response.getInstance();
                } else {
                    bean = new ConfigBean();
                }

                AppConfig.saveConfig(bean);
                EventBus.getDefault().post(new IndexHolder(bean.getMall()));
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.e("ProcessorService+++", "onError获取网络配置失败");
            }
        });
    }

    /**
     * Reads at most one local message (the last argument is 1) just to set hasLocal. With no local
     * history the server records are inserted directly; otherwise they are compared with the
     * stored ones.
     */
    private void filterSingleChat(String receiver) {
        List<ChatMessage> chatMessages = ChatMessageDao.getInstance()
                .getSingleChatMessages(userId, receiver, maxTime, 1);
        if (chatMessages == null || chatMessages.size() == 0) {
            requestChatRecords(false, receiver, false, MyApplication.getApp().getMessageHelper().singleChatRecordUrl);
        } else {
            requestChatRecords(false, receiver, true, MyApplication.getApp().getMessageHelper().singleChatRecordUrl);
        }
    }

    /**
     * Fetches every room's latest server timestamp first and looks for roomId among them. A room
     * that is absent, or whose latest timestamp equals the newest local message, needs no record
     * request.
     */
    private void filterMucChat(String roomId) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));

        ApiClient.get().url(MyApplication.getApp().getMessageHelper().roomTimeListUrl).params(params).build().execute(new ApiCallback<TimeRoom>(TimeRoom.class) {
            @Override
            public void onSuccess(ListResponse<TimeRoom> listResponse) {
                final List<TimeRoom> rooms = listResponse.getInstance();
                // A failed list request sends an empty hint, so the listener gets a signal even
                // when there is no text to show.
                if (rooms == null || listResponse.getCode() != 1) {
                    Log.e("ProcessorService+++", "获取的所有群的数量为空异常信息为" + listResponse.getMsg());
                    listener.onHint("");
                    removePending(roomId);
                    return;
                }

                Log.e("ProcessorService+++", "获取的所有群的数量为" + rooms.size());

                List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
                TimeRoom room = null;
                for (TimeRoom r : rooms) {
                    if (r.getRoomId().equals(roomId)) {
                        room = r;
                        break;
                    }
                }
                if (room == null) {
                    if (footerLoad) {
                        listener.onHint(InternationalizationHelper.getString("No_new_message"));
                    }
                    removePending(roomId);
                    return;
                }
                // =====比较消息多端的消息记录，是否与本地一样
                chatMessages = ChatMessageDao.getInstance()
                        .getSingleChatMessages(userId, roomId, maxTime, 1);
                // An empty local history means every server record is new, so the request is made
                // with hasLocal false.
                if (chatMessages.size() == 0) {
                    requestChatRecords(true, roomId, false, MyApplication.getApp().getMessageHelper().mucChatRecordUrl);
                } else {
                    ChatMessage localMessage = chatMessages.get(0);
                    // room.getTs() is divided by 1000 before the comparison, so a ts of 5000999
                    // matches a local timeSend of 5000, because the integer division drops the
                    // remainder.
                    if (localMessage.getTimeSend() == room.getTs() / 1000) {
                        if (footerLoad) {
                            listener.onHint(InternationalizationHelper.getString("No_new_message"));
                        }
                        removePending(roomId);
                    } else {
                        requestChatRecords(true, roomId, true, MyApplication.getApp().getMessageHelper().mucChatRecordUrl);
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.e("ProcessorService+++", "onError: " + e.getMessage());
                removePending(roomId);
                listener.onHint("");
            }
        });
    }

    /**
     * stopSelf runs whenever the list is empty after the removal, even if the id was never in it.
     */
    private synchronized void removePending(String id) {
        if (pendingIds.contains(id)) {
            pendingIds.remove(id);
        }
        if (pendingIds.size() == 0) {
            stopSelf();
        }
    }

    /**
     * Returns false for an id that is already pending, so repeated filter intents for the same
     * chat start only one sync.
     */
    private synchronized boolean addPending(String id) {
        if (pendingIds.contains(id)) {
            return false;
        }
        pendingIds.add(id);
        return true;
    }

    // 请求消息的记录，分为群聊和单聊
    private void requestChatRecords(boolean isGroup, final String receiver, final boolean hasLocal, String path) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            if (isGroup) {
                params.put("roomId", receiver);
            } else {
                params.put("receiver", receiver);
            }
            params.put("pageSize", "50");
            params.put("pageIndex", "0");
            params.put("startTime", "1262275200000");
            params.put("endTime", System.currentTimeMillis() + "");
            params.put("maxType", "100");
            ApiClient.get().url(path).params(params).build().execute(new ApiCallback<ChatRecord>(ChatRecord.class) {
                @Override
                public void onSuccess(ListResponse<ChatRecord> listResponse) {
                    if (listResponse.getCode() != 1) {
                        removePending(receiver);
                        listener.onHint("");
                        return;
                    }
                    List<ChatRecord> records = listResponse.getInstance();
                    if (records == null || records.size() == 0) {
                        removePending(receiver);
                        if (footerLoad) {
                            listener.onHint(InternationalizationHelper.getString("No_new_message"));
                        }
                        return;
                    }
                    processChatRecords(receiver, records, hasLocal);
                }

                @Override
                public void onError(Call call, Exception e) {
                    removePending(receiver);
                    listener.onHint("");
                }
            });
        } catch (Exception e) {
            removePending(receiver);
            listener.onHint("");
        }
    }

    // 请求返回的消息记录，进行判断将消息放入数据库，或者返回消息进行展示
    private void processChatRecords(String receiver, List<ChatRecord> records, boolean hasLocal) {
        ChatMessage message;

        String messageId;
        String sender_resource;

        // 保存获取到的消息消息为逆序
        List<ChatMessage> messages = new ArrayList<ChatMessage>();

        for (int i = 0; i < records.size(); i++) {
            ChatRecord record = records.get(i);
            messageId = record.getBody();
            sender_resource = record.getSender_resource();
            // The body arrives with HTML-escaped quotes, which are restored before it is handed to
            // the ChatMessage constructor.
            messageId = messageId.replaceAll("&quot;", "\"");
            // The sender comes from the XML stanza rather than the body, and a record without one
            // is skipped.
            String from = XmlTagParser.extractSender(record.getMessage());
            if (from == null) {
                Log.e("chatui", "++++++++++++++++++Ignore message with empty fromId,detail:" + record.getMessage());
                continue;
            }
            message = new ChatMessage(messageId);
            // 跳过已删除的消息和类型为25的消息
            if (record.getDeleted() == 1 || message.getType() == 25) {
                continue;
            }
            message.setSendRead(true);
            // 如果是加密的消息则先解密
            decryptMessage(message);
            message.setFromUserId(from);
            message.setMessageState(ChatMessage.STATE_SUCCESS);
            int type = message.getType();// 当前消息的类型
            // 自己发送的消息标记为mySend，发给自己且来自computer的除外
            if (from.equals(userId)) {
                if (message.getFromUserId().equals(message.getToUserId())) {
                    if (!"computer".equals(sender_resource)) {
                        message.setMySend(true);
                    }
                } else {
                    message.setMySend(true);
                }
            }
            // 过滤掉类型为30的消息
            if (type == 30) {
                continue;
            }
            messages.add(message);
        }

        // 这里是为了将接口返回的消息进行逆序保存到list中，采取正序的显示
        List<ChatMessage> finalMessages = new ArrayList<ChatMessage>();
        // Reverses the list: messages [a, b, c] become finalMessages [c, b, a], with j running
        // from 1 to the size.
        for (int j = 1; j <= messages.size(); j++) {
            finalMessages.add(messages.get(messages.size() - j));
        }

        List<ChatMessage> datas = new ArrayList<ChatMessage>();

        // 这里是判断是否需要将消息直接返回到页面展示，还是需要将消息保存进本地数据库中
        if (!hasLocal) {
            // The listener gets the list in server order, while the database receives the reversed
            // list.
            datas.addAll(messages);
            ChatMessageDao.getInstance().insertMessageListToDao(userId, receiver, finalMessages); // 保存消息到本地数据库
            removePending(receiver);
            listener.onMessagesLoaded(false, datas);
            return;
        }
        // 如果有本地记录则取出本地的50条消息和请求到的消息的时间戳进行对比，时间没有相同的保存入库
        datas = ChatMessageDao.getInstance().getSingleChatMessages(userId, receiver, maxTime, 50);
        StringBuilder sBuilder = new StringBuilder();
        for (ChatMessage msg : datas) {
            // This changes only the in-memory objects handed to the listener; no DAO call here
            // writes it back.
            if (msg.isMySend() && msg.getMessageState() == ChatMessage.STATE_SENDING) {
                msg.setMessageState(ChatMessage.STATE_FAILED);
            }
            // Builds a key string such as "p1;5000;p2;5001;" from packetId and timeSend pairs.
            sBuilder.append(msg.getPacketId() + ";" + msg.getTimeSend() + ";");
        }
        allCached = true;
        for (ChatMessage m : finalMessages) {
            // A server message counts as already stored when its packetId or its timeSend occurs
            // in the key string. Because the last clause tests timeSend on its own, a matching
            // timeSend is enough in every case. Unmatched messages are saved one at a time and
            // clear allCached.
            if (TextUtils.isEmpty(m.getPacketId()) && sBuilder.toString().contains("" + m.getTimeSend())
                    || !TextUtils.isEmpty(m.getPacketId()) && sBuilder.toString().contains(m.getPacketId())
                    || sBuilder.toString().contains("" + m.getTimeSend())) {
                continue;
            }
            ChatMessageDao.getInstance().saveNewSingleChatMessage(userId, receiver, m);
            allCached = false;
        }

        removePending(receiver);
        if (listener == null) {
            return;
        }
        // When nothing new was saved, the local list read above is returned. Otherwise the list is
        // read again so that it includes the inserted messages.
        if (allCached) {
            listener.onMessagesLoaded(true, datas);
        } else {
            datas = ChatMessageDao.getInstance().getSingleChatMessages(userId, receiver, maxTime, 50);
            listener.onMessagesLoaded(false, datas);
        }
        if (footerLoad) {
            listener.onHint(InternationalizationHelper.getString("No_new_message"));
        }
    }

    /**
     * Only messages with isEncrypt equal to 1 are decrypted, using DES with the shared
     * MESSAGE_KEY. If decryption throws, the stack trace is printed and the content stays as it
     * was.
     */
    private void decryptMessage(ChatMessage message) {
        if (message.getIsEncrypt() == 1) {
            try {
                message.setContent(DesCryptoUtils.decryptDes(message.getContent(), DesCryptoUtils.MESSAGE_KEY));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除多端同步的消息
     */
    private void deleteMessages(String action, String messageList, String roomJid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("messageIds", messageList);

        String url = "";
        if ("MUC_CHAT_DELETE".equals(action)) {
            url = MyApplication.getApp().getMessageHelper().mucDeleteMessageUrl;
            params.put("roomJid", roomJid);
        } else if ("SINGLE_CHAT_DELETE".equals(action)) {
            url = MyApplication.getApp().getMessageHelper().singleDeleteMessageUrl;
        }

        ApiClient.get().url(url).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                if (response.getCode() == 1) {
                    Log.e("ProcessorService+++", "删除成功");
                } else {
                    Log.e("ProcessorService+++", "删除失败");
                    ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JX_delete_failed"));
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JX_delete_failed"));
            }
        });
    }

    /**
     * Replaces the single static listener that every service instance reports to.
     */
    public static void setListener(MessageListener l) {
        listener = l;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 有消息记录的返回
     */
    public interface MessageListener {
        /**
         * allCached is true when the list is the local data and this sync saved nothing new.
         */
        void onMessagesLoaded(boolean allCached, List<ChatMessage> chatMessages);

        /**
         * Receives a localized hint such as No_new_message, or an empty string after a failure.
         */
        void onHint(String error);
    }

    //开启线程处理各个接口独立
    private class IntentTask implements Runnable {
        private Intent intent;

        public IntentTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // A null intent does nothing and adds no pending id.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            String receiver = intent.getStringExtra("USERID");
            // Written from the worker thread into the shared field that later callbacks read.
            footerLoad = intent.getBooleanExtra("ISFOOTERLOAD", false);
            String roomJid = intent.getStringExtra("ROOMJID");

            if ("MUC_CHAT_FILTER".equals(action)) {
                // The chat id travels in the USERID extra for both group and single filters.
                if (addPending(receiver)) {
                    filterMucChat(receiver);// 过滤消息记录请求
                }
            } else if ("SINGLE_CHAT_FILTER".equals(action)) {
                if (addPending(receiver)) {
                    filterSingleChat(receiver); // 过滤单聊消息
                }
            } else if ("MUC_CHAT_DELETE".equals(action)) {
                String messageIdList = intent.getStringExtra("MESSAGE_ID_LIST");
                deleteMessages(action, messageIdList, roomJid);
            } else if ("SINGLE_CHAT_DELETE".equals(action)) {
                String messageIdList = intent.getStringExtra("MESSAGE_ID_LIST");
                deleteMessages(action, messageIdList, roomJid);
            } else if ("load_config".equals(action)) {
                loadConfig();
            } else if ("server_update_notice".equals(action)) {
                fetchServerUpdate();
            } else if ("get_ip".equals(action)) {
                checkChinaRegion();
            }
        }
    }
}
