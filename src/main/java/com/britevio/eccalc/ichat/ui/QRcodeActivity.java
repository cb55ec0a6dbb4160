/*
 * Shows a QR code or an invite link and lets the user share it through the system chooser.
 * configView reads the mode from intent extras, or on a web launch first asks the user to pick
 * link or QR sharing; initView then sets the title and which views are visible. Share mode fetches
 * an invite URL from the server in requestInviteQrCode, while plain mode builds a download URL in
 * buildShareUrl. Both render the code in generateQrCode, which encodes on a worker thread and
 * hands the bitmap back through ShareHandler. shareUrl, inviteCode, qrBitmap and qrFile are filled
 * along this path and read later by shareInvite.
 */
package com.britevio.eccalc.ichat.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.InviteQRCodeBean;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.call.ObjectValueHolder;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.FileUtil;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 二维码界面
 */
public class QRcodeActivity extends BaseActivity {
    /**
     * Values compared against shareType: "link" shows the URL as text and shares it as plain text,
     * while "qrcode" renders an image and shares the saved PNG.
     */
    private final static String SHARE_TYPE_LINK = "link";
    private final static String SHARE_TYPE_QR = "qrcode";
    /**
     * Placed in the action parameter of the URL built by buildShareUrl, chosen by isGroup.
     */
    private final static String SHARE_TARGET_USER = "user";
    private final static String SHARE_TARGET_GROUP = "group";

    private ImageView qrImageView;

    /**
     * URL that the QR code encodes and the link view shows; it comes from the server response in
     * share mode and is built locally otherwise.
     */
    private String shareUrl;
    /**
     * Stays null until a bitmap is loaded from the cache or delivered by ShareHandler; shareInvite
     * will not share a QR image while it is null.
     */
    private Bitmap qrBitmap;
    /**
     * PNG on external storage that is attached when sharing; it is set on the worker thread or on
     * a cache hit.
     */
    private File qrFile;
    private AppConfig appConfig;
    /**
     * Directory where generated codes are cached, resolved at the start of configView.
     */
    private String qrCodeDir;
    private String fileName;
    private ShareHandler shareHandler;

    private String shareType;   // 分享方式
    private boolean isShare;    // 是分享二维码, 还是生成二维码
    private boolean isGroup;    // 是群聊还是单聊
    private String userId;

    /**
     * Decimal text of shareUrl.hashCode(), used only to name the cached file; for example a URL of
     * "a" hashes to 97, which gives invite97.png, and a negative hash keeps its minus sign.
     */
    private String inviteCode;
    private String targetType;
    @BindView(R.id.share_qrcode_btn)
    Button shareQrcodeBtn;
    @BindView(R.id.link_view)
    TextView linkView;


    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        qrCodeDir = FileUtil.getExternalDir("/qrCode");

        if (getIntent() != null) {
            // A web launch shows the link-or-QR chooser and returns before the extras are read,
            // because the chooser sets userId, isShare and shareType itself and calls initView
            // before requesting.
            if (getIntent().getBooleanExtra("isFromWeb", false)) {
                showShareDialog();
                return;
            }
            isShare = getIntent().getBooleanExtra("isShare", false);
            shareType = getIntent().getStringExtra("shareType");
            isGroup = getIntent().getBooleanExtra("isGroup", false);
            userId = getIntent().getStringExtra("userid");
        }
        // initView must run before either request, because it sets appConfig, qrImageView and
        // shareHandler, which the later steps use.
        initView();

        if (isShare) {
            requestInviteQrCode();
        } else {
            buildShareUrl();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.qrcode;
    }

    private void showShareDialog() {
        CharSequence[] items = {
                InternationalizationHelper.getString("Share_link"),
                InternationalizationHelper.getString("Share_QR_code")
        };
        // Web shares always use the logged-in user's id. Choice 0 selects link and choice 1
        // selects QR; cancelling the dialog starts nothing.
        userId = MyApplication.getInstance().getUserId();
        isShare = true;
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareType = "link";
                                initView();
                                requestInviteQrCode();
                                break;
                            case 1:
                                shareType = "qrcode";
                                initView();
                                requestInviteQrCode();
                                break;
                        }
                    }
                }).setCancelable(true)
                .create().show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ObjectValueHolder objectValueHolder) {
        // Only a holder whose value is 256 reopens the chooser; delivery is on the main thread, so
        // the dialog can be shown directly.
        if (((int) objectValueHolder.value) == 256) {
            showShareDialog();
        }
    }

    //请求二维码
    private void requestInviteQrCode() {
        // Cancelling the progress dialog only hides it; the request still runs and its callback
        // still updates the screen.
        DialogUtils.showProgressDefaultCancelable(QRcodeActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        HashMap<String, String> params = new HashMap();
        Context context = MyApplication.getAppContext();
        LoginPrefs prefs = LoginPrefs.getInstance(context);
        String session = prefs.getAccessToken(MyApplication.getInstance().cacheKey);
        params.put("access_token", session);
        ApiClient.get()
                .url(appConfig.inviteQrCodeUrl)
                .params(params)
                .build()
                .execute(new JsonCallback<InviteQRCodeBean>(InviteQRCodeBean.class) {
                    @Override
                    public void onSuccess(DataResponse<InviteQRCodeBean> response) {
                        DialogUtils.dismissProgress();
                        // A response code of 1 counts as success; any other code shows the
                        // server's message and leaves the screen empty.
                        if (response.getCode() == 1) {
                            InviteQRCodeBean bean = response.getInstance();
                            shareUrl = bean.getUrl();
                            inviteCode = "" + shareUrl.hashCode();
                            // With any other shareType, such as a missing extra, the URL is stored
                            // but nothing is shown.
                            if (SHARE_TYPE_LINK.equals(shareType)) {
                                linkView.setVisibility(View.VISIBLE);
                                linkView.setText(shareUrl);
                            } else if (SHARE_TYPE_QR.equals(shareType)) {
                                generateQrCode();
                            }
                        } else {
                            ToastUtils.showToast(QRcodeActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        DialogUtils.dismissProgress();
                        ToastUtils.showToast(QRcodeActivity.this, InternationalizationHelper.getString("JXServer_Error"));
                    }
                });
    }

    // 生成二维码
    private void generateQrCode() {
        // Progress is shown before the cache check, so both the cache-hit branch and ShareHandler
        // end by dismissing it.
        DialogUtils.showProgressDefaultCancelable(QRcodeActivity.this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        // 先从缓存中取出
        if (SHARE_TYPE_QR.equals(shareType)) {
            // The cache lookup runs only in QR share mode, and plain mode always encodes anew.
            // loadBitmapByName gets the bare name, while the file path adds the .png suffix.
            fileName = "invite" + inviteCode;
            qrBitmap = FileUtil.loadBitmapByName(qrCodeDir, fileName);
            if (qrBitmap != null) {
                qrFile = new File(qrCodeDir + "/" + fileName + ".png");
                DialogUtils.dismissProgress();
                qrImageView.setImageBitmap(qrBitmap);
                return;
            }
        }
        // Encoding and saving run off the main thread, and the result goes back through
        // shareHandler because only the main thread may touch qrImageView.
        new Thread() {
            @Override
            public void run() {
                super.run();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The code is square and 200 pixels narrower than the screen; on a 1080-pixel-wide
                // display that gives 880 by 880.
                int width = dm.widthPixels - 200;
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.launcher);
                Bitmap bitmap = com.xys.libzxing.zxing.encoding.EncodingUtils.createQRCode(shareUrl, width, width, logo);
                // This local name shadows the field and already carries the .png suffix, matching
                // the path built on the cache-hit branch.
                String fileName = "invite" + inviteCode + ".png";
                FileUtil.saveBitmap(bitmap, qrCodeDir, fileName);
                qrFile = new File(qrCodeDir + "/" + fileName);

                Message msg = Message.obtain();
                msg.obj = bitmap;
                shareHandler.sendMessage(msg);
            }
        }.start();
    }

    //生成二维码
    private void buildShareUrl() {
        if (isGroup) {
            targetType = SHARE_TARGET_GROUP;
        } else {
            targetType = SHARE_TARGET_USER;
        }
        // The download-page URL carries the target type as action and userId as the id parameter;
        // here userId comes from the "userid" extra.
        shareUrl = "http://www.im-app.example/im-download.html?action=" + targetType + "&shikuId=" + userId;
        generateQrCode();
    }

    private void initView() {
        // appConfig supplies inviteQrCodeUrl for requestInviteQrCode, which is why initView comes
        // before every request.
        appConfig = MyApplication.getInstance().getMessageHelper();
        ImageView leftImg = (ImageView) findViewById(R.id.iv_title_left);
        qrImageView = (ImageView) findViewById(R.id.qrcode);

        ThemeUtil.applyIconColor(leftImg);
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_center);
        tvTitle.setTextColor(ThemeUtil.getTitleTextColor());
        // Link mode hides the image and shows the text view, while QR mode keeps the image. The
        // share button appears only when sharing.
        if (isShare) {
            if (SHARE_TYPE_LINK.equals(shareType)) {
                tvTitle.setText(InternationalizationHelper.getString("My_invitation_link"));
                linkView.setVisibility(View.VISIBLE);
                qrImageView.setVisibility(View.GONE);
            } else {
                tvTitle.setText(InternationalizationHelper.getString("My_QR_code"));
            }
            shareQrcodeBtn.setVisibility(View.VISIBLE);
            shareQrcodeBtn.setText(InternationalizationHelper.getString("HBImageScroller_ShareTo"));
        } else {
            tvTitle.setText(InternationalizationHelper.getString("JXQR_QRImage"));
        }
        // Created on the main thread, so the no-argument Handler delivers its messages there.
        shareHandler = new ShareHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @OnClick(R.id.share_qrcode_btn)
    public void onViewClicked() {
        // Rapid repeat taps are dropped before a second chooser opens.
        if (TimeUtil.isFastClick()) {
            return;
        }
        shareInvite();
    }

    private void shareInvite() {
        Intent intent = new Intent();
        if (SHARE_TYPE_LINK.equals(shareType)) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            intent.putExtra(Intent.EXTRA_SUBJECT, InternationalizationHelper.getString("Invitation_link_from_friend"));
            intent.setType("text/plain");
        } else if (SHARE_TYPE_QR.equals(shareType)) {
            // Sharing a QR code does nothing until the bitmap has arrived.
            if (qrBitmap == null) {
                return;
            }
            intent.setAction(Intent.ACTION_SEND);
            // The saved PNG is attached as a stream URI obtained from FileUtil.getFileUri.
            intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getFileUri(QRcodeActivity.this, "IMAGE", qrFile));
            intent.setType("image/*");
        }
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.app_name)));
    }

    /**
     * Runs on the main thread: it ends the progress dialog and stores the bitmap in qrBitmap
     * before showing it, which enables QR sharing in shareInvite.
     */
    private class ShareHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogUtils.dismissProgress();
            qrBitmap = (Bitmap) msg.obj;
            qrImageView.setImageBitmap(qrBitmap);
        }
    }
}
