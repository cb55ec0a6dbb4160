/*
 * Full-screen popup for picking several group members, with a search box that narrows the visible
 * list. allMembers holds every candidate, shownMembers the subset currently in the list, and
 * selectedMembers the picks keyed by user id, so a selection survives changes to the search
 * filter. Row clicks resolve a position against shownMembers and add or remove that member, then
 * invalidate the adapter so the check boxes redraw. The confirm button hands the selected members
 * to the callback and closes the popup.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.message.MucRoomMember;
import com.britevio.eccalc.ichat.call.VoicemeetingActivity;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupMemberPopup extends PopupWindow {

    // 所有的成员 dataSource
    private List<MucRoomMember> allMembers;

    // 已选中的成员
    private Map<String, MucRoomMember> selectedMembers;

    private final int noSelection = -1;

    // 正在显示的成员
    private List<MucRoomMember> shownMembers;

    private View rootView;
    private ListView listView;
    private Context context;
    private EditText searchEdit;
    private MemberAdapter adapter;

    /**
     * Receives the chosen members when the confirm button is tapped.
     */
    VoicemeetingActivity.MemberSelectListener callback;

    public GroupMemberPopup(Context context, VoicemeetingActivity.MemberSelectListener callback
            , List<MucRoomMember> members) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.pop_send_card, null);
        ThemeUtil.applyThemeBackground(rootView.findViewById(R.id.select_rl));
        selectedMembers = new HashMap<>();
        this.context = context;
        this.allMembers = members;
        this.callback = callback;
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable so the search EditText can take keyboard input inside the popup.
        setFocusable(true);
        setAnimationStyle(R.style.Buttom_Popwindow);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.app_white)));
        initViews();
    }

    private void initViews() {
        // Starts by showing the same list object the caller passed in, unfiltered.
        shownMembers = allMembers;
        ImageView back = rootView.findViewById(R.id.title_iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView title = rootView.findViewById(R.id.tv_center_filter);
        title.setText(InternationalizationHelper.getString("SELECT_GROUP_MEMBERS"));
        TextView sureBtn = rootView.findViewById(R.id.sure_btn);
        sureBtn.setText(InternationalizationHelper.getString("JX_Confirm"));
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the map's values into a list; HashMap gives no ordering guarantee, so the
                // order handed to the callback need not match the order of the rows.
                List<MucRoomMember> members = new ArrayList<MucRoomMember>();
                Iterator<String> keySet = selectedMembers.keySet().iterator();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    MucRoomMember mucRoomMember = selectedMembers.get(key);
                    members.add(mucRoomMember);
                }
                callback.onMembersSelected(members);
                dismiss();
            }
        });
        listView = rootView.findViewById(R.id.list_view);
        adapter = new MemberAdapter();
        adapter.setMembers(shownMembers);
        listView.setAdapter(adapter);

        searchEdit = rootView.findViewById(R.id.search_et);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-sensitive substring match on the nickname, always run over the full list
                // rather than the previous result, so deleting characters widens the list again;
                // for example "an" keeps "Dana" and "Jan" but not "Ann".
                String input = searchEdit.getText().toString();
                List<MucRoomMember> searchMember = new ArrayList<>();

                // Empty text restores the full list instead of filtering.
                if (TextUtils.isEmpty(input)) {
                    shownMembers = allMembers;
                } else {
                    List<MucRoomMember> members = new ArrayList<>();
                    for (int i = 0; i < allMembers.size(); i++) {
                        if (allMembers.get(i).getNickName().contains(input)) {
                            members.add(allMembers.get(i));
                        }
                    }
                    shownMembers = members;
                }
                adapter.setMembers(shownMembers);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row click flips the member's state: members already selected go through
                // toggleMember, which removes them, and all others are added.
                if (isMemberSelected(position)) {
                    toggleMember(position);
                } else {
                    addMember(position);
                }
            }
        });
    }

    /**
     * Position indexes shownMembers, the filtered list, so it resolves to the member in that row
     * even while a search is active; the member is stored under its user id.
     */
    private void addMember(int position) {
        if (!isMemberSelected(position)) {
            MucRoomMember Member = shownMembers.get(position);
            selectedMembers.put(Member.getUserId(), Member);
            adapter.notifyDataSetInvalidated();
        }
    }


    private boolean isMemberSelected(int position) {
        MucRoomMember selectMember = shownMembers.get(position);
        // Selection is decided by user id, not object identity, so a member object from a
        // different list with the same id counts as selected.
        boolean selected = selectedMembers.containsKey(selectMember.getUserId());
        if (selected) {
            return true;
        } else {
            return false;
        }
    }

    private void toggleMember(int position) {
        MucRoomMember Member = shownMembers.get(position);
        // The put makes the key present, so the check below is always true and the member ends up
        // removed from the selection.
        selectedMembers.put(Member.getUserId(), Member);

        if (selectedMembers.containsKey(Member.getUserId())) {
            selectedMembers.remove(Member.getUserId());
        }
        // notifyDataSetInvalidated makes the ListView rebuild its rows so the check boxes reflect
        // the map.
        adapter.notifyDataSetInvalidated();
    }

    private class MemberAdapter extends BaseAdapter {

        /**
         * Holds the very list setMembers received, so it shares that list with shownMembers.
         */
        private List<MucRoomMember> members;

        public MemberAdapter() {
            members = new ArrayList<>();
        }

        public void setMembers(List<MucRoomMember> members) {
            this.members = members;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_select_contacts, parent, false);
            }
            ImageView avatar = (ImageView) ViewHolderUtils.get(convertView, R.id.avatar_img);
            TextView name = (TextView) ViewHolderUtils.get(convertView, R.id.user_name_tv);
            CheckBox checkBox = (CheckBox) ViewHolderUtils.get(convertView, R.id.check_box);

            // The avatar is looked up by user id; the row shows the nickname, the same field the
            // search matches.
            ImageLoader.getInstance().displayAvatar(members.get(position).getUserId(), avatar, true);
            name.setText(members.get(position).getNickName());

            // Rows are recycled, so the box is reset before being checked from selectedMembers;
            // otherwise a reused row could keep another member's tick.
            checkBox.setChecked(false);
            if (selectedMembers.containsKey(members.get(position).getUserId())) {
                checkBox.setChecked(true);
            }
            return convertView;
        }
    }

}
