package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.circle.Comment;
import com.britevio.eccalc.ichat.bean.circle.PublicMessage;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.tool.MultiImagePreviewActivity;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Rows of the moments list (DiscoverActivity): the author's avatar and name (both open the
 * profile), the text, up to nine image thumbnails (a tap pages through the originals), the time,
 * and praise and comment counts with the first comments. Tapping the praise count praises the post
 * or takes the praise back. The rows build their own views.
 */
public class PublicMessageAdapter extends BaseListAdapter<PublicMessage> {

    private static final int MAX_COMMENTS_SHOWN = 5;

    public PublicMessageAdapter(Context context, List<PublicMessage> messages) {
        super(context, messages);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    private static class Holder {
        ImageView avatar;
        TextView name;
        TextView text;
        LinearLayout images;
        TextView time;
        TextView praise;
        TextView comments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = buildRow(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        bind(holder, getItem(position));
        return convertView;
    }

    private View buildRow(Holder holder) {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));

        holder.avatar = new ImageView(mContext);
        holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(holder.avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(10), 0, 0, 0);
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        holder.name = new TextView(mContext);
        holder.name.setTextColor(0xFF576B95);
        holder.name.setTextSize(15);
        column.addView(holder.name);

        holder.text = new TextView(mContext);
        holder.text.setTextSize(15);
        holder.text.setPadding(0, dp(4), 0, dp(4));
        column.addView(holder.text);

        holder.images = new LinearLayout(mContext);
        holder.images.setOrientation(LinearLayout.VERTICAL);
        column.addView(holder.images);

        LinearLayout footer = new LinearLayout(mContext);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, dp(4), 0, 0);
        holder.time = new TextView(mContext);
        holder.time.setTextSize(12);
        holder.time.setTextColor(0xFF999999);
        footer.addView(holder.time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        holder.praise = new TextView(mContext);
        holder.praise.setTextSize(13);
        holder.praise.setPadding(dp(8), dp(4), dp(8), dp(4));
        footer.addView(holder.praise);
        column.addView(footer);

        holder.comments = new TextView(mContext);
        holder.comments.setTextSize(13);
        holder.comments.setBackgroundColor(0xFFF3F3F5);
        holder.comments.setPadding(dp(6), dp(4), dp(6), dp(4));
        column.addView(holder.comments);
        return row;
    }

    private void bind(final Holder holder, final PublicMessage message) {
        ImageLoader.getInstance().displayAvatar(message.getUserId(), holder.avatar, false);
        holder.name.setText(message.getNickName());
        View.OnClickListener openProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BasicInfoActivity.class);
                intent.putExtra("userId", message.getUserId());
                mContext.startActivity(intent);
            }
        };
        holder.avatar.setOnClickListener(openProfile);
        holder.name.setOnClickListener(openProfile);

        PublicMessage.Body body = message.getBody();
        String text = body == null ? null : body.getText();
        holder.text.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        holder.text.setText(text);
        bindImages(holder.images, body == null ? null : body.getImages());

        holder.time.setText(TimeUtil.getTimeText(mContext, message.getTime()));
        bindPraise(holder, message);

        List<Comment> comments = message.getComments();
        if (comments == null || comments.isEmpty()) {
            holder.comments.setVisibility(View.GONE);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < comments.size() && i < MAX_COMMENTS_SHOWN; i++) {
                Comment c = comments.get(i);
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(c.getNickname());
                if (!TextUtils.isEmpty(c.getToNickname())) {
                    sb.append(" @").append(c.getToNickname());
                }
                sb.append(": ").append(c.getBody());
            }
            if (message.getComment() > MAX_COMMENTS_SHOWN) {
                sb.append("\n… (").append(message.getComment()).append(')');
            }
            holder.comments.setVisibility(View.VISIBLE);
            holder.comments.setText(sb);
        }
    }

    private void bindImages(LinearLayout container, final List<PublicMessage.Resource> images) {
        container.removeAllViews();
        if (images == null || images.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        final ArrayList<String> originals = new ArrayList<>();
        for (PublicMessage.Resource r : images) {
            originals.add(TextUtils.isEmpty(r.getoUrl()) ? r.getOriginalUrl() : r.getoUrl());
        }
        int size = images.size() == 1 ? dp(160) : dp(80);
        LinearLayout line = null;
        for (int i = 0; i < images.size() && i < 9; i++) {
            if (i % 3 == 0) {
                line = new LinearLayout(mContext);
                line.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(line);
            }
            ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(0, dp(2), dp(4), dp(2));
            line.addView(image, lp);
            PublicMessage.Resource r = images.get(i);
            String thumb = TextUtils.isEmpty(r.gettUrl()) ? originals.get(i) : r.gettUrl();
            Glide.with(mContext).load(thumb).into(image);
            final int index = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, MultiImagePreviewActivity.class);
                    intent.putExtra("images", originals);
                    intent.putExtra("position", index);
                    intent.putExtra("change_selected", false);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    private void bindPraise(final Holder holder, final PublicMessage message) {
        holder.praise.setText((message.getIsPraise() == 1 ? "♥ " : "♡ ") + message.getPraise()
                + "   💬 " + message.getComment());
        holder.praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePraise(holder, message);
            }
        });
    }

    private void togglePraise(final Holder holder, final PublicMessage message) {
        final boolean praise = message.getIsPraise() != 1;
        Map<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params.put("messageId", message.getMessageId());
        String url = praise ? MyApplication.getApp().getMessageHelper().msgPraiseUrl
                : MyApplication.getApp().getMessageHelper().msgPraiseCancelUrl;
        ApiClient.newShopApi().url(url).params(params).build().execute(new JsonCallback<Void>(Void.class) {
            @Override
            public void onSuccess(DataResponse<Void> response) {
                message.setIsPraise(praise ? 1 : 0);
                message.setPraise(Math.max(0, message.getPraise() + (praise ? 1 : -1)));
                notifyDataSetChanged();
            }

            @Override
            public void onError(Call call, Exception e) {
                ToastUtils.showNetError(mContext);
            }
        });
    }
}
