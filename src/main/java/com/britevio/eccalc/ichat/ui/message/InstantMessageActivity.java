/*
 * Lets the user pick a recent contact or group to forward content to. On launch it reads the
 * intent, which may be an external ACTION_SEND or ACTION_SEND_MULTIPLE share, a collected message,
 * a contact card or a list of chat messages. It turns that content into ChatMessage objects queued
 * in pendingMessages and hands the queue to the application object through addChatMessages. The
 * recent-friend list from FriendDao fills a ListView that can be filtered by nickname. Tapping a
 * row shows a popup whose send button opens ChatActivity or MucChatActivity for that friend.
 * Leaving by the back arrow or the back key clears the application's stored messages.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.permission.OnItemDataClickListener;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.UriUtil;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.MessageAvatar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InstantMessageActivity extends BaseActivity implements View.OnClickListener ,OnItemDataClickListener {
    /**
     * The full list read once from FriendDao; search results are built as new lists and never
     * change it, so clearing the search box restores it.
     */
    private List<Friend> recentFriends;
    private ListView recentListView;
    private TextView createChatView;
    /**
     * Read from the "chat_type" extra, then replaced with "from_other_app_share" when the intent
     * carries both an action and a MIME type; it picks the branch in handleLaunchType.
     */
    private String chatType;
    private String sharedCardId = "";
    private String sharedMessageStr;
    /**
     * The intent's MIME type; sendSharedFiles splits it at '/' to choose the message type, e.g.
     * "image/jpeg" gives "image".
     */
    private String shareMimeType = "";
    private String shareAction = "";
    private FriendListAdapter adapter;
    /**
     * Filled by addMessage and passed whole to the application by flushMessages; onDestroy clears
     * it.
     */
    private List<ChatMessage> pendingMessages;
    /**
     * Kept so the storage-permission callback can process the same share after the permission
     * request returns.
     */
    private Intent launchIntent;
    @BindView(R.id.search_et)
    ClearEditText searchEdit;

    /**
     * The popup most recently shown; PopupClickListener dismisses through this field, so it must
     * be set before any popup button can be pressed.
     */
    FriendActionPopup popupWindow;
    private String logTag = InstantMessageActivity.class.getSimpleName() + "+++++";

    @Override
    public int getLayoutId() {
        return R.layout.activity_messageinstant;
    }

    @Override
    public void configView(Bundle saveInstanceState) {
        // The intent fields must be read before handleLaunchType, and messages are queued before
        // the friend list and views are set up.
        launchIntent = getIntent();
        pendingMessages = new ArrayList<>();
        if (launchIntent != null) {
            chatType = launchIntent.getStringExtra("chat_type");
            shareAction = launchIntent.getAction();
            shareMimeType = launchIntent.getType();
            // For example, ACTION_SEND with "image/png" overrides whatever chat_type extra was
            // passed.
            if (!TextUtils.isEmpty(shareAction) && !TextUtils.isEmpty(shareMimeType)) {
                chatType = "from_other_app_share";
            }
            handleLaunchType();
        }
        loadRecentFriends();
        initViews();
    }

    private void handleLaunchType() {
        switch (chatType) {
            case "from_other_app_share":
                // On devices needing runtime permissions, storage permission is requested with
                // code 512 and onWriteExternalPermissionSuccess processes the share later;
                // otherwise it is processed at once.
                if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                    getPermissionManagerUtil().requestStoragePermission(512);
                } else {
                    handleShareIntent(launchIntent);
                }
                break;
            // A single message built from the "chatMessageStr" string extra, flagged as uploaded,
            // unlike the shared files in sendSharedFiles which start as not uploaded.
            case "reply_collection": {
                sharedMessageStr = launchIntent.getStringExtra("chatMessageStr");
                ChatMessage msg = new ChatMessage(sharedMessageStr);
                msg.setHasUploaded(true);
                addMessage(msg);
                flushMessages(null);
            }
            break;
            // A type 8 card message whose object id is the carded user's id and whose content is
            // that user's nickname from FriendDao; nothing is queued when the id extra is empty.
            case "chat_send_card":
                sharedCardId = launchIntent.getStringExtra("chat_send_card_id");
                if (!TextUtils.isEmpty(sharedCardId)) {
                    Friend cardFriend = FriendDao.getInstance().getFriend(getCurrentUserId(), sharedCardId);
                    ChatMessage cardMsg = new ChatMessage();
                    cardMsg.setType(8);
                    cardMsg.setObjectId(sharedCardId);
                    cardMsg.setHasUploaded(true);
                    cardMsg.setContent(cardFriend.getNickName());
                    addMessage(cardMsg);
                    flushMessages(null);
                }
                break;
            // Each string in the list becomes one message; all are queued before a single flush.
            case "reply_chat":
                ArrayList<String> chatMessageStrList = launchIntent.getStringArrayListExtra("chatMessageStr");
                for (String msgStr : chatMessageStrList) {
                    ChatMessage chatMsg = new ChatMessage(msgStr);
                    chatMsg.setHasUploaded(true);
                    addMessage(chatMsg);
                }
                flushMessages(null);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a JSON string with "title", "url" and "urlshow" from EXTRA_TEXT. The url runs from
     * the first "http" to the end of the text, and the title is EXTRA_SUBJECT or, when that is
     * absent, the text before "http". For the text "Look: http…" with no subject, the title is
     * "Look: ". The urlshow value keeps a URL of up to 20 characters whole; a 35-character URL
     * becomes its first 20 characters plus "...". Returns null when there is no text or no "http".
     */
    private String buildWebShareJson(Intent intent) {
        Bundle extras = intent.getExtras();
        String texts = (String) extras.getCharSequence(Intent.EXTRA_TEXT);
        if (texts != null) {
            Log.e("webToShare", "shareContent为: " + texts);
            int index_http = texts.indexOf("http");
            int index_http_len = texts.length();
            CharSequence subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
            if (subject == null) {
                if (index_http <= -1 || index_http_len <= -1) {
                    return null;
                }
                if (index_http_len <= index_http) {
                    return null;
                }
                subject = texts.substring(0, index_http);
            }
            Log.e("webToShare", "shareTitle为: " + subject);

            // Even with a subject, text without "http" yields no share.
            if (index_http < 0) {
                return null;
            }
            String url = texts.substring(index_http, texts.length());
            String urlShow = url.length() > 20 ? url.substring(0, 20) + "..." : url;
            JSONObject json = new JSONObject();
            try {
                json.put("title", subject);
                json.put("url", url);
                json.put("urlshow", urlShow);
            } catch (Exception e) {
            }
            return json.toString();
        }
        return null;
    }


    /**
     * Resolves the shared content into a list of path strings (or, for text, one JSON string) and
     * passes it to sendSharedFiles; when nothing usable is found a failure toast is shown.
     */
    private void handleShareIntent(Intent intent) {
        Uri uri = FileUtil.getIntentStreamUri(intent);
        String shareFileName = "";
        boolean shareSuccess = true;
        List<String> filePathList = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(shareAction) && shareMimeType != null) {
            String shareContent = (String) intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
            // Non-empty shared text becomes the web-share JSON; anything else is treated as a
            // stream URI and resolved to a file path, falling back to copying the content into the
            // app's directory when resolving throws.
            if (shareMimeType.contains("text") && !TextUtils.isEmpty(shareContent)) {
                shareFileName = buildWebShareJson(intent);
            } else {
                try {
                    shareFileName = UriUtil.resolvePath(this, uri);
                } catch (Exception e) {
                    shareFileName = FileUtil.copyUriToAppDir(this, uri);
                }
            }
            if (shareFileName == null) {
                shareSuccess = false;
            } else {
                filePathList.add(shareFileName);
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(shareAction) && shareMimeType != null) {
            final ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // The multiple-item branch needs at least two URIs; each is resolved through
            // MediaStore and unresolvable ones are dropped.
            if (imageUris == null || imageUris.size() <= 1) {
                shareSuccess = false;
            } else {
                List<String> filePaths = getFilePaths(imageUris);
                // When no URI resolves, the method returns without a toast.
                if (filePaths.size() == 0) {
                    return;
                }
                filePathList.addAll(filePaths);
            }
        } else {
            shareSuccess = false;
        }
        if (shareSuccess && filePathList.size() != 0) {
            sendSharedFiles(filePathList);
        } else {
            ToastUtils.showToast(InstantMessageActivity.this, InternationalizationHelper.getString("getting_the_target_file_to_fail"));
        }
    }

    /**
     * Keeps order and skips URIs whose path comes back null or empty.
     */
    private List<String> getFilePaths(ArrayList<Uri> imageUris) {
        List<String> filePaths = new ArrayList<>();
        for (int i = 0; i < imageUris.size(); i++) {
            Uri cursorUri = imageUris.get(i);
            String path = getFilePath(cursorUri);
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            filePaths.add(path);
        }
        return filePaths;
    }

    private void sendSharedFiles(List<String> filePathList) {
        String mimeTypeFirstPart = shareMimeType.substring(0, shareMimeType.indexOf("/"));
        String fileName = filePathList.get(0);
        // Taken from the first entry only, and used for the document check that covers the whole
        // list.
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        if ("image".equals(mimeTypeFirstPart)) {
            for (String filePath : filePathList) {
                ChatMessage msg = new ChatMessage();
                msg.setFilePath(filePath);
                String fileExt = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
                if ("gif".equals(fileExt)) {
                    msg.setType(5);
                } else {
                    msg.setType(2);
                }
                msg.setHasUploaded(false);
                addMessage(msg);
            }
            // Messages hold their own path strings, so the list can be cleared by flushMessages
            // after they are queued.
            flushMessages(filePathList);
        } else if ("video".equals(mimeTypeFirstPart)) {
            for (String filePath : filePathList) {
                ChatMessage msg = new ChatMessage();
                msg.setFilePath(filePath);
                msg.setType(6);
                msg.setHasUploaded(false);
                addMessage(msg);
            }
            flushMessages(filePathList);
        } else if ("text/plain".equals(shareMimeType) && fileName.contains("http")) {
            ChatMessage msg = new ChatMessage();
            msg.setType(50);
            msg.setContent(fileName);
            addMessage(msg);
            flushMessages(filePathList);
        } else if (ext.contains("doc") || ext.contains("ppt") || ext.contains("xl") || ext.contains("txt") || ext.contains("json") || ext.contains("pdf") || ext.contains("log")) {
            ChatMessage msg = new ChatMessage();
            msg.setType(9);
            msg.setFilePath(fileName);
            msg.setContent(fileName);
            msg.setHasUploaded(false);
            addMessage(msg);
            flushMessages(filePathList);
        } else if ("*".equals(mimeTypeFirstPart)) {
            ToastUtils.showToast(InstantMessageActivity.this, InternationalizationHelper.getString("Photos_and_videos_cannot_be_shared_at_the_same_time"));
        } else {
            ToastUtils.showToast(InstantMessageActivity.this, InternationalizationHelper.getString("Unknown_file_type"));
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row. Returns "" when the query gives no cursor
     * and null when there is no row or no such column; getFilePaths treats both as empty.
     */
    private String getFilePath(Uri imageUri) {
        String filePath;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(imageUri,
                filePathColumn, null, null, null);
        if (cursor == null) {
            filePath = "";
        } else {
            String path = null;
            if (cursor.moveToNext()) {
                int columnIndex = 0;
                columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            }
            cursor.close();
            filePath = path;
        }
        return filePath;
    }

    private void addMessage(ChatMessage msg) {
        pendingMessages.add(msg);
    }

    /**
     * Hands the whole pending queue to the application, then clears the caller's path list; the
     * queue itself stays until onDestroy.
     */
    private void flushMessages(List<String> filePathList) {
        MyApplication.getApp().addChatMessages(pendingMessages);
        if (filePathList != null) {
            filePathList.clear();
        }
    }

    private void setupSearch() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // An empty box restores the full list; otherwise each keystroke builds a new list of
            // friends whose nickname contains the text, case-sensitively, so "an" matches "plan"
            // but not "Anchor".
            @Override
            public void afterTextChanged(Editable s) {
                String searchName = s.toString();
                List<Friend> result = new ArrayList<>();
                if (TextUtils.isEmpty(searchName)) {
                    adapter.setFriends(recentFriends);
                    return;
                }
                for (Friend friend : recentFriends) {
                    if (friend.getNickName().contains(searchName)) {
                        result.add(friend);
                    }
                }
                adapter.setFriends(result);
            }
        });
    }

    private void loadRecentFriends() {
        recentFriends = FriendDao.getInstance().getInstantFriends(getCurrentUserId());
    }

    /**
     * Must run after loadRecentFriends because the adapter receives recentFriends, and setupSearch
     * comes last because its watcher uses the adapter.
     */
    private void initViews() {
        initTitleBar();
        searchEdit.setHint(com.britevio.eccalc.ichat.db.InternationalizationHelper.getString("JX_Search"));
        createChatView = (TextView) findViewById(R.id.tv_create_newmessage);
        createChatView.setText(com.britevio.eccalc.ichat.db.InternationalizationHelper.getString("JXRelay_CreateNewChat"));
        recentListView = (ListView) findViewById(R.id.lv_recently_message);
        createChatView.setOnClickListener(this);
        adapter = new FriendListAdapter(this);
        adapter.setFriends(recentFriends);
        recentListView.setAdapter(adapter);
        setupSearch();
    }

    private void initTitleBar() {
        ImageView backImageView = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(backImageView);
        // The back arrow clears the application's queued messages before finishing, as the back
        // key does in onKeyDown.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getApp().clearChatMessages();
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.tv_title_center);
        title.setTextColor(getResources().getColor(R.color.res_title_text));
        title.setText(com.britevio.eccalc.ichat.db.InternationalizationHelper.getString("SELECT_CONTANTS"));
    }

    @Override
    public void initData() {

    }

    /**
     * Opening a new chat finishes this screen without clearing the application's queued messages.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_create_newmessage:
                Intent intent = new Intent(InstantMessageActivity.this, SelectNewContactsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Resumes the share deferred in handleLaunchType; the request code is not checked.
     */
    @Override
    public void onWriteExternalPermissionSuccess(int requestCode) {
        handleShareIntent(launchIntent);
    }

    /**
     * Called by adapter rows with the row's Friend and view.
     */
    @Override
    public void onItemClick(int position, Object obj, View view) {
        Friend friend = (Friend) obj;
        showActionPopup(view, friend);
    }

    /**
     * A new popup is created on each tap and replaces the field.
     */
    private void showActionPopup(View parent, Friend friend) {
        popupWindow = new FriendActionPopup(InstantMessageActivity.this, new PopupClickListener(friend), friend);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Passes the friend's user id as "friend_user_id"; with a null friend no activity is started.
     */
    private void openChatAndFinish(Friend friend, Class targetClass) {
        Intent intent = new Intent(InstantMessageActivity.this,
                targetClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (friend != null) {
            intent.putExtra("friend_user_id", friend.getUserId());
            startActivity(intent);
            finish();
        }
    }

    /**
     * Holds the friend whose row was tapped, so the send button acts on that friend.
     */
    class PopupClickListener implements View.OnClickListener {
        private Friend friend;

        public PopupClickListener(Friend friend) {
            this.friend = friend;
        }

        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_cancle: {

                    break;
                }
                // A room flag of 0 opens a one-to-one ChatActivity, and any other value opens
                // MucChatActivity. User id "10001" opens nothing. In every send case this screen
                // finishes.
                case R.id.btn_send:
                    if (friend.getRoomFlag() == 0) {
                        if (friend.getUserId().equals("10001")) {

                        } else {
                            openChatAndFinish(friend, ChatActivity.class);
                        }
                    } else {
                        openChatAndFinish(friend, MucChatActivity.class);
                    }
                    finish();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key clears the application's queued messages before the default back
            // handling runs.
            case KeyEvent.KEYCODE_BACK:
                MyApplication.getApp().clearChatMessages();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only the local queue; the application's copy is cleared by the back paths.
        pendingMessages.clear();
    }

    /**
     * Caches a row's views; only one of the two avatar views is visible at a time.
     */
    class ViewHolder {
        CircleImageView avatarView;
        TextView nameView;
        MessageAvatar groupAvatarView;
    }

    private class FriendListAdapter extends BaseAdapter {
        private List<Friend> friends;
        private OnItemDataClickListener listener;

        public FriendListAdapter(OnItemDataClickListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps the given list reference without copying and redraws the list.
         */
        public void setFriends(List<Friend> friends) {
            this.friends = friends;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (friends != null) {
                return friends.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (friends != null) {
                return friends.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            if (friends != null) {
                return position;
            } else {
                return 0;
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(InstantMessageActivity.this, R.layout.item_recently_contacts, null);
                holder = new ViewHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_recently_contacts_head);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_recently_contacts_name);
                holder.groupAvatarView = (MessageAvatar) convertView.findViewById(R.id.iv_recently_contacts_group_head);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Friend friend = friends.get(position);
            final View itemView = convertView;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, friend, itemView);
                }
            });
            // For a one-to-one row, user id "10000" shows a fixed drawable and other users load
            // through Glide. The signature from LocaleHelper.getUpdateHead changes the cache key,
            // so a new value forces the avatar to reload. The "10001" branch differs only in
            // leaving the Glide animation on. Group rows draw through MessageAvatar.setFriend.
            if (friend.getRoomFlag() == 0) {
                holder.groupAvatarView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.VISIBLE);
                if (friend.getUserId().equals("10000")) {
                    holder.avatarView.setImageResource(R.drawable.im_notice);
                } else if (friend.getUserId().equals("10001")) {
                    Glide.with(mContext).load(ImageLoader.buildAvatarUrl(friend.getUserId(), true)).apply(new RequestOptions().signature(new ObjectKey(LocaleHelper.getUpdateHead(mContext))).centerCrop().placeholder(R.drawable.default_header_img)).into(holder.avatarView);
                } else {
                    Glide.with(mContext).load(ImageLoader.buildAvatarUrl(friend.getUserId(), true)).apply(new RequestOptions().signature(new ObjectKey(LocaleHelper.getUpdateHead(mContext))).centerCrop().placeholder(R.drawable.default_header_img).dontAnimate()).into(holder.avatarView);
                }
            } else {
                holder.avatarView.setVisibility(View.GONE);
                holder.groupAvatarView.setVisibility(View.VISIBLE);
                holder.groupAvatarView.setFriend(friend);
            }

            holder.nameView.setText(friend.getNickName());
            return convertView;
        }
    }
}
