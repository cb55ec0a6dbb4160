/*
 * Shows a screen whose only set-up is its title bar. BaseActivity drives it through getLayoutId
 * for the layout and configView for the view set-up; initData does nothing.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;

public class MyCardDetailActivity extends BaseActivity {
    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        setupTitleBar();
    }

    /**
     * The back arrow only closes this screen. The title's colour comes from the theme, and its
     * text comes from the string table under "MYBUSINESSCARD".
     */
    private void setupTitleBar() {
        ImageView back = findViewById(R.id.iv_title_left);
        ThemeUtil.applyBackIcon(back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getTitleColor());
        tvTitle.setText(InternationalizationHelper.getString("MYBUSINESSCARD"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_carddetail;
    }
}
