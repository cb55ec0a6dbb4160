/*
 * Backs a sectioned contact list. A row whose friend _id is -999999 is drawn as a fixed header
 * block (new friends, groups, my device, with an unread badge), and every other row as a friend or
 * room entry. getView picks which part to show from getItemViewType. A friend row gets a letter
 * title only when the SectionIndexer methods report it as the first row of its letter. Callers
 * swap the list through setSortedFriends and the badge count through setUnreadCount, and both
 * redraw the list.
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
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.ui.circle.BasicInfoActivity;
import com.britevio.eccalc.ichat.ui.groupchat.MyGroupActivity;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.NewFriendActivity;
import com.britevio.eccalc.ichat.ui.message.RoomInfoActivity;
import com.britevio.eccalc.ichat.util.BadgeViewUtils;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;
import com.britevio.eccalc.ichat.view.MessageAvatar;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友分组列表的Adapter
 */
public class FriendListAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	/**
	 * Shown as the badge on the header row; stays 0 until setUnreadCount is called.
	 */
	private int unreadCount=0;
	private List<RoomMember> roomMembers;
	private List<String> tempNames;
	public void setSortedFriends(List<SortItem<Friend>> sortedFriends) {
		this.sortedFriends = sortedFriends;
		notifyDataSetChanged();

	}
	//分类好的Friend列表
	private List<SortItem<Friend>> sortedFriends;
	public FriendListAdapter(Context context,
			List<SortItem<Friend>> sortedFriends) {
		super();
		this.context = context;
		this.sortedFriends = sortedFriends;
		this.roomMembers = new ArrayList<>();
		this.tempNames = new ArrayList<>();
	}

	public void setUnreadCount(int count) {
		unreadCount=count;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return sortedFriends.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/** 我们有两种数据类型的item：固定头部和好友 */
	@Override
	public int getItemViewType(int position) {
		// -999999 is the marker id of the header row; both view types share one layout and only
		// toggle which part is visible.
		if(sortedFriends.get(position).getData().get_id() == -999999){
			return 0;
		}else{
			return 1;
		}
	}
	/** 因为有两种Item，我们获取新的Item类型个数 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View v = null;
		if (null == convertView) {
			// Inflated against the parent but not attached, so the row keeps its XML layout
			// params; both view types use this one layout.
			v = LayoutInflater.from(context).inflate(R.layout.row_sort_friend,
					parent, false);
		} else {
			v = convertView;
		}
		// Every child is looked up for either type because the single layout holds both the header
		// part and the friend part.
		LinearLayout friendLayout = (LinearLayout) ViewHolderUtils.findViewCached(v,R.id.friend_layout);
		TextView categoryTitle = (TextView) ViewHolderUtils.findViewCached(v,R.id.catagory_title);
		ImageView avatarImg = (ImageView) ViewHolderUtils.findViewCached(v,R.id.avatar_img);
		MessageAvatar mMessageAvatar = (MessageAvatar) ViewHolderUtils.findViewCached(v,R.id.avatar_imgS);
		TextView nickNameTv = (TextView) ViewHolderUtils.findViewCached(v,R.id.nick_name_tv);
		TextView desTv = (TextView) ViewHolderUtils.findViewCached(v,R.id.des_tv);
		LinearLayout headLayout = (LinearLayout) ViewHolderUtils.findViewCached(v,R.id.head_layout);
		LinearLayout newfriendLayout = (LinearLayout) ViewHolderUtils.findViewCached(v,R.id.my_newfriend_layout);
		LinearLayout groupLayout = (LinearLayout) ViewHolderUtils.findViewCached(v,R.id.my_group_layout);
		LinearLayout blacklistLayout = (LinearLayout) ViewHolderUtils.findViewCached(v,R.id.blacklist_layout);
		TextView newfriendsName = (TextView) ViewHolderUtils.findViewCached(v,R.id.newfriends);
		TextView groupsName = (TextView) ViewHolderUtils.findViewCached(v,R.id.groups);
		TextView blacklistName = (TextView) ViewHolderUtils.findViewCached(v,R.id.blacklist_view);
		TextView num_tv = (TextView) ViewHolderUtils.findViewCached(v,R.id.num_tv);
		switch (type) {
			case 0://固定头部：新朋友、群聊、我的设备
				// Visibility is set both ways in each case because a recycled row may have been
				// the other type last time.
				headLayout.setVisibility(View.VISIBLE);
				friendLayout.setVisibility(View.GONE);
				newfriendsName.setText(InternationalizationHelper.getString("JXNewFriendVC_NewFirend"));
				groupsName.setText(InternationalizationHelper.getString("JXGroupVC_MyRoom"));
				blacklistName.setText(InternationalizationHelper.getString("My_Computer"));

				newfriendLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,NewFriendActivity.class);
						context.startActivity(intent);
					}
				});

				groupLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,MyGroupActivity.class);
						context.startActivity(intent);
					}
				});

				blacklistLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// userId-我的设备
						Intent intent = new Intent(context,ChatActivity.class);
						// The my-device entry opens a chat whose peer id is the logged-in user's
						// own id.
						intent.putExtra("friend_user_id",MyApplication.getApp().getUserId());
						context.startActivity(intent);
					}
				});

				BadgeViewUtils.setBadgeCount(num_tv,unreadCount);
				break;

			case 1:
				headLayout.setVisibility(View.GONE);
				friendLayout.setVisibility(View.VISIBLE);
				// A row starts a letter group when it is the first row with its letter: with the
				// header then A(1), A(2), B(3), row 2 maps to section 'A' whose first position is
				// 1, so it gets no title, while row 3 is first for 'B' and gets one.
				if (position == getPositionForSection(getSectionForPosition(position))) {
					categoryTitle.setVisibility(View.VISIBLE);
					categoryTitle.setText(sortedFriends.get(position)
							.getFirstLetter());
				} else {
					categoryTitle.setVisibility(View.GONE);
				}
				final Friend friend = sortedFriends.get(position).getData();
				// Room flag 0 uses the plain avatar image; any other value switches to the
				// MessageAvatar view, which is given the whole friend.
				if (friend.getRoomFlag() == 0) {
					avatarImg.setVisibility(View.VISIBLE);
					mMessageAvatar.setVisibility(View.GONE);
					// The ids "10000" and "10001" get fixed drawables instead of a loaded avatar,
					// and the click handler below opens nothing for them.
					if (friend.getUserId().equals("10000")) {
						avatarImg.setImageResource(R.drawable.im_notice);
					} else if (friend.getUserId().equals("10001")) {
						avatarImg.setImageResource(R.drawable.im_new_friends);
					} else {
						ImageLoader.getInstance().displayAvatar(
								friend.getUserId(), avatarImg, true);
					}
				} else {
					avatarImg.setVisibility(View.GONE);
					mMessageAvatar.setVisibility(View.VISIBLE);
					mMessageAvatar.setFriend(friend);
				}
				// A non-empty remark name takes precedence over the nickname.
				if (TextUtils.isEmpty(friend.getRemarkName())) {
					nickNameTv.setText(friend.getNickName());
				} else {
					nickNameTv.setText(friend.getRemarkName());
				}
				desTv.setText(friend.getAccid());
				// Listeners are set on every bind so that after recycling they point at the friend
				// now at this position.
				avatarImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (friend.getRoomFlag() == 0) {
							if (friend.getUserId().equals("10000")) {
								// 系统账号，不打开资料页
							}else if (friend.getUserId().equals("10001")) {
								// 系统账号，不打开资料页
							}
							else {
								Intent intent = new Intent(context,BasicInfoActivity.class);
								intent.putExtra("userId", friend.getUserId());
								context.startActivity(intent);
							}
						} else {
							Intent intent = new Intent(context,RoomInfoActivity.class);
							intent.putExtra("userId", friend.getUserId());
							context.startActivity(intent);
						}

					}

				});

				mMessageAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,RoomInfoActivity.class);
						intent.putExtra("userId", friend.getUserId());
						context.startActivity(intent);
					}
				});

				break;
			default:
				break;
		}

		return v;
	}
	/**
	 * @param section
	 * @return 给定分组字母，返回对应组的第一个元素序列号
	 */
	@Override
	public int getPositionForSection(int section) {
		int flag = 0;
			// 如果端头有固定组则这些不参与分组的sort
			if (sortedFriends.get(0).getData().get_id()== -999999) {
				flag = 1;
			}
		for(int i=flag;i<getCount();i++){
			// Compares the uppercased first letter with the section char and returns the first
			// match, or -1 when no row matches.
			if(sortedFriends.get(i).getFirstLetter().toUpperCase().charAt(0)==section){
				return i;  
            }  
		}
		return -1;  
	}
	/**
	 *根据给定的位置返回相应组的字母
	 */
	@Override
	public int getSectionForPosition(int position) {
		// The section is the first char of the row's letter taken as an int, e.g. 'B' gives 66.
		return sortedFriends.get(position).getFirstLetter().charAt(0);
	}
	@Override
	public Object[] getSections() {
		return null;
	}
}
