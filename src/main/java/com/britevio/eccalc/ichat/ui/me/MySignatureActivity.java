/*
 * Presents a small screen for typing a personalized signature and hands the text back to the
 * caller. onCreate binds the input, the title and two buttons and fills in their localized text.
 * onClick either closes the screen or, on confirm, sets result code 256 with the text under the
 * extra "logan" and then closes.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

public class MySignatureActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleView,confirmView,cancelView;
    private EditText inputView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);//当点击外部的时候退出
        setContentView(R.layout.activity_my_signature);

        inputView = (EditText)this.findViewById(R.id.edit_frame_view);
        cancelView = (TextView)this.findViewById(R.id.cancel_view);
        confirmView = (TextView)this.findViewById(R.id.positive_view);
        titleView = (TextView)this.findViewById(R.id.edit_title_view);

        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        cancelView.setText(InternationalizationHelper.getString("JX_Cancel"));
        confirmView.setText(InternationalizationHelper.getString("JX_Confirm"));
        titleView.setText(InternationalizationHelper.getString("PERSONALIZED_SIGNATURE"));
        inputView.setHint(InternationalizationHelper.getString("ENTER_PERSONALIZED_SIGNATURE"));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_view:
                finish();
                break;
            case R.id.positive_view://点击确定按钮
                // Blank input sets no result, so the caller gets the activity's default result,
                // RESULT_CANCELED, the same as a tap on cancel.
                if(!TextUtils.isEmpty(inputView.getText().toString())){
                    Intent intent = new Intent();
                    intent.putExtra("logan",inputView.getText().toString());
                    // The caller must test for 256 and read the text under "logan".
                    setResult(256,intent);

                }
                // finish runs on both branches, so confirming with empty input closes the screen
                // just as cancel does.
                finish();
                break;
        }
    }



}
