/*
 * Binds knowledge-feed posts from a shared list into list rows, picks a row layout from each
 * post's source and body type, and wires row taps to other screens and to server actions. getView
 * builds or reuses a row keyed by a view type stored as a tag. It then fills the header, the text
 * with an expand toggle, the like and comment counts, and the type-specific content such as
 * forwarded text or images. Content taps open the comment screen, image taps open previews, and
 * the author's more icon opens a delete dialog. Like toggles and deletes call the server and, only
 * on success, update the shared list and call notifyDataSetChanged.
 */
package com.britevio.eccalc.ichat.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.KnowledgeItemBean;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.bean.circle.Praise;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.CircleMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.helper.AvatarHelper;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.KnowledgeCommentActivity;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.circle.BusinessCircleActivity;
import com.britevio.eccalc.ichat.ui.dialog.KnowledgeDeleteDialog;
import com.britevio.eccalc.ichat.ui.tool.MultiImagePreviewActivity;
import com.britevio.eccalc.ichat.ui.tool.SingleImagePreviewActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.ClickableLinkMovement;
import com.britevio.eccalc.ichat.util.ClipboardUtils;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as a list adapter whose context must be an Activity, since several methods cast it to one
 * for screen metrics and progress dialogs.
 */
public class KnowledgeListAdapter extends BaseAdapter implements BusinessCircleActivity.ListUpdateListener {
    private Context context;
    /**
     * Shared with the caller, not copied: deletions remove from this same list, and getCount reads
     * its current size each time.
     */
    private List<KnowledgeItemBean> items;
    private LayoutInflater inflater;
    private String currentUserId;
    private String currentNickName;
    /**
     * Maps a user id to the name shown for forwarded posts; getDisplayName fills it lazily and it
     * is never cleared, so a name stays fixed for the adapter's lifetime.
     */
    private Map<String, String> nickNameCache;
    /**
     * Holds the result of the most recent expand or collapse tap on any row; binding never reads
     * it, so each row's state comes from its own label text.
     */
    private boolean expanded = false;
    /**
     * Time in milliseconds of the last like tap that was acted on; it is shared by all rows, so a
     * quick tap on a second row is dropped as well.
     */
    private long lastClickTime = 0L;

    /**
     * Reads the logged-in user once; getLoginUser must return a user here, and a later account
     * change is not seen by this adapter.
     */
    public KnowledgeListAdapter(Context context, List<KnowledgeItemBean> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        User user = MyApplication.getApp().getLoginUser();
        this.currentUserId = user.getUserId();
        this.currentNickName = user.getNickName();
        this.nickNameCache = new HashMap();
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        // Returns the position boxed as an Integer rather than the post; code that needs the post
        // reads the list directly.
        return Integer.valueOf(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Must cover every value getItemViewType can return, 0 to 11, so the list keeps a separate
     * recycle pool for each type.
     */
    @Override // android.widget.BaseAdapter
    public int getViewTypeCount() {
        return 12;
    }

    /**
     * Source 0 counts as original and any other source as forwarded, and the body type plus the
     * image count pick the pair. For example, source 0 with body type 2 and three images gives 4,
     * and source 1 with body type 2 and no image list gives 3. A missing body or an unknown body
     * type gives 0, and body types 5 and 7 ignore the source.
     */
    @Override // android.widget.BaseAdapter
    public int getItemViewType(int position) {
        boolean isOriginalMessage;
        KnowledgeItemBean item = this.items.get(position);
        if (item.getSource() == 0) {
            isOriginalMessage = true;
        } else {
            isOriginalMessage = false;
        }
        KnowledgeItemBean.Body body = item.getBody();
        if (body == null) {
            return 0;
        }
        if (body.getType() == 1) {
            if (isOriginalMessage) {
                return 0;
            }
            return 1;
        } else if (body.getType() == 2) {
            // A null list or a single image uses the single-image layouts; two or more images use
            // the grid layouts.
            if (body.getImages() == null || body.getImages().size() <= 1) {
                if (isOriginalMessage) {
                    return 2;
                }
                return 3;
            } else if (isOriginalMessage) {
                return 4;
            } else {
                return 5;
            }
        } else if (body.getType() == 3) {
            if (isOriginalMessage) {
                return 6;
            }
            return 7;
        } else if (body.getType() == 4) {
            if (isOriginalMessage) {
                return 8;
            }
            return 9;
        } else if (body.getType() == 5) {
            return 10;
        } else {
            if (body.getType() == 7) {
                return 11;
            }
            return 0;
        }
    }

    /**
     * Reuses convertView only when the type tag stored on it matches this row's type, because each
     * type carries a different inner content view and holder subclass. The bind steps after the
     * holder is ready run on every call, for fresh and recycled rows alike.
     */
    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        int viewType = getItemViewType(position);
        if (convertView == null || ((Integer) convertView.getTag(R.id.tag_key_list_item_type)).intValue() != viewType) {
            convertView = this.inflater.inflate(R.layout.item_knowledge, (ViewGroup) null);
            View contentView = null;
            // Types 0 and 6 to 11 get a holder with no inner content view; types 1 to 5 inflate
            // their own layout, which is added into the shared content frame below.
            if (viewType == 0) {
                holder = new EmptyHolder();
            } else if (viewType == 1) {
                ForwardTextHolder forwardTextHolder = new ForwardTextHolder();
                holder = forwardTextHolder;
                contentView = this.inflater.inflate(R.layout.p_msg_item_fw_text, (ViewGroup) null);
                forwardTextHolder.text = (TextView) contentView.findViewById(R.id.text_tv);
            } else if (viewType == 2) {
                NormalSingleImageHolder normalSingleImageHolder = new NormalSingleImageHolder();
                holder = normalSingleImageHolder;
                contentView = this.inflater.inflate(R.layout.p_msg_item_normal_single_img, (ViewGroup) null);
                normalSingleImageHolder.image = (ImageView) contentView.findViewById(R.id.image_view);
            } else if (viewType == 3) {
                ForwardSingleImageHolder forwardSingleImageHolder = new ForwardSingleImageHolder();
                holder = forwardSingleImageHolder;
                contentView = this.inflater.inflate(R.layout.p_msg_item_fw_single_img, (ViewGroup) null);
                forwardSingleImageHolder.text = (TextView) contentView.findViewById(R.id.text_tv);
                forwardSingleImageHolder.image = (ImageView) contentView.findViewById(R.id.image_view);
            } else if (viewType == 4) {
                NormalMultiImageHolder normalMultiImageHolder = new NormalMultiImageHolder();
                holder = normalMultiImageHolder;
                contentView = this.inflater.inflate(R.layout.p_msg_item_normal_multi_img, (ViewGroup) null);
                normalMultiImageHolder.grid = (MyGridView) contentView.findViewById(R.id.grid_view);
            } else if (viewType == 5) {
                ForwardMultiImageHolder forwardMultiImageHolder = new ForwardMultiImageHolder();
                holder = forwardMultiImageHolder;
                contentView = this.inflater.inflate(R.layout.p_msg_item_fw_multi_img, (ViewGroup) null);
                forwardMultiImageHolder.text = (TextView) contentView.findViewById(R.id.text_tv);
                forwardMultiImageHolder.grid = (MyGridView) contentView.findViewById(R.id.grid_view);
            } else {
                holder = new EmptyHolder();
            }
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_item_knowledge_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_item_knowledge_time);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_item_knowledge_comment_less);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_knowledge);
            holder.expandText = (TextView) convertView.findViewById(R.id.open_tv);
            holder.contentFrame = (FrameLayout) convertView.findViewById(R.id.content_fl);
            holder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_item_knowledge_more);
            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_knowledge_comment);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.iv_item_knowledge_praise);
            holder.praiseNumText = (TextView) convertView.findViewById(R.id.tv_item_knowledge_praise_num);
            holder.divider = convertView.findViewById(R.id.view_item_knowledge);
            holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.ll_knowledge_praise);
            holder.locationText = (TextView) convertView.findViewById(R.id.current_location);
            //添加评论数
            holder.commentNumText = (TextView) convertView.findViewById(R.id.tv_item_knowledge_comment_number);
            // Only types 1 to 5 have an inner view, and it is added once at inflation, so a
            // recycled row never gets a second copy stacked in the frame.
            if (contentView != null) {
                holder.contentFrame.addView(contentView);
            }
            // Both tags are read back on reuse: the type tag decides whether reuse is allowed, and
            // the holder tag supplies the cached child views.
            convertView.setTag(R.id.tag_key_list_item_type, Integer.valueOf(viewType));
            convertView.setTag(R.id.tag_key_list_item_view, holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag(R.id.tag_key_list_item_view);
        }
        final KnowledgeItemBean item = this.items.get(position);
        // A null entry returns the row as it is, still showing whatever it last displayed.
        if (item == null) {
            return convertView;
        }
        // The signature from LocaleHelper.getUpdateHead becomes part of Glide's cache key, so a
        // change in that value makes Glide fetch the avatar again instead of serving the cached
        // one.
        com.bumptech.glide.Glide.with(this.context).load(AvatarHelper.buildAvatarUrl(item.getUserId(), true)).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(LocaleHelper.getUpdateHead(this.context))).dontAnimate().centerCrop().placeholder(R.drawable.default_header_img)).into(holder.avatar);
        final String userId = item.getUserId();
        holder.nameText.setText(item.getNickname());
        holder.nameText.setLinksClickable(true);
        holder.nameText.setMovementMethod(ClickableLinkMovement.getSharedInstance());
        if (!TextUtils.isEmpty(item.getLocation())) {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(item.getLocation());
        } else {
            holder.locationText.setVisibility(View.GONE);
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the adapter already sits inside a BasicInfoActivity, so
                // tapping an avatar there does not stack another profile screen.
                if (!(KnowledgeListAdapter.this.context instanceof BasicInfoActivity)) {
                    Intent intent = new Intent(KnowledgeListAdapter.this.context, BasicInfoActivity.class);
                    intent.putExtra("userId", item.getUserId());
                    KnowledgeListAdapter.this.context.startActivity(intent);
                }
            }
        });
        // Without a body the row stops here, after the avatar, name and location are set; the
        // text, counts and content keep whatever they were last bound to.
        final KnowledgeItemBean.Body body = item.getBody();
        if (body == null) {
            return convertView;
        }
        final ItemViewHolder finalHolder = holder;
        // Only source 1 builds forwarded text; other non-zero sources still get the forwarded
        // layouts, but their text falls back to empty.
        final boolean isForward = item.getSource() == 1;
        if (TextUtils.isEmpty(body.getText())) {
            holder.contentText.setVisibility(View.GONE);
            holder.expandText.setVisibility(View.GONE);
        } else {
            holder.contentText.setText(body.getText());
            // The value passed is the screen width less 89 dp; for example, 1080 px minus 267 px
            // at density 3 gives 813 px. At 6 or more lines the text is clamped to 6 with an end
            // ellipsis and the expand label is shown; shorter text shows without the label.
            int maxHeight = DisplayUtil.getScreenWidth((Activity) this.context) - DisplayUtil.dpToPx(this.context, 89.0f);
            int visibleLineCount = DisplayUtil.getVisibleLineCount(holder.contentText, maxHeight);
            if (visibleLineCount >= 6) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setMaxLines(6);
                holder.contentText.setEllipsize(TextUtils.TruncateAt.END);
                holder.expandText.setText("展开");
                holder.expandText.setVisibility(View.VISIBLE);
            } else {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.expandText.setVisibility(View.GONE);
            }
        }
        // Long press offers a copy action for the text held by the view.
        holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KnowledgeListAdapter.this.copyText(finalHolder.contentText.getText().toString());
                return true;
            }
        });

        // Both the text view and the wider content area open the comment screen with the post and
        // its view type.
        holder.contentText.setOnClickListener(v -> startCommentActivity(item, viewType, v));
        //宽泛的点击事件
        holder.contentLayout.setOnClickListener(v -> startCommentActivityForText(item, viewType, v));
        // The toggle changes only this row's view and the post keeps no expanded state, so a long
        // text that is bound again starts clamped at 6 lines.
        holder.expandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shown on this row decides whether the tap expands (100 lines) or
                // collapses (6 lines).
                expanded = "展开".contentEquals(finalHolder.expandText.getText());
                if (expanded) {
                    finalHolder.contentText.setMaxLines(100);
                    finalHolder.expandText.setText("收起");
                } else {
                    finalHolder.contentText.setMaxLines(6);
                    finalHolder.expandText.setText("展开");
                }
            }
        });
        // The post time is narrowed to int before formatting.
        holder.timeText.setText(TimeUtil.formatTime(this.context, (int) item.getTime()));
        // Only the author's own posts show the more icon that leads to the delete dialog; the
        // lambda keeps the position this row had at bind time.
        if (userId.equals(this.currentUserId)) {
            holder.moreIcon.setVisibility(View.VISIBLE);
            holder.moreIcon.setOnClickListener(v -> showDeleteDialog(position, v));
        } else {
            holder.moreIcon.setVisibility(View.GONE);
        }
        // A liked post shows the filled icon and the count from the item's count object; an
        // unliked post shows the like label instead of a number, even when others have liked it.
        if (item.getIsPraise() == 1) {
            com.britevio.eccalc.ichat.util.ImageLoader.getInstance().displayResourceImage(this.context, holder.praiseIcon, R.drawable.knowledge_item_praise_ok);
            holder.praiseNumText.setText(NumberUtils.intToString(item.getCount().getPraise()));
        } else {
            com.britevio.eccalc.ichat.util.ImageLoader.getInstance().displayResourceImage(this.context, holder.praiseIcon, R.drawable.knowledge_item_praise);
            holder.praiseNumText.setText("点赞");
        }
        // The last row hides its divider.
        if (position == this.items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.praiseLayout.setOnClickListener(v -> onPraiseClick(position, item, v));
        //添加评论书的显示
        List<Comment> comments = item.getComments();
        // Counts only comments whose reply body has text, so three comments with one empty body
        // show 2; a list with no such comments, or no list at all, shows the comment label.
        if (CheckUtils.isNotEmpty(comments)) {
            int commentCount = 0;
            for (Comment comment : comments) {
                if (CheckUtils.hasText(comment.getToBody())) {
                    commentCount++;
                }
            }
            holder.commentNumText.setText(commentCount == 0 ? "评论" : NumberUtils.intToString(commentCount));
        } else {
            holder.commentNumText.setText("评论");
        }
        // Forwarded text starts with the original poster as a link, named through getDisplayName,
        // followed by " : " and the forwarded text when there is any.
        CharSequence fwText = null;
        if (isForward) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            ColoredLinkSpan.appendLink(this.context, builder, getDisplayName(item.getFowardUserId(), item.getFowardNickname()), item.getFowardUserId());
            if (!TextUtils.isEmpty(item.getFowardText())) {
                builder.append(" : ");
                builder.append(item.getFowardText());
            }
            fwText = builder;
        }
        // Type 0 hides the content frame; types 6 to 11 match none of the branches below.
        if (viewType == 0) {
            holder.contentFrame.setVisibility(View.GONE);
        } else if (viewType == 1) {
            ForwardTextHolder fwTextHolder = (ForwardTextHolder) holder;
            fwTextHolder.text.setText(fwText == null ? "" : fwText);
        } else if (viewType == 2) {
            NormalSingleImageHolder normalSingleImageHolder = (NormalSingleImageHolder) holder;
            ImageView imageView = normalSingleImageHolder.image;
            String imagePath = item.getFirstImageOriginal();
            if (!TextUtils.isEmpty(imagePath)) {
                // A fresh random signature on each bind gives Glide a new cache key every time, so
                // the image is requested again whenever the row is bound; a tap opens the
                // single-image preview with the same path.
                com.britevio.eccalc.ichat.util.ImageLoader.getInstance().display(this.context, imageView, imagePath, new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(UUID.randomUUID().toString())).centerCrop().placeholder(R.drawable.defaultpic).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE));

                imageView.setOnClickListener(new SingleImageClickListener(imagePath));
            } else {
                // Clears the image so that a recycled row shows no picture from a previous post.
                imageView.setImageBitmap(null);
            }
        } else if (viewType == 3) {
            ForwardSingleImageHolder forwardSingleImageHolder = (ForwardSingleImageHolder) holder;
            TextView textView = forwardSingleImageHolder.text;
            ImageView imageView = forwardSingleImageHolder.image;
            textView.setText(fwText == null ? "" : fwText);
            String imagePath = item.getFirstImageOriginal();
            if (!TextUtils.isEmpty(imagePath)) {
                // Forwarded single images load the same way but go straight through Glide, without
                // the resource disk-cache option.
                com.bumptech.glide.Glide.with(this.context).load(imagePath).apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(UUID.randomUUID().toString())).centerCrop().placeholder(R.drawable.defaultpic)).into(imageView);
                imageView.setOnClickListener(new SingleImageClickListener(imagePath));
            } else {
                imageView.setImageBitmap(null);
            }
        } else if (viewType == 4) {
            // Each bind sets a new KnowledgeImageAdapter over the body's image list; a null list
            // clears the grid.
            MyGridView myGridView = ((NormalMultiImageHolder) holder).grid;
            if (body.getImages() != null) {
                myGridView.setAdapter(new KnowledgeImageAdapter(this.context, body.getImages()));
                myGridView.setOnItemClickListener(new ImagesItemClickListener(body.getImages()));
            } else {
                myGridView.setAdapter(null);
            }
        } else if (viewType == 5) {
            ForwardMultiImageHolder forwardMultiImageHolder = (ForwardMultiImageHolder) holder;
            TextView textView = forwardMultiImageHolder.text;
            MyGridView grid = forwardMultiImageHolder.grid;
            textView.setText(fwText == null ? "" : fwText);
            if (body.getImages() != null) {
                grid.setAdapter(new KnowledgeImageAdapter(this.context, body.getImages()));
                grid.setOnItemClickListener(new ImagesItemClickListener(body.getImages()));
                // Returning here gives the same result as falling through to the final return.
                return convertView;
            }
            grid.setAdapter(null);
        }
        return convertView;
    }

    /**
     * Opens the single-image preview for the one path captured at bind time.
     */
    private class SingleImageClickListener implements View.OnClickListener {
        private String imageUrl;

        public SingleImageClickListener(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(KnowledgeListAdapter.this.context, SingleImagePreviewActivity.class);
            intent.putExtra("image_uri", this.imageUrl);
            KnowledgeListAdapter.this.context.startActivity(intent);
        }
    }

    /**
     * Sends the original URL of every image in the post, in order, along with the tapped grid
     * position as the position extra.
     */
    private class ImagesItemClickListener implements AdapterView.OnItemClickListener {
        private List<KnowledgeItemBean.Resource> images;

        public ImagesItemClickListener(List<KnowledgeItemBean.Resource> images) {
            this.images = images;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A null or empty list makes the tap do nothing.
            if (this.images != null && this.images.size() > 0) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < this.images.size(); i++) {
                    list.add(this.images.get(i).getoUrl());
                }
                Intent intent = new Intent(KnowledgeListAdapter.this.context, MultiImagePreviewActivity.class);
                intent.putExtra("images", list);
                intent.putExtra("position", position);
                intent.putExtra("change_selected", false);
                KnowledgeListAdapter.this.context.startActivity(intent);
            }
        }
    }

    /**
     * Forwarded multi-image rows need both the forwarded-text view and the image grid.
     */
    class ForwardMultiImageHolder extends ItemViewHolder {
        MyGridView grid;
        TextView text;

        ForwardMultiImageHolder() {
            super();
        }
    }

    class NormalMultiImageHolder extends ItemViewHolder {
        MyGridView grid;

        NormalMultiImageHolder() {
            super();
        }
    }

    class ForwardSingleImageHolder extends ItemViewHolder {
        ImageView image;
        TextView text;

        ForwardSingleImageHolder() {
            super();
        }
    }

    class NormalSingleImageHolder extends ItemViewHolder {
        ImageView image;

        NormalSingleImageHolder() {
            super();
        }
    }

    class ForwardTextHolder extends ItemViewHolder {
        TextView text;

        ForwardTextHolder() {
            super();
        }
    }

    class EmptyHolder extends ItemViewHolder {
        EmptyHolder() {
            super();
        }
    }

    /**
     * Caches the views common to every row layout; they are found once per inflated row and stored
     * as a tag, so rebinding skips repeated view lookups.
     */
    class ItemViewHolder {
        CircleImageView avatar;
        TextView commentNumText;
        TextView contentText;
        TextView expandText;
        FrameLayout contentFrame;
        LinearLayout contentLayout;
        LinearLayout commentLayout;
        View divider;
        TextView locationText;
        ImageView moreIcon;
        TextView nameText;
        ImageView praiseIcon;
        LinearLayout praiseLayout;
        TextView timeText;
        //添加点赞数
        TextView praiseNumText;

        ItemViewHolder() {
        }
    }

    /**
     * Takes no action on update callbacks; the redraws after server results go through
     * notifyDataSetChanged instead.
     */
    @Override
    public void onListUpdate() {
    }

    /**
     * Passes the whole post as the data extra, which requires the bean to be Serializable or
     * Parcelable, along with the row's view type.
     */
    private void startCommentActivity(KnowledgeItemBean item, int viewType, View v) {
        Intent intent = new Intent(this.context, KnowledgeCommentActivity.class);
        intent.putExtra("data", item);
        intent.putExtra("viewType", viewType);
        this.context.startActivity(intent);
    }

    /**
     * Opens the same screen with the same extras as startCommentActivity; the view argument is not
     * read.
     */
    private void startCommentActivityForText(KnowledgeItemBean item, int viewType, View v) {
        Intent intent = new Intent(this.context, KnowledgeCommentActivity.class);
        intent.putExtra("data", item);
        intent.putExtra("viewType", viewType);
        this.context.startActivity(intent);
    }

    /**
     * Confirming in the dialog runs the delete for the position captured when the row was bound.
     */
    private void showDeleteDialog(int position, View v) {
        KnowledgeDeleteDialog dialog = new KnowledgeDeleteDialog(this.context);
        dialog.setOnDeleteListener(() -> confirmDelete(position));
        dialog.show();
    }

    private void confirmDelete(int position) {
        deleteKnowledge(position);
    }


    /**
     * Throttles like taps to one per 500 ms across all rows. With an accepted tap at 1000 ms, a
     * tap at 1300 ms is ignored and one at 1600 ms goes through, since only accepted taps move the
     * mark. The request asks for the opposite of the post's current like flag.
     */
    private void onPraiseClick(int position, KnowledgeItemBean item, View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastClickTime >= 500) {
            this.lastClickTime = currentTime;
            boolean z = true;
            if (item.getIsPraise() == 1) {
                z = false;
            }
            setPraiseState(position, z);
        }
    }

    /**
     * Resolves the name in this order: the current user's own nickname, then the friend's show
     * name from FriendDao, then the given default. For a user with no friend record, the first
     * call stores its default and later calls return that stored name. So a first call with
     * default A and a second with default B both return A. An empty stored name is replaced by the
     * default, which is then returned.
     */
    private String getDisplayName(String userId, String defaultName) {
        String name = null;
        if (!this.nickNameCache.containsKey(userId)) {
            if (userId.equals(this.currentUserId)) {
                this.nickNameCache.put(userId, this.currentNickName);
            } else {
                Friend friend = FriendDao.getInstance().getFriend(this.currentUserId, userId);
                if (friend != null) {
                    this.nickNameCache.put(userId, friend.getShowName());
                }
            }
        }
        String cachedName = this.nickNameCache.get(userId);
        if (TextUtils.isEmpty(cachedName)) {
            this.nickNameCache.put(userId, defaultName);
        } else {
            name = cachedName;
        }
        if (name == null) {
            return defaultName;
        }
        return name;
    }


    private void deleteKnowledge(int position) {
        // The post is captured now, and the success handler removes this object rather than an
        // index, so the right post is still removed if positions moved while the request ran.
        final KnowledgeItemBean item = this.items.get(position);
        if (item != null) {
            Map<String, String> params = new HashMap<>();
            // The access token comes from LoginPrefs for the app's cache key and is sent together
            // with the message id.
            params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            params.put("messageId", item.getMsgId());
            // A cancelable progress dialog covers the request; cancelling closes the dialog
            // without touching the request itself.
            DialogUtils.showProgressDefaultCancelable((Activity) this.context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissProgress();
                }
            });
            // On error nothing local changes: the post stays in the list and a generic error toast
            // is shown.
            ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().msgDeleteUrl).params(params).build().execute(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(DataResponse<Void> response) {
                    DialogUtils.dismissProgress();
                    // The local circle message row is removed by message id before the in-memory
                    // list is touched.
                    CircleMessageDao.getInstance().deleteMessage(item.getMsgId());
                    // Removing the item shifts all later items down by one, so the list is redrawn
                    // right after.
                    KnowledgeListAdapter.this.items.remove(item);
                    KnowledgeListAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    DialogUtils.dismissProgress();
                    ToastUtils.showUnknownError(KnowledgeListAdapter.this.context);
                }
            });
        }
    }


    /**
     * Shows a one-item dialog with the localized copy label; choosing item 0 puts the given text
     * on the clipboard.
     */
    private void copyText(final String text) {
        new AlertDialog.Builder(this.context).setItems(new CharSequence[]{InternationalizationHelper.getString("JX_Copy")}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ClipboardUtils.copy(KnowledgeListAdapter.this.context, text);
                }
            }
        }).setCancelable(true).create().show();
    }


    /**
     * Sends a like or unlike for the post at this position and, on success, mirrors the change
     * locally; the progress dialog and cancel handling match deleteKnowledge.
     */
    private void setPraiseState(int position, final boolean isPraise) {
        final KnowledgeItemBean item = this.items.get(position);
        if (item != null) {
            DialogUtils.showProgressDefaultCancelable((Activity) this.context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissProgress();
                }
            });
            Map<String, String> params = new HashMap<>();
            params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
            params.put("messageId", item.getMsgId());
            // The flag picks between the like and cancel-like endpoints; both take the same token
            // and message id.
            String path = isPraise ? MyApplication.getApp().getMessageHelper().msgPraiseUrl : MyApplication.getApp().getMessageHelper().msgPraiseCancelUrl;
            ApiClient.newShopApi().url(path).params(params).build().execute(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(DataResponse<Void> response) {
                    DialogUtils.dismissProgress();
                    // The local like flag, like list and count change only after the server
                    // confirms.
                    item.setIsPraise(isPraise ? 1 : 0);
                    List<Praise> praises = item.getPraises();
                    // A post with no like list gets an empty one attached, so that the branches
                    // below can add to it.
                    if (praises == null) {
                        praises = new ArrayList<>();
                        item.setPraises(praises);
                    }
                    // The count adjusted below is the item's own praise value, read once before
                    // either branch.
                    int count = item.getPraise();
                    // Unlike removes the first entry by the current user and lowers the count by
                    // one, and if no such entry exists the count stays the same. Like puts the
                    // current user at the front and raises the count, so 4 becomes 5.
                    if (!isPraise) {
                        int i = 0;
                        while (true) {
                            if (i >= praises.size()) {
                                break;
                            } else if (!KnowledgeListAdapter.this.currentUserId.equals(praises.get(i).getUserId())) {
                                i++;
                            } else {
                                praises.remove(i);
                                count--;
                                item.setPraise(count);
                                break;
                            }
                        }
                    } else {
                        Praise praise = new Praise();
                        praise.setUserId(KnowledgeListAdapter.this.currentUserId);
                        praise.setNickName(KnowledgeListAdapter.this.currentNickName);
                        praises.add(0, praise);
                        item.setPraise(count + 1);
                    }
                    // Redraws every row so that the like icon and count show the new state.
                    KnowledgeListAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    // On failure the post keeps its previous like state and a generic error toast
                    // is shown.
                    DialogUtils.dismissProgress();
                    ToastUtils.showUnknownError(KnowledgeListAdapter.this.context);
                }
            });
        }
    }
}
