/*
 * Shows the outcome of a WeChat payment. configView builds the title bar, then hands the launching
 * intent to the application's shared IWXAPI with this activity as event handler; the SDK reports
 * the result through onResp, which writes it into the result text. onNewIntent repeats the
 * hand-off when a new intent reaches the already existing activity, and onReq ignores incoming
 * requests.
 */
package com.britevio.eccalc.ichat.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 支付返回结果通知  接口回调
 */
public class WXPayEntryActivity  extends BaseActivity
        implements IWXAPIEventHandler {
    private TextView payResultText;
    private IWXAPI wxApi;

    @Override
    public void initData() {}

    /**
     * 初始化界面
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        //顶部返回
        ImageView left = (ImageView) findViewById(R.id.iv_title_left);
        ThemeUtil.tintImageView(left);
        // The back arrow just closes the screen; nothing is returned to the caller.
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //顶部标题
        TextView title = (TextView) findViewById(R.id.tv_title_center);
        title.setTextColor(ThemeUtil.getTitleTextColor());
        title.setText("支付返回");
        // Must be assigned before handleIntent below, because onResp writes into this view.
        payResultText = (TextView) findViewById(R.id.weixinpay);
        wxApi = MyApplication.getApp().getWxApi();
        wxApi.handleIntent(getIntent(), this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first created the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }
    /**
     * 获取结果
     */
    @Override
    public void onResp(BaseResp resp) {
        // The result code tells the outcome: 0 paid, -2 cancelled, anything else failed.
        if (resp.errCode == 0) {
            payResultText.setText("支付成功");
        } else if (resp.errCode == -2) {
            payResultText.setText("支付取消");
        } else {
            payResultText.setText("支付失败");
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.account_pay_result;
    }
}
