/*
 * Full-screen popup for choosing whom to mention in a group chat: one entry for everyone plus a
 * searchable list of room members without the current user. If the constructor receives no
 * members, it fetches the room from the server, stores the members in the local database, reads
 * them back and then binds; otherwise it binds the given list at once. bindMembers attaches the
 * adapter, search box and click handlers, so nothing responds until it has run. Every choice goes
 * to the listener set by setListener, and then the popup is dismissed.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * @ 群成员
 */
public class RoomMentionPopup extends PopupWindow implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;

    private ListView listView;

    private EditText searchEdit;

    /**
     * Shows the room's own avatar on the mention-everyone row, taken from the room's Friend
     * record.
     */
    private MessageAvatar everyoneAvatar;
    private LinearLayout everybodyLayout;

    private MemberListAdapter memberAdapter;

    private Context context;

    /**
     * The caller's list is used directly, so removing the current user in bindMembers also edits
     * the caller's list.
     */
    private List<RoomMember> members;

    private OnMemberSelectedListener listener;


    public RoomMentionPopup(FragmentActivity context, String roomId, List<RoomMember> members) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.pop_at_room_member, null);
        ThemeUtil.applyThemeBackground(rootView.findViewById(R.id.select_rl));
        this.context = context;
        this.members = members;
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.Buttom_Popwindow);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.app_white)));
        // Views are looked up before either branch so that bindMembers can use them, whether it
        // runs now or later from the network callback.
        initViews();
        // With no members to show, binding waits for loadRoomMembers to succeed; if the request
        // fails, the list is never bound.
        if (this.members == null || this.members.size() == 0) {
            loadRoomMembers(roomId);
            return;
        }
        bindMembers();
    }


    private void initViews() {
        ImageView back = (ImageView) rootView.findViewById(R.id.title_iv_back);
        ThemeUtil.applyThemeIcon(back);
        back.setOnClickListener(this);
        everybodyLayout = rootView.findViewById(R.id.everybody);
        everyoneAvatar = rootView.findViewById(R.id.everyone_iv);
        listView = rootView.findViewById(R.id.pop_list);
        TextView title = rootView.findViewById(R.id.tv_center_filter);
        searchEdit = (EditText) rootView.findViewById(R.id.search_et);
        title.setText(InternationalizationHelper.getString("SELECT_CONSTANTS"));
    }

    private void bindMembers() {
        String roomId = members.get(0).getRoomId();
        if (members.size() > 0) {
            for (int i = 0; i < members.size(); i++) {
                // Drops the current user so they cannot mention themselves.
                if (members.get(i).getUserId().equals(MyApplication.getApp().getUserId())) {
                    members.remove(members.get(i));
                }
            }
        }
        // The room id was read from the first member before the current user was dropped, so the
        // list needed at least one entry on entry.
        Friend friend = FriendDao.getInstance().getMucFriendByRoomId(roomId,
                MyApplication.getApp().getUserId());

        // Without the room's Friend record the method returns before the adapter and listeners are
        // attached, leaving an empty list that ignores taps and typing.
        if (friend == null) {
            ToastUtils.showToast(context, InternationalizationHelper.getString("failed_to_get_group_member"));
            return;
        }
        everyoneAvatar.setFriend(friend);

        memberAdapter = new MemberListAdapter(context);
        int count = memberAdapter.getCount();
        System.out.println("--------------前面-----------------" + count);
        memberAdapter.setItems(members);
        System.out.println("---------------SetData以后----------------" + memberAdapter.getCount());
        listView.setAdapter(memberAdapter);
        searchEdit.setHint(InternationalizationHelper.getString("JX_Search"));
        searchEdit.addTextChangedListener(this);
        everybodyLayout.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Filters the full member list on a case-sensitive substring of getUserName, while rows
        // display getCardName, so a match can show a name that does not contain the typed text.
        String input = searchEdit.getText().toString();
        List<RoomMember> roomMembers = new ArrayList<>();
        if (TextUtils.isEmpty(input)) {
            memberAdapter.setItems(members);
        }
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getUserName().contains(input)) {
                roomMembers.add(members.get(i));
            }
        }
        // The filtered list replaces the adapter's items; searching never changes members itself.
        memberAdapter.setItems(roomMembers);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_back:
                dismiss();
                break;
            case R.id.everybody:
                RoomMember member = new RoomMember();
                // Mentioning everyone is signalled by a RoomMember whose only set field is the
                // card name, holding the @all label.
                member.setCardName(InternationalizationHelper.getString("JX_AtALL"));
                // setListener must have been called before any tap; the listener receives the
                // choice before the popup closes.
                listener.onMemberSelected(member);
                dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position refers to the adapter's current, possibly filtered, items rather than the full
        // members list.
        RoomMember selectedMember = (RoomMember) memberAdapter.getItem(position);

        listener.onMemberSelected(selectedMember);
        dismiss();
    }

    private class MemberListAdapter extends BaseAdapter {

        private Context context;
        /**
         * Starts empty so getCount works before setItems is called.
         */
        private List<RoomMember> items = new ArrayList<>();

        public MemberListAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<RoomMember> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.i("gsc", "@的列表数据个数:" + items.size());
            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View resultView, ViewGroup parent) {
            if (resultView == null) {
                resultView = LayoutInflater.from(context).inflate(R.layout.a_item_set_manager, parent, false);
            }
            ImageView avatar = (ImageView) ViewHolderUtils.get(resultView, R.id.set_manager_iv);
            TextView roles = (TextView) ViewHolderUtils.get(resultView, R.id.roles);
            TextView name = (TextView) ViewHolderUtils.get(resultView, R.id.set_manager_tv);
            // The roles label of the row layout is hidden because this list shows only the avatar
            // and the name.
            roles.setVisibility(View.GONE);
            ImageLoader.getInstance().displayAvatar(items.get(position).getUserId(), avatar, true);
            name.setText(items.get(position).getCardName());
            return resultView;
        }
    }

    /**
     * 获取群成员列表
     */
    private void loadRoomMembers(String roomId) {
        // The user can cancel the progress dialog, which only hides it; the request keeps running
        // and may still bind the list.
        DialogUtils.showProgressDefaultCancelable((FragmentActivity) context, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        Map<String, String> params = new HashMap<>();
        // Authenticates with the stored access token for the current cache key and asks for the
        // room by id.
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext())
                .getAccessToken(MyApplication.getApp().cacheKey));
        params.put("roomId", roomId);

        ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().roomGetUrl)
                .params(params).build().execute(new JsonCallback<MucRoom>(MucRoom.class) {
            @Override
            public void onSuccess(DataResponse<MucRoom> response) {
                DialogUtils.dismissProgress();
                MucRoom data = response.getInstance();
                // Builds one insert statement for each member and concatenates them, so the DAO
                // receives all members in a single call.
                StringBuilder sql = new StringBuilder();
                for (int i = 0; i < data.getMembers().size(); i++) {
                    sql.append(RoomMemberDao.getInstance().getInsertSql(roomId, data.getMembers().get(i)));
                }
                RoomMemberDao.getInstance().insertRoomMemberTables(roomId, sql.toString());
                // Reads the members back from the local database so the list reflects the stored
                // rows, then binds them.
                members = RoomMemberDao.getInstance().getRoomMember(roomId);
                bindMembers();
            }

            @Override
            public void onError(Call call, Exception e) {
                // On failure the list stays unbound and only a toast is shown.
                ToastUtils.showToast(context, InternationalizationHelper
                        .getString("failed_to_get_group_member"));
                DialogUtils.dismissProgress();
            }
        });
    }

    public void setListener(OnMemberSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the caller to receive either a real member or the mention-everyone
     * placeholder.
     */
    public interface OnMemberSelectedListener {
        void onMemberSelected(RoomMember member);
    }
}
