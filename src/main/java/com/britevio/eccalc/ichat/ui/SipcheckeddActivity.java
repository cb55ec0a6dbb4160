/*
 * Invitation prompt for an incoming audio meeting. The description shows the caller's name from
 * the "fromusrname" extra before a localized invitation text. Cancel simply closes the screen,
 * while Confirm posts an AudioMeetingEvent carrying 9527 and the "callnumber" and "muserid"
 * extras, then closes.
 */
package com.britevio.eccalc.ichat.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.call.AudioMeetingEvent;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.ActionBackActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * SIP呼叫电话通知
 * 被叫方Activity
 */
public class SipcheckeddActivity extends ActionBackActivity {

	private Button leftButton;
	private Button rightButton;
	private TextView titleView;
	private TextView descView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_checked);
		// 3.0 以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touches outside the window do not close it, so the user has to pick one of the two
			// buttons.
			setFinishOnTouchOutside(false);
		}
		initView();
	}

	private void initView(){
		titleView = (TextView)this.findViewById(R.id.title_tv);
		descView = (TextView)this.findViewById(R.id.des_tv);
		leftButton =(Button) this.findViewById(R.id.left_btn);
		rightButton =(Button) this.findViewById(R.id.right_btn);

		titleView.setText(InternationalizationHelper.getString("INVITATION_NOTICE"));
		String username = getIntent().getStringExtra("fromusrname");
		descView.setText(username + "："
				+ (InternationalizationHelper.getString("JXMeeting_InviteAudioMeeting")));
		leftButton.setText(InternationalizationHelper.getString("JX_Cancel"));
		rightButton.setText(InternationalizationHelper.getString("JX_Confirm"));

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   finish();
			}
		});

		// The event is posted before finish, using extras read from the launching intent at the
		// moment of the click.
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // 发送Event
				EventBus.getDefault().post(new AudioMeetingEvent(9527, getIntent().getStringExtra("callnumber"),getIntent().getStringExtra("muserid")));
				finish();
			}
		});
	}

}
