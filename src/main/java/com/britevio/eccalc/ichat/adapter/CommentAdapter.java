/*
 * Shows comments in a RecyclerView, one row per Comment, and handles deleting and replying from
 * each row. Each row binds the commenter's name, avatar, body and time. The name goes through
 * resolveNickname, which caches one display name per user id. The delete button opens a confirm
 * dialog, then calls the server on an io thread; on result code 1 the comment is dropped on the
 * main thread and an event is posted. Reply taps go to the listener set through setReplyListener.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.bean.BaseBean;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.event.CommentDeletedEvent;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.ui.dialog.KnowledgeDeleteDialog;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list in display order; index 0 is the top row, which is where addComment inserts.
     */
    private List<Comment> comments = new ArrayList<>(16);
    private Context context;
    private CommentActionListener replyListener;
    // 方便从缓存里面取备注
    private Map<String, String> nicknameCache;

    public CommentAdapter(Context context) {
        this.context = context;
        nicknameCache = new HashMap<>();
    }

    /**
     * Appends to the end without notifying RecyclerView, so the caller must call
     * notifyDataSetChanged before the new rows show.
     */
    public void addComments(List<Comment> comments) {
        this.comments.addAll(comments);
    }

    /**
     * Inserts at the front so a newly posted comment appears first, then redraws the whole list.
     */
    public void addComment(Comment comment) {
        this.comments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_knowledge_comment_details, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
        final Comment comment = comments.get(position);
        // A comment with no comment id still takes a position and is counted by getItemCount, but
        // its row is hidden.
        if (CheckUtils.isEmpty(comment.getCommentId())) {
            commentViewHolder.containerView.setVisibility(View.GONE);
        } else {
            commentViewHolder.containerView.setVisibility(View.VISIBLE);
            String nickname = resolveNickname(comment.getUserId(), comment.getNickname());
            commentViewHolder.nameView.setText(nickname);
            String headImgUrl = AvatarHelper.buildAvatarUrl(comment.getUserId(), true);
            ImageLoader.getInstance().displayImage(context, commentViewHolder.avatarView, headImgUrl, new RequestOptions().placeholder(R.drawable.default_head).circleCrop());
            commentViewHolder.contentView.setText(comment.getBody());
            commentViewHolder.timeView.setText(TimeUtil.formatTime(context, (int) comment.getTime()));
            // Listeners are rebound on every bind because holders are recycled; each lambda
            // captures this row's comment and its bind-time position.
            commentViewHolder.moreView.setOnClickListener(v -> showDeleteDialog(comment, position, v));
            commentViewHolder.replyView.setOnClickListener(v -> replyComment(comment, position, v));
        }
    }

    private void showDeleteDialog(Comment comment, int position, View v) {
        KnowledgeDeleteDialog knowledgeDeleteSelectFragment = new KnowledgeDeleteDialog(context);
        // Deletion runs only after the user confirms in the dialog.
        knowledgeDeleteSelectFragment.setOnDeleteListener(() -> deleteComment(comment, position));
        knowledgeDeleteSelectFragment.show();
    }

    @SuppressWarnings("unchecked")
    private void deleteComment(Comment comment, final int position) {
        LoadingDialog.showLoadingWithMessage(context, InternationalizationHelper.getString("JX_Loading"));
        ApiRepository.getInstance(context).deleteComment(comment.getMsgId(), comment.getCommentId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<BaseBean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(BaseBean baseBean) {
                        // Any result code other than 1 leaves the list unchanged; the loading
                        // dialog still closes in onComplete, or in onError on failure.
                        if (baseBean.getResultCode() == 1) {
                            // Removes this row's comment, redraws the list, then
                            // posts CommentDeletedEvent to EventBus subscribers.
                            comments.remove(comment);
                            notifyDataSetChanged();
                            EventBus.getDefault().post(new CommentDeletedEvent());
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

    /**
     * Passes the commenter's id, nickname and comment id, with the row position, to the listener;
     * with no listener set the tap does nothing.
     */
    private void replyComment(Comment comment, final int position, View v) {
        if (CheckUtils.isNotNull(replyListener)) {
            replyListener.onReply(comment.getUserId(), comment.getNickname(), comment.getCommentId(), position);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Picks a display name for userId in this order: the logged-in user's own nickname, then the
     * friend's show name from FriendDao, then originNickname. The first two are looked up only on
     * a cache miss, and the fallback is cached too. Example: user u2 is not in FriendDao and
     * originNickname is Bob. The lookup misses and nothing is stored, so Bob is returned and
     * cached, and the next row for u2 skips the lookups. userId must be non-null because equals is
     * called on it.
     */
    private String resolveNickname(String userId, String originNickname) {
        if (!nicknameCache.containsKey(userId)) {
            if (userId.equals(MyApplication.getApp().getUserId())) {
                nicknameCache.put(userId, MyApplication.getApp().getLoginUser().getNickName());
            } else {
                Friend mFriend = FriendDao.getInstance().getFriend(MyApplication.getApp().getUserId(), userId);
                if (mFriend != null) {
                    nicknameCache.put(userId, mFriend.getShowName());
                }
            }
        }
        String cached = nicknameCache.get(userId);
        String nickname;
        // A missing or empty cache entry falls back to the name carried on the comment itself.
        if (TextUtils.isEmpty(cached)) {
            nickname = originNickname;
            nicknameCache.put(userId, originNickname);
        } else {
            nickname = cached;
        }
        return nickname;
    }

    public void setReplyListener(CommentActionListener replyListener) {
        this.replyListener = replyListener;
    }

    /**
     * Holds one comment row's views, looked up once per inflated item.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView contentView;
        ImageView replyView;
        TextView timeView;
        LinearLayout moreView;
        LinearLayout containerView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_comment_head);
            nameView = (TextView) itemView.findViewById(R.id.tv_comment_name);
            contentView = (TextView) itemView.findViewById(R.id.tv_comment_details);
            timeView = (TextView) itemView.findViewById(R.id.tv_comment_details_time);
            replyView = (ImageView) itemView.findViewById(R.id.iv_comment_details);
            moreView = (LinearLayout) itemView.findViewById(R.id.ll_first_comment);
            containerView = (LinearLayout) itemView.findViewById(R.id.ll_first_comment_all);
        }
    }

    /**
     * Receives reply taps with the target user id, nickname, comment id and row position.
     */
    public interface CommentActionListener {
        void onReply(String toId, String nick, String commentId, int position);
    }
}
