// Stand-in for the grantor runtime-permission library (not served on Maven Central): the
// see-through screen that asks Android for the permissions and hands the answer back.
package com.github.dfqin.grantor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class PermissionActivity extends Activity {

    private static final int REQUEST = 64;
    private static final int SETTINGS = 65;
    private String[] permissions;
    private String key;
    private boolean showTip;
    private PermissionsUtil.TipInfo tip;
    private PermissionListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra(PermissionsUtil.EXTRA_PERMISSIONS);
        key = intent.getStringExtra(PermissionsUtil.EXTRA_KEY);
        showTip = intent.getBooleanExtra(PermissionsUtil.EXTRA_SHOW_TIP, false);
        tip = (PermissionsUtil.TipInfo) intent.getSerializableExtra(PermissionsUtil.EXTRA_TIP);
        listener = PermissionsUtil.takeListener(key);
        if (permissions == null || listener == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            granted &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            finishWith(true);
        } else if (showTip && tip != null) {
            new AlertDialog.Builder(this)
                    .setTitle(tip.title)
                    .setMessage(tip.content)
                    .setCancelable(false)
                    .setNegativeButton(tip.cancel, (d, w) -> finishWith(false))
                    .setPositiveButton(tip.ensure, (d, w) -> {
                        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(settings, SETTINGS);
                    })
                    .show();
        } else {
            finishWith(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS) {
            finishWith(PermissionsUtil.hasPermission(this, permissions));
        }
    }

    private void finishWith(boolean granted) {
        if (listener != null) {
            if (granted) {
                listener.permissionGranted(permissions);
            } else {
                listener.permissionDenied(permissions);
            }
            listener = null;
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
