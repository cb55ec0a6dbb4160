/*
 * Shows a list of collected items, each row with a name, the source nickname, a time, delete and
 * relay actions, and media content picked from the item's body type: text, image, voice, video or
 * file. getView turns the body type into a view-type code and inflates one shared row layout. It
 * adds a type-specific content layout into the row's media frame and caches the holder and the
 * type on the view's tags. Each type branch sets the shared displayText field, and getView then
 * writes it into nameView. Voice playback state is shared across rows through playingMessageId and
 * playingHolder, which toggleVoice sets and the AudioPlayer listener clears on stop or completion.
 */
package com.britevio.eccalc.ichat.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.circle.PublicMessage;
import com.britevio.eccalc.ichat.bean.collection.Collectiion;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.callback.AudioPlayer;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.collection.PreviewTextActivity;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;
import com.britevio.eccalc.ichat.ui.tool.SingleImagePreviewActivity;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.TextFormatUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.MessageDialog;

import fm.jiecao.jcvideoplayer_lib.JVCideoPlayerStandardSecond;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * 朋友收藏展示列表Adapter
 */
public class CollectionListAdapter extends BaseListAdapter {

    /**
     * The rows are read from this list; the same list is also handed to the base adapter, and
     * setPublicMessages replaces it in both places.
     */
    private List<PublicMessage> messages;
    private Context context;
    /**
     * Name text for the row currently being bound; each type branch in getView assigns it before
     * nameView is set at the end of that call.
     */
    private String displayText;
    /**
     * Id of the message whose audio is playing, or null when nothing plays; bindVoice compares it
     * so a recycled voice row shows the pause icon only for the playing item.
     */
    private String playingMessageId = null;
    private AudioPlayer audioPlayer;
    /**
     * Holder whose play button currently shows the pause icon, kept so the icon can be reset when
     * playback stops or another item starts.
     */
    private ItemViewHolder playingHolder;
    /**
     * 是否显示删除和转发
     */
    private boolean showActions = true;
    /**
     * Parallel list read by relay and trimmed by delete, both at the same index as messages, so
     * the two lists must line up entry for entry.
     */
    private List<ChatMessage> chatMessages;

    /**
     * The listener reacts only to stop and completion; start, progress, pause and resume leave the
     * row state as toggleVoice set it.
     */
    public CollectionListAdapter(Context context, List messages) {
        super(context, messages);
        this.messages = messages;
        this.context = context;
        this.audioPlayer = new AudioPlayer();
        this.audioPlayer.setListener(new AudioPlayer.AudioPlayerListener() {
            @Override
            public void onPlayStart() {

            }

            @Override
            public void onPlayProgress(int playTime) {

            }

            @Override
            public void onPlayPause() {

            }

            @Override
            public void onPlayStop() {
                // Clearing the id and resetting the last holder's icon makes the row show play
                // again; dropping the holder keeps a later stop from touching a view that has
                // since been recycled.
                playingMessageId = null;
                if (playingHolder != null) {
                    updatePlayIcon(false, playingHolder);
                }
                playingHolder = null;
            }

            @Override
            public void onPlayComplete() {
                // Completion is handled exactly like an explicit stop.
                playingMessageId = null;
                if (playingHolder != null) {
                    updatePlayIcon(false, playingHolder);
                }
                playingHolder = null;
            }

            @Override
            public void onPlayResume() {

            }
        });
    }


    /**
     * Must be set before relay or delete is used, because both index into this list by row
     * position.
     */
    public void setChatMessages(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    /**
     * Call before rows are bound; getView only hides delete and relay when this is false and never
     * makes them visible again, and the text click listener is attached only when it is true.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    /** Shows this list of collected items from now on. */
    public void setPublicMessages(List<PublicMessage> publicMessages) {
        // Both the local field and the base adapter's data (through setData) take the new list, so
        // row lookups and the base adapter read the same items.
        this.messages = publicMessages;
        setData(publicMessages);
    }

    /**
     * Maps the body type to the view-type codes used as switch labels in getView: no body or type
     * 1 gives 0 (text), 2 gives 2 (image), 3 gives 6 (voice), 4 gives 8 (video), 5 gives 10
     * (file), and any other type falls back to 0. For example, a body of type 3 returns 6, which
     * getView builds with a VoiceViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        PublicMessage.Body body = this.messages.get(position).getBody();
        if (body == null) {
            return 0;
        }
        if (body.getType() == 1) {
            return 0;
        }
        if (body.getType() == 2) {
            return 2;
        }
        if (body.getType() == 3) {
            return 6;
        }
        if (body.getType() == 4) {
            return 8;
        }
        if (body.getType() == 5) {
            return 10;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The type is worked out first because it decides whether the recycled view can be reused.
        int type = getItemViewType(position);

        final PublicMessage message = messages.get(position);
        // A null item returns convertView unchanged, which may itself be null.
        if (message == null) {
            return convertView;
        }
        ItemViewHolder holder;
        // A recycled view is reused only when its cached type tag matches; otherwise a fresh row
        // is inflated, because the holder subclass and the content layout differ per type.
        if (convertView == null || (((Integer) convertView.getTag(R.id.tag_key_list_item_type)).intValue() != type)) {
            // Every type shares this row layout; the type-specific content view built in the
            // switch is added into its media frame further down.
            convertView = mInflater.inflate(R.layout.send_collection_item_layout, null, false);
            View contentView = null;
            switch (type) {
                // Text rows have no content view and hide the media frame; mediaLayout is looked
                // up only here, so only text holders can take the detail click listener.
                case 0: {
                    holder = new ImageFileViewHolder();
                    holder.mediaLayout = (LinearLayout) convertView.findViewById(R.id.media_layout);
                    holder.mediaContent = (FrameLayout) convertView.findViewById(R.id.media_content_layout);
                    holder.mediaContent.setVisibility(View.GONE);
                }
                break;
                // Image rows and file rows (case 10) share this content layout and holder class
                // and differ only in how they are bound.
                case 2: {
                    ImageFileViewHolder coverHolder = new ImageFileViewHolder();
                    holder = coverHolder;
                    contentView = mInflater.inflate(R.layout.send_collection_imageandfile_layout, null);
                    coverHolder.image = (ImageView) contentView.findViewById(R.id.image_file_content_view);
                }
                break;
                case 10: {
                    ImageFileViewHolder coverHolder = new ImageFileViewHolder();
                    contentView = mInflater.inflate(R.layout.send_collection_imageandfile_layout, null);
                    coverHolder.image = (ImageView) contentView.findViewById(R.id.image_file_content_view);
                    holder = coverHolder;
                }
                break;
                case 6: {
                    VoiceViewHolder coverHolder = new VoiceViewHolder();
                    holder = coverHolder;
                    contentView = mInflater.inflate(R.layout.send_collection_voice_layout, null);
                    coverHolder.voiceContent = (ImageView) contentView.findViewById(R.id.voice_content_view);
                    coverHolder.voicePlay = (ImageView) contentView.findViewById(R.id.voice_play_view);
                }
                break;
                case 8: {
                    VideoViewHolder coverHolder = new VideoViewHolder();
                    holder = coverHolder;
                    contentView = mInflater.inflate(R.layout.send_collection_video_layout, null);
                    coverHolder.video = (JVCideoPlayerStandardSecond) contentView.findViewById(R.id.video_content_view);
                }
                break;

                default: {
                    holder = new ImageFileViewHolder();
                }
                break;
            }

            // These lookups run for every type after the switch, so each holder subclass gets the
            // common row views.
            holder.mediaContent = (FrameLayout) convertView.findViewById(R.id.media_content_layout);
            holder.nameView = (TextView) convertView.findViewById(R.id.collection_name);
            holder.fromView = (TextView) convertView.findViewById(R.id.collection_from);
            holder.dateView = (TextView) convertView.findViewById(R.id.collection_date);
            holder.deleteView = (TextView) convertView.findViewById(R.id.collection_delete_view);
            holder.relayView = (TextView) convertView.findViewById(R.id.collection_relay_view);
            // The content view is added once, when the row is inflated; reused rows keep the one
            // they already hold.
            if (contentView != null)
                holder.mediaContent.addView(contentView);

            // Both tags are needed: the type tag for the reuse check above and the holder tag for
            // fetching the holder on reuse.
            convertView.setTag(R.id.tag_key_list_item_type, Integer.valueOf(type));
            convertView.setTag(R.id.tag_key_list_item_view, holder);

        } else {

            holder = (ItemViewHolder) convertView.getTag(R.id.tag_key_list_item_view);
        }
        if (!showActions) {
            // 不显示转发和删除
            holder.deleteView.setVisibility(View.GONE);
            holder.relayView.setVisibility(View.GONE);
        }
        holder.fromView.setText(message.getNickName());

        // The stored time is narrowed to int before formatting.
        holder.dateView.setText(TimeUtil.getTimeText(context, (int) message.getTime()));
        holder.deleteView.setText(InternationalizationHelper.getString("JX_Delete"));
        holder.relayView.setText(InternationalizationHelper.getString("JX_Relay"));
        // Listeners are set again on every bind so they capture this row's current position rather
        // than the one the view was first built for.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(position);
            }
        });
        holder.relayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens InstantMessageActivity with the JSON of the chatMessages entry at this
                // position and chat_type "reply_collection", then finishes the host, so context
                // must be an Activity.
                Intent shareIntent = new Intent(context, InstantMessageActivity.class);
                shareIntent.putExtra("chatMessageStr", chatMessages.get(position)
                        .toJsonString(true));
                shareIntent.putExtra("chat_type", "reply_collection");
                context.startActivity(shareIntent);
                ((Activity) context).finish();
            }
        });
        switch (type) {
            case 0: {
                // Text rows show the body text as the name, or null when there is no body.
                displayText = message.getBody() == null ? null : message.getBody().getText();
                // 意图打开详情界面
                if (showActions) {
                    // The listener is attached only when actions are shown; a tap on an item with
                    // no text does nothing.
                    holder.mediaLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 跳转文本预览界面
                            if (message.getBody() == null || TextUtils.isEmpty(message.getBody().getText())) {
                                return;
                            }
                            openTextPreview(message.getBody().getText());
                        }
                    });
                }
            }
            break;
            case 2:
                bindImage(message, ((ImageFileViewHolder) holder).image);
                break;
            case 6:
                bindVoice(message, (VoiceViewHolder) holder);
                break;
            case 8:
                bindVideo(message, (VideoViewHolder) holder);
                break;
            case 10:
                // A true result means the file address is empty. The row is then returned right
                // after setting nameView.
                if (bindFileContent(convertView, message, (ImageFileViewHolder) holder)) {
                    holder.nameView.setText(displayText);
                    return convertView;
                }
                break;
            default:
                break;
        }
        // nameView is written after the type-specific binding because that binding is what sets
        // displayText.
        holder.nameView.setText(displayText);
        return convertView;
    }

    /**
     * 打开文本预览界面
     */
    private void openTextPreview(String content) {
        Intent detitail = new Intent(context, PreviewTextActivity.class);
        detitail.putExtra("content", content);
        context.startActivity(detitail);
    }


    /**
     * Uses the last path segment as the name, for example "files/report.pdf" gives "report.pdf".
     * The text after the last dot is lowercased: "pdf" picks the PDF icon, while "png" and "jpg"
     * load the file itself through Glide. An address with no dot leaves the image view unchanged.
     * Tapping the image copies the address. Returns true only when the address is empty, and in
     * that case no listener is set.
     */
    private boolean bindFileContent(View convertView, final PublicMessage message, ImageFileViewHolder imageFileHolder) {
        final String address = message.getBody().getAddress();
        // When there is no slash, lastIndexOf gives -1, so the substring starts at 0 and the whole
        // address is kept.
        displayText = address.substring(address.lastIndexOf("/") + 1, address.length());
        if (TextUtils.isEmpty(address)) {
            return true;
        }

        int idx = address.lastIndexOf(".");
        if (idx != -1) {
            // For example "a/B.JPG" becomes "jpg" and is loaded as an image, while "photo.jpeg"
            // goes to setFileTypeIcon and gets the fallback icon.
            String s = address.substring(idx + 1).toLowerCase();
            if (s.equals("png") || s.equals("jpg")) {
                // 异步加载图片
                Glide.with(context).load(address).into(imageFileHolder.image);
            } else {
                setFileTypeIcon(s, imageFileHolder.image);
            }
        }

        imageFileHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText(address);
            }
        });
        return false;
    }

    /**
     * Names the row after the first video's original URL. The thumbnail is loaded from that URL
     * with ".jpg" appended, for example "v/clip.mp4" gives "v/clip.mp4.jpg", or from the poster's
     * avatar when the URL is empty. The player is then set up with getFirstVideo, screen mode 0
     * and an empty title.
     */
    private void bindVideo(PublicMessage message, VideoViewHolder videoHolder) {
        String path = message.getBody().getVideos().get(0).getOriginalUrl();
        displayText = path.substring(path.lastIndexOf("/") + 1, path.length());
        if (TextUtils.isEmpty(path)) {
            Glide.with(context).load(ImageLoader.buildAvatarUrl(message.getUserId(), false))
                    .apply(new RequestOptions().placeholder(R.drawable.defaultpic)).into(videoHolder.video.thumbImageView);
        } else {
            Glide.with(context).load(path + ".jpg").apply(new RequestOptions().placeholder(R.drawable.defaultpic))
                    .into(videoHolder.video.thumbImageView);
        }
        videoHolder.video.setUp(message.getFirstVideo(), 0, "");
    }

    /**
     * Names the row after the first audio's URL and picks the pause or play icon from
     * playingMessageId, so recycled rows show the right state. The cover is the first image, or
     * the poster's avatar when there is none, and tapping the cover previews whichever of the two
     * was loaded.
     */
    private void bindVoice(PublicMessage message, final VoiceViewHolder holder) {
        String path = message.getBody().getAudios().get(0).getOriginalUrl();
        displayText = path.substring(path.lastIndexOf("/") + 1, path.length());
        if (playingMessageId != null && playingMessageId.equals(message.getMessageId())) {
            // 正在播放
            holder.voicePlay.setImageResource(R.drawable.feed_main_player_pause);
        } else {

            holder.voicePlay.setImageResource(R.drawable.feed_main_player_play);
        }
        // A final copy is needed so the anonymous click listener can capture it.
        final PublicMessage finalMessage = message;
        holder.voicePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVoice(holder, finalMessage);
            }
        });

        String imageUrl = message.getFirstImageOriginal();
        if (TextUtils.isEmpty(imageUrl)) {
            Glide.with(context).load(ImageLoader.buildAvatarUrl(message.getUserId(), false))
                    .apply(new RequestOptions().placeholder(R.drawable.defaultpic)).into(holder.voiceContent);

            holder.voiceContent.setOnClickListener(new ImagePreviewClickListener(ImageLoader.buildAvatarUrl(message.getUserId(), false)));
        }else{
            Glide.with(context).load(imageUrl).apply(new RequestOptions().placeholder(R.drawable.defaultpic))
                    .into(holder.voiceContent);

            holder.voiceContent.setOnClickListener(new ImagePreviewClickListener(imageUrl));
        }
    }

    /**
     * Names the row after the first image's URL; when that URL is empty the bitmap is cleared and
     * no click listener is set.
     */
    private void bindImage(PublicMessage message, ImageView imageView) {
        String imageUrl = message.getFirstImageOriginal();
        displayText = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());

        if (!TextUtils.isEmpty(imageUrl)) {

            Glide.with(context).load(imageUrl).apply(new RequestOptions().centerCrop().placeholder(R.drawable.defaultpic)).into(imageView);

            imageView.setOnClickListener(new ImagePreviewClickListener(imageUrl));
        } else {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * 设置图片预览点击事件
     */
    class ImagePreviewClickListener implements View.OnClickListener {

        /**
         * The URL is captured at bind time, so each click previews the image that this row loaded.
         */
        private String imageUri;

        public ImagePreviewClickListener(String imageUri) {
            this.imageUri = imageUri;
        }

        @Override
        public void onClick(View v) {
            // Opens SingleImagePreviewActivity with the URL under the "image_uri" extra.
            Intent intent = new Intent(context, SingleImagePreviewActivity.class);
            intent.putExtra("image_uri", imageUri);
            context.startActivity(intent);

        }
    }

    /**
     * 设置文件类型图标
     */
    private void setFileTypeIcon(String s, ImageView view) {
        // s is a lowercased extension without its dot, matched exactly; any extension not listed,
        // such as "pptx" or "7z", reaches the fallback icon at the end.
        if (s.equals("mp3")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_y);
            return;
        }
        if (s.equals("mp4") || s.equals("avi")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_v);
            return;
        }
        if (s.equals("xls") || s.equals("xlsx")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_x);
            return;
        }
        if (s.equals("doc") || s.equals("docx")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_w);
            return;
        }
        if (s.equals("ppt")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_p);
            return;
        }
        if (s.equals("pdf")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_f);
            return;
        }
        if (s.equals("apk")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_a);
            return;
        }
        if (s.equals("txt")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_t);
            return;
        }
        if (s.equals("rar") || s.equals("zip")) {
            view.setImageResource(R.drawable.ic_muc_flie_type_z);
            return;
        }
        view.setImageResource(R.drawable.ic_muc_flie_type_what);
    }

    /**
     * 提示删除收藏
     */
    public void confirmDelete(final int position) {
        // The item is read when the dialog opens, and the confirm action passes this same position
        // and item to deleteCollection; context must be an Activity for the dialog.
        final PublicMessage message = messages.get(position);
        if (message == null) {
            return;
        }
        DialogUtils.showConfirmCancelable((Activity) context,
                InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("Do_you_want_to_delete_this_collection"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteCollection(position, message);
                    }
                }, true);

    }

    /**
     * 删除收藏
     */
    private void deleteCollection(final int position, PublicMessage message) {
        // The request carries the login access token, looked up by the application's cacheKey, and
        // the item's emojiId, which identifies the collection entry to delete.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("emojiId", message.getEmojiId());

        // Cancelling the progress dialog only dismisses it; the request below still runs and its
        // callbacks still fire.
        DialogUtils.showProgressDefaultCancelable((Activity) mContext, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });

        ApiClient.newShopApi()
                .url(MyApplication.getApp().getMessageHelper().collectionDeleteUrl)
                .params(params)
                .build()
                .execute(new JsonCallback<Collectiion>(Collectiion.class) {
                    @Override
                    public void onSuccess(DataResponse<Collectiion> dataResponse) {
                        DialogUtils.dismissProgress();
                        // The same index is removed from messages and, if set, chatMessages so the
                        // two lists stay aligned; notifyDataSetChanged then rebinds the rows so
                        // their listeners capture the new positions.
                        messages.remove(position);
                        if (chatMessages != null) {
                            chatMessages.remove(position);
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // On failure nothing is removed and a generic error toast is shown.
                        DialogUtils.dismissProgress();
                        ToastUtils.showUnknownError(mContext);
                    }
                });
    }

    /**
     * 复制网址
     */
    private void copyText(final String text) {

        // The text is filtered, its line feeds become CRLF, and it is formatted before going to
        // the clipboard. The dialog's confirm button then opens WebViewActivity with the original,
        // unmodified text as the url and isChat set to false.
        String copyText = CheckUtils.filterText(text).replaceAll("\n", "\r\n");
        CharSequence chars = TextFormatUtil.formatText(copyText, true);
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(chars);
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setContent(InternationalizationHelper.getString("copied to the paste version"));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", text);
                intent.putExtra("isChat", false);
                context.startActivity(intent);
            }
        });
        dialog.show();
    }


    /**
     * 播放音频
     */
    private void toggleVoice(ItemViewHolder holder, PublicMessage message) {
        // Handles three cases. With nothing playing, it starts this item. When the stored id
        // equals this message's id (compared with ==), it stops. Otherwise it stops the current
        // item, resets the old holder's icon and starts this one. A failing play call is only
        // printed, and the item is still marked as playing.
        final String path = message.getFirstAudio();
        if (playingMessageId == null) {
            try {
                audioPlayer.play(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playingMessageId = message.getMessageId();
            updatePlayIcon(true, holder);
            playingHolder = holder;
        } else if (playingMessageId == message.getMessageId()) {
            audioPlayer.stop();
            playingMessageId = null;
            updatePlayIcon(false, holder);
            playingHolder = null;
        } else {
            audioPlayer.stop();
            playingMessageId = null;
            if (playingHolder != null) {
                updatePlayIcon(false, playingHolder);
            }
            try {
                audioPlayer.play(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playingMessageId = message.getMessageId();
            updatePlayIcon(true, holder);
            playingHolder = holder;
        }

    }

    /**
     * Only voice holders have a play button, so any other holder is ignored.
     */
    private void updatePlayIcon(boolean isPlaying, ItemViewHolder holder) {
        if (holder instanceof VoiceViewHolder) {
            if (isPlaying) {
                ((VoiceViewHolder) holder).voicePlay.setImageResource(R.drawable.feed_main_player_pause);
            } else {
                ((VoiceViewHolder) holder).voicePlay.setImageResource(R.drawable.feed_main_player_play);
            }
        }
    }

    /**
     * Row views shared by every type; mediaLayout is filled only for text rows.
     */
    class ItemViewHolder {
        LinearLayout mediaLayout;
        FrameLayout mediaContent;
        TextView nameView;
        TextView fromView;
        TextView dateView;
        TextView deleteView;
        TextView relayView;
    }

    /**
     * Used for image, file and fallback rows; image is null for text rows.
     */
    class ImageFileViewHolder extends ItemViewHolder {
        ImageView image;
    }

    class VoiceViewHolder extends ItemViewHolder {
        ImageView voicePlay;
        ImageView voiceContent;

    }

    class VideoViewHolder extends ItemViewHolder {
        JVCideoPlayerStandardSecond video;

    }
}
