/*
 * Shows a confirmation dialog when started with an error text from its intent; confirming the
 * dialog sends that text to ErrorLogger, kills the current process and then asks ActivityStack to
 * finish every activity.
 */
package com.britevio.eccalc.ichat;

import android.os.Bundle;
import android.view.View;

import com.britevio.eccalc.ichat.imageloader.ErrorLogger;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.ActivityStack;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.DeviceInfo;

import java.util.HashMap;

public class ErrorActivity extends BaseActivity {

    private String errorMessage;
    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        if (getIntent() != null) {
            // getStringExtra returns null when the extra is absent, so errorMessage can be null
            // and is then logged as the text null.
            errorMessage = getIntent().getStringExtra("");
        } else {
            errorMessage = "";
        }
        DialogUtils.showConfirmCancelable(this, "", "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Report error
                reportError();
                // Kill the process and finish all activities
                android.os.Process.killProcess(android.os.Process.myPid());
                ActivityStack.getInstance().finishAll();
            }
        }, false);
    }

    @Override
    public void initData() {

    }

    private void reportError() {
        HashMap map = new HashMap();
        map.put("", DeviceInfo.getVersionCode(ErrorActivity.this));
        map.put("", DeviceInfo.getOsVersion());
        map.put("", DeviceInfo.getDeviceModel());
        map.put("", errorMessage);
        // Only the error text reaches ErrorLogger; the device values collected above stay in the
        // local map.
        ErrorLogger.log("" + errorMessage);

    }

}
