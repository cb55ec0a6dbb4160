/*
 * Builds a send-to dialog in its constructor and previews a collected message. The caller fills it
 * through setters for name, avatar, text or file icon. While it is open, it subscribes to EventBus
 * for DownloadCompleteEvent. On an event it either fails (dismiss and toast) or looks the download
 * up in DownloadManager. It then writes the file path into the message and shows a preview chosen
 * by message type. Send and cancel clicks unregister from EventBus before calling their listener.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.download.DownloadCompleteEvent;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 发送收藏消息的dialog
 */
public class SendCollectionDialog extends Dialog {
    private ChatMessage message;
    private TextView titleView; // 标题
    private ImageView userHeadView; // 头像
    private TextView userNameView; // 用户名
    private TextView textContentView; // 文字内容
    private TextView cancelView; // 取消
    private TextView sendView; // 发送
    private ImageView imageContentView;
    private ProgressBar progressBar;
    private FrameLayout videoFrameLayout;
    private ImageView videoContentView;
    private LinearLayout multiFileLayout;
    private ImageView multiFileImageView;
    private TextView multiFileNameView;

    private OnCancelListener cancelListener;
    private OnSendListener sendListener;

    private String userName;
    private String textContent;
    private String avatarUrl;

    private Context context;

    private DownloadManager downloadManager;
    private long downloadId; // 下载任务Id


    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnSendListener {
        void onSend();
    }

    /**
     * The views are inflated and looked up here rather than in onCreate, so the setters below can
     * be called before show().
     */
    public SendCollectionDialog(Context context, ChatMessage message) {
        super(context, R.style.my_dialog_style);
        this.context = context;
        this.message = message;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The layout is inflated with no parent, so its root layout parameters come from the
        // dialog window.
        View view = LayoutInflater.from(context).inflate(R.layout.send_collection_layout, null);
        setContentView(view);

        setCanceledOnTouchOutside(true);
        initViews(view);
        bindClickListeners();

    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.title_view);
        userHeadView = (ImageView) view.findViewById(R.id.user_head_image_view);
        userNameView = (TextView) view.findViewById(R.id.user_name_view);
        textContentView = (TextView) view.findViewById(R.id.text_content_view);
        cancelView = (TextView) view.findViewById(R.id.cancel_view);
        sendView = (TextView) view.findViewById(R.id.send_view);
        imageContentView = (ImageView) view.findViewById(R.id.image_content_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        videoFrameLayout = (FrameLayout) view.findViewById(R.id.video_frame_layout);
        videoContentView = (ImageView) view.findViewById(R.id.video_content_view);
        multiFileLayout = (LinearLayout) view.findViewById(R.id.multi_file_layout);
        multiFileImageView = (ImageView) view.findViewById(R.id.multi_file_image_view);
        multiFileNameView = (TextView) view.findViewById(R.id.multi_file_name);
        titleView.setText(InternationalizationHelper.getString("JX_send_to"));
        cancelView.setText(InternationalizationHelper.getString("JX_Cancle"));
        sendView.setText(InternationalizationHelper.getString("JX_Send"));

        // Registered once per instance. dismiss unregisters it, however the dialog is closed.
        EventBus.getDefault().register(this);
    }

    private void bindClickListeners() {
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sendListener != null) {
                    // The dialog is not dismissed here; it stays visible until the listener or the
                    // caller closes it. With no listener the click does nothing.
                    EventBus.getDefault().unregister(SendCollectionDialog.this);
                    sendListener.onSend();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    EventBus.getDefault().unregister(SendCollectionDialog.this);
                    cancelListener.onCancel();
                }
            }
        });
    }

    /**
     * EventBus logs, rather than throws, when asked to unregister a subscriber that is not
     * registered. This override can therefore run after a send or cancel click has already
     * unregistered.
     */
    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    // 注册 cancel 监听事件
    public void setCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    // 注册 send 监听事件
    public void setSendListener(OnSendListener listener) {
        sendListener = listener;
    }

    public void setUserName(String name) {
        userName = name;
        userNameView.setText(name);
    }

    /**
     * Shows text in place of any image preview by hiding the progress bar and the image view.
     */
    public void setTextContent(String text) {
        textContent = text;

        progressBar.setVisibility(View.GONE);
        imageContentView.setVisibility(View.GONE);
        textContentView.setVisibility(View.VISIBLE);

        textContentView.setText(text);
    }

    /**
     * Uses the default header drawable both while loading and when the URL fails to load.
     */
    public void showFileIcon(String fileUrl) {
        multiFileLayout.setVisibility(View.VISIBLE);
        com.bumptech.glide.Glide.with(context).load(fileUrl)
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.default_header_img).error(R.drawable.default_header_img))
                .into(multiFileImageView);
    }

    /**
     * The avatar's cache key includes LocaleHelper.getUpdateHead(context), so a changed value
     * makes Glide reload instead of reusing the cached image.
     */
    public void loadUserHead(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        com.bumptech.glide.Glide.with(context).load(ImageLoader.buildAvatarUrl(avatarUrl, true)).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.default_header_img).signature(new com.bumptech.glide.signature.ObjectKey(LocaleHelper.getUpdateHead(context))).dontAnimate()).into(userHeadView);
    }

    // ====================== EventBus ========================= //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(DownloadCompleteEvent message) {
        downloadId = message.getDownloadId();

        // A download id of -123 takes the failure path: the dialog closes and a download-failed
        // toast appears.
        if (downloadId == -123) {
            dismiss();
            ToastUtils.showToast(context, InternationalizationHelper.getString("DOWNLOAD_FAILED"));
        } else {

            File file = findDownloadedFile(downloadId);
            // No row for the id, or a local URI that is no file URI, fails like id -123.
            if (file == null) {
                dismiss();
                ToastUtils.showToast(context, InternationalizationHelper.getString("DOWNLOAD_FAILED"));
                return;
            }
            showDownloadedFile(file);
        }

    }

    /**
     * For every type, the message's file path is set and the progress bar is hidden. Types other
     * than 9, 2, 3 and 6 get no preview beyond that.
     */
    private void showDownloadedFile(File file) {
        // 给消息的filePath赋值
        message.setFilePath(file.getAbsolutePath());

        // 隐藏进度条
        progressBar.setVisibility(View.GONE);

        switch (message.getType()) {
            case 9: { // 文件
                multiFileLayout.setVisibility(View.VISIBLE);
                multiFileImageView.setImageResource(R.drawable.collection_file);
                multiFileNameView.setText(file.getName());
                break;
            }
            case 2: { // 图片
                imageContentView.setVisibility(View.VISIBLE);

                com.bumptech.glide.Glide.with(context).load(file).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.default_header_img).dontAnimate()).into(imageContentView);
                break;
            }
            case 3: { // 语音
                multiFileLayout.setVisibility(View.VISIBLE);
                multiFileImageView.setImageResource(R.drawable.collection_voice);
                multiFileNameView.setText(file.getName());
                break;
            }
            case 6: { // 视频
                videoFrameLayout.setVisibility(View.VISIBLE);
                // The video preview is a thumbnail loaded from the message content plus ".jpg",
                // not from the downloaded file.
                ImageLoader.getInstance().displayWithDefault(message.getContent() + ".jpg", videoContentView);
                break;
            }
        }
    }

    /**
     * 在下载管理器中查找我的任务，然后从中获取下载文件的File对象
     */
    private File findDownloadedFile(long downloadId) {
        File file = null;

        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(downloadId);

        // The query is filtered by this single id, so the cursor normally holds at most one row.
        Cursor cursor = downloadManager.query(query);

        // If several rows come back, each one overwrites file, so the last row wins.
        while (cursor.moveToNext()) {
            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            try {
                file = new File(new URI(uri.toString()));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return file;
    }
}
