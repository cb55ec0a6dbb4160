/*
 * Full-screen popup offering a set of mute-duration choices plus cancel, with every button sent to
 * one click listener from the caller. The constructor inflates the layout, then sets each label
 * from InternationalizationHelper string keys. It then attaches the shared listener and configures
 * the window. The caller tells choices apart by the clicked view's id, and nothing here dismisses
 * the popup on a click, so the listener must do that.
 */
package com.britevio.eccalc.ichat.view;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

public class GagDurationPopup extends PopupWindow {

    private View contentView;
    private Button cancelButton;
    private Button noGagButton;
    private Button threeMinuteButton;
    private Button oneHourButton;
    private Button gagOneButton;
    private Button gagThreeButton;
    private Button gagOneWeekButton;
    private Button halfDayButton;

    public GagDurationPopup(FragmentActivity activity, View.OnClickListener listener) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.gag_dialog, null);

        cancelButton = (Button) contentView.findViewById(R.id.cancel_gag);
        noGagButton = (Button) contentView.findViewById(R.id.no_gag);
        // Field names and layout ids differ: one_gag holds the three-minute option, two_gag one
        // hour and six_gag half a day, while three_gag to five_gag hold the other durations; the
        // listener must switch on these ids.
        threeMinuteButton = (Button) contentView.findViewById(R.id.one_gag);
        oneHourButton = (Button) contentView.findViewById(R.id.two_gag);
        gagOneButton = (Button) contentView.findViewById(R.id.three_gag);
        gagThreeButton = (Button) contentView.findViewById(R.id.four_gag);
        gagOneWeekButton = (Button) contentView.findViewById(R.id.five_gag);
        halfDayButton = (Button) contentView.findViewById(R.id.six_gag);

        // Labels are looked up once here, so a popup built before a language change keeps the old
        // text.
        cancelButton.setText(InternationalizationHelper.getString("JX_Cancel"));
        noGagButton.setText(InternationalizationHelper.getString("JXAlert_NotGag"));
        threeMinuteButton.setText(InternationalizationHelper.getString("GayFOR_THREEMINITE"));
        oneHourButton.setText(InternationalizationHelper.getString("GayFOR_ONEHOUR"));
        gagOneButton.setText(InternationalizationHelper.getString("JXAlert_GagOne"));
        gagThreeButton.setText(InternationalizationHelper.getString("JXAlert_GagThere"));
        gagOneWeekButton.setText(InternationalizationHelper.getString("JXAlert_GagOneWeek"));
        halfDayButton.setText(InternationalizationHelper.getString("GAY_FOR_HALF"));

        cancelButton.setOnClickListener(listener);
        noGagButton.setOnClickListener(listener);
        threeMinuteButton.setOnClickListener(listener);
        oneHourButton.setOnClickListener(listener);
        gagOneButton.setOnClickListener(listener);
        gagThreeButton.setOnClickListener(listener);
        gagOneWeekButton.setOnClickListener(listener);
        halfDayButton.setOnClickListener(listener);


        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Both dimensions are MATCH_PARENT, so the popup covers the screen and the alp_background
        // color fills the space around the layout.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable, so the popup takes key input and the back key can close it.
        setFocusable(true);
        setAnimationStyle(R.style.Buttom_Popwindow);
        ColorDrawable dw = new ColorDrawable(activity.getResources().getColor(R.color.alp_background));
        setBackgroundDrawable(dw);
    }
}
