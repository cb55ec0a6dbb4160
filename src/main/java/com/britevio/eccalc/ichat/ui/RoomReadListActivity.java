/*
 * Lists who has read a given group message, with each reader's avatar, name and read time.
 * initViews reads packetId and roomId from the intent along with the current user id. The base
 * list activity calls loadPage, which queries ChatMessageDao for that page, keeps the result in
 * readList and passes it to setListData. createViewHolder and bindViewHolder delegate to
 * createHolder and bindItem, and bindItem indexes readList by position, so rows are filled from
 * the list returned by the most recent loadPage call.
 */
package com.britevio.eccalc.ichat.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseListActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.CircleImageView;

import java.util.List;

public class RoomReadListActivity extends BaseListActivity {

    /**
     * Id of the message whose readers are listed, taken from the "packetId" extra.
     */
    String packetId;
    private List<ChatMessage> readList;
    private String userId;
    private String roomId;


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ReadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createHolder(parent);
    }

    public class ReadViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView nickName;
        public TextView content;

        public ReadViewHolder(View itemView) {
            super(itemView);
            // The shared row layout's count badge and second avatar are hidden, so each row shows
            // one avatar, a name and a time line.
            itemView.findViewById(R.id.num_tv).setVisibility(View.GONE);
            itemView.findViewById(R.id.avatar_imgS).setVisibility(View.GONE);
            avatar = (CircleImageView) itemView.findViewById(R.id.avatar_img);
            nickName = (TextView) itemView.findViewById(R.id.nick_name_tv);
            content = (TextView) itemView.findViewById(R.id.content_tv);

            avatar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        ImageView leftImg = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.applyIconColor(leftImg);
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getTitleTextColor());
        tvTitle.setText(InternationalizationHelper.getString("JX_has_read_records"));

        packetId = getIntent().getStringExtra("packetId");
        roomId = getIntent().getStringExtra("roomId");

        userId = MyApplication.getInstance().getUserId();
    }

    @Override
    public void loadPage(int page) {
        // userId, roomId and packetId must be set by initViews before the first page loads.
        readList = ChatMessageDao.getInstance().queryFriendsByReadList(userId, roomId, packetId, page);
        setListData(readList);
    }

    public ReadViewHolder createHolder(ViewGroup parent) {
        // Rows reuse the row_nearly_message layout, which ReadViewHolder trims as described above.
        View convertView = layoutInflater.inflate(R.layout.row_nearly_message, null);
        return new ReadViewHolder(convertView);
    }

    public void bindItem(final ReadViewHolder holder, int position) {

        final ChatMessage item = readList.get(position);

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The avatar URL is derived from the sender's user id and loaded by Glide into the
        // circular view.
        String headerUrl = imageLoader.buildAvatarUrl(item.getFromUserId(), true);
        Glide.with(mContext)
                .load(headerUrl)
                .into(holder.avatar);

        holder.nickName.setText(item.getFromUserName());

        // 发送时间以秒为单位，转换为毫秒
        String readTime = TimeUtil.formatTime(item.getTimeSend() * 1000L);
        // readTime comes from a product with 1000L, which is computed as a long, so a send time of
        // 1,700,000,000 seconds becomes 1,700,000,000,000 ms without int overflow; the localized
        // label is placed directly in front of it.
        holder.content.setText(InternationalizationHelper.getString("JX_ReadingTime") + readTime);
    }
}
