/*
 * Drives the chat screen: each public method starts either an HttpModel request against a
 * MessageHelper URL or a MessageSender operation, and its callback forwards the outcome to a
 * ChatContract.View method. The view comes from BasePresenter, and targetFriend is read from it
 * once, at construction. Callbacks recheck isViewAttached before touching the view, so a
 * detachView call made while a request is pending drops the result instead of dereferencing null.
 * Error handling differs per method: some show a toast, some only log, and many leave onError and
 * onFailure empty.
 */
package com.britevio.eccalc.ichat.presenter;

import android.os.Handler;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.ChatRecord;
import com.britevio.eccalc.ichat.bean.redpacket.RedPacket;
import com.britevio.eccalc.ichat.callback.MapCallback;
import com.britevio.eccalc.ichat.callback.ResultCallback;
import com.britevio.eccalc.ichat.chat.HttpModel;
import com.britevio.eccalc.ichat.chat.MessageSender;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.contract.ChatContract;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.List;
import java.util.Map;

public class ChatPresenter extends BasePresenter<ChatContract.View> {
    private Friend targetFriend;
    /**
     * attachView must run before getView, which returns null until then; targetFriend is captured
     * only here, so a later change to the view's target friend is not seen by this presenter.
     */
    public ChatPresenter(ChatContract.View view) {
        attachView(view);
        targetFriend = getView().getTargetFriend();
    }

    public void init(){

    }

/*--------------------------------------------------网络请求-----------------------------------------*/

    /**
     * 获取历史聊天记录
     *
     * @param map
     */
    public void loadChatRecords(Map<String, String> map) {
        // Checked up front so no request is sent for a detached view; onFailure is left empty, so
        // only onSuccess and onError ever reach the screen.
        if (!isViewAttached())
            return;
        // The trailing {} creates an anonymous subclass, which keeps the ChatRecord type argument
        // readable at runtime through the generic superclass, unlike a plain new
        // HttpModel<ChatRecord>().
        new HttpModel<ChatRecord>(){}.withParams(map)
                .withUrl(MyApplication.getApp().getMessageHelper().chatRecords)
                .fetchList(new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!isViewAttached())
                            return;
                        getView().showChatRecords(data);
                    }
                    @Override
                    public void onError(String text) {
                        if (!isViewAttached())
                            return;
                        getView().showError(text);
                    }
                    @Override
                    public void onFailure(Object data) {

                    }
                });
    }

    /**
     * 查看红包详情
     *
     * @param map
     * @param res
     */
    public void loadRedPacket(Map<String, String> map, final String[] res) {
        // Unlike loadChatRecords there is no check before the request; res is not read here and is
        // handed unchanged to showRedPacket along with the fetched packet, and an error is only
        // logged, never shown to the user.
        new HttpModel<RedPacket>(){}.withParams(map)
                .withUrl(MyApplication.getApp().getMessageHelper().redPacketOpened)
                .fetchObject(new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (isViewAttached())
                            getView().showRedPacket(data, res);
                    }
                    @Override
                    public void onError(String text) {
                        if (!isViewAttached())
                            return;
                        getView().logErrorInfo(text);
                    }
                    @Override
                    public void onFailure(Object data) {

                    }
                });
    }

    public void createCourse(Map<String, String> map) {
        if (!isViewAttached())
            return;
        // The progress dialog is opened before the request; onSuccess and onError both close it
        // before showing their toast, and the error path also logs the server text.
        getView().showProgressDialogWithCancel();
        new HttpModel<Void>(){}.withParams(map)
                .withUrl(MyApplication.getApp().getMessageHelper().createCourse)
                .fetchList(new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!isViewAttached())
                            return;
                        getView().dismissDialog();
                        getView().showToast("课件创建成功");
                    }
                    @Override
                    public void onError(String text) {
                        if (!isViewAttached())
                            return;
                        getView().dismissDialog();
                        getView().logErrorInfo(text);
                        getView().showToast(InternationalizationHelper.getString("Something_went_wrong"));
                    }
                    @Override
                    public void onFailure(Object data) {

                    }

                });
    }

    /**
     * 撤销消息，做一个网络请求
     *
     * @param map
     * @param message
     */
    public void recallMessage(Map<String, String> map, final ChatMessage message) {
        // This method opens no dialog itself, yet both the success and error paths call
        // dismissDialog; on success the view receives the original message passed in, not the
        // server result.
        new HttpModel<Void>(){}.withParams(map)
                .withUrl(MyApplication.getApp().getMessageHelper().mucRecallChatMessage)
                .fetchList(new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (!isViewAttached())
                            return;
                        getView().dismissDialog();
                        getView().showRecalledMessage(message);
                    }
                    @Override
                    public void onError(String text) {
                        if (!isViewAttached())
                            return;
                        getView().dismissDialog();
                        getView().logErrorInfo(text);
                        getView().showToast(InternationalizationHelper.getString("Something_went_wrong"));
                    }
                    @Override
                    public void onFailure(Object result) {

                    }
                });
    }

    /**
     * 使用网络请求获取文字
     *
     * @param map
     */
    public void fetchText(Map<String, String> map) {
        // Only a successful response reaches the view; onError and onFailure are empty, so a
        // failed fetch leaves the screen unchanged without any message.
        new HttpModel<String>(){}.withParams(map)
                .withUrl(MyApplication.getApp().getMessageHelper().detailList)
                .fetchObject(new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (!isViewAttached())
                            return;
                        getView().showFetchedText(data);
                    }
                    @Override
                    public void onError(String text) {

                    }
                    @Override
                    public void onFailure(Object data) {

                    }
                });
    }

    public void sendMessages(String emoji, List<ChatMessage> split) {
        if (!isViewAttached())
            return;
        // The emoji and split list go to MessageSender.saveDraft, built with the current Context
        // and targetFriend; no callback is passed, so the view hears nothing back.
        new MessageSender(getView().getCurrentContext(), targetFriend).saveDraft(emoji, split);
    }

    public void saveMessage(ChatMessage chatMessage) {
        // The view is asked for its Context before any attachment check, so this call needs an
        // attached view; success triggers notifyMessageSaved and other outcomes are ignored.
        new MessageSender(getView().getCurrentContext()).openShareActivity(chatMessage, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (!isViewAttached())
                    return;
                getView().notifyMessageSaved();
            }
            @Override
            public void onError(String text) {

            }
            @Override
            public void onFailure(Object data) {

            }
        });
    }

    public void saveChatRecords(List<ChatRecord> msgs) {
        // On success the view is shown the same msgs list that was passed in, not the callback's
        // result; this MessageSender is built from targetFriend alone, with no Context.
        new MessageSender(targetFriend).saveChatRecords(msgs, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!isViewAttached())
                    return;
                getView().showHistoryRecords(msgs);
            }
            @Override
            public void onError(String text) {

            }
            @Override
            public void onFailure(Object result) {

            }
        });
    }

    public void fetchData(Map<String, String> map, String key) {
        // The success result is cast to String for showText, so a non-String result throws
        // ClassCastException inside the callback; key is passed through to requestAsync untouched.
        new MessageSender().requestAsync(map, key, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!isViewAttached())
                    return;
                getView().showText((String) result);
            }
            @Override
            public void onError(String text) {

            }
            @Override
            public void onFailure(Object result) {

            }
        });
    }

    public void loadUrlData(Map<String, Object> map) {
        // The map must hold the address under the key "url" as a String, or the cast throws; a
        // missing key yields null. The whole map, url included, is also handed to loadImage.
        String url = (String)map.get("url");
        new HttpModel<Void>(){}.withUrl(url).loadImage(map, new MapCallback() {
            @Override
            public void onResult(final Map<String, Object> mapValue) {
                // new Handler() binds to the Looper of whichever thread runs onResult, so the view
                // update is queued on that thread instead of running inline; that thread must have
                // a Looper or the constructor throws.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached())
                            return;
                        getView().showUrlData(mapValue);
                    }
                });
            }
        });
    }

    public boolean canSendMessage(ChatMessage message){
        // Returns whatever MessageSender.isBlacklisted reports for the message, unchanged.
        return new MessageSender().isBlacklisted(message) ;
    }

    public void initService(CoreService coreService) {
        // Hands the service to MessageSender.notifyChatList and returns; nothing is reported to
        // the view.
        new MessageSender().notifyChatList(coreService);
    }

    public void sendMessage(CoreService service, ChatMessage message) {
        // Type 5 messages go through sendFile and every other type through compressImage; both
        // branches map to the same statuses, "sending" on success and "failed" on failure, while
        // onError is ignored.
        if (5 == message.getType()) {
            new MessageSender().sendFile(service, message, new ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    // The callback payload is cast to ChatMessage before the attachment check, so
                    // a payload of another type throws even when no view is attached.
                    ChatMessage chatMessage = (ChatMessage) o;
                    if (!isViewAttached())
                        return;
                    getView().updateMessageStatus("sending", chatMessage);
                }

                @Override
                public void onFailure(Object o) {
                    ChatMessage chatMessage = (ChatMessage) o;
                    if (!isViewAttached())
                        return;
                    getView().updateMessageStatus("failed", chatMessage);
                }

                @Override
                public void onError(String text) {

                }
            });
        }else{
            new MessageSender().compressImage(service, message, new ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    ChatMessage chatMessage = (ChatMessage) o;
                    if (!isViewAttached())
                        return;
                    getView().updateMessageStatus("sending", chatMessage);
                }

                @Override
                public void onFailure(Object o) {
                    ChatMessage chatMessage = (ChatMessage) o;
                    if (!isViewAttached())
                        return;
                    getView().updateMessageStatus("failed", chatMessage);
                }

                @Override
                public void onError(String text) {

                }
            });
        }
    }

    public void resendMessage(CoreService service, ChatMessage chatMessage) {
        // Resending skips the type branch of sendMessage and goes straight to
        // MessageSender.sendMessage. Inside each callback the local chatMessage shadows this
        // parameter, so the view receives the object the sender hands back rather than the
        // parameter.
        new MessageSender().sendMessage(service, chatMessage, new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                ChatMessage chatMessage = (ChatMessage) o;
                if (!isViewAttached())
                    return;
                getView().updateMessageStatus("sending", chatMessage);
            }
            @Override
            public void onFailure(Object o) {
                ChatMessage chatMessage = (ChatMessage) o;
                if (!isViewAttached())
                    return;
                getView().updateMessageStatus("failed", chatMessage);
            }
            @Override
            public void onError(String text) {

            }
        });
    }

    private CoreService coreService;
    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;
    }

}
