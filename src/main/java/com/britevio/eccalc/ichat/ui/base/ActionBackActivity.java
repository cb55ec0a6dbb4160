package com.britevio.eccalc.ichat.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;

/**
 * A screen that sets its own content view in onCreate and whose action bar (when the theme gives
 * one) carries a back arrow that finishes it. mConfig holds the server addresses.
 */
public class ActionBackActivity extends AppCompatActivity {

    protected Context mContext;
    public AppConfig mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mConfig = MyApplication.getApp().getMessageHelper();
        ActivityStack.getInstance().push(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().pop(this);
        super.onDestroy();
    }
}
