/*
 * Shows business cards in a list, each row with avatar, name, the card's accid, company and phone,
 * and wires two taps: the accid starts an in-app voice call and the phone opens the system dialer.
 * A voice-call tap stores the card's user id in a shared field. It then either asks for audio chat
 * permission or calls startVoiceCall directly. When permission is granted later,
 * onAudioChatPermissionSuccess reads that same field. startVoiceCall opens the call screen only if
 * the id matches one of the logged-in user's friends.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.circle.BusinessCard;
import com.britevio.eccalc.ichat.call.Main_preview;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.permission.PermissionRequester;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.sortlist.SortItem;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.List;

public class BusinessCardAdapter extends BaseAdapter implements PermissionRequester.PermissionCallback{
	private Context context;
	private List<SortItem<BusinessCard>> cards;
	//声明布局装载器
	private LayoutInflater inflater;
	private PermissionRequester permissionHelper;
	/**
	 * Set on each accid tap and read by startVoiceCall, which may run later from the permission
	 * callback; a newer tap before the grant replaces it.
	 */
	private String selectedUserId = "";//打电话操作时对应的用户id
	//声明登录的userId
	private String currentUserId;
	public BusinessCardAdapter(Context context, List<SortItem<BusinessCard>> cards) {
		super();
		this.context = context;
		this.cards = cards;
		inflater = LayoutInflater.from(this.context);
		// The adapter passes itself as the callback, so permission results arrive in the success
		// methods at the end of the class.
		permissionHelper = new PermissionRequester(context, this);
	}
	@Override
	public int getCount() {
		return cards.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.item_card_content, null);
			holder.avatarView = (ImageView)v.findViewById(R.id.head_image_view);
			holder.nameView = (TextView)v.findViewById(R.id.card_name);
			holder.manageView = (TextView)v.findViewById(R.id.card_manage);
			holder.companyView = (TextView)v.findViewById(R.id.card_company);
			holder.phoneView = (TextView) v.findViewById(R.id.card_phone);
			holder.toyouTitleView=(TextView) v.findViewById(R.id.toyou_title_view);
			holder.phoneTitleView=(TextView) v.findViewById(R.id.phone_title_view);
			holder.companyTitleView=(TextView) v.findViewById(R.id.company_title_view);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		 final BusinessCard card = cards.get(position).getData();
		 holder.toyouTitleView.setText(InternationalizationHelper.getString("JX_id_no"));
		 holder.phoneTitleView.setText(InternationalizationHelper.getString("JX_business_call"));
		 holder.companyTitleView.setText(InternationalizationHelper.getString("JX_business_company"));
		 holder.nameView.setText(card.getName());
		 holder.manageView.setText(card.getAccid());
		 // An empty or null company shows a placeholder of three dashes.
		 holder.companyView.setText(TextUtils.isEmpty(card.getCompany()) ? "---": card.getCompany());
		// With an area code the number is shown in international form, e.g. area code 44 and cell
		// 7700900000 give +447700900000; without one, the cell number is shown as is.
		if(!TextUtils.isEmpty(card.getAreaCode())){
			holder.phoneView.setText("+"+card.getAreaCode()+card.getTelCell());
		}else{
			holder.phoneView.setText(card.getTelCell());
		}

		ImageLoader.getInstance().displayAvatarDefault(card.getCardUserId(), holder.avatarView);

		 // The listener is replaced on every bind, so a recycled row always acts for the card now
		 // at this position; card is final so the anonymous class can capture it.
		 holder.manageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedUserId = card.getCardUserId();
				// Both the user id and the accid must be present; otherwise only a toast is shown,
				// with no call and no permission request.
				if (TextUtils.isEmpty(selectedUserId)|| TextUtils.isEmpty(card.getAccid())) {
					ToastUtils.showToast(context, InternationalizationHelper.getString("Error_getting_Id"));
					return;
				}
				// Where runtime permissions apply, the call continues only through
				// onAudioChatPermissionSuccess once the user grants access.
				if (permissionHelper.isRuntimePermissionRequired()) {
					permissionHelper.requestAudioChatPermission(0);
				} else {
					startVoiceCall();
				}
			}
		});
		// Rows with no cell number clear the listener, since a recycled row could otherwise keep
		// the dial action of an earlier card.
		if(!TextUtils.isEmpty(card.getTelCell())) {
			holder.phoneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ACTION_DIAL only pre-fills the dialer and needs no call permission. The
					// number here matches the display, with "+" when an area code is set.
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + (TextUtils.isEmpty(card.getAreaCode()) ? card.getTelCell()
									: "+" + card.getAreaCode() + card.getTelCell())));
					context.startActivity(intent);
				}
			});
		} else {
			holder.phoneView.setOnClickListener(null);
		}
		return v;
	}
	class ViewHolder {
		ImageView avatarView;
		TextView nameView, manageView, companyView,phoneView,toyouTitleView,phoneTitleView,companyTitleView;
	}
	/**
	 * 发起语音通话
	 */
	private void startVoiceCall() {
		// Finds the selected user among the logged-in user's friends from FriendDao; the loop does
		// not stop at a match, so with duplicate ids the last friend's nickname wins.
		currentUserId = MyApplication.getApp().getUserId();
		List<Friend> mFriendList =  FriendDao.getInstance().getAllFriends(currentUserId);
		String username = "";
		for(int i = 0;i<mFriendList.size();i++) {
			if (selectedUserId.equals(mFriendList.get(i).getUserId())){
				username = mFriendList.get(i).getNickName();
			}
		}
		System.out.println("--------username>>>-------------"+username);

		System.out.println("--------username>>>-------------"+username);

		Intent intent = new Intent(context, Main_preview.class);
		
		intent.putExtra("touserid", selectedUserId);
		intent.putExtra("isvoice", true);
		intent.putExtra("username",username);
		// An empty nickname means no friend matched, so the call screen stays closed and a
		// not-friend toast appears instead.
		if (!TextUtils.isEmpty(username)) {
			context.startActivity(intent);
		} else {
			ToastUtils.showToast(context, InternationalizationHelper.getString("JX_is_not_friend")+"!");
		}
	}
	@Override
	public void isGotoPermissionManager(boolean isGoto) {

	}
	@Override
	public void onTakePhotosPermissionSuccess(int from) {

	}
	@Override
	public void onCameraPermissionSuccess(int from) {

	}
	@Override
	public void onWriteExternalPermissionSuccess(int from) {

	}
	@Override
	public void onAudioPermissionSuccess(int from) {

	}
	/**
	 * The only permission callback with behaviour: it resumes the voice call that was waiting on
	 * the audio chat grant, using the user id saved by the last tap.
	 */
	@Override
	public void onAudioChatPermissionSuccess(int from) {
		startVoiceCall();
	}
	@Override
	public void onVideoChatPermissionSuccess(int from) {

	}
	@Override
	public void onLocationPermissionSuccess(int from) {

	}
	@Override
	public void onBluetoothPermissionSuccess(int from) {

	}
	@Override
	public void onRecordVideoPermissionSuccess(int from) {

	}
}
