/*
 * Shows the text passed in the content extra as a full-screen page without a title bar, and closes
 * when the text is tapped.
 */
package com.britevio.eccalc.ichat.ui.collection;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;

public class PreviewTextActivity extends BaseActivity {

    @BindView(R.id.preview_view)
    TextView previewView;

    @Override
    public int getLayoutId() {
        return R.layout.preview_text_layout;
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // Full-screen hides the status bar so the text fills the display. A missing content extra
        // leaves the view empty.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String content = getIntent().getStringExtra("content");
        previewView.setText(content);
    }

    @OnClick(R.id.preview_view)
    public void onViewClicked() {
        finish();
    }
}
