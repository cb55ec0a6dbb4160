/*
 * Shows a feed of knowledge items in a pull-to-refresh list, where the user can reply to comments
 * and set a cover image. loadMessages fetches pages of ten through ApiRepository, appends them to
 * items and tracks the next page with lastMessageId and hasMore; pull-down, a RefreshEvent and
 * turning visible all restart from the first page. A cover image goes from showPhotoDialog through
 * the camera or gallery, a crop, an upload off the main thread and postImageUrl, with a copy kept
 * at backgroundPath. EventBus handlers, registered in onCreateView and unregistered in
 * onDestroyView, drive replies, interaction counts and the add button.
 */
package com.britevio.eccalc.ichat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.RefreshEvent;
import com.britevio.eccalc.ichat.adapter.KnowledgeListAdapter;
import com.britevio.eccalc.ichat.adapter.LabelHolder;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.ReplyEvent;
import com.britevio.eccalc.ichat.bean.KnowledgeBean;
import com.britevio.eccalc.ichat.bean.KnowledgeItemBean;
import com.britevio.eccalc.ichat.bean.UploadFileResult;
import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.bean.circle.PublicMessage;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.MyZanDao;
import com.britevio.eccalc.ichat.imageloader.ImageLoader;
import com.britevio.eccalc.ichat.events.StringListHolder;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.module.knowledge.activity.WriteIdeaActivity;
import com.britevio.eccalc.ichat.net.BaseResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.MultipartUploader;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.service.ContactActivity;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.ImagePickCropUtils;
import com.britevio.eccalc.ichat.util.StringUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.LoadingDialog;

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

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KnowledgeFragment extends BaseFragment implements View.OnClickListener {

    // 添加按钮
    ImageView addButton;

    /**
     * Replaced by a fresh Comment on each reply and then cloned; the clone, or a new Comment when
     * clone gives null, is what gets filled and sent.
     */
    private Comment commentTemplate;
    /**
     * Backing list shared with knowledgeAdapter, so changes show only after notifyDataSetChanged;
     * it stays null until initAdapter, which setUserVisibleHint relies on to know the view is
     * ready.
     */
    private List<KnowledgeItemBean> items;
    private KnowledgeListAdapter knowledgeAdapter;
    private PullToRefreshListView refreshListView;
    /**
     * True while the last page came back full; once false, pull-up only shows the no-more-data
     * toast until a refresh resets it.
     */
    private boolean hasMore;
    /**
     * Output file for the camera or the crop; it is reassigned before each crop so that case 3 of
     * onActivityResult reads the cropped image.
     */
    private Uri photoUri;
    /**
     * Message id of the last item received, sent as the paging cursor; null asks for the first
     * page.
     */
    private String lastMessageId;
    private String userId;
    /**
     * Built in onCreateView as picturesDir, a separator, then userId followed by
     * backgroundimage10000.jpg; each cropped cover is copied here over any earlier file.
     */
    private String backgroundPath = "";
    private String backgroundFileName = "backgroundimage" + "10000";

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_knowledge;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean viewCreated) {
        // Setup runs only when viewCreated is true, and the EventBus registration made here is
        // matched by the unregister in onDestroyView.
        if (viewCreated) {
            userId = MyApplication.getApp().getLoginUser().getUserId();
            backgroundPath = MyApplication.getApp().picturesDir + File.separator + userId + backgroundFileName + ".jpg";
            ImageLoader.getInstance().setCacheDir(MyApplication.getApp().picturesDir + File.separator);
            refreshListView = findViewById(R.id.discover_listview);
            hasMore = true;
            EventBus.getDefault().register(this);

            initViews();
            initAdapter();
            // Already visible when the view is made (setUserVisibleHint could not load yet): load now.
            if (getUserVisibleHint()) {
                loadMessages(true);
            }
        }
    }

    @Override
    public void isGotoPermissionManager(boolean isGoto) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_knowledge_add:
                Intent deliverIntent = new Intent();
                deliverIntent.setClass(mContext, WriteIdeaActivity.class);
                startActivityForResult(deliverIntent, 1);
                break;
            case R.id.iv_knowledge_friend:
                startActivity(new Intent(getActivity(), ContactActivity.class));
                break;
        }
    }

    public void initViews() {
        RelativeLayout relativeLayout = findViewById(R.id.rl_knowledge_title);
        // Setting the title bar's top margin to the status bar height places the bar below it; the
        // cast requires the bar to sit in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        params.topMargin = DisplayUtil.getStatusBarHeight();
        relativeLayout.setLayoutParams(params);

        addButton = findViewById(R.id.iv_knowledge_add);
        addButton.setOnClickListener(this);

        ImageView iv_knowledge_friend = findViewById(R.id.iv_knowledge_friend);
        iv_knowledge_friend.setOnClickListener(this);

        // Pull-down reloads from the first page; pull-up appends the next page.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
        items = new ArrayList<>();
        knowledgeAdapter = new KnowledgeListAdapter(getActivity(), items);
        refreshListView.getRefreshableView().setAdapter(knowledgeAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped for every request code before the switch is
        // reached.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 2:// 从图库中选择图片
                if (data == null || data.getData() == null) {
                    ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_selectionFailure"));
                    return;
                }
                // 裁剪图片
                String path = ImagePickCropUtils.getRealPath(getActivity(), data.getData());

                // The gallery Uri is turned into a file path and back into a file Uri for the
                // crop, whose output goes to a fresh photoUri that case 3 then reads.
                Uri sourceUri = Uri.fromFile(new File(path));
                photoUri = ImagePickCropUtils.getCameraOutputUri(getActivity(), 1);
                ImagePickCropUtils.startCropFromFragment(getActivity(), KnowledgeFragment.this, sourceUri,
                        photoUri, 3, 1, 1,
                        300, 300);
                break;
            // 裁剪图片
            case 3:
                if (photoUri != null) {
                    // The upload blocks until the server answers, so it runs off the main thread.
                    final String croppedPath = photoUri.getPath();
                    BackgroundExecutor.getExecutor().execute(() -> uploadImage(croppedPath));
                    try {
                        // 将 剪切后的图片 保存在本地
                        File copyFile = new File(backgroundPath);
                        // The copy runs on the main thread right after the upload is queued; a
                        // failed copy is only printed, and the upload goes on regardless.
                        copyFile(new File(photoUri.getPath()), copyFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_c_crop_failed"));
                }
                break;
            // 照相获取图片
            case 4:
                if (photoUri != null) {
                    // The camera photo becomes the crop source, and photoUri moves to a fresh
                    // output file so that case 3 reads the cropped result rather than the raw
                    // photo.
                    Uri cameraUri = photoUri;
                    photoUri = ImagePickCropUtils.getCameraOutputUri(getActivity(), 1);
                    ImagePickCropUtils.startCropActivity(getActivity(), cameraUri,
                            photoUri, 3, 1,
                            1, 300, 300);
                    try {
                        //将剪切后的图片 保存在本地
                        File copyFile = new File(backgroundPath);
                        copyFile(new File(photoUri.getPath()), copyFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_selectionFailure"));
                }
                break;
        }
    }

    /**
     * 上传图片
     */
    public void uploadImage(final String filePath) {
        Map<String, String> params = new HashMap<>();
        // The user id, the access token and the fixed from=moments field are sent as form fields
        // beside the file.
        params.put("userId", MyApplication.getApp().getUserId() + "");
        // 获取accessToken
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("from", "moments");
        List<String> files = new ArrayList<>();
        files.add(filePath);
        try {
            if (files.size() > 0) {
                // Blocks until the server answers and returns the raw body, which fastjson then
                // parses into UploadFileResult.
                String response = new MultipartUploader().postMultipartForm(mConfig.UPLOAD_URL, params, files);
                UploadFileResult result = JSON.parseObject(response, UploadFileResult.class);
                result.setResultSuccess(result.getSuccess());
                if (BaseResponse.defaultParser(getActivity(), result, true)) {
                    // Only a complete upload goes on: with one file, successCount must equal
                    // totalCount, so 1 of 1 continues while 0 of 1 shows the failure toast.
                    if (result.getSuccessCount() != result.getTotalCount()) {
                        ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_uploadFailure"));
                    } else {
                        // 访问对应的接口
                        postImageUrl(result.getData().getImages().get(0).getOriginalUrl());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the network, the parse or a missing image in the result,
            // ends in this same failure toast.
            ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_uploadFailure"));
        }
    }

    /**
     * 访问服务器接口，将图片的url 存入服务器
     */
    public void postImageUrl(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("url", url);

        // The server reply is not used beyond the success callback; only a failure is reported, as
        // an unknown-error toast.
        ApiClient.newShopApi().url(mConfig.SET_BACKGROUND_URL)
                .params(params).build().execute(new JsonCallback<PublicMessage>(PublicMessage.class) {
            @Override
            public void onSuccess(DataResponse<PublicMessage> response) {
                response.getInstance();
            }

            @Override
            public void onError(Call call, Exception ex) {
                ToastUtils.showUnknownError(getActivity());
            }
        });
    }

    private void loadMessages(boolean isRefresh) {
        // The loading dialog is dismissed on every path: the no-more-data return, handleBean and
        // onError.
        LoadingDialog.showLoadingWithMessage(getActivity(), InternationalizationHelper.getString("JX_Loading"));
        // A refresh resets paging before the request, with no cursor, an empty list and hasMore
        // true, so the request that follows fetches the first page.
        if (isRefresh) {
            // 获取互动的个数
            postZanCount();
            // 设置从零开始加载
            lastMessageId = null;
            items.clear();
            hasMore = true;
        }

        if (!hasMore) {
            ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("JX_no_more_data"));
            LoadingDialog.dismissLoading();
            finishRefresh();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        // The page size of 10 is also the full-page test in handleBean.
        int mPageSize = 10;
        params.put("pageSize", String.valueOf(mPageSize));
        if (lastMessageId != null) {
            params.put("messageId", lastMessageId);
        }

        // The request runs on an io thread and its result arrives on the main thread, where items
        // and the adapter can be changed.
        ApiRepository.getInstance(getActivity()).getCircleMessages(
                MyApplication.getApp().getDeviceToken(),
                mPageSize, lastMessageId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onNext(Object o) {
                handleBean((KnowledgeBean) o);
            }

            public void handleBean(KnowledgeBean normalBody) {
                LoadingDialog.dismissLoading();
                // Only a non-null body with resultCode 1 changes items or paging; any other answer
                // leaves the list as it is and just finishes the refresh.
                if (StringUtils.isNotNull(normalBody) && normalBody.getResultCode() == 1) {
                    List<KnowledgeItemBean> data = normalBody.getData();

                    if (StringUtils.isNotEmpty(data)) {
                        items.addAll(data);
                        // The last item's id becomes the cursor, and a full page means more may
                        // follow: 10 items keep hasMore true, while 7 items, or an empty page, set
                        // it false so the next pull-up shows the no-more-data toast.
                        lastMessageId = data.get(data.size() - 1).getMsgId();
                        if (data.size() == 10) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                    } else {
                        hasMore = false;
                    }
                    knowledgeAdapter.notifyDataSetChanged();
                }
                finishRefresh();
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showUnknownError(getActivity());
                finishRefresh();
                LoadingDialog.dismissLoading();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    private void finishRefresh() {

        // Called on every finishing path of loadMessages, including the no-more-data and error
        // branches. It runs refreshListView.onRefreshComplete 360 ms later rather than immediately.
        refreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshListView.onRefreshComplete();
            }
        }, 360);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(LabelHolder mes) {
        // Only the label newdongtai triggers a recount; events with any other label are ignored.
        if (mes.label.equals("newdongtai")) {
            // 获取互动的个数
            postZanCount();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(RefreshEvent mes) {
        // Any RefreshEvent reloads from the first page, whatever it carries.
        loadMessages(true);
    }

    public void postZanCount() {
        // 获取赞的条数，然后使用EventBus发送
        int size = MyZanDao.getInstance().getZansize();
        // Both branches post a CountHolder holding size, 0 included, so listeners get a count on
        // every call.
        if (size == 0) {
            EventBus.getDefault().post(new CountHolder(0));
        } else {
            EventBus.getDefault().post(new CountHolder(size));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ReplyEvent mes) {
        if (mes.label.equals("huifu")) {
            // The click callback receives the input view, which it reads as an EditText; a reply
            // that is blank after trimming sends nothing.
            DialogUtils.showLimitedInputDialog(getActivity(), InternationalizationHelper.getString("JX_Reply"), InternationalizationHelper.getString("ENTER_REPLY"),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String body = ((EditText) v).getText().toString().trim();
                            if (TextUtils.isEmpty(body)) {
                                return;
                            }
                            commentTemplate = new Comment();
                            Comment comment = commentTemplate.clone();
                            if (comment == null) {
                                comment = new Comment();
                            }

                            // The reply is addressed to the author of the comment carried by the
                            // event, and mes.position picks the feed item that receives it.
                            comment.setToUserId(mes.comment.getUserId());
                            comment.setToNickname(mes.comment.getNickname());
                            comment.setToBody(mes.comment.getToBody());
                            comment.setBody(body);
                            comment.setUserId(userId);
                            comment.setNickname(userId);
                            comment.setTime(TimeUtil.now());
                            sendComment(mes.position, comment);
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addIdEvent(StringListHolder stringListHolder) {
        // The add button shows only when the list is non-empty and holds the current user's id; in
        // every other case GONE removes it from the layout.
        if (stringListHolder.items.size() > 0 && stringListHolder.items.contains(MyApplication.getApp().getUserId())) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * 发送评论
     * <p/>
     * position  在列表中的对应的item
     */
    private void sendComment(int position, final Comment comment) {
        // position must be a valid index into items as they are at this moment; an out-of-range
        // value throws before any request is made.
        final KnowledgeItemBean item = items.get(position);

        Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("messageId", item.getMsgId());
        // toUserId and toNickname are sent only when non-empty, so a comment with no target
        // carries just the token, messageId and body.
        if (!TextUtils.isEmpty(comment.getToUserId())) {
            params.put("toUserId", comment.getToUserId());
        }

        if (!TextUtils.isEmpty(comment.getToNickname())) {
            params.put("toNickname", comment.getToNickname());
        }
        params.put("body", comment.getBody());

        ApiClient.newShopApi().url(mConfig.COMMENT_ADD_URL)
                .params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> response) {
                List<Comment> comments = item.getComments();
                if (comments == null) {
                    comments = new ArrayList<>();
                    item.setComments(comments);
                }

                // The server's response value becomes the comment id, and the comment is put first
                // in the item's list, which is created when the item had none.
                comment.setCommentId(response.getInstance());
                comments.add(0, comment);
                refreshAndScrollTo(response.getInstance());
            }

            @Override
            public void onError(Call call, Exception ex) {
                ToastUtils.showUnknownError(getActivity());
            }
        });
    }

    public void refreshAndScrollTo(String messageId) {
        loadMessages(true);
        scrollToMessage(messageId);
    }

    public void scrollToMessage(String messageId) {
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (StringUtils.isEqual(messageId, items.get(i).getMsgId())) {
                // The matching index is shifted by two before setSelection, so a match at index 0
                // selects row 2; with no match the list keeps its place.
                position = i + 2;
                break;
            }
        }

        if (position != -1) {
            refreshListView.getRefreshableView().setSelection(position);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so the handlers stop receiving events once
        // the view is destroyed.
        EventBus.getDefault().unregister(this);
    }

    private void showPhotoDialog() {
        String[] items = {
                InternationalizationHelper.getString("PHOTOGRAPH"),
                InternationalizationHelper.getString("ALBUM")
        };
        // Choice 0 runs takePhoto, which has the camera write into a fresh photoUri under request
        // code 4; any other choice opens the gallery under request code 2, and the dialog closes
        // after either.
        new AlertDialog.Builder(getActivity())
                .setTitle(InternationalizationHelper.getString("JX_set_cover"))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else {
                            pickFromAlbum();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 从相机获取图片
     */
    private void takePhoto() {
        // 用于保存调用相机拍照后所生成的文件
        photoUri = ImagePickCropUtils.getCameraOutputUri(getActivity(), 1);
        // 跳转到调用系统相机
        ImagePickCropUtils.startCamera(getActivity(), photoUri, 4);
    }

    /**
     * 从图库中选择图片
     */
    private void pickFromAlbum() {
        ImagePickCropUtils.pickImageFromFragment(KnowledgeFragment.this, 2);
    }

    @Override
    public void onTakePhotosPermissionSuccess(int callbackCode) {
        // Reached once the photo permissions are granted, and only then is the photo dialog shown.
        showPhotoDialog();
    }

    /**
     * Copies src into dst in 1024-byte chunks, creating or truncating dst; read returns -1 at end
     * of file, which ends the loop.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // 流可能未能打开
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // wasVisible is read before super updates it, so only a change from hidden to visible
        // loads; true followed by true loads once, not twice.
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        // 刷新主页数据 when it turns visible; before the view exists, onCreateView loads instead.
        if (isVisibleToUser && !wasVisible && items != null) {
            loadMessages(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
