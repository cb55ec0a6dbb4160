/*
 * Shows a device contact passed as a serializable "target" extra. It offers three actions: an SMS
 * invitation with a localized body, opening the dialer with the number, and an SMS with an empty
 * body. Each action is an implicit intent built from contact.getNumber(). configView loads the
 * contact after setting up the title bar. When the extra is missing, the three action views are
 * disabled, so their handlers run only with a contact set.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

public class LocalContactsDetailActivity extends BaseActivity {
    @BindView(R.id.user_name_view)
    TextView userNameView;
    @BindView(R.id.user_phone)
    TextView userPhoneView;
    @BindView(R.id.invite_view)
    TextView inviteView;
    @BindView(R.id.dial_phone_view)
    TextView dialPhoneView;
    @BindView(R.id.send_message_view)
    TextView sendMessageView;
    /**
     * Set in configView from the "target" extra; null when the extra is absent.
     */
    private ContactsInfo contact;

    @Override
    public int getLayoutId() {
        return R.layout.local_contacts_detail_layout;
    }

    @Override
    public void initData() {

    }

    /**
     * One handler serves all three action views, chosen by view id.
     */
    @OnClick({R.id.invite_view, R.id.dial_phone_view, R.id.send_message_view})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.invite_view:
                inviteBySms();
                break;
            case R.id.dial_phone_view:
                // Opening the dialer needs no runtime permission, so it starts directly.
                dialPhone();
                break;
            case R.id.send_message_view:
                sendSms();
                break;
        }
    }

    /**
     * An "smsto:" URI with ACTION_SENDTO opens a messaging app addressed to the number, with the
     * invitation text as "sms_body".
     */
    private void inviteBySms() {
        Uri uri = Uri.parse("smsto:" + contact.getNumber());
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", InternationalizationHelper.getString("invite_you_to_join_platform"));
        startActivity(it);
    }

    /**
     * ACTION_DIAL only fills the number into the dialer; the user still places the call.
     */
    private void dialPhone() {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + contact.getNumber()));
        startActivity(dialIntent);
    }

    /**
     * Same intent as the invitation but with an empty body.
     */
    private void sendSms() {
        Uri uri = Uri.parse("smsto:" + contact.getNumber());
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        startActivity(it);
    }

    @Override
    public void onCameraPermissionSuccess(int requestCode) {
        dialPhone();
    }

    @Override
    public void configView(Bundle saveInstanceState) {
        // The title bar is set up first, so the back arrow works even when the contact is missing.
        initTitleBar();
        contact = (ContactsInfo) getIntent().getSerializableExtra("target");
        // Without a contact, a toast is shown, the fields stay empty and the actions are disabled.
        if (contact == null) {
            ToastUtils.showToast(this, InternationalizationHelper.getString("Get_local_address_book_error"));
            inviteView.setEnabled(false);
            dialPhoneView.setEnabled(false);
            sendMessageView.setEnabled(false);
            return;
        }
        userNameView.setText(contact.getName());
        userPhoneView.setText(contact.getNumber());
    }

    private void initTitleBar() {
        ImageView backImageView = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(backImageView);
        // The back arrow simply finishes this screen.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.tv_title_center);
        title.setTextColor(getResources().getColor(R.color.res_title_text));
        title.setText("手机联系人");
    }
}
