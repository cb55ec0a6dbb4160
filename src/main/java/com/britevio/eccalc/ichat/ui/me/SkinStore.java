/*
 * Lets the user pick one of five colour themes from a list and applies the choice after
 * confirmation. The list items carry theme ids 0 to 4. The id saved in shared preferences under
 * "Current_Skin" marks the checked row. Tapping a row saves the new id and opens a confirm dialog.
 * Confirming runs applySkin, which records a timestamp, posts the choice to the server, clears the
 * stored login data and broadcasts "FINISH_MAIN", and then this screen finishes.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.ui.ReceiveUMPushActivity;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DeviceIdHasher;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.view.ConfirmTipDialog;
import com.britevio.eccalc.ichat.call.JsonCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SkinStore extends BaseActivity {
    /**
     * Id of the theme marked as checked, shared by the click handler, the adapter and the upload,
     * which sends it as the skin parameter.
     */
    private int currentSkin;
    private ConfirmTipDialog dialog;

    @Override
    public int getLayoutId() {
        // Uses the same layout as the language screen; both fill the list with id lg_lv.
        return R.layout.a_activity_switch_language;
    }

    @Override
    public void initData() {
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        initViews();
    }

    protected void initViews() {
        ThemeUtil.tintBackIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView mCentralTV = (TextView) findViewById(R.id.tv_title_center);
        mCentralTV.setTextColor(ThemeUtil.getTitleTextColor());
        mCentralTV.setText(InternationalizationHelper.getString("JXTheme_switch"));

        // Defaults to 2 when nothing has been saved yet, so on a first visit the row with id 2 is
        // checked.
        currentSkin = SharedPrefsUtils.getInt(this, "Current_Skin", 2);

        skins = new ArrayList<SkinItem>();
        // Each item's id equals its position, giving ids 0 to 4 in list order; the click handler
        // reads the id of the tapped position from this list.
        for (int i = 0; i < 5; i++) {
            SkinItem item = new SkinItem();
            if (i == 0) {
                item.setSkinId(0);
            } else if (i == 1) {
                item.setSkinId(1);
            } else if (i == 2) {
                item.setSkinId(2);
            } else if (i == 3) {
                item.setSkinId(3);
            } else if (i == 4) {
                item.setSkinId(4);
            }
            skins.add(item);
        }

        initList();

    }

    private ListView listView;
    private SkinAdapter adapter;
    private List<SkinItem> skins;

    void initList() {
        listView = (ListView) findViewById(R.id.lg_lv);

        adapter = new SkinAdapter(this, skins);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The id is saved before the dialog opens, so the check mark and the preference
                // change on tap; only applySkin waits for confirmation.
                currentSkin = skins.get(pos).getSkinId();
                // Redraws the rows so getView moves the check mark to the new currentSkin.
                adapter.notifyDataSetInvalidated();
                SharedPrefsUtils.putInt(SkinStore.this, "Current_Skin", currentSkin);
                dialog = new ConfirmTipDialog(SkinStore.this);
                dialog.setContent(InternationalizationHelper.getString("SWITCH_SKIN"), new ConfirmTipDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        applySkin();
                        finish();
                    }
                });
                dialog.show();
            }
        });

    }

    // 修改头像缓存
    private void applySkin () {
        // Stores the current time under a key built from "head_cache" plus the login user. The
        // upload must run before the clear calls, because it reads the login user and the access
        // token from LoginPrefs while building its request.
        String time = "" + TimeUtil.currentTime();
        SharedPrefsUtils.putString(MyApplication.getContext(), "head_cache" + MyApplication.getInstance().getLoginUser(), time);
        uploadSkinSetting();
        LoginPrefs.getInstance(mContext).clear();
        LoginSession.clear(mContext);
        Intent intent = new Intent("FINISH_MAIN");
        // 发送
        sendBroadcast(intent);
    }

    // 主题切换接口
    private void uploadSkinSetting() {
        HashMap<String, String> params = new HashMap<>();
        String telephone = MyApplication.getInstance().getLoginUser().getTelephone();
        int countryId = MyApplication.getInstance().getLoginUser().getCountryId();
        // Drops as many leading characters as the country id has digits before hashing; for
        // country id 86 the prefix length is 2, so "8612345" becomes "12345".
        params.put("telephone", DeviceIdHasher.hash(telephone.substring(("" + countryId).length())));
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getContext()).getAccessToken(MyApplication.getInstance().loginUserId));
        params.put("areaCode", "" + countryId);
        params.put("skin", "" + currentSkin);
        // Both callbacks are empty, so the reply changes nothing here; the screen finishes right
        // after applySkin returns without waiting for it.
        ApiClient.post().url(mConfig.skinSwitchUrl).params(params).build().execute(new JsonCallback<String>(String.class) {
            @Override
            public void onSuccess(DataResponse<String> response) {
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
            }
        });
    }

    /**
     * getView reads ids from the outer skins list, which is the same list passed to this adapter
     * in initList.
     */
    class SkinAdapter extends ReceiveUMPushActivity.ListAdapter<SkinItem> {

        SkinAdapter(Context context, List<SkinItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ReceiveUMPushActivity.ViewHolder holder = ReceiveUMPushActivity.ViewHolder.obtain(context, convertView, parent, R.layout.item_switch_skin, position);

            TextView skinName = (TextView) holder.findView(R.id.skin_name);
            ImageView skinIcon = (ImageView) holder.findView(R.id.skin_iv);
            ImageView check = (ImageView) holder.findView(R.id.check);
            // Each id from 0 to 4 picks a label, a background drawable and an icon for the row; an
            // id outside that range sets none of them.
            int skinType = skins.get(position).getSkinId();
            if (skinType == 0) {
                skinName.setText(InternationalizationHelper.getString("JXTheme_default"));
                skinName.setBackground(getResources().getDrawable(R.drawable.skin_use_normal));
                skinIcon.setImageResource(R.mipmap.tab_chat_normal_pre);
            } else if (skinType == 1) {
                skinName.setText(InternationalizationHelper.getString("JXTheme_Blue"));
                skinName.setBackground(getResources().getDrawable(R.drawable.skin_use_blue));
                skinIcon.setImageResource(R.mipmap.tab_chat_blue);
            } else if (skinType == 2) {
                skinName.setText(InternationalizationHelper.getString("JXTheme_Black"));
                skinName.setBackground(getResources().getDrawable(R.drawable.skin_use_green));
                skinIcon.setImageResource(R.mipmap.tab_chat_green);
            } else if (skinType == 3) {
                skinName.setText(InternationalizationHelper.getString("JXTheme_Red"));
                skinName.setBackground(getResources().getDrawable(R.drawable.skin_use_red));
                skinIcon.setImageResource(R.mipmap.tab_chat_red);
            } else if (skinType == 4) {
                skinName.setText("感性粉");
                skinName.setBackground(getResources().getDrawable(R.drawable.skin_use_pink));
                skinIcon.setImageResource(R.mipmap.tab_chat_pink);
            }

            // Ids are distinct, so at most one row shows the check mark, the one whose id equals
            // currentSkin.
            if (currentSkin == skins.get(position).getSkinId()) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }

            return holder.getRootView();
        }
    }

    /**
     * Holds only the theme id; the label and icon are chosen from it in getView.
     */
    class SkinItem {
        int skinId;

        int getSkinId() {
            return skinId;
        }

        void setSkinId(int skinId) {
            this.skinId = skinId;
        }
    }
}
