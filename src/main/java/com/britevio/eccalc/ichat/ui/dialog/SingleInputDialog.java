/*
 * A BaseDialog subclass with a title, two text fields and two switches, each switch in a row that
 * can be hidden. The constructor sets layoutId and activity, and then inflateView calls the base
 * inflation and looks up children on contentView. The switches update readFlag and lookFlag as
 * they change. Confirm hands both EditText views and the current flags to the listener without
 * closing the dialog.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.dialog.base.BaseDialog;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.suke.widget.SwitchButton;

public class SingleInputDialog extends BaseDialog {
    private TextView titleView;
    private ClearEditText contentEdit;
    private ClearEditText secondEdit;
    private Button confirmButton;
    private OnInputConfirmListener confirmListener;
    private RelativeLayout readLayout;
    private RelativeLayout publicLayout;
    private SwitchButton readSwitch;
    private SwitchButton publicSwitch;
    /**
     * Starts at 0 and becomes 1 only while the read switch is checked.
     */
    private int readFlag;
    /**
     * Starts at 0. The mapping is inverted: checked gives 0 and unchecked gives 1. If the switch
     * is never toggled, the value stays 0 whatever the switch's initial state.
     */
    private int lookFlag;
    private TextView readTextView;
    private TextView publicTextView;

    public interface OnInputConfirmListener {
        void onInputConfirm(EditText contentEdit, EditText secondEdit, int readFlag, int lookFlag);
    }

    public SingleInputDialog(Activity mContext, String title, String hint, String secondHint, OnInputConfirmListener listener, boolean isRoom) {
        layoutId = R.layout.dialog_single_input;
        this.activity = mContext;
        // Has to follow the layoutId and activity assignments, because inflateView starts with the
        // base inflation and then reads contentView.
        inflateView();
        bindData(title, hint, secondHint, isRoom);
        // Assigning the listener after bindData works, because the click handler reads the field
        // only when the button is pressed.
        this.confirmListener = listener;
    }

    @Override
    protected void inflateView() {
        super.inflateView();
        titleView = (TextView) contentView.findViewById(R.id.title);
        contentEdit = (ClearEditText) contentView.findViewById(R.id.content);
        secondEdit = (ClearEditText) contentView.findViewById(R.id.second_et);
        confirmButton = (Button) contentView.findViewById(R.id.sure_btn);
        confirmButton.setBackground(ThemeUtil.getButtonBackground());
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm"));
        readLayout = contentView.findViewById(R.id.read_rl);
        publicLayout = contentView.findViewById(R.id.public_rl);
        readSwitch = contentView.findViewById(R.id.switch_read);
        publicSwitch = contentView.findViewById(R.id.switch_look);
        readTextView = contentView.findViewById(R.id.is_read_tv);
        // The read label is hidden from the start and is never made visible in this class.
        readTextView.setVisibility(View.GONE);
        publicTextView = contentView.findViewById(R.id.is_show_tv);
        readTextView.setText(InternationalizationHelper.getString("JX_RoomShowRead"));
        publicTextView.setText(InternationalizationHelper.getString("JX_RoomPublic"));
    }

    private void bindData(String title, String hint, String secondHint, boolean isRoom) {
        titleView.setText(title);
        contentEdit.setHint(hint);
        secondEdit.setVisibility(View.VISIBLE);
        secondEdit.setHint(secondHint);
        // The read row is hidden in both branches, so isRoom decides only whether the public row
        // shows: hidden for a room, visible otherwise.
        if(isRoom){
            readLayout.setVisibility(View.GONE);
            publicLayout.setVisibility(View.GONE);
        }else {
            readLayout.setVisibility(View.GONE);
            publicLayout.setVisibility(View.VISIBLE);
        }
        readSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    readFlag = 1;
                }else {
                    readFlag = 0;
                }
            }
        });
        // Example: toggling the switch on sets lookFlag to 0, and toggling it off again sets it to
        // 1.
        publicSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    lookFlag = 0;
                }else {
                    lookFlag = 1;
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    // The listener gets the EditText views themselves, so it reads their current
                    // text and can also set errors or clear them. The dialog stays open.
                    confirmListener.onInputConfirm(contentEdit, secondEdit, readFlag, lookFlag);
                }
            }
        });
    }
}
