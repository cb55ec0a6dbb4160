/*
 * Shows the pending join requests of one group room, lets the user read each one in full, and
 * sends accept or refuse requests for them. The room and its room id come from the starting
 * intent. The room's requests are copied into one list that the activity and its adapter share, so
 * every later change is made in place on that list. A pull from the top reloads the list from the
 * server. An accept calls the agree endpoint and then, on success, the add-member endpoint, while
 * a refuse makes a single call. After each success the room's requests are reset to the shared
 * list and posted on the event bus.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.BaseListAdapter;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.bean.message.MucRoom.Invites;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.events.MucRoomInviteBundle;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.CircleImageView;
import com.britevio.eccalc.ichat.view.ConfirmTipDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GroupVerifyListActivity extends BaseActivity {
    @BindView(R.id.verify_list_view)
    PullToRefreshListView verifyListView;
    /**
     * Backs the adapter, which keeps this same instance. It must be filled and emptied in place
     * rather than replaced, or the list view would stop showing its contents.
     */
    private List<Invites> invites;
    private InviteListAdapter adapter;
    /**
     * Set to an empty placeholder in initView and replaced by the intent's room when one is
     * passed, so setInvites in the callbacks has a room to act on.
     */
    private MucRoom room = null;
    /**
     * Read from the intent even when no room extra came; both the reload and the add-member
     * requests send it.
     */
    private String roomId;
    /**
     * One dialog instance serves every row click; its content is replaced before each show.
     */
    private ConfirmTipDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.group_verify_list_layout;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Must run first: it creates the list, the adapter and the placeholder room that the lines
        // below fill.
        initView();
        Intent intent = getIntent();
        MucRoom extraRoom = (MucRoom) intent.getSerializableExtra("mucroom");
        roomId = intent.getStringExtra("roomId");
        // Without a room extra, a toast is shown and the list stays empty under the placeholder
        // room. roomId has already been read, so a pull refresh can still load requests.
        if (extraRoom == null) {
            ToastUtils.showToast(GroupVerifyListActivity.this, InternationalizationHelper.getString("No_request"));
            return;
        }
        room = extraRoom;
        // The adapter is redrawn only when this copy added at least one request; otherwise the
        // empty view stays and a toast says there are none.
        invites.addAll(room.getInvites());
        if (invites == null || invites.size() == 0) {
            ToastUtils.showToast(GroupVerifyListActivity.this, InternationalizationHelper.getString("No_request"));
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        initTitleBar();
        room = new MucRoom();
        invites = new ArrayList<>();
        // Inflated without a parent; the refresh view shows it whenever the adapter has no rows.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.no_more_data_layout, null);
        ((TextView) (emptyView.findViewById(R.id.noDataMessageView))).setText(InternationalizationHelper.getString("No_request"));
        verifyListView.setEmptyView(emptyView);
        adapter = new InviteListAdapter(this, invites);
        verifyListView.getRefreshableView().setAdapter(adapter);
        // Only a pull down from the top triggers a refresh, and that is the only path that calls
        // requestVerifyList.
        verifyListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        verifyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestVerifyList();
            }
        });
        dialog = new ConfirmTipDialog(GroupVerifyListActivity.this);
        verifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked position arrives one higher than the row's index in invites, which is
            // why one is subtracted before the lookup.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /*position先减去1*/
                MucRoom.Invites invite = invites.get(position - 1);
                String messageContent;
                String inviteDesc;
                // Requester and member being the same user selects the text under the
                // Join_group_scanning_code key with an empty description. Otherwise the text reads
                // requester, invite_someone, member, join_the_group, and the memo follows. For
                // example, userId "7" with memberId "7" gives just the name plus that key's text.
                if (TextUtils.equals(invite.getUserId(), invite.getMemberId())) {
                    messageContent = invite.getUserName() + InternationalizationHelper.getString("Join_group_scanning_code");
                    inviteDesc = "";
                } else {
                    messageContent = invite.getUserName() + " " + InternationalizationHelper.getString("invite_someone") + " " + invite.getMemberName() + " " + InternationalizationHelper.getString("join_the_group");
                    inviteDesc = invite.getMemo();
                }

                // The second line is empty in the same-user case, so the dialog then ends with a
                // blank line.
                String content = messageContent + "\n" + inviteDesc;
                // The one ConfirmTipDialog is reused for every row; setContent replaces the text each
                // time.
                dialog.setCancelOnTouchOutside(true);
                dialog.setContent(content, new ConfirmTipDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    private void initTitleBar() {
        ImageView ivBack = findViewById(R.id.iv_title_left);
        ThemeUtil.tintBackIcon(ivBack);
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(getResources().getColor(R.color.res_title_text));
        tvTitle.setText(InternationalizationHelper.getString("Request_list"));
    }

    private void requestVerifyList() {
        // Cancelling the progress dialog only hides it. The request keeps running and its callback
        // still updates the list.
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        Map<String, String> params = new HashMap<>();
        // Each request sends the access token stored in the login preferences under the app's
        // cache key.
        String accessToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
        params.put("access_token", accessToken);
        params.put("roomId", roomId);
        ApiClient.newShopApi().url(mConfig.roomInviteListUrl).params(params).build().enqueue(new JsonCallback<MucRoom>(MucRoom.class) {
            @Override
            public void onSuccess(DataResponse<MucRoom> response) {
                // The spinner and pull indicator are stopped before any branch, so they end
                // whatever the outcome.
                DialogUtils.dismissProgress();
                verifyListView.onRefreshComplete();
                if (response == null) {
                    ToastUtils.showToast(GroupVerifyListActivity.this, InternationalizationHelper.getString("No_new_application_for_group"));
                    return;
                }
                if (response.getCode() == 1) {
                    // Clear-then-addAll keeps the instance the adapter holds. For example, three
                    // old requests replaced by two new ones leave the same list object with two
                    // entries.
                    invites.clear();
                    invites.addAll(response.getInstance().getInvites());
                    //EventBus绑定通知
                    room.setInvites(invites);

                    // The bundle is built from the shared list and the room that was just updated,
                    // so listeners get the reloaded requests.
                    EventBus.getDefault().post(new MucRoomInviteBundle(invites, room));
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(GroupVerifyListActivity.this, response.getMsg());
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                // On a network or parse error the list is left unchanged; only the indicators are
                // stopped.
                verifyListView.onRefreshComplete();
                ToastUtils.showUnknownError(GroupVerifyListActivity.this.mContext);
                DialogUtils.dismissProgress();
            }
        });
    }

    /**
     * items is the activity's invites list, passed in initView. Removals made here therefore also
     * change what the activity and its row-click handler read.
     */
    public class InviteListAdapter extends BaseListAdapter<MucRoom.Invites> {
        private Context context;
        private List<MucRoom.Invites> items;

        public InviteListAdapter(Context context, List<Invites> items) {
            super(context, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and tagged with a holder; recycled rows reuse the holder
            // from their tag instead of searching by id again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.group_verify_list_item_layout, parent, false);
                holder.headView = (CircleImageView) convertView.findViewById(R.id.invite_head_view);
                holder.personView = (TextView) convertView.findViewById(R.id.invite_person_view);
                holder.contentView = (TextView) convertView.findViewById(R.id.invite_content_view);
                holder.agreeView = (TextView) convertView.findViewById(R.id.agreeView);
                holder.denyView = (TextView) convertView.findViewById(R.id.denyView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Labels and click listeners are reset on every bind because a recycled row still
            // carries the previous row's.
            holder.agreeView.setText(InternationalizationHelper.getString("AGREE"));
            holder.denyView.setText(InternationalizationHelper.getString("Refuse"));
            MucRoom.Invites invites = items.get(pos);
            // The avatar is looked up by the requester's user id converted to text, not by the
            // member's id.
            ImageLoader.getInstance().displayAvatar("" + invites.getUserId(), holder.headView, true);
            String messageContent;
            String inviteDesc;
            // Same text rule as the row-click dialog, so the row and the dialog agree.
            if (TextUtils.equals(invites.getUserId(), invites.getMemberId())) {
                messageContent = invites.getUserName() + InternationalizationHelper.getString("Join_group_scanning_code");
                inviteDesc = "";
            } else {
                messageContent = invites.getUserName() + " " + InternationalizationHelper.getString("invite_someone") + " " + invites.getMemberName() + " " + InternationalizationHelper.getString("join_the_group");
                inviteDesc = invites.getMemo();
            }

            holder.personView.setText(messageContent);
            holder.contentView.setText(inviteDesc);
            // Each listener looks the request up again at click time by the captured position,
            // then starts the request.
            holder.agreeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MucRoom.Invites invites = items.get(pos);
                    agreeInvite(invites);
                }
            });

            holder.denyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MucRoom.Invites invites = items.get(pos);
                    rejectInvite(invites);
                }
            });
            return convertView;
        }

        /**
         * Accepting takes two calls in sequence: this one approves the request by its id, and only
         * a code 1 reply leads to addMemberToRoom. The progress dialog stays up across both and is
         * dismissed by whichever step ends the chain.
         */
        private void agreeInvite(final Invites invites) {
            DialogUtils.showProgressDefaultCancelable((Activity) context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissProgress();
                }
            });
            Map<String, String> params = new HashMap<>();
            String accessToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
            params.put("access_token", accessToken);
            params.put("id", invites.getId());
            ApiClient.newShopApi().url(mConfig.roomInviteAgreeUrl).params(params).build().enqueue(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(DataResponse<Void> response) {

                    // On code 1 the progress dialog is left open here; addMemberToRoom dismisses
                    // it when its own call finishes.
                    if (response.getCode() == 1) {
                        addMemberToRoom(invites);   //加入房间
                    } else {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(context, response.getMsg());
                    }
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    ToastUtils.showUnknownError(context);
                    DialogUtils.dismissProgress();
                }
            });
        }

        private void addMemberToRoom(final Invites invites) {
            // The member, not the requester, is the one added to the room. For example, member id
            // "42" gives a one-entry list.
            String userId = "" + invites.getMemberId();

            List<String> memberList = new ArrayList<>();
            memberList.add(userId);
            Map<String, String> params = new HashMap<>();
            String accessToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
            params.put("access_token", accessToken);
            // The room id is the activity's intent value, not a field of the request.
            params.put("roomId", roomId);
            String mucIdListStr = JSON.toJSONString(memberList);
            // Member ids go to the server as a JSON array string, here always with one entry, e.g.
            // ["42"].
            params.put("text", mucIdListStr);
            ApiClient.newShopApi().url(mConfig.roomMemberAddUrl).params(params).build().enqueue(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(DataResponse<Void> response) {
                    DialogUtils.dismissProgress();
                    if (response.getCode() == 1) {
                        // If the request has already left the list, for example after a pull
                        // refresh, nothing is removed, but the room update, event and redraw still
                        // run.
                        if (items.contains(invites)) {
                            items.remove(invites);
                        }
                        room.setInvites(items);
                        EventBus.getDefault().post(new MucRoomInviteBundle(items, room));
                        notifyDataSetChanged();
                        ToastUtils.showToast(GroupVerifyListActivity.this.mContext, InternationalizationHelper.getString("Invitation_success"));
                    } else {
                        ToastUtils.showToast(GroupVerifyListActivity.this.mContext, response.getMsg());
                    }
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    DialogUtils.dismissProgress();
                    ToastUtils.showUnknownError(GroupVerifyListActivity.this.mContext);
                }
            });
        }

        /**
         * Refusing is a single call by request id. On code 1 the request leaves the shared list
         * and the same room update, event and redraw follow as for an accept.
         */
        private void rejectInvite(final Invites invites) {
            DialogUtils.showProgressDefaultCancelable((Activity) context, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DialogUtils.dismissProgress();
                }
            });
            Map<String, String> params = new HashMap<>();
            String accessToken = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
            params.put("access_token", accessToken);
            params.put("id", invites.getId());
            ApiClient.newShopApi().url(mConfig.roomInviteRejectUrl).params(params).build().enqueue(new JsonCallback<Void>(Void.class) {
                @Override
                public void onSuccess(DataResponse<Void> response) {
                    DialogUtils.dismissProgress();
                    if (response.getCode() == 1) {
                        if (items.contains(invites)) {
                            items.remove(invites);
                        }
                        ToastUtils.showToast(context, InternationalizationHelper.getString("Successfully_rejected_invitation"));
                        room.setInvites(items);
                        EventBus.getDefault().post(new MucRoomInviteBundle(items, room));
                        notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(context, response.getMsg());
                    }
                }

                @Override
                public void onError(okhttp3.Call call, Exception e) {
                    ToastUtils.showUnknownError(context);
                    DialogUtils.dismissProgress();
                }
            });
        }

        /**
         * Holds the five row views found once at inflation, so binding a recycled row needs no
         * lookups.
         */
        class ViewHolder {
            CircleImageView headView;
            TextView personView;
            TextView contentView;
            TextView agreeView;
            TextView denyView;
        }
    }
}
