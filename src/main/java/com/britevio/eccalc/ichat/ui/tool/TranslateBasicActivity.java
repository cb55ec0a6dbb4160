/*
 * Base screen for the translate tools. It builds a vertical LinearLayoutManager for subclasses and
 * sets up a shared title bar whose left icon closes the screen.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;

public class TranslateBasicActivity extends BaseActivity {

    public TextView titleCenter;
    public TextView titleRight;
    public LinearLayoutManager layoutManager;

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initData() {

    }

    /**
     * The title views are assigned only here, so subclasses must not use titleCenter or titleRight
     * before configView has run.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        // 使用LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        initTitleBar();
    }

    private void initTitleBar() {
        ThemeUtil.styleTitleIcon((ImageView) findViewById(R.id.iv_title_left));
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleCenter = findViewById(R.id.tv_title_center);
        titleCenter.setTextColor(getResources().getColor(R.color.res_title_text));
        // No listener is set on titleRight here. Subclasses that use it as a button attach their
        // own, as SelectFlagActivity does.
        titleRight = (TextView) findviewById(R.id.tv_title_right);
    }
}
