/*
 * Shows a chat's messages as a list whose rows are rebuilt in each getView from the shared data
 * list, with the checked packet ids, the group flag and the peer or room id deciding how each row
 * looks. Callers fill the list through setData or setChatMessageList and redraw through refresh or
 * refreshKeepPosition. setToUserId and set_is_group should be called before rows are drawn, since
 * read receipts and the read count depend on them. Drawing a row can itself mark a received
 * message read and broadcast a receipt. Media rows start downloads whose callbacks report to
 * ChatContentAdapter, which stores the local path on the message and then shows, plays or opens
 * it; taps and most menu choices are passed to the MessageEventListener.
 */
package com.britevio.eccalc.ichat.view;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.RichTextListAdapter;
import com.britevio.eccalc.ichat.audio.AudioPlayerManager;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.presenter.ChatPresenter;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.RoomReadListActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.lang.LangSelectListActivity;
import com.britevio.eccalc.ichat.ui.tool.download.DownloadCallbackBase;
import com.britevio.eccalc.ichat.ui.tool.download.FileDownloadCallback;
import com.britevio.eccalc.ichat.ui.tool.download.ImageDownloadCallback;
import com.britevio.eccalc.ichat.ui.tool.download.VideoDownloadCallback;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fm.jiecao.jcvideoplayer_lib.JVCideoPlayerStandardSecond;

/**
 * The message list of a chat: each message as a bubble beside the sender's avatar (own messages
 * on the right), with a time line when more than five minutes passed since the one before;
 * system notices centred. Pictures, voice, video and files are downloaded on demand through the
 * download callbacks; a tap plays, shows or opens them, a long press offers copy, translate (a
 * text or voice message of a one-to-one chat), forward, delete, withdraw and multi-select. Pull
 * down loads older messages (PullDownListView).
 */
public class ChatContentView extends PullDownListView {

    /** What the chat screen hears from the list. */
    public interface MessageEventListener {
        /**
         * Called when the own avatar is tapped, with the tapped view.
         */
        void onMyAvatarClick(View view);

        /**
         * Called by the Delete menu entry; removing the message is left to the listener.
         */
        void onMessageDelete(ChatMessage chatMessage);

        /** The list was touched (close keyboards and panels). */
        void onTouched();

        /**
         * Called when the red failure marker beside an own failed message is tapped.
         */
        void onMessageResend(ChatMessage message);

        /** menu 1: withdraw the message. */
        void onMenuAction(ChatMessage chatMessage, int menu);

        /** A call or call-translation record was tapped; action is its message type. */
        void onMessageOpened(int action, ChatMessage chatMessage);

        /**
         * Called after the Select menu entry has switched the list into multi-select mode and
         * flipped the pressed message's check.
         */
        void onMultiSelectStart();

        void onRelay();

        /**
         * Called by the Forward menu entry.
         */
        void onShare(ChatMessage chatMessage);

        /**
         * Called on every long press outside multi-select mode, before the popup menu is built.
         */
        void onLongPress(ChatMessage chatMessage);

        /**
         * Called for a tap on someone else's avatar; the default is empty, so such taps do nothing
         * unless a listener overrides it.
         */
        default void onAvatarClick(View view, String userId) {
        }

        /**
         * Called when the sender name above a room member's bubble is tapped; empty by default.
         */
        default void onUserNameClick(String userId) {
        }

        default void onUserNameClick(View view, String userId) {
        }

        default void onUserIdClick(String userId) {
        }
    }

    /** A link of a rich-text message (title, picture, page). */
    public static class LinkItem {
        /**
         * Filled from the JSON key of the same name by link; a missing key gives an empty string,
         * and content that is not JSON becomes the title of a single item.
         */
        public String title;
        public String img;
        public String url;
    }

    /**
     * Parts of a voice row handed to FileDownloadCallback and back to onFileReady; a file row
     * hands over one whose fields are both null.
     */
    public static class VoiceHolder {
        public TextView voiceText;
        public ProgressBar progressBar7;
    }

    /**
     * Handed to ImageDownloadCallback so that onImageReady can hide the progress layer and fill
     * the picture of the row that asked.
     */
    public static class ImageHolder {
        public ImageView imageView;
        public View progressLayout;
    }

    /**
     * Handed to VideoDownloadCallback so that onVideoReady can set up the player of the row that
     * asked.
     */
    public static class VideoHolder {
        public JVCideoPlayerStandardSecond videoPlayer;
    }

    /**
     * Item ids of the long-press menu, matched by the switch in showMenu.
     */
    private static final int MENU_COPY = 1, MENU_RELAY = 2, MENU_DELETE = 3, MENU_WITHDRAW = 4, MENU_MULTI = 5,
            MENU_TRANSLATE = 6;
    /**
     * A row gets a time line when its getTimeSend is more than this, 300, past the previous
     * message's.
     */
    private static final long TIME_GAP_SECONDS = 5 * 60;

    /**
     * The shown messages, oldest first; setData keeps the caller's list itself, so inserts and
     * replacements made here change that list too.
     */
    private List<ChatMessage> data = new ArrayList<>();
    private MessageEventListener listener;
    private ChatPresenter chatPresenter;
    private String toUserId;
    private boolean isGroup;
    private boolean multiSelectMode;
    /**
     * Packet ids of the checked messages; kept by id because every row, checkbox included, is
     * rebuilt on each redraw.
     */
    private final Set<String> selected = new HashSet<>();
    private ShareDeletePopupWindow bottomMultiWindow;
    /**
     * One adapter for the life of the view; its rows come from buildRow.
     */
    private final ChatContentAdapter adapter = new ChatContentAdapter();
    /**
     * Screen density, read once in the constructor and used by dp.
     */
    private final float density;

    public ChatContentView(Context context) {
        this(context, null);
    }

    public ChatContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // No divider or press highlight, since each row draws its own bubbles;
        // TRANSCRIPT_MODE_NORMAL lets the list follow new rows only while its end is already in
        // view.
        setDivider(null);
        setSelector(android.R.color.transparent);
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
        setAdapter(adapter);
    }

    /**
     * The peer's or room's id; it forms the read-display setting key and is used for room
     * receipts, the read count, the read list and the picture preview.
     */
    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public void setData(List<ChatMessage> messages) {
        // A null list becomes an empty one so the adapter can always read data.size().
        this.data = messages == null ? new ArrayList<>() : messages;
        adapter.notifyDataSetChanged();
    }

    /** Adds to the shown list any of these messages it does not hold yet, in time order. */
    public void setChatMessageList(List<ChatMessage> messages) {
        // Passing the shown list itself changes nothing, since each of its ids is already held.
        if (messages == null || messages == data) {
            return;
        }
        // Gathering the shown ids first lets duplicates be skipped, including repeats inside
        // messages, because a second add of the same id returns false.
        Set<String> ids = new HashSet<>();
        for (ChatMessage m : data) {
            ids.add(m.getPacketId());
        }
        boolean changed = false;
        for (ChatMessage m : messages) {
            if (m != null && ids.add(m.getPacketId())) {
                // Walks back from the end past every message later than m; e.g. times 100, 200,
                // 300 and a new 250 stop at i = 2 and insert between 200 and 300. An equal time is
                // placed after the existing ones because the test is strictly greater.
                int i = data.size();
                while (i > 0 && data.get(i - 1).getTimeSend() > m.getTimeSend()) {
                    i--;
                }
                data.add(i, m);
                changed = true;
            }
        }
        // The list is redrawn only when something was inserted.
        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMessageEventListener(MessageEventListener listener) {
        this.listener = listener;
    }

    /**
     * Used only by openRedPacket, which does nothing while it is unset.
     */
    public void setChatPresenter(ChatPresenter chatPresenter) {
        this.chatPresenter = chatPresenter;
    }

    /**
     * Redraws because a room shows sender names and read counts and sends receipts to the room id.
     */
    public void set_is_group(boolean isGroup) {
        this.isGroup = isGroup;
        adapter.notifyDataSetChanged();
    }

    /**
     * The window is only dismissed here, when multi-select is switched off.
     */
    public void setBottomMultiWindow(ShareDeletePopupWindow window) {
        this.bottomMultiWindow = window;
    }

    public ChatContentAdapter getChatContentAdapter() {
        return adapter;
    }

    /**
     * Switching off also forgets every check and closes the bottom window; switching on keeps any
     * ids already held.
     */
    public void setMultiSelectMode(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
        if (!multiSelectMode) {
            selected.clear();
            if (bottomMultiWindow != null && bottomMultiWindow.isShowing()) {
                bottomMultiWindow.dismiss();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unchecks everything but stays in multi-select mode.
     */
    public void clearSelection() {
        selected.clear();
        adapter.notifyDataSetChanged();
    }

    /** The checked messages, in list order. */
    public List<ChatMessage> getSelectedPositionList() {
        // Walking data rather than the id set gives list order and leaves out ids whose message is
        // no longer shown.
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage m : data) {
            if (selected.contains(m.getPacketId())) {
                list.add(m);
            }
        }
        return list;
    }

    /** Redraws the list; with scrollToBottom the newest message comes into view. */
    public void refresh(boolean scrollToBottom) {
        adapter.notifyDataSetChanged();
        if (scrollToBottom) {
            // Posted so the selection runs after the list has taken up the new count.
            post(() -> setSelection(getCount() - 1));
        }
    }

    public void refreshList(boolean scrollToBottom) {
        refresh(scrollToBottom);
    }

    public void notifyDataSetChanged(boolean scrollToBottom) {
        refresh(scrollToBottom);
    }

    /** Redraws after addedCount older messages were put in front, keeping the shown ones in place. */
    public void refreshKeepPosition(int addedCount) {
        // Remembers the first shown position and how far its row is pushed off the top, so after
        // the insert the same row sits at the same pixel offset; e.g. position 3 at -20 with 10
        // messages added gives setSelectionFromTop(13, -20).
        int first = getFirstVisiblePosition();
        View top = getChildAt(0);
        int offset = top == null ? 0 : top.getTop();
        adapter.notifyDataSetChanged();
        setSelectionFromTop(first + addedCount, offset);
    }

    /** Asks the server to open a red packet received in this chat (answered through the presenter). */
    public void openRedPacket(ChatMessage message) {
        // Nothing is sent without a presenter, a message or its object id, which is the only
        // request parameter.
        if (chatPresenter == null || message == null || TextUtils.isEmpty(message.getObjectId())) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("id", message.getObjectId());
        // The message's content and file path travel with the request as a two-element array.
        chatPresenter.loadRedPacket(params, new String[]{message.getContent(), message.getFilePath()});
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a gesture notifies, once per touch, and the event is still passed on
        // so rows and the pull-down keep working.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTouched();
        }
        return super.dispatchTouchEvent(ev);
    }

    private int dp(float v) {
        // Rounds to the nearest pixel; at density 1.5, 7 dp is 10.5 plus 0.5, which truncates to
        // 11 pixels.
        return (int) (v * density + 0.5f);
    }

    private static String label(String key, String fallback) {
        // Falls back to the given text when the lookup gives nothing or gives back the key itself.
        String s = InternationalizationHelper.getString(key);
        return TextUtils.isEmpty(s) || key.equals(s) ? fallback : s;
    }

    private static boolean isNotice(int type) {
        // These types are drawn as a centred grey line with no avatar, bubble, menu or receipt.
        return type == 10 || type == 26 || type == 27 || (type >= 200 && type < 300);
    }

    private static boolean isCall(int type) {
        // Types 100 to 139 are drawn as a phone bubble whose tap goes to onMessageOpened.
        return type >= 100 && type < 140;
    }

    private static boolean hasLocalFile(ChatMessage m) {
        // True only for a non-empty path naming an existing regular file, so a stored path whose
        // file is gone counts as not downloaded.
        return !TextUtils.isEmpty(m.getFilePath()) && new File(m.getFilePath()).isFile();
    }

    /** Adapter of the list; also receives the finished downloads of its rows. */
    public class ChatContentAdapter extends BaseAdapter implements DownloadCallbackBase.DownloadResultListener {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when older messages are inserted in front.
            return position;
        }

        /** Puts the changed message (same packet id) in place of the shown one and redraws. */
        public void updateMessage(ChatMessage message, ChatContentView view) {
            // Matches the same object or the same packet id and replaces only the first match;
            // when nothing matches, the list is still redrawn unchanged.
            if (message == null) {
                return;
            }
            for (int i = 0; i < data.size(); i++) {
                ChatMessage m = data.get(i);
                if (m == message || TextUtils.equals(m.getPacketId(), message.getPacketId())) {
                    if (m != message) {
                        data.set(i, message);
                    }
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // rows differ a lot by type, so each is built fresh
            return buildRow(position, data.get(position));
        }

        @Override
        public void onImageReady(Object obj, ChatMessage message, String path) {
            // Storing the path first means the next rebuild of this row finds the local file
            // through hasLocalFile and does not download again.
            message.setFilePath(path);
            // Only a holder of the expected kind is filled here; otherwise just the path is stored
            // and a later redraw shows the picture.
            if (obj instanceof ImageHolder) {
                ImageHolder holder = (ImageHolder) obj;
                holder.progressLayout.setVisibility(View.GONE);
                Glide.with(getContext()).load(new File(path)).into(holder.imageView);
            }
        }

        @Override
        public void onVideoReady(Object obj, String path, ChatMessage message) {
            message.setFilePath(path);
            // Also called directly by buildBubble for a video already on disk, so both cases set
            // up the player and thumbnail the same way.
            if (obj instanceof VideoHolder && ((VideoHolder) obj).videoPlayer != null) {
                JVCideoPlayerStandardSecond player = ((VideoHolder) obj).videoPlayer;
                player.setUp(path, 0, "");
                ImageLoader.getInstance().loadVideoThumbnail(path, player.thumbImageView);
            }
        }

        @Override
        public void onFileReady(Object obj, int position, ChatMessage message, String path) {
            message.setFilePath(path);
            // The null check matters because file rows hand over a VoiceHolder with no views.
            if (obj instanceof VoiceHolder && ((VoiceHolder) obj).progressBar7 != null) {
                ((VoiceHolder) obj).progressBar7.setVisibility(View.GONE);
            }
            // Type 9 is the file row, which opens the file at once; any other type reaching here
            // is played as sound.
            if (message.getType() == 9) {
                openFile(path);
            } else {
                playVoice(message, obj instanceof VoiceHolder ? (VoiceHolder) obj : null);
            }
        }
    }

    /**
     * Builds a whole row: an optional time line, then either a notice or the avatar, name, bubble,
     * state marker and read count, mirrored for own messages. Building it can also send a read
     * receipt for an unread received message.
     */
    private View buildRow(int position, final ChatMessage message) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(10), dp(6), dp(10), dp(6));

        long prev = position > 0 ? data.get(position - 1).getTimeSend() : 0;
        // The first row always gets a time; later rows only after a gap above TIME_GAP_SECONDS,
        // e.g. 1000 then 1301 shows one, 1000 then 1300 does not.
        if (position == 0 || message.getTimeSend() - prev > TIME_GAP_SECONDS) {
            TextView time = new TextView(context);
            time.setText(TimeUtil.formatTime(context, message.getTimeSend()));
            time.setTextSize(11);
            time.setTextColor(0xFF999999);
            time.setGravity(Gravity.CENTER);
            time.setPadding(0, 0, 0, dp(6));
            row.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int type = message.getType();
        if (isNotice(type)) {
            TextView notice = new TextView(context);
            notice.setText(message.getContent());
            notice.setTextSize(12);
            notice.setTextColor(0xFF888888);
            notice.setGravity(Gravity.CENTER);
            row.addView(notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }

        final boolean mine = message.isMySend();
        // A room's read receipts and counts are kept where the room shows who read.
        final boolean showRead = isGroup && SharedPrefsUtils.getBoolean(context, "SHOW_READ" + toUserId, false);
        // A receipt goes out for a received message with a packet id that is not yet marked,
        // always in a one-to-one chat and in a room only when its read display is on;
        // sendReadReceipt sets the flag, so redraws of the same message object do not repeat it.
        if (!mine && (!isGroup || showRead) && !message.isSendRead() && !TextUtils.isEmpty(message.getPacketId())) {
            sendReadReceipt(message);
        }
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(mine ? Gravity.END : Gravity.START);

        // The box only shows the state; a click on the whole row flips it, and the redraw that
        // follows rebuilds this box.
        if (multiSelectMode) {
            CheckBox check = new CheckBox(context);
            check.setChecked(selected.contains(message.getPacketId()));
            check.setClickable(false);
            line.addView(check);
            row.setOnClickListener(v -> toggleSelected(message));
        }

        ImageView avatar = new ImageView(context);
        // Own rows show the logged-in user's avatar, others the sender's.
        String avatarUser = mine ? MyApplication.getApp().getUserId() : message.getFromUserId();
        ImageLoader.getInstance().displayAvatar(avatarUser, avatar, false);
        avatar.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (mine) {
                listener.onMyAvatarClick(v);
            } else {
                listener.onAvatarClick(v, message.getFromUserId());
            }
        });
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(40), dp(40));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(mine ? Gravity.END : Gravity.START);
        column.setPadding(dp(8), 0, dp(8), 0);
        // Names appear only above others' messages in a room.
        if (isGroup && !mine) {
            TextView name = new TextView(context);
            name.setText(message.getFromUserName());
            name.setTextSize(11);
            name.setTextColor(0xFF999999);
            name.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onUserNameClick(message.getFromUserId());
                }
            });
            column.addView(name);
        }
        LinearLayout bubbleRow = new LinearLayout(context);
        bubbleRow.setOrientation(LinearLayout.HORIZONTAL);
        bubbleRow.setGravity(Gravity.CENTER_VERTICAL | (mine ? Gravity.END : Gravity.START));
        View bubble = buildBubble(position, message, mine);
        // A long press opens the menu, or in multi-select mode flips the check; returning true
        // marks it handled so no click follows.
        bubble.setOnLongClickListener(v -> {
            showMenu(v, message);
            return true;
        });
        View state = buildState(message);
        // The sending or failed marker is placed on the inner side, left of an own bubble.
        if (mine && state != null) {
            bubbleRow.addView(state);
        }
        bubbleRow.addView(bubble);
        if (!mine && state != null) {
            bubbleRow.addView(state);
        }
        column.addView(bubbleRow);
        // Own room messages show how many have read them, counted in the local database; a tap
        // opens the read list for this packet id and room.
        if (mine && showRead) {
            TextView read = new TextView(context);
            read.setText(label("JX_Read", "Read") + " " + ChatMessageDao.getInstance()
                    .countReadList(MyApplication.getApp().getUserId(), toUserId, message.getPacketId()));
            read.setTextSize(11);
            read.setTextColor(0xFF999999);
            read.setOnClickListener(v -> context.startActivity(new Intent(context, RoomReadListActivity.class)
                    .putExtra("packetId", message.getPacketId()).putExtra("roomId", toUserId)));
            column.addView(read);
        }
        // Zero width with weight 1 lets the column take all the space the avatar leaves, so its
        // gravity can push the bubble to either edge.
        LinearLayout.LayoutParams columnLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // Own rows put the avatar on the right, others on the left.
        if (mine) {
            line.addView(column, columnLp);
            line.addView(avatar, avatarLp);
        } else {
            line.addView(avatar, avatarLp);
            line.addView(column, columnLp);
        }
        row.addView(line);
        return row;
    }

    /**
     * Returns a spinner while an own message is sending, a tappable red dot when it failed, and
     * null for other states and for received messages.
     */
    private View buildState(final ChatMessage message) {
        if (!message.isMySend()) {
            return null;
        }
        if (message.getMessageState() == ChatMessage.STATE_SENDING) {
            ProgressBar sending = new ProgressBar(getContext());
            sending.setLayoutParams(new LinearLayout.LayoutParams(dp(18), dp(18)));
            return sending;
        }
        if (message.getMessageState() == ChatMessage.STATE_FAILED) {
            TextView failed = new TextView(getContext());
            failed.setText("!");
            failed.setTextColor(Color.WHITE);
            failed.setGravity(Gravity.CENTER);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFE53935);
            failed.setBackground(dot);
            failed.setLayoutParams(new LinearLayout.LayoutParams(dp(18), dp(18)));
            failed.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMessageResend(message);
                }
            });
            return failed;
        }
        return null;
    }

    private GradientDrawable bubbleBackground(boolean mine) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(6));
        bg.setColor(mine ? 0xFF9EEA6A : 0xFFFFFFFF);
        return bg;
    }

    /**
     * Text bubbles are capped at three fifths of the screen width so long text wraps instead of
     * pushing the avatar away.
     */
    private TextView bubbleText(CharSequence text, boolean mine) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(15);
        tv.setTextColor(0xFF222222);
        tv.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 3 / 5);
        tv.setPadding(dp(10), dp(8), dp(10), dp(8));
        tv.setBackground(bubbleBackground(mine));
        return tv;
    }

    /**
     * Chooses the bubble by message type; media bubbles show a local file when hasLocalFile finds
     * one and otherwise pass the content URL to the image loader with a download callback that
     * reports back to the adapter.
     */
    private View buildBubble(final int position, final ChatMessage message, boolean mine) {
        Context context = getContext();
        int type = message.getType();
        switch (type) {
            case 2:
            case 5: {
                FrameLayout frame = new FrameLayout(context);
                final ImageHolder holder = new ImageHolder();
                holder.imageView = new ImageView(context);
                holder.imageView.setAdjustViewBounds(true);
                holder.imageView.setMaxWidth(dp(150));
                holder.imageView.setMaxHeight(dp(200));
                frame.addView(holder.imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                FrameLayout progress = new FrameLayout(context);
                progress.addView(new ProgressBar(context), new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
                // The progress layer starts hidden; onImageReady hides it once the picture is on
                // disk.
                progress.setVisibility(View.GONE);
                frame.addView(progress, new FrameLayout.LayoutParams(dp(100), dp(100)));
                holder.progressLayout = progress;
                // A picture already on disk loads from the file; otherwise the URL is loaded with
                // a callback that hands this holder to onImageReady.
                if (hasLocalFile(message)) {
                    Glide.with(context).load(new File(message.getFilePath())).into(holder.imageView);
                } else if (!TextUtils.isEmpty(message.getContent())) {
                    com.britevio.eccalc.ichat.imageloader.ImageLoader.getInstance().displayImage(message.getContent(),
                            holder.imageView, new ImageDownloadCallback(adapter, holder, message));
                }
                frame.setOnClickListener(v -> showPicture(message));
                return frame;
            }
            case 3: {
                final VoiceHolder holder = new VoiceHolder();
                LinearLayout voice = new LinearLayout(context);
                voice.setGravity(Gravity.CENTER_VERTICAL);
                voice.setBackground(bubbleBackground(mine));
                voice.setPadding(dp(10), dp(8), dp(10), dp(8));
                holder.voiceText = new TextView(context);
                // The marker follows the audio manager: a square while this file is the one
                // playing, otherwise a triangle; playVoice redraws the list whenever that changes.
                boolean playing = message.getFilePath() != null
                        && message.getFilePath().equals(AudioPlayerManager.getInstance().getPlayingPath());
                holder.voiceText.setText((playing ? "■ " : "▶ ") + message.getTimeLen() + "\"");
                // Width grows 4 dp per unit of length from 60 dp and stops at 180 dp; a length of
                // 10 gives 100 dp, 30 or more gives 180 dp.
                holder.voiceText.setMinWidth(dp(60 + Math.min(120, message.getTimeLen() * 4)));
                if (!TextUtils.isEmpty(message.getTargetText())) {
                    // a translated voice: the words said and their translation
                    holder.voiceText.append("\n" + message.getOriginalText() + "\n—\n" + message.getTargetText());
                }
                voice.addView(holder.voiceText);
                holder.progressBar7 = new ProgressBar(context);
                holder.progressBar7.setVisibility(View.GONE);
                voice.addView(holder.progressBar7, new LinearLayout.LayoutParams(dp(16), dp(16)));
                // The first tap downloads through FileDownloadCallback, whose onFileReady starts
                // playing; later taps play the stored file.
                voice.setOnClickListener(v -> {
                    if (hasLocalFile(message)) {
                        playVoice(message, holder);
                    } else if (!TextUtils.isEmpty(message.getContent())) {
                        com.britevio.eccalc.ichat.imageloader.ImageLoader.getInstance().displayImage(message.getContent(),
                                v, new FileDownloadCallback(adapter, message, position, holder));
                    }
                });
                return voice;
            }
            case 6: {
                final VideoHolder holder = new VideoHolder();
                holder.videoPlayer = new JVCideoPlayerStandardSecond(context);
                holder.videoPlayer.setLayoutParams(new LinearLayout.LayoutParams(dp(160), dp(120)));
                // A file already on disk skips the download and goes through the same onVideoReady
                // as a finished one.
                if (hasLocalFile(message)) {
                    adapter.onVideoReady(holder, message.getFilePath(), message);
                } else if (!TextUtils.isEmpty(message.getContent())) {
                    com.britevio.eccalc.ichat.imageloader.ImageLoader.getInstance().displayImage(message.getContent(),
                            holder.videoPlayer, new VideoDownloadCallback(adapter, message, holder));
                }
                return holder.videoPlayer;
            }
            case 4: {
                TextView tv = bubbleText("📍 " + message.getObjectId(), mine);
                // Builds a geo URI from the two coordinates, e.g. 1.5 and 2.5 give
                // geo:1.5,2.5?q=1.5,2.5.
                tv.setOnClickListener(v -> openUri(Uri.parse("geo:" + message.getLocation_x() + "," + message.getLocation_y()
                        + "?q=" + message.getLocation_x() + "," + message.getLocation_y())));
                return tv;
            }
            case 8: {
                TextView tv = bubbleText("👤 " + message.getContent(), mine);
                tv.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), BasicInfoActivity.class);
                    intent.putExtra("userId", message.getObjectId());
                    getContext().startActivity(intent);
                });
                return tv;
            }
            case 9: {
                // The shown name comes from the local file, else the last segment of the content
                // URL, else an empty string.
                String name = !TextUtils.isEmpty(message.getFilePath()) ? new File(message.getFilePath()).getName()
                        : message.getContent() == null ? "" : Uri.parse(message.getContent()).getLastPathSegment();
                TextView tv = bubbleText("📄 " + name + "  " + sizeText(message.getFileSize()), mine);
                // An empty holder only satisfies FileDownloadCallback; onFileReady finds its
                // progress bar null and opens the file.
                final VoiceHolder holder = new VoiceHolder();
                tv.setOnClickListener(v -> {
                    if (hasLocalFile(message)) {
                        openFile(message.getFilePath());
                    } else if (!TextUtils.isEmpty(message.getContent())) {
                        com.britevio.eccalc.ichat.imageloader.ImageLoader.getInstance().displayImage(message.getContent(),
                                v, new FileDownloadCallback(adapter, message, position, holder));
                    }
                });
                return tv;
            }
            case 28: {
                TextView tv = bubbleText("🧧 " + message.getContent(), mine);
                // The background colour depends only on whether the file size field equals 1.
                tv.setBackgroundColor(message.getFileSize() == 1 ? 0xFFFA9D3B : 0xFFFBD3A6);
                tv.setOnClickListener(v -> openRedPacket(message));
                return tv;
            }
            case 82: {
                // Each link's row is taken from RichTextListAdapter, built fresh with a null
                // convertView, and added straight into a vertical layout, so every link shows
                // inside one bubble.
                List<LinkItem> items = parseLinks(message.getContent());
                LinearLayout links = new LinearLayout(context);
                links.setOrientation(LinearLayout.VERTICAL);
                links.setBackground(bubbleBackground(mine));
                RichTextListAdapter rich = new RichTextListAdapter(context, items);
                for (int i = 0; i < rich.getCount(); i++) {
                    links.addView(rich.getView(i, null, links));
                }
                links.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 3 / 5,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return links;
            }
            default: {
                if (isCall(type)) {
                    // Call rows show the phone sign alone when there is no content.
                    String text = TextUtils.isEmpty(message.getContent()) ? "📞" : "📞 " + message.getContent();
                    TextView tv = bubbleText(text, mine);
                    tv.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onMessageOpened(type, message);
                        }
                    });
                    return tv;
                }
                // Plain text and any type not handled above end up here and show the content.
                CharSequence text = message.getContent();
                if (!TextUtils.isEmpty(message.getTargetText())) {
                    // a translated recording (type 30) shows the words said, a translated text itself
                    text = (type == 30 ? message.getOriginalText() : message.getContent()) + "\n—\n" + message.getTargetText();
                }
                TextView tv = bubbleText(text, mine);
                if (hasLocalFile(message)) {
                    // a translated message may carry its spoken translation
                    tv.setOnClickListener(v -> playVoice(message, null));
                }
                return tv;
            }
        }
    }

    /**
     * Content starting with '[' is read as a JSON array of links, anything else as one JSON
     * object; empty content gives no links, and content that fails to parse gives one link titled
     * with the raw text.
     */
    private List<LinkItem> parseLinks(String content) {
        List<LinkItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            return items;
        }
        try {
            String trimmed = content.trim();
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    items.add(link(array.getJSONObject(i)));
                }
            } else {
                items.add(link(new JSONObject(trimmed)));
            }
        } catch (JSONException e) {
            LinkItem item = new LinkItem();
            item.title = content;
            items.add(item);
        }
        return items;
    }

    private static LinkItem link(JSONObject json) {
        LinkItem item = new LinkItem();
        item.title = json.optString("title");
        item.img = json.optString("img");
        item.url = json.optString("url");
        return item;
    }

    /**
     * Zero or negative sizes show nothing; 500 gives 500B, 1536 gives 1KB because KB uses whole
     * division, and 3145728 gives 3.0MB.
     */
    private static String sizeText(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + "KB";
        }
        return String.format(java.util.Locale.US, "%.1fMB", bytes / 1048576f);
    }

    /**
     * A friend's or a room member's message on screen is read: the core service sends the receipt
     * ("Read") to the friend or into the room, once.
     */
    private void sendReadReceipt(ChatMessage message) {
        // Marked first, then stored in the database, then broadcast; the flag is what buildRow
        // checks to avoid a second receipt.
        message.setSendRead(true);
        String ownerId = MyApplication.getApp().getUserId();
        // In a room the receipt is addressed to the room id, otherwise to the sender.
        String peerId = isGroup ? toUserId : message.getFromUserId();
        ChatMessageDao.getInstance().updateMessageRead(ownerId, peerId, message.getPacketId());
        Intent read = new Intent("Read");
        // The broadcast is limited to this app's own package.
        read.setPackage(getContext().getPackageName());
        read.putExtra("packetId", message.getPacketId());
        read.putExtra("friendId", peerId);
        read.putExtra("isGroup", isGroup);
        read.putExtra("fromUserName", MyApplication.getApp().getLoginUser().getNickName());
        getContext().sendBroadcast(read);
    }

    private void toggleSelected(ChatMessage message) {
        // remove returns false when the id was not checked, in which case it is added, so one call
        // flips the state.
        if (!selected.remove(message.getPacketId())) {
            selected.add(message.getPacketId());
        }
        adapter.notifyDataSetChanged();
    }

    private void playVoice(final ChatMessage message, final VoiceHolder holder) {
        // The manager toggles playback of this path; its callback redraws the list so each voice
        // row's play or stop marker is worked out again.
        AudioPlayerManager.getInstance().toggle(message.getFilePath(), (path, playing) -> adapter.notifyDataSetChanged());
    }

    /** Opens the chat's pictures (of this one's type) in the preview, at the one tapped. */
    private void showPicture(ChatMessage message) {
        // Collects every message of the same type that has a URL, taking the content URL or, when
        // content is empty, the local file as a file URI.
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> msgIds = new ArrayList<>();
        int position = 0;
        for (ChatMessage m : data) {
            String url = TextUtils.isEmpty(m.getContent()) && hasLocalFile(m) ? Uri.fromFile(new File(m.getFilePath())).toString() : m.getContent();
            if (m.getType() == message.getType() && !TextUtils.isEmpty(url)) {
                // The tapped one's index among the collected pictures becomes the start position;
                // e.g. if it is the third collected, position is 2.
                if (m == message) {
                    position = images.size();
                }
                images.add(url);
                msgIds.add(m.getPacketId());
            }
        }
        if (images.isEmpty()) {
            return;
        }
        getContext().startActivity(new Intent(getContext(), com.britevio.eccalc.ichat.ui.tool.MultiImagePreviewActivity.class)
                .putStringArrayListExtra("images", images).putStringArrayListExtra("msg_id", msgIds)
                .putExtra("position", position).putExtra("friend_user_id", toUserId));
    }

    private void openFile(String path) {
        File file = new File(path);
        Uri uri;
        try {
            // A FileProvider URI is tried first; a path outside the provider's roots throws
            // IllegalArgumentException and falls back to a plain file URI.
            uri = FileProvider.getUriForFile(getContext(), "com.britevio.eccalc.ichat.fileProvider", file);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(file);
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to open it, the full path is shown instead.
            android.widget.Toast.makeText(getContext(), file.getAbsolutePath(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void openUri(Uri uri) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // no map application
        }
    }

    private void showMenu(View anchor, final ChatMessage message) {
        // In multi-select mode a long press only flips this message's check.
        if (multiSelectMode) {
            toggleSelected(message);
            return;
        }
        if (listener != null) {
            listener.onLongPress(message);
        }
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        Menu menu = popup.getMenu();
        int type = message.getType();
        // Copy is offered for types 1, 30 and 1916 and copies the content field.
        if (type == 1 || type == 30 || type == 1916) {
            menu.add(0, MENU_COPY, 0, label("JX_Copy", "Copy"));
        }
        // Translate is offered only in one-to-one chats, for types 1 and 3.
        if (!isGroup && (type == 1 || type == 3)) {
            menu.add(0, MENU_TRANSLATE, 0, label("LANG_TRANSLATE", "Translate"));
        }
        menu.add(0, MENU_RELAY, 1, label("JX_Relay", "Forward"));
        menu.add(0, MENU_DELETE, 2, label("JX_Delete", "Delete"));
        // Withdraw appears only for own messages sent successfully, and goes to onMenuAction with
        // 1.
        if (message.isMySend() && message.getMessageState() == ChatMessage.STATE_SUCCESS) {
            menu.add(0, MENU_WITHDRAW, 3, label("JX_Withdraw", "Withdraw"));
        }
        menu.add(0, MENU_MULTI, 4, label("JX_Multiselect", "Select"));
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_COPY:
                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("message", message.getContent()));
                    }
                    break;
                case MENU_TRANSLATE:
                    getContext().startActivity(new Intent(getContext(), LangSelectListActivity.class)
                            .putExtra(IntentKeys.removeMessagePositionKey, data.indexOf(message)).putExtra("translatetype", type));
                    break;
                case MENU_RELAY:
                    if (listener != null) {
                        listener.onShare(message);
                    }
                    break;
                case MENU_DELETE:
                    if (listener != null) {
                        listener.onMessageDelete(message);
                    }
                    break;
                case MENU_WITHDRAW:
                    if (listener != null) {
                        listener.onMenuAction(message, 1);
                    }
                    break;
                case MENU_MULTI:
                    // Enters the mode, then flips the pressed message's check so it starts
                    // selected, and only then tells the listener.
                    setMultiSelectMode(true);
                    toggleSelected(message);
                    if (listener != null) {
                        listener.onMultiSelectStart();
                    }
                    break;
                default:
                    // Unknown item ids are reported as not handled.
                    return false;
            }
            return true;
        });
        popup.show();
    }
}
