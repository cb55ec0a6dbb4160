/*
 * Lists the user's saved collection entries and, when opened in send mode, lets the user pick one
 * to hand back to a chat. configView creates the presenter, sets up the list and asks the
 * presenter for entries, which arrive in showCollections. displayCollections turns each stored
 * message JSON into a ChatMessage and a matching PublicMessage for the adapter, keeping both lists
 * at the same index. In send mode, a tap passes a storage-permission check and opens a confirm
 * dialog. Its send button returns the message as JSON in the activity result and closes the
 * screen.
 */
package com.britevio.eccalc.ichat.ui.collection;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observer;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CollectionListAdapter;
import com.britevio.eccalc.ichat.bean.BaseBean;
import com.britevio.eccalc.ichat.bean.circle.PublicMessage;
import com.britevio.eccalc.ichat.bean.collection.CollectionEvery;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.contract.CollectionContract;
import com.britevio.eccalc.ichat.presenter.CollectionPresenter;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.dialog.SendCollectionDialog;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.MucChatActivity;
import com.britevio.eccalc.ichat.util.DesCryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏
 */
public class MyCollection extends BaseActivity implements CollectionContract.View {
    private static final String TAG = MyCollection.class.getSimpleName() + "++++";
    /**
     * Filled from the Friend_Name extra in initViews and shown as the recipient name in the send
     * dialog.
     */
    String friendName = "";
    String sharerName = "";
    private PullToRefreshListView refreshListView;
    /**
     * Read from the isGroup extra, which defaults to true when absent. It picks the group or
     * one-to-one chat class for the result intent and is passed to toJsonString.
     */
    private boolean isGroup;
    /**
     * Last tapped entry, kept so the permission callback can open the dialog for it once the
     * runtime request returns.
     */
    private ChatMessage selectedMessage;
    private CollectionPresenter presenter;
    /**
     * chatMessages and publicMessages are rebuilt together by displayCollections and stay
     * index-aligned, so one list position means the same entry in both.
     */
    private List<ChatMessage> chatMessages;
    private List<PublicMessage> publicMessages;
    private CollectionListAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.a_activity_my_collection;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // The lists must exist before initViews, because the adapter is built around this
        // publicMessages instance and keeps using it.
        chatMessages = new ArrayList<>();
        publicMessages = new ArrayList<>();
        presenter = new CollectionPresenter(this);
        initViews();
        // Runs after initViews so refreshListView exists before showCollections or dismissDialog
        // can call onRefreshComplete on it.
        loadCollections();
    }

    private void initViews() {
        initTitleBar();
        requestCollections();
        // When this extra equals Send_Collection the screen is in pick-to-send mode: item actions
        // are hidden and taps open the forward dialog. In any other case a tap only records the
        // selection.
        final String sendCollectionVideo = getIntent().getStringExtra("Send_Collection");
        isGroup = getIntent().getBooleanExtra("isGroup", true);
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_no_collection, null);
        refreshListView.setEmptyView(emptyView);
        adapter = new CollectionListAdapter(this, publicMessages);
        refreshListView.setAdapter(adapter);
        // Only pulling down from the top triggers a refresh, and that reloads the whole list
        // through the presenter.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCollections();
            }
        });
        friendName = getIntent().getStringExtra("Friend_Name");
        if ("Send_Collection".equals(sendCollectionVideo)) {
            adapter.setShowActions(false);
        }
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list counts its header row as position 0, so subtracting one
                // maps a tap to the matching chatMessages index.
                selectedMessage = chatMessages.get(position - 1);
                if ("Send_Collection".equals(sendCollectionVideo)) {
                    MyApplication.isDebugBuild = true;
                    // When runtime permission is needed, the dialog opens later from
                    // onWriteExternalPermissionSuccess, using selectedMessage.
                    if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                        getPermissionManagerUtil().requestStoragePermission(0);
                    } else {
                        showForwardDialog(selectedMessage);
                    }
                }
            }
        });
    }

    private void requestCollections() {
        // The request runs on the io scheduler and its results are delivered on the Android main
        // thread.
        ApiRepository.getInstance(this).getCollections(MyApplication.getApp().getUserId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        BaseBean base = (BaseBean) o;
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    private void showForwardDialog(ChatMessage message) {
        final SendCollectionDialog dialog = new SendCollectionDialog(this, message);
        dialog.setUserName(friendName);
        dialog.loadUserHead(sharerName);
        // Type 1 puts the text in the dialog and type 2 shows a file icon for the content. Any
        // other type shows the last segment of getFilePath.
        if (message.getType() == 1) {
            dialog.setTextContent(message.getContent());
        } else if (message.getType() == 2) {
            dialog.showFileIcon(message.getContent());
        } else {
            String filePath = message.getFilePath();
            // For /storage/Download/a.mp4, lastIndexOf finds the final slash and the name becomes
            // a.mp4. With no slash, lastIndexOf gives -1 and the whole path is kept.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            dialog.setTextContent(fileName);
        }
        dialog.setSendListener(new SendCollectionDialog.OnSendListener() {
            @Override
            public void onSend() {
                // The intent is not started; it is handed back with RESULT_OK to the activity that
                // launched this one. The collection_item extra holds the message serialized by
                // toJsonString(isGroup).
                Intent intent = new Intent();
                if (isGroup) {
                    intent.setClass(MyCollection.this, MucChatActivity.class);
                } else {
                    intent.setClass(MyCollection.this, ChatActivity.class);
                }
                intent.putExtra("collection_item", message.toJsonString(isGroup));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        dialog.setCancelListener(new SendCollectionDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initTitleBar() {
        // Sets a white status bar with dark icons and fits the layout to system windows. The title
        // text comes from the localized JX_MyCollection string.
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();
        findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_common_title)).setText(InternationalizationHelper.getString("JX_MyCollection"));
    }

    @Override
    public void showCollections(Object object) {
        // Stops the pull indicator before rebuilding. The result must be a ListResponse whose
        // getInstance holds the entries, or the cast throws.
        refreshListView.onRefreshComplete();
        List<CollectionEvery> collection = ((ListResponse) object).getInstance();
        displayCollections(collection);
    }

    public void loadCollections() {
        // The request carries only the current user's id under userId; this view receives the
        // results in showCollections.
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", getCurrentUserId());
        presenter.loadCollections(params);
    }

    public void displayCollections(List<CollectionEvery> collection) {
        // Both lists are cleared first, so a null or empty result leaves nothing to show and a
        // reload never duplicates entries.
        publicMessages.clear();
        chatMessages.clear();
        if (collection == null || collection.size() == 0) {
            return;
        }
        String fromUserId;
        // keptEntries holds only the entries that parsed, in the same order as chatMessages. Index
        // i can then pair each message with its own create time and emoji id; skipped entries
        // would otherwise shift every later row.
        List<CollectionEvery> keptEntries = new ArrayList<>();
        for (CollectionEvery object : collection) {
            String xmlBody = object.getMsg();
            if (TextUtils.isEmpty(xmlBody)) {
                // Don't need 空消息
            } else {
                try {
                    JSONObject msgJson = new JSONObject(xmlBody);
                    // Each msg is a JSON object whose body field holds the text that ChatMessage
                    // parses. A missing body or bad JSON throws JSONException, and that entry is
                    // dropped.
                    String body = msgJson.getString("body");
                    // 如果body里有&quot需要把它替换成"
                    body = body.replaceAll("&quot;", "\"");
                    ChatMessage chatMessage = new ChatMessage(body);
                    // The sender id is cut from the raw msg string rather than the parsed body.
                    // Decryption follows before the message is stored in the list.
                    fromUserId = extractSenderId(xmlBody);
                    chatMessage.setFromUserId(fromUserId);
                    decryptContent(chatMessage);
                    chatMessages.add(chatMessage);
                    keptEntries.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        adapter.setChatMessages(chatMessages);
        // Each kept message becomes a PublicMessage. User id, nickname and packet id come from the
        // ChatMessage, while time and emoji id come from the kept entry at the same index.
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage chatMessage = chatMessages.get(i);
            PublicMessage publicMessage = new PublicMessage();
            publicMessage.setUserId(chatMessage.getFromUserId());
            publicMessage.setNickName(chatMessage.getFromUserName());
            publicMessage.setTime(keptEntries.get(i).getCreateTime());
            publicMessage.setMessageId(chatMessage.getPacketId());
            publicMessage.setEmojiId(keptEntries.get(i).getEmojiId());
            PublicMessage.Body body = new PublicMessage.Body();
            // Chat types map to body types as 1 to 1 text, 2 to 2 image, 3 to 3 voice, 6 to 4
            // video and 9 to 5 file. Media types wrap the content URL in a one-item resource list,
            // and any other chat type leaves the body without a type.
            if (chatMessage.getType() == 1) {
                // 文本
                body.setType(1);
                body.setText(chatMessage.getContent());
            } else if (chatMessage.getType() == 2) {
                // 图片
                body.setType(2);
                List<PublicMessage.Resource> images = new ArrayList<>();
                PublicMessage.Resource image = new PublicMessage.Resource();
                image.setOriginalUrl(chatMessage.getContent());
                images.add(image);
                body.setImages(images);
            } else if (chatMessage.getType() == 3) {
                // 语音
                body.setType(3);
                List<PublicMessage.Resource> audios = new ArrayList<>();
                PublicMessage.Resource audio = new PublicMessage.Resource();
                audio.setOriginalUrl(chatMessage.getContent());
                audios.add(audio);
                body.setAudios(audios);
            } else if (chatMessage.getType() == 6) {
                // 小视频
                body.setType(4);
                List<PublicMessage.Resource> videos = new ArrayList<>();
                PublicMessage.Resource video = new PublicMessage.Resource();
                video.setOriginalUrl(chatMessage.getContent());
                videos.add(video);
                body.setVideos(videos);
            } else if (chatMessage.getType() == 9) {
                // 文件
                body.setType(5);
                String filePath = chatMessage.getFilePath();
                // The title is the last path segment in lower case, so /sdcard/Docs/Report.PDF
                // becomes report.pdf. The content is kept as the address.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                body.setTitle(fileName.toLowerCase());
                body.setAddress(chatMessage.getContent());
            }
            publicMessage.setBody(body);
            publicMessages.add(publicMessage);
            // Hands over the same list instance on every pass, so after the loop the adapter sees
            // every built entry.
            adapter.setPublicMessages(publicMessages);
        }
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        // Ends the pull refresh alongside the base dismissal, so both indicators stop together.
        refreshListView.onRefreshComplete();
    }

    private void decryptContent(ChatMessage message) {
        // Only messages with isEncrypt 1 are DES-decrypted. If decryption throws, the stack trace
        // is printed and the content stays as received.
        if (message.getIsEncrypt() == 1) {
            try {
                String body = message.getContent();
                body = DesCryptoUtils.decryptDes(body, "CHANGEME");
                message.setContent(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reads the 8 characters following from=\" as the sender id
    public String extractSenderId(String incoming) {
        // The marker is from=\ followed by a quote, seven characters, so a msg containing
        // from=\"10000123/... yields 10000123. If the marker is absent, indexOf gives -1 and
        // characters 6 to 13 are returned; a string shorter than 14 characters throws
        // StringIndexOutOfBoundsException.
        return incoming.substring(incoming.indexOf("from=\\\"") + "from=\\\"".length(), incoming.indexOf("from=\\\"") + "from=\\\"".length() + 8);
    }

    @Override
    public void onWriteExternalPermissionSuccess(int req) {
        // Request code 10002 is ignored here. Any other granted code, including the 0 sent from
        // the item click, opens the dialog for selectedMessage.
        if (req == 10002) {
            return;
        }
        showForwardDialog(selectedMessage);
    }
}
