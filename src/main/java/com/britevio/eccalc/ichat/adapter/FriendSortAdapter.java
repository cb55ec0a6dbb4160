/*
 * Feeds a list view of friend and group rows that arrive already sorted by first letter, each row
 * drawn from a SortItem wrapping a Friend. getView asks getSectionForPosition for the row's first
 * character, then asks getPositionForSection for the first row with that character, so only the
 * first row of each letter group shows its header. Single contacts get one avatar image. Group
 * rows read their members through RoomMemberDao and pass up to five avatar URLs to a multi-avatar
 * view. Tapping an avatar opens a profile or room screen, and two list fields are scratch space
 * refilled on every group row.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.message.RoomInfoActivity;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.view.circularImageView.CircularImageVIew;

import java.util.ArrayList;
import java.util.List;

public class FriendSortAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Used both to inflate rows and to start activities from avatar clicks.
     */
    private Context context;
    /**
     * Expected in first-letter order, since a header shows only on the first row found for its
     * letter; setItems swaps in a whole new list and redraws.
     */
    private List<SortItem<Friend>> sortedFriends;

    /**
     * Scratch member list for the group row being bound; it is replaced by the DAO result on each
     * group row, so it carries nothing meaningful between rows.
     */
    private List<RoomMember> roomMembers;
    /**
     * Scratch list of at most five avatar URLs for the multi-avatar view; it is cleared before
     * each group row is filled.
     */
    private List<String>  avatarUrls;

    public FriendSortAdapter(Context context, List<SortItem<Friend>> sortedFriends) {
        this.context = context;
        this.sortedFriends = sortedFriends;
        roomMembers = new ArrayList<RoomMember>();
        avatarUrls = new ArrayList<>();
    }

    public void setItems(List<SortItem<Friend>> sortedFriends) {
        this.sortedFriends = sortedFriends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sortedFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return sortedFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a row only when the list view offers no recycled one; the branches below reset
        // header, avatar visibility and text, so a recycled row does not keep the previous row's
        // content.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_sort_dial, parent, false);
        }
        TextView catagoryTitle = (TextView) ViewHolderUtils.get(convertView, R.id.catagory_title);
        final ImageView avatarImg = (ImageView) ViewHolderUtils.get(convertView, R.id.avatar_img);
        final CircularImageVIew avatarsL = (CircularImageVIew) ViewHolderUtils.get(convertView,R.id.avatar_imgS);
        TextView nickNameTv = (TextView) ViewHolderUtils.get(convertView, R.id.nick_name_tv);
        TextView desTv = (TextView) ViewHolderUtils.get(convertView, R.id.des_tv);
        //根据position获取分类的首字母的Char ascii值
        int section = getSectionForPosition(position);
        //根据当前首字母char ascii 获取首字母第一次出现的下标
        int firstPosition = getPositionForSection(section);

        // Example: with first letters A, A, B, position 1 maps to 'A', whose first index is 0, so
        // its header is hidden, while position 2 is the first 'B' and shows "B".
        if(position == firstPosition){
            catagoryTitle .setVisibility(View.VISIBLE);
            catagoryTitle .setText(sortedFriends.get(position).getFirstLetter());
        }else{
            catagoryTitle .setVisibility(View.GONE);
        }
        final Friend friend = sortedFriends.get(position).getData();
        // A roomFlag of 0 marks a single contact; any other value is drawn as a group with the
        // multi-avatar view.
        if(friend.getRoomFlag() == 0) {
            avatarImg.setVisibility(View.VISIBLE);
            avatarsL.setVisibility(View.GONE);
            // The fixed ids 10000 and 10001 use bundled drawables instead of an avatar loaded
            // through ImageLoader.
            if(friend.getUserId().equals("10000")){
                avatarImg.setImageResource(R.drawable.im_notice);
            }else if(friend.getUserId().equals("10001")){
                avatarImg.setImageResource(R.drawable.im_new_friends);
            }else{
                ImageLoader.getInstance().displayAvatar(friend.getUserId(), avatarImg, true);
            }
        }else{
            avatarImg.setVisibility(View.GONE);
            avatarsL.setVisibility(View.VISIBLE);

            roomMembers.clear();
            avatarUrls.clear();
            // Fetched again on every bind, so group avatars follow the current member table.
            roomMembers = RoomMemberDao.getInstance().getRoomMember(friend.getRoomId());
            if(roomMembers.size()>0) {
                // Caps avatars at the first five members; eight members give five URLs, three
                // members give three.
                if(roomMembers.size() >5){
                    for (int i=0; i<5; i++){
                        String head =  ImageLoader.buildAvatarUrl(roomMembers.get(i).getUserId(), true);
                        avatarUrls.add(head);
                    }
                    avatarsL.setItems(avatarUrls);
                }else{
                    for( int i=0; i<roomMembers.size(); i++){
                        String head =  ImageLoader.buildAvatarUrl(roomMembers.get(i).getUserId(), true);
                        avatarUrls.add(head);
                    }
                    avatarsL.setItems(avatarUrls);
                }
            }else {
                // A group with no stored members falls back to the default group image.
                avatarsL.setImageResource(R.drawable.groupdefault);
            }
        }

        avatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two fixed ids return without opening anything; other contacts open
                // BasicInfoActivity with their user id.
                if(friend.getRoomFlag() == 0) {
                    if(friend.getUserId().equals("10000")){
                        //公告
                        return;
                    }else if(friend.getUserId().equals("10001")){
                        //新的好友
                        return;
                    }else{
                        Intent intent = new Intent(context, BasicInfoActivity.class);
                        intent.putExtra("userId", friend.getUserId());
                        context.startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(context, RoomInfoActivity.class);
                    intent.putExtra("userId", friend.getUserId());
                    context.startActivity(intent);
                }
            }
        });

        // Group avatars always open RoomInfoActivity, passing the friend's user id under the
        // "userId" key.
        avatarsL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, RoomInfoActivity.class);
                intent.putExtra("userId", friend.getUserId());
                context.startActivity(intent);
            }
        });

            String remarkName = friend.getRemarkName();
            // Shows the remark name when one is set, otherwise the nickname.
            nickNameTv.setText(TextUtils.isEmpty(remarkName) ? friend.getNickName() : remarkName);
            desTv.setText(friend.getAccid());

        return convertView;
    }

    @Override
    public Object[] getSections() {
        // No section label array is supplied; section values in this adapter are character codes,
        // not indexes into such an array.
        return null;
    }

    /**
     * 根据position获取该position位置分类的首字母的Char ascii值
     */
    @Override
    public int getSectionForPosition(int position) {
        // The section is the character code of the first letter, so 'B' gives 66.
        return sortedFriends.get(position).getFirstLetter().charAt(0);
    }

    /**
     * 根据首字母的Char ascii值获取其第一次出现在listview中的位置
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // A linear scan from the top that runs once for every bound row; it returns -1 when no
        // row's upper-cased first letter matches.
        for (int i = 0; i < getCount(); i++) {
            if (sortedFriends.get(i).getFirstLetter().toUpperCase().charAt(0) == sectionIndex) {
                return i;
            }
        }

        return -1;
    }
}
