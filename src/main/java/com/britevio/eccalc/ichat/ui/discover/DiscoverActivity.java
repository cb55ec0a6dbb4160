/*
 * Shows the signed-in user's circle timeline as a pull-to-refresh list, with a header holding a
 * cover photo, the user's avatar and a banner counting new interactions. Messages are fetched from
 * the server ten at a time, and the id of the last loaded message serves as the cursor for the
 * next page. A refresh clears the list and starts again from the first page. The title-bar menu
 * opens composer screens, and their results trigger a reload. Changing the cover runs camera or
 * album, then crop, then shows the image, uploads it in the background and saves its URL to the
 * server. EventBus events drive the comment and reply dialogs, banner updates and reloads; the
 * activity registers in configView and unregisters in onDestroy.
 */
package com.britevio.eccalc.ichat.ui.discover;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.CommentEvent;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.LabelHolder;
import com.britevio.eccalc.ichat.adapter.PublicMessageAdapter;
import com.britevio.eccalc.ichat.adapter.RefreshEvent;
import com.britevio.eccalc.ichat.adapter.ReplyEvent;
import com.britevio.eccalc.ichat.bean.MyZan;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.bean.circle.PublicMessage;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.CircleMessageDao;
import com.britevio.eccalc.ichat.db.dao.MyZanDao;
import com.britevio.eccalc.ichat.imageloader.FailReason;
import com.britevio.eccalc.ichat.imageloader.ImageLoader;
import com.britevio.eccalc.ichat.imageloader.LoadListener;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.module.knowledge.activity.WriteIdeaActivity;
import com.britevio.eccalc.ichat.ui.NewZanActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.circle.range.SendAudioActivity;
import com.britevio.eccalc.ichat.ui.circle.range.SendVideoActivity;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.ImagePickCropUtils;
import com.britevio.eccalc.ichat.util.StringUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.LoadingDialog;
import com.britevio.eccalc.ichat.view.MenuPopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Takes clicks on the title-bar icon through onClick and menu choices through onMenuItemClick. The
 * list, its adapter and the paging fields are set up once in configView and are then shared by
 * every later load, event handler and comment callback.
 */
public class DiscoverActivity extends BaseActivity implements View.OnClickListener, MenuPopupWindow.OnItemClickListener {

    private PullToRefreshListView listView;
    private View headerView;
    private com.britevio.eccalc.ichat.adapter.PublicMessageAdapter adapter;
    /**
     * Backing list for the adapter, which holds the same instance. Code only clears or appends to
     * this list, then calls notifyDataSetChanged; it never replaces the list, so the adapter keeps
     * seeing the current data.
     */
    private List<com.britevio.eccalc.ichat.bean.circle.PublicMessage> messages;
    ImageView titleRightView;
    private MenuPopupWindow popupMenu;
    /**
     * Paging flag. A page of exactly 10 sets it true and a shorter or empty page sets it false.
     * While it is false, a pull-up only shows a toast and sends no request.
     */
    private boolean hasMore;
    /**
     * Cursor sent as "messageId" on the next page request. It is null before the first page and
     * after each refresh, so the request then omits the parameter and the first page is fetched.
     */
    private String lastMessageId;
    private Comment comment;
    ImageView coverImageView;
    /**
     * Combined with the user id to name the locally cached cover. For example, user id "42" yields
     * "<picturesDir>/42backgroundimage10000.jpg".
     */
    private String coverFileName = "backgroundimage10000";
    /**
     * Built in configView once the user id is known. loadCoverImage checks this path before going
     * to the network, and the crop result and the downloaded cover are both copied here.
     */
    private String coverFilePath = "";
    /**
     * Carries the image location from one activity result to the next. It holds the camera output
     * before the camera returns, and the crop output before the crop returns.
     */
    private Uri photoUri;
    private File photoFile;
    private String userId;
    private String nickName;
    private LinearLayout newDongtaiLayout;
    private ImageView avatarView;
    private TextView dongtaiCountView;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_discover;
    }

    @Override
    public void initData() {
        // No additional data to init here
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // The back icon only finishes this screen.
        ThemeUtil.tintBackIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleCenterView = (TextView) findViewById(R.id.tv_title_center);
        titleCenterView.setTextColor(ThemeUtil.getThemeColor());
        titleCenterView.setText(InternationalizationHelper.getString("WeiboViewControlle_MyFriend"));
        titleRightView = (ImageView) findViewById(R.id.iv_title_right);
        ThemeUtil.tintIcon(titleRightView);
        titleRightView.setOnClickListener(this);

        // userId and nickName must be read before initHeaderView runs, because the header loads
        // the avatar and the cover by userId, and the cover path is built from it.
        User self = MyApplication.getApp().getLoginUser();
        userId = self.getUserId();
        nickName = self.getNickName();

        // The cover path and the image cache directory both sit in the app's pictures directory.
        coverFilePath = MyApplication.getApp().picturesDir + File.separator + userId + coverFileName + ".jpg";
        ImageLoader.getInstance().setCacheDir(MyApplication.getApp().picturesDir + File.separator);

        listView = (PullToRefreshListView) findViewById(R.id.discover_listview);
        hasMore = true;
        // Registration lets the helloEventBus overloads receive label, refresh, comment and reply
        // events; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // Order matters here. The header needs listView assigned, and it is added before the
        // adapter is set, which older ListView versions require. The adapter must exist before
        // loadMessages clears and fills the list.
        initHeaderView();
        initAdapter();
        loadMessages(true);
    }

    @Override
    public void onClick(View v) {
        // The popup is rebuilt on every tap. Item ids 1 to 5 map to the cases in onMenuItemClick.
        if (v.getId() == R.id.iv_title_right) {
            popupMenu = new MenuPopupWindow(this);
            popupMenu.addTextItem(InternationalizationHelper.getString("JX_SendWord"), 1);
            popupMenu.addTextItem(InternationalizationHelper.getString("JX_SendImage"), 2);
            popupMenu.addTextItem(InternationalizationHelper.getString("JX_SendVoice"), 3);
            popupMenu.addTextItem(InternationalizationHelper.getString("JX_SendVideo"), 4);
            popupMenu.addTextItem(InternationalizationHelper.getString("JX_NewCommentAndPraise"), 5);
            popupMenu.setOnItemClickListener(this);
            popupMenu.showDropDownRight(titleRightView);
        }
    }

    @Override
    public void onMenuItemClick(int itemId) {
        // Ids 1 and 2 open the same text composer, with "type" 0 or 1. Ids 3 and 4 open the audio
        // and video composers. Id 5 opens the interactions screen with "OpenALL" true and expects
        // no result.
        switch (itemId) {
            case 1: {
                Intent sendIntent = new Intent();
                sendIntent.setClass(this, WriteIdeaActivity.class);
                sendIntent.putExtra("type", 0);
                startActivityForResult(sendIntent, 1);
            }
            break;
            case 2: {
                Intent sendIntent = new Intent();
                sendIntent.setClass(this, WriteIdeaActivity.class);
                sendIntent.putExtra("type", 1);
                startActivityForResult(sendIntent, 1);
            }
            break;
            case 3: {
                Intent sendIntent = new Intent();
                sendIntent.setClass(this, SendAudioActivity.class);
                startActivityForResult(sendIntent, 1);
            }
            break;
            case 4: {
                Intent sendIntent = new Intent();
                sendIntent.setClass(this, SendVideoActivity.class);
                startActivityForResult(sendIntent, 1);
            }
            break;
            case 5: {
                Intent sendIntent = new Intent(this, NewZanActivity.class);
                sendIntent.putExtra("OpenALL", true);
                startActivity(sendIntent);
            }
            break;
        }
        // Runs after any id, including one matching no case, so the popup always closes.
        popupMenu.dismiss();
    }

    public void initHeaderView() {
        // One inflated header carries the cover, the avatar and the new-interaction banner. Its
        // views are stored in fields so later calls such as updateNewZanState can update them.
        headerView = LayoutInflater.from(this).inflate(R.layout.space_cover_view, null);

        coverImageView = (ImageView) headerView.findViewById(R.id.cover_img);
        ImageView avatarImageView = (ImageView) headerView.findViewById(R.id.avatar_img);
        coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayAvatar(userId, avatarImageView, true);
        loadCoverImage();

        // Set avatar click -> go to profile
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserInfo(userId);
            }
        });
        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When runtime permissions apply, the chooser opens only after the grant, through
                // onTakePhotosPermissionSuccess.
                if (getPermissionManagerUtil().isRuntimePermissionRequired()) {
                    getPermissionManagerUtil().requestTakePhotosPermission(0);
                } else {
                    showCoverChooser();
                }
            }
        });

        newDongtaiLayout = (LinearLayout) headerView.findViewById(R.id.zuixindongtai);
        dongtaiCountView = (TextView) headerView.findViewById(R.id.dongtaicount);
        avatarView = (ImageView) headerView.findViewById(R.id.gerentouxiang);

        newDongtaiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner hides itself before opening the interactions screen, here with
                // "OpenALL" false; updateNewZanState shows it again when there are pending items.
                newDongtaiLayout.setVisibility(View.GONE);
                Intent intent = new Intent(DiscoverActivity.this, NewZanActivity.class);
                intent.putExtra("OpenALL", false);
                startActivity(intent);
            }
        });

        ListView refreshableListView = listView.getRefreshableView();
        // Added with isSelectable false, so the header row does not act as a clickable list item.
        refreshableListView.addHeaderView(headerView, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Pulling down reloads from the first page; pulling up asks for the next page using the
        // stored cursor.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMessages(false);
            }
        });
    }

    public void initAdapter() {
        // A fresh empty list is bound here, and this same instance is used for the rest of the
        // activity's life.
        messages = new ArrayList<>();
        adapter = new PublicMessageAdapter(this, messages);
        ListView refreshableView = listView.getRefreshableView();
        refreshableView.setAdapter(adapter);
    }

    // ==================== Navigation ====================

    private void openUserInfo(String targetUserId) {
        Intent intent = new Intent(this, BasicInfoActivity.class);
        intent.putExtra("userId", targetUserId);
        startActivity(intent);
    }

    // ==================== Activity Result ====================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All four send screens share request code 1, and each returns
        // the new message id as "msg_id".
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                // The returned id is recorded against the current user before the reload.
                String msgId = data.getStringExtra("msg_id");
                CircleMessageDao.getInstance().addMessage(userId, msgId);
                loadMessages(true);
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                if (photoUri != null) {
                    Uri cameraUri = photoUri;
                    photoUri = ImagePickCropUtils.getCameraOutputUri(this, 1);
                    ImagePickCropUtils.startCropActivity(this, cameraUri, photoUri, 3, 1, 1, 300, 300);
                    try {
                        // Copies whatever is at the new crop output path into the cover cache,
                        // catching any failure, and does not wait for the crop result.
                        copyFile(new File(photoUri.getPath()), new File(coverFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // The album result is turned into a file path and then a file URI, so the crop
                    // reads from a file location.
                    String realPath = ImagePickCropUtils.getRealPath(this, data.getData());
                    Uri uri = Uri.fromFile(new File(realPath));
                    photoUri = ImagePickCropUtils.getCameraOutputUri(this, 1);
                    ImagePickCropUtils.startCropActivity(this, uri, photoUri, 3, 1, 1, 300, 300);
                } else {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (photoUri != null) {
                    // photoUri now refers to the crop output chosen by the camera or album branch.
                    photoFile = new File(photoUri.getPath());
                    com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayWithTimestamp(photoUri.toString(), coverImageView);
                    // The cropped cover is shown at once, uploaded off the main thread (the upload
                    // blocks until the server answers), and copied to coverFilePath. Next time
                    // loadCoverImage finds it locally without a network call.
                    final String croppedPath = photoUri.getPath();
                    BackgroundExecutor.getExecutor().execute(() -> uploadCover(croppedPath));

                    try {
                        copyFile(new File(photoUri.getPath()), new File(coverFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("JX_c_crop_failed"));
                }
            }
        }
    }

    public void uploadCover(String filePath) {
        // The form carries the user id, the access token and the "moments" tag, with one file
        // part.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("userId", MyApplication.getApp().getUserId() + "");
        paramMap.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        paramMap.put("from", "moments");

        List<String> filePaths = new ArrayList<>();
        filePaths.add(filePath);

        try {
            if (filePaths.size() > 0) {
                // This is a blocking network call, so the method is started from a background
                // executor.
                String response = new MultipartUploader().postMultipartForm(mConfig.uploadUrl, paramMap, filePaths);
                UploadFileResult jsonBean = JSON.parseObject(response, UploadFileResult.class);
                // The parsed success value is copied into the result-success field before
                // defaultParser checks the response.
                jsonBean.setResultSuccess(jsonBean.getSuccess());

                if (com.britevio.eccalc.ichat.net.BaseResponse.defaultParser(this, jsonBean, true)) {
                    // A count mismatch is treated as failure. For example, 0 of 1 files stored
                    // shows the upload-failure toast and the server cover is not changed.
                    if (jsonBean.getSuccessCount() != jsonBean.getTotalCount()) {
                        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_uploadFailure"));
                    } else {
                        // With one file sent, the first image's original URL is the new cover, and
                        // it is passed on to be saved on the server.
                        String coverUrl = jsonBean.getData().getImages().get(0).getOriginalUrl();
                        updateMomentCover(coverUrl);
                    }
                }
            }
        } catch (Exception e) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_uploadFailure"));
        }
    }

    /**
     * Called only when no cached cover file exists. It asks the server for the user's profile and
     * reads the cover URL from it.
     */
    private void loadMomentCover() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("userId", LoginPrefs.getInstance(MyApplication.getAppContext()).getUserId(""));
        ApiClient.newShopApi()
                .url(mConfig.userGetUrl)
                .params(params)
                .build()
                .enqueue(new JsonCallback<User>(User.class) {
                    @Override
                    public void onSuccess(DataResponse<User> response) {
                        User data = response.getInstance();
                        if (data == null) return;
                        String coverUrl = data.getMomentCover();
                        // A non-empty URL is downloaded, while an empty one leaves the avatar
                        // shown as the cover.
                        if (!TextUtils.isEmpty(coverUrl)) {
                            ImageLoader.getInstance().displayImage(coverUrl, new LoadListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, FailReason failReason, View view) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, String localPath, boolean fromCache, View view) {
                                    com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayWithDefault(localPath, coverImageView);
                                    try {
                                        // Caching the download at coverFilePath lets the next
                                        // loadCoverImage show it without a request.
                                        copyFile(new File(localPath), new File(coverFilePath));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                        } else {
                            com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayAvatar(userId, coverImageView, false);
                        }
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        ToastUtils.showUnknownError(mContext);
                    }
                });
    }

    /**
     * Stores the uploaded cover's URL on the server. On success nothing more is needed, because
     * the cropped image is already on screen and cached.
     */
    public void updateMomentCover(String coverUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("url", coverUrl);
        ApiClient.newShopApi()
                .url(mConfig.momentCoverUpdateUrl)
                .params(params)
                .build()
                .enqueue(new JsonCallback<PublicMessage>(PublicMessage.class) {
                    @Override
                    public void onSuccess(DataResponse<PublicMessage> response) {
                        response.getCode();
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        ToastUtils.showUnknownError(DiscoverActivity.this);
                    }
                });
    }

    // ==================== Load Messages ====================

    private void loadMessages(final boolean isRefresh) {
        // The dialog is shown before any branch, so every exit path, including the early return,
        // must dismiss it.
        LoadingDialog.showLoadingWithMessage(this, InternationalizationHelper.getString("JX_Loading"));
        // A refresh drops the cursor and the loaded list (the list view is told at once) and
        // re-enables paging, so the request fetches the first page again.
        if (isRefresh) {
            // A refresh also re-checks the interaction banner.
            updateNewZanState();
            lastMessageId = null;
            messages.clear();
            adapter.notifyDataSetChanged();
            hasMore = true;
        }
        // When paging has ended, no request is sent. The user gets a toast, and the loading dialog
        // and the pull indicator are still released.
        if (!hasMore) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_no_more_data"));
            LoadingDialog.dismissLoading();
            finishRefresh();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        // The page size here must match the check for 10 in onSuccess that decides whether more
        // pages exist.
        params.put("pageSize", String.valueOf(10));
        if (lastMessageId != null) {
            params.put("messageId", lastMessageId);
        }
        ApiClient.newShopApi()
                .url(mConfig.momentListUrl)
                .params(params)
                .build()
                .enqueue(new ApiCallback<PublicMessage>(PublicMessage.class) {
                    @Override
                    public void onSuccess(ListResponse<PublicMessage> response) {
                        LoadingDialog.dismissLoading();
                        List<PublicMessage> parsedMessages = response.getInstance();
                        // New items are appended after those already loaded, and the cursor moves
                        // to the last new item. Example: 10 items set hasMore true, 4 items set it
                        // false, and the next pull-up only shows the no-more-data toast.
                        if (parsedMessages != null && parsedMessages.size() > 0) {
                            messages.addAll(parsedMessages);
                            lastMessageId = parsedMessages.get(parsedMessages.size() - 1).getMessageId();
                            if (parsedMessages.size() == 10) {
                                hasMore = true;
                            } else {
                                hasMore = false;
                            }
                        } else {
                            hasMore = false;
                        }
                        adapter.notifyDataSetChanged();
                        finishRefresh();
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        ToastUtils.showUnknownError(DiscoverActivity.this);
                        // On failure the cursor and the list are left as they were, so another
                        // pull-up retries the same page.
                        finishRefresh();
                        LoadingDialog.dismissLoading();
                    }
                });
    }

    private void finishRefresh() {
        // The pull indicator is released 360 ms later on the list view's queue. This applies even
        // when finishRefresh is called directly inside loadMessages, as on the no-more-data path.
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        }, 360);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(LabelHolder event) {
        // Only the "newdongtai" label refreshes the banner; other labels are just logged.
        if (event.label.equals("newdongtai")) {
            Log.e("tao", "helloEventBus:MessageEventDongtai  newdongtai");
            updateNewZanState();
        } else {
            Log.e("tao", "helloEventBus:MessageEventDongtai ");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(RefreshEvent event) {
        Log.e("tao", "helloEventBus:MessageEventshuaxinfaxian ");
        // Any refresh event reloads the first page.
        loadMessages(true);
    }

    // ==================== New Zan State ====================

    public void updateNewZanState() {
        // The stored interaction count controls the banner, and every call posts that count as a
        // CountHolder, including zero when the banner is hidden.
        int count = MyZanDao.getInstance().getZansize();
        Log.e("hhh", count + "eee");
        if (count == 0) {
            newDongtaiLayout.setVisibility(View.GONE);
            EventBus.getDefault().post(new CountHolder(0));
        } else {
            List<MyZan> zans = MyZanDao.getInstance().queryZan();
            // The check is true for any non-empty list. The last stored entry supplies the avatar
            // shown in the banner.
            if (zans != null && zans.size() - 1 > -1) {
                MyZan latestZan = zans.get(zans.size() - 1);
                com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayAvatar(latestZan.getFromUserId(), avatarView, true);
            }
            newDongtaiLayout.setVisibility(View.VISIBLE);
            // The label is the count followed by a localised suffix, for example 3 plus the
            // suffix.
            dongtaiCountView.setText(count + InternationalizationHelper.getString("JX_PieceNewMessage"));
            Log.e("dongtai", count + "----");
            EventBus.getDefault().post(new CountHolder(count));
        }
    }

    // ==================== Comment / Reply ====================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(CommentEvent event) {
        // Only the "pinglun" type opens the comment dialog. The click handler receives the
        // dialog's EditText as its view.
        if (event.type.equals("pinglun")) {
            DialogUtils.showLimitedInputDialog(this, InternationalizationHelper.getString("JX_Comment"), InternationalizationHelper.getString("ENTER_PINLUNT"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = (EditText) v;
                    String inputStr = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(inputStr)) {
                        return;
                    }
                    // Trimmed input of 200 characters or more is rejected with a toast, so at most
                    // 199 are accepted; empty input is silently ignored.
                    if (inputStr.length() >= 200) {
                        ToastUtils.showToast(DiscoverActivity.this, InternationalizationHelper.getString("JX_replyNote"));
                        return;
                    }
                    comment = new Comment();
                    // Falls back to a new Comment when clone returns null. The draft is then
                    // filled with the current user and time.
                    Comment cmt = comment.clone();
                    if (cmt == null) {
                        cmt = new Comment();
                    }
                    cmt.setBody(inputStr);
                    cmt.setUserId(userId);
                    cmt.setNickname(nickName);
                    cmt.setTime(TimeUtil.currentTime());
                    // event.messageId is passed on as the index into messages.
                    addCommentToMessage(event.messageId, cmt);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ReplyEvent event) {
        // Only the "huifu" type opens the reply dialog. This path has no length check.
        if (event.type.equals("huifu")) {
            DialogUtils.showLimitedInputDialog(this, InternationalizationHelper.getString("JX_Reply"), InternationalizationHelper.getString("ENTER_REPLY"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText editText = (EditText) v;
                    final String inputStr = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(inputStr)) {
                        return;
                    }

                    comment = new Comment();
                    Comment reply = comment.clone();
                    if (reply == null) {
                        reply = new Comment();
                    }
                    // The target user and nickname come from the comment being answered, and
                    // toBody is taken from that comment's own toBody.
                    reply.setToUserId(event.comment.getUserId());
                    reply.setToNickname(event.comment.getNickname());
                    reply.setToBody(event.comment.getToBody());

                    reply.setBody(inputStr);
                    reply.setUserId(userId);
                    reply.setNickname(nickName);
                    reply.setTime(TimeUtil.currentTime());
                    // Replies go through sendComment, which takes a message id string rather than
                    // a list index.
                    DiscoverActivity.this.sendComment(event.messageId, reply);
                }
            });
        }
    }

    // positionInList is the index in the data list (0-based)
    private void addCommentToMessage(int positionInList, Comment comment) {
        // positionInList must be a valid index into messages, or get throws before any request is
        // sent.
        com.britevio.eccalc.ichat.bean.circle.PublicMessage message = messages.get(positionInList);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("messageId", message.getMessageId());
        // The target fields are sent only when non-empty. For the plain comments built by the
        // comment dialog, they are left out.
        if (!TextUtils.isEmpty(comment.getToUserId())) {
            params.put("toUserId", comment.getToUserId());
        }
        if (!TextUtils.isEmpty(comment.getToNickname())) {
            params.put("toNickname", comment.getToNickname());
        }
        params.put("body", comment.getBody());
        ApiClient.newShopApi()
                .url(mConfig.commentAddUrl)
                .params(params)
                .build()
                .enqueue(new JsonCallback<String>(String.class) {
                    @Override
                    public void onSuccess(DataResponse<String> response) {
                        List<com.britevio.eccalc.ichat.bean.circle.Comment> comments = message.getComments();
                        if (comments == null) {
                            comments = new ArrayList<>();
                            message.setComments(comments);
                        }
                        // The id returned by the server is stored on the comment, which is
                        // inserted at the front of that message's comments. A null comments list
                        // is replaced first.
                        comment.setCommentId(response.getInstance());
                        comments.add(0, comment);
                        refreshAndScrollTo(response.getInstance());
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        ToastUtils.showUnknownError(DiscoverActivity.this);
                    }
                });
    }

    private void sendComment(String messageId, final Comment comment) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("messageId", messageId);
        // The target user, nickname and body are sent only when the comment reports itself as a
        // reply.
        if (comment.isReplaySomeBody()) {
            params.put("toUserId", comment.getToUserId() + "");
            params.put("toNickname", comment.getToNickname());
            params.put("toBody", comment.getToBody());
        }
        params.put("body", comment.getBody());
        ApiClient.newShopApi()
                .url(mConfig.commentAddUrl)
                .params(params)
                .build()
                .enqueue(new JsonCallback<String>(String.class) {
                    @Override
                    public void onSuccess(DataResponse<String> response) {
                        // The server's returned id is stored on the comment, and then the list is
                        // reloaded.
                        comment.setCommentId(response.getInstance());
                        refreshAndScrollTo(response.getInstance());
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        ToastUtils.showUnknownError(DiscoverActivity.this);
                    }
                });
    }

    public void refreshAndScrollTo(String messageId) {
        // loadMessages(true) clears messages before its request returns, so the search that
        // follows runs over the list as it stands at that moment.
        loadMessages(true);
        scrollToMessage(messageId);
    }

    public void scrollToMessage(String messageId) {
        // -1 means no match, and the list is then left where it is.
        int position = -1;
        for (int i = 0; i < messages.size(); i++) {
            com.britevio.eccalc.ichat.bean.circle.PublicMessage msg = messages.get(i);
            if (StringUtils.isSameId(messageId, msg.getMessageId())) {
                // The selection is shifted by two rows past the data index so it lands beyond the
                // rows placed ahead of the data, headerView among them. Example: a match at index
                // 3 selects row 5.
                position = i + 2;
                break;
            }
        }
        if (position != -1) {
            ListView refreshableView = listView.getRefreshableView();
            refreshableView.setSelection(position);
        }
    }

    @Override
    public void isGotoPermissionManager(boolean isGoto) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in configView, so this activity receives no events after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    // ==================== Cover Photo ====================

    private void showCoverChooser() {
        // Index 0 is the camera and index 1 the album; which selects the matching branch below.
        String[] choices = new String[]{
                InternationalizationHelper.getString("PHOTOGRAPH"),
                InternationalizationHelper.getString("ALBUM")
        };
        new AlertDialog.Builder(DiscoverActivity.this)
                .setTitle(InternationalizationHelper.getString("JX_set_cover"))
                .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhotoForCover();
                        } else {
                            pickCoverFromAlbum();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void takePhotoForCover() {
        // The output URI is kept in photoUri, because the camera result under code 4 reads it from
        // there.
        photoUri = ImagePickCropUtils.getCameraOutputUri(this, 1);
        ImagePickCropUtils.startCamera(this, photoUri, 4);
    }

    private void pickCoverFromAlbum() {
        // The picked image comes back under request code 2.
        ImagePickCropUtils.pickImage(this, 2);
    }

    @Override
    public void onTakePhotosPermissionSuccess(int requestCode) {
        // Runs after the permission request sent from the cover click, so the chooser opens once
        // access is granted.
        showCoverChooser();
    }

    private void loadCoverImage() {
        String localPath = coverFilePath;
        File f = new File(localPath);
        // A cached cover file is shown straight away. Otherwise the avatar stands in while the
        // server is asked for the cover URL.
        if (f.exists()) {
            com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayWithTimestamp(localPath, coverImageView);
        } else {
            com.britevio.eccalc.ichat.session.ImageLoader.getInstance().displayAvatar(userId, coverImageView, false);
            loadMomentCover();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns no more bytes. The destination is opened after
     * the source and its old contents are replaced. Both streams are closed in finally, input
     * first.
     */
    private static void copyFile(File source, File dest) throws IOException {
        OutputStream os = null;
        InputStream is = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
}
