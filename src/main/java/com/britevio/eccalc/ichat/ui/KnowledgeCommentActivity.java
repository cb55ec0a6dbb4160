/*
 * Shows one knowledge post in detail, with its author, time, location, text and an optional
 * forwarded or image block, followed by its comments, and lets the user like or unlike the post
 * and post comments or replies. configView reads the post from the Intent extras and seeds the
 * comment list, the comment counter and the like state. It also wires the input box, whose
 * position is recomputed on every layout pass. Network calls go through ApiRepository on the io
 * scheduler, and their results are observed on the main thread; local state changes only when
 * resultCode is 1. EventBus is registered in configView and unregistered in onDestroy, and its
 * MAIN-thread events set the reply target or decrement the comment counter.
 */
package com.britevio.eccalc.ichat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.ColoredLinkSpan;
import com.britevio.eccalc.ichat.adapter.CommentAdapter;
import com.britevio.eccalc.ichat.adapter.KnowledgeImageAdapter;
import com.britevio.eccalc.ichat.bean.AddCommentBean;
import com.britevio.eccalc.ichat.bean.BaseBean;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.KnowledgeItemBean;
import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.events.EmptyHolderB;
import com.britevio.eccalc.ichat.events.ThreeStringBean;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.tool.MultiImagePreviewActivity;
import com.britevio.eccalc.ichat.ui.tool.SingleImagePreviewActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.KeyboardUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.LoadingDialog;
import com.britevio.eccalc.ichat.view.MyGridView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives clicks for back, comment and like, and reply taps from CommentAdapter. All mutable
 * fields below are touched only on the main thread, from UI callbacks, mainThread observers or
 * MAIN EventBus subscribers.
 */
public class KnowledgeCommentActivity extends BaseActivity implements View.OnClickListener,
        CommentAdapter.CommentActionListener {

    /**
     * Filled in by KnowledgeCommentActivity_ViewBinding, which throws if the layout lacks this id.
     */
    @BindView(R.id.scroll_view_knowledge_comment)
    NestedScrollView scrollView;

    /**
     * Read from the "data" extra in configView and dereferenced there without a null check, so
     * callers must always supply it.
     */
    private KnowledgeItemBean knowledgeItem;

    /**
     * Comes from the "viewType" extra and defaults to 0. Values 0 to 4 pick a content layout in
     * configView; any other value leaves no content view, so the container is hidden.
     */
    private int viewType;

    private RecyclerView commentRecycler;
    private LinearLayout inputLayout;
    private EditText commentEdit;
    private CommentAdapter commentAdapter;

    /**
     * Copy of the post's comments, which grows as comments are posted here. It is not shrunk when
     * a delete event arrives.
     */
    private List<Comment> comments = new ArrayList<>(16);
    /**
     * Drives every comment label through refreshCommentCount. It starts at the seeded list size,
     * goes up on a successful post and down on deleteCommentEvent, so it can differ from
     * comments.size().
     */
    private int commentCount = 0;

    private TextView commentCountTv;
    private TextView contentCountTv;
    private View commentContentView;

    private ImageView praiseIcon;
    private TextView praiseCountTv;

    /**
     * Seeded from the post's isPraise == 1 and praise count, and flipped only after the server
     * answers with resultCode 1.
     */
    private boolean isPraised;
    private int praiseCount;

    /**
     * The reply target, made of user, comment and nickname. When these are null, a sent comment is
     * top-level. They are set by onReply or secondCommentEvent and cleared when the keyboard
     * closes.
     */
    private String replyUserId;
    private String replyCommentId;
    private String replyNickname;

    /**
     * Maps userId to a display name. It must be created before resolveDisplayName first runs in
     * configView.
     */
    private Map<String, String> nicknameCache;

    @Override
    public int getLayoutId() {
        return R.layout.activity_knowledge_comment;
    }

    @Override
    public void initData() {
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Registered before any view setup, so reply and delete events are received for the whole
        // lifetime up to onDestroy.
        EventBus.getDefault().register(this);

        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();

        // 头部和标题
        findViewById(R.id.view_title).setVisibility(View.GONE);
        findViewById(R.id.iv_common_back).setOnClickListener(this);

        // 评论按钮和点赞按钮
        findViewById(R.id.ll_knowledge_comment).setOnClickListener(this);
        findViewById(R.id.ll_knowledge_comment_praise).setOnClickListener(this);

        // The extra must be a KnowledgeItemBean, otherwise the cast throws.
        knowledgeItem = (KnowledgeItemBean) getIntent().getSerializableExtra("data");
        viewType = getIntent().getIntExtra("viewType", 0);

        // 加载知识数据
        CircleImageView headView = (CircleImageView) findViewById(
                R.id.iv_knowledge_comment_head);
        TextView nameView = (TextView) findViewById(R.id.tv_knowledge_comment_name);
        TextView timeView = (TextView) findViewById(R.id.tv_knowledge_comment_time);
        TextView contentView = (TextView) findViewById(R.id.tv_knowledge_comment_content);
        TextView locationView = (TextView) findViewById(R.id.tv_current_location);
        commentCountTv = (TextView) findViewById(R.id.tv_item_knowledge_comment_number);
        contentCountTv = (TextView) findViewById(R.id.tv_knowledge_comment_content_number);
        commentContentView = findviewById(R.id.view_knowledge_comment_content);
        FrameLayout contentLayout = (FrameLayout) findviewById(R.id.fl_comment_content);
        commentRecycler = (RecyclerView) findViewById(R.id.recycle_view_comment);
        commentEdit = (EditText) findViewById(R.id.edit_send_comment);
        inputLayout = (LinearLayout) findViewById(R.id.ll_comment_edit);
        praiseIcon = (ImageView) findViewById(R.id.iv_knowledge_comment_praise);
        praiseCountTv = (TextView) findViewById(
                R.id.tv_knowledge_comment_praise_num);

        // 头像加载
        Glide.with(mContext).load(
                AvatarHelper.getAvatarUrl(knowledgeItem.getUserId(), true)).apply(
                new RequestOptions().signature(
                        new ObjectKey(LocaleHelper.getUpdateHead(mContext))).dontAnimate().centerCrop().placeholder(
                        R.drawable.default_header_img)).into(headView);

        // 信息显示
        if (!TextUtils.isEmpty(knowledgeItem.getLocation())) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(knowledgeItem.getLocation());
        } else {
            locationView.setVisibility(View.GONE);
        }
        // Created here because resolveDisplayName, called a few lines below, reads and writes it.
        nicknameCache = new HashMap<>();
        nameView.setText(knowledgeItem.getNickname());
        timeView.setText(TimeUtil.formatTime(mContext, (int) knowledgeItem.getTime()));
        contentView.setText(knowledgeItem.getBody().getText());


        // A source of 1 marks a forwarded post. For such a post, fwText becomes the forwarder's
        // display name as a link, plus " : " and the forwarded text if present. For example, the
        // name "Ann" and the text "hi" give "Ann : hi", with only "Ann" clickable.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        CharSequence fwText = null;
        boolean isFunLink = knowledgeItem.getSource() == 1;
        if (isFunLink) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String displayName = resolveDisplayName(knowledgeItem.getFowardUserId(),
                    knowledgeItem.getFowardNickname());
            ColoredLinkSpan.appendLink(mContext, ssb, displayName, knowledgeItem.getFowardUserId());
            if (!TextUtils.isEmpty(knowledgeItem.getFowardText())) {
                ssb.append(" : ");
                ssb.append(knowledgeItem.getFowardText());
            }
            fwText = ssb;
        }
        // Stays null for type 0 and for unknown types, which makes the check after the switch hide
        // the container.
        View knowledgeContentItem = null;
        // 0 纯文本，1 转发文本，2 单图，3 转发单图，4 多图
        switch (viewType) {
            case 0:
                contentLayout.setVisibility(View.GONE);
                break;
            case 1:
                // Inflated with no parent and attached to contentLayout after the switch.
                knowledgeContentItem = inflater.inflate(R.layout.p_msg_item_fw_text, null);
                TextView textTv = (TextView) knowledgeContentItem.findViewById(R.id.text_tv);
                // fwText is null for posts that are not forwarded, so the text view gets an empty
                // string instead.
                textTv.setText(fwText == null ? "" : fwText);
                break;
            case 2:
                knowledgeContentItem = inflater.inflate(R.layout.p_msg_item_normal_single_img,
                        null);
                ImageView siv = (ImageView)knowledgeContentItem.findViewById(R.id.image_view);
                final String imgUrl = knowledgeItem.getFirstImageOriginal();
                if (!TextUtils.isEmpty(imgUrl)) {
                    // A fresh random UUID signature makes the Glide cache key differ on every
                    // load, so an earlier cached result for the same URL is not reused. RESOURCE
                    // keeps only the decoded image on disk.
                    ImageLoader.getInstance().displayImage(mContext, siv, imgUrl, new RequestOptions().signature(
                            new ObjectKey(UUID.randomUUID().toString())).centerCrop().placeholder(
                            R.drawable.defaultpic).diskCacheStrategy(DiskCacheStrategy.RESOURCE));
                    siv.setOnClickListener(view -> openSingleImageOnClick(imgUrl, view));
                } else {
                    // With no URL the image is cleared and no click listener is set.
                    siv.setImageBitmap(null);
                }
                break;
            case 3:
                knowledgeContentItem = inflater.inflate(R.layout.p_msg_item_fw_single_img, null);
                TextView fwTextTv = (TextView) knowledgeContentItem.findViewById(R.id.text_tv);
                fwTextTv.setText(fwText == null ? "" : fwText);
                ImageView fwSiv = (ImageView)knowledgeContentItem.findViewById(R.id.image_view);

                final String fwImgUrl = knowledgeItem.getFirstImageOriginal();
                if(!TextUtils.isEmpty(fwImgUrl)){
                    // Uses the same per-load random signature as the single-image case, but with
                    // Glide's default disk cache strategy.
                    Glide.with(mContext).load(fwImgUrl).apply(new RequestOptions().signature(new ObjectKey(UUID.randomUUID().toString()))
                            .centerCrop().placeholder(R.drawable.defaultpic)).into(fwSiv);
                    fwSiv.setOnClickListener(v -> openSingleImage(fwImgUrl, v));
                }else{
                    fwSiv.setImageBitmap(null);
                }
                break;
            case 4:
                knowledgeContentItem = inflater.inflate(R.layout.p_msg_item_normal_multi_img,
                        null);
                MyGridView gridView = (MyGridView) knowledgeContentItem.findViewById(R.id.grid_view);
                if (knowledgeItem.getBody().getImages() != null) {
                    gridView.setAdapter(new KnowledgeImageAdapter(mContext,
                            knowledgeItem.getBody().getImages()));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            // The image list is read again at click time. Its original URLs go to
                            // the preview as "images", and the tapped cell index becomes the
                            // starting "position".
                            List<KnowledgeItemBean.Resource> imageList = knowledgeItem.getBody().getImages();
                            if (imageList != null && imageList.size() > 0) {
                                ArrayList<String> imgList = new ArrayList<>();
                                for (int i = 0; i < imageList.size(); i++) {
                                    imgList.add(imageList.get(i).getoUrl());
                                }
                                Intent intent = new Intent(mContext,
                                        MultiImagePreviewActivity.class);
                                intent.putExtra("images", imgList);
                                intent.putExtra("position", position);
                                intent.putExtra("change_selected", false);
                                mContext.startActivity(intent);
                            }
                        }
                    });
                } else {
                    // With no images the grid gets no adapter and no click listener.
                    gridView.setAdapter(null);
                }
                break;
        }
        // Only types 1 to 4 with a built view add content. Otherwise the frame stays hidden.
        if (knowledgeContentItem != null) {
            contentLayout.addView(knowledgeContentItem);
        } else {
            contentLayout.setVisibility(View.GONE);
        }

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        commentRecycler.setLayoutManager(llm);
        // Turned off so the list does not scroll on its own and the enclosing NestedScrollView
        // scrolls it with the rest of the page.
        commentRecycler.setNestedScrollingEnabled(false);
        commentAdapter = new CommentAdapter(this);
        commentAdapter.setReplyListener(this);
        commentRecycler.setAdapter(commentAdapter);

        // 加载评论数据
        comments.addAll(knowledgeItem.getComments());
        // The counter starts from the seeded list. For example, 3 initial comments make the label
        // read "3条评论".
        commentCount = comments.size();
        refreshCommentCount();
        commentAdapter.addComments(comments);

        isPraised = (knowledgeItem.getIsPraise() == 1);
        praiseCount = knowledgeItem.getPraise();
        updatePraiseState();

        // 评论输入框跟随键盘和回车发送
        commentEdit.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> onLayoutChanged());

        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled. It returns true when the text was non-empty and
                // was sent or rejected for length, except that the length case returns false.
                // Empty text and other actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String commentBody = v.getText().toString().trim();
                    if (!TextUtils.isEmpty(commentBody)) {
                        // The trimmed text must be shorter than 200 characters. For example, 199
                        // characters are sent, while 200 only show the JX_replyNote toast.
                        if (commentBody.length() >= 200) {
                            ToastUtils.showToast(
                                    KnowledgeCommentActivity.this, InternationalizationHelper
                                            .getString("JX_replyNote"));
                            return false;
                        } else {
                            // The loading dialog is dismissed in onComplete or onError, whatever
                            // the result code.
                            LoadingDialog.showLoadingWithMessage(KnowledgeCommentActivity.this,
                                    InternationalizationHelper.getString("JX_Loading"));
                            // 发表评论
                            ApiRepository.getInstance(mContext).addComment(
                                    knowledgeItem.getMsgId(), commentBody, replyUserId,
                                    replyCommentId, replyNickname)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer() {
                                        @Override
                                        public void onSubscribe(Disposable d) {

                                        }

                                        @Override
                                        public void onNext(Object o) {
                                            handleResult((AddCommentBean) o);
                                        }

                                        // On success, builds the new comment locally from the
                                        // returned id and server time and the logged-in user, then
                                        // adds it to both the list and the adapter. Closing the
                                        // keyboard then lets the next layout pass clear the input
                                        // and the reply target. Any other result code leaves the
                                        // screen unchanged.
                                        public void handleResult(AddCommentBean token) {
                                            if (token.getResultCode() == 1) {
                                                Comment commentItem = new Comment();
                                                commentItem.setCommentId(token.getData());
                                                commentItem.setMsgId(knowledgeItem.getMsgId());
                                                commentItem.setTime(token.getCurrentTime());
                                                commentItem.setNickname(MyApplication.getApp().getLoginUser().getNickName());
                                                commentItem.setUserId(MyApplication.getApp().getUserId());
                                                commentItem.setBody(commentBody);
                                                commentCount += 1;
                                                comments.add(commentItem);
                                                refreshCommentCount();
                                                commentAdapter.addComment(commentItem);
                                                hideSoftKeyboard(commentEdit);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LoadingDialog.dismissLoading();
                                        }

                                        @Override
                                        public void onComplete() {
                                            LoadingDialog.dismissLoading();
                                        }
                                    });
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Opens the single-image preview with the URL under "image_uri".
     */
    private void openSingleImageOnClick(String uri, View view) {
        Intent intent = new Intent(mContext, SingleImagePreviewActivity.class);
        intent.putExtra("image_uri", uri);
        mContext.startActivity(intent);
    }

    /**
     * Opens the single-image preview for the forwarded image, with the URL under "image_uri".
     */
    private void openSingleImage(String uri, View view) {
        Intent intent = new Intent(mContext, SingleImagePreviewActivity.class);
        intent.putExtra("image_uri", uri);
        mContext.startActivity(intent);
    }

    /**
     * Runs on each global layout pass of the input box.
     */
    private void onLayoutChanged() {
        moveLayoutAboveKeyboard(inputLayout);
    }

    @Override
    public void onClick(View view) {
        // DuplicateActionFilter gates repeated taps on the same view id. The keyboard is hidden
        // first for every allowed tap, so the comment button hides it and then shows it again.
        if (DuplicateActionFilter.allowAction(view.getId())) {
            KeyboardUtils.hideKeyboard(this);
            switch (view.getId()) {
                case R.id.iv_common_back:
                    finish();
                    break;
                case R.id.ll_knowledge_comment:
                    showSoftKeyboard(commentEdit);
                    break;
                case R.id.ll_knowledge_comment_praise:
                    // The action depends on the current state: a liked post is unliked and vice
                    // versa. The icon and count change only after resultCode 1, and the dialog
                    // closes on complete or error.
                    LoadingDialog.showLoadingWithMessage(KnowledgeCommentActivity.this,
                            InternationalizationHelper.getString("JX_Loading"));
                    if (isPraised) {
                        ApiRepository.getInstance(mContext).deletePraise(
                                knowledgeItem.getMsgId())
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Object o) {
                                        handleResult((BaseBean) o);
                                    }

                                    public void handleResult(BaseBean token) {
                                        if (token.getResultCode() == 1) {
                                            isPraised = false;
                                            // The local count is adjusted by one instead of being
                                            // reloaded. For example, 5 becomes 4 after a
                                            // successful unlike.
                                            praiseCount--;
                                            updatePraiseState();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LoadingDialog.dismissLoading();
                                    }

                                    @Override
                                    public void onComplete() {
                                        LoadingDialog.dismissLoading();
                                    }
                                });
                    } else {
                        ApiRepository.getInstance(mContext).addPraise(
                                knowledgeItem.getMsgId())
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Object o) {
                                        handleResult((BaseBean) o);
                                    }

                                    public void handleResult(BaseBean token) {
                                        if (token.getResultCode() == 1) {
                                            isPraised = true;
                                            praiseCount++;
                                            updatePraiseState();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LoadingDialog.dismissLoading();
                                    }

                                    @Override
                                    public void onComplete() {
                                        LoadingDialog.dismissLoading();
                                    }
                                });
                    }
                    break;
            }
        }
    }

    /**
     * The number is shown only while the user has liked the post. Otherwise the label reads "点赞"
     * whatever praiseCount is. For example, liked with 5 shows intToString(5), and unliked with 5
     * shows "点赞".
     */
    private void updatePraiseState() {
        if (isPraised) {
            ImageLoader.getInstance().displayImage(mContext, praiseIcon, R.drawable.knowledge_item_praise_ok);
            praiseCountTv.setText(NumberUtils.intToString(praiseCount));
        } else {
            ImageLoader.getInstance().displayImage(mContext, praiseIcon, R.drawable.knowledge_item_praise);
            praiseCountTv.setText("点赞");
        }
    }

    /**
     * The view is focused before showSoftInput, because the input method shows for the focused
     * view. SHOW_IMPLICIT marks the request as not explicit.
     */
    public void showSoftKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard through the edit box's window token with no flags, which causes the
     * layout pass that resets the input bar.
     */
    public void hideSoftKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The adapter's reply tap stores the target, and the next send posts a reply to that comment.
     */
    @Override
    public void onReply(String replyUserId, String replyCommentId, String replyNickname,
                        int position) {
        this.replyUserId = replyUserId;
        this.replyCommentId = replyCommentId;
        this.replyNickname = replyNickname;
        showSoftKeyboard(commentEdit);
    }

    /**
     * Maps the event fields onto the reply target: label is the user id, subtitle the comment id
     * and detail the nickname.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void secondCommentEvent(ThreeStringBean event) {
        this.replyUserId = event.label;
        this.replyCommentId = event.subtitle;
        this.replyNickname = event.detail;
        showSoftKeyboard(commentEdit);
    }

    /**
     * Only the counter changes here; the labels are redrawn from the counter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deleteCommentEvent(EmptyHolderB event) {
        // The comment list is left as it is. A counter at or below zero falls into the empty
        // branch of refreshCommentCount.
        commentCount -= 1;
        refreshCommentCount();
    }

    /**
     * 输入控件跟着键盘走
     */
    private void moveLayoutAboveKeyboard(LinearLayout editLayout) {

        // The keyboard height is the decor height minus the visible frame's bottom, less the
        // navigation bar when there is one. For example, a height of 2000, a bottom of 1200 and a
        // bar of 100 give 700. That is more than 2000/3 = 666, so the keyboard counts as open.
        int screenHeight = getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int keyboardHeight;
        if (DisplayUtil.hasNavigationBar(getWindowManager())) { // 有导航栏时减去导航栏高度
            keyboardHeight = screenHeight - rect.bottom - DisplayUtil.getNavigationBarHeight(this);
        } else {
            keyboardHeight = screenHeight - rect.bottom;
        }

        boolean isOpen = keyboardHeight > screenHeight / 3;
        if (isOpen) {
            // A duration of 0 moves the bar at once, lifting it by the keyboard height so it sits
            // just above the keyboard.
            editLayout.animate().translationY(-keyboardHeight).setDuration(0).start();
            commentEdit.requestFocus();
        } else {
            editLayout.animate().translationY(0).setDuration(0).start();
            commentEdit.clearFocus();

            if (CheckUtils.isNotEmpty(replyUserId)) {
                replyUserId = null;
                replyCommentId = null;
                replyNickname = null;
            }
            // 清空输入框的内容
            commentEdit.setText("");
            commentEdit.clearFocus();
        }
    }

    /**
     * On a first lookup, caches the user's own login nickname or, for a friend, the friend's show
     * name. If nothing non-empty is cached, it stores and returns the passed nickname. Otherwise
     * the cached name wins. For example, a friend shown as "Bob" returns "Bob", and an unknown
     * user with the nickname "X" returns and caches "X". userId must not be null, because
     * userId.equals is called on it.
     */
    private String resolveDisplayName(String userId, String nickname) {
        if (!nicknameCache.containsKey(userId)) {
            if (userId.equals(MyApplication.getApp().getUserId())) {
                nicknameCache.put(userId,
                        MyApplication.getApp().getLoginUser().getNickName());
            } else {
                Friend friend = FriendDao.getInstance().getFriend(
                        MyApplication.getApp().getUserId(), userId);
                if (friend != null) {
                    nicknameCache.put(userId, friend.getShowName());
                }
            }
        }
        String displayName = nicknameCache.get(userId);
        if (TextUtils.isEmpty(displayName)) {
            nicknameCache.put(userId, nickname);
        } else {
            nickname = displayName;
        }
        return nickname;
    }

    /**
     * Counts come from commentCount. With no comments the count label and section hide and the
     * button reads "评论".
     */
    private void refreshCommentCount() {
        if (commentCount > 0) {
            // For example, a counter of 3 gives "3条评论" in the section label and intToString(3) on
            // the button.
            contentCountTv.setText(commentCount + "条评论");
            contentCountTv.setVisibility(View.VISIBLE);
            commentCountTv.setText(NumberUtils.intToString(commentCount));
            commentContentView.setVisibility(View.VISIBLE);
        } else {
            contentCountTv.setVisibility(View.GONE);
            commentContentView.setVisibility(View.GONE);
            commentCountTv.setText("评论");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the register call in configView, so events stop after
        // destroy.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
