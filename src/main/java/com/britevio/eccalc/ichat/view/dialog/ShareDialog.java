/*
 * Shows a share dialog with two options. Clicks on the options arrive through
 * ShareDialog_ViewBinding, and onClick maps each one to a platform index that it passes to
 * shareTo. The dialog closes on taps outside it but ignores the back key.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;

/**
 * 微信/QQ分享
 */
public class ShareDialog extends Dialog {

    /**
     * Protected, so the dialog can be created only from a subclass or from this package.
     */
    protected ShareDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        ButterKnife.bind(this);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    // 返回键是否响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for back without calling super consumes the key, so the default back
        // handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick({R.id.ll_share_we_chat, R.id.ll_share_qq})
    public void onClick(View view) {
        // A click goes through only when DuplicateActionFilter.allowAction accepts the view id;
        // any id outside the switch has no effect.
        if (DuplicateActionFilter.allowAction(view.getId())) {
            switch (view.getId()) {
                case R.id.ll_share_we_chat:
                    shareTo(0);
                    break;
                case R.id.ll_share_qq:
                    shareTo(1);
                    break;
            }
        }
    }

    /**
     * @param index 分享的平台 0：微信  1：QQ
     */
    public void shareTo(int index) { }
}
