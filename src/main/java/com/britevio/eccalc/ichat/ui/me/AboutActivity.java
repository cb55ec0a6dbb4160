/*
 * Shows the app version and legal links, checks for updates, and can download and install a newer
 * package. checkUpdate shows a loading dialog, fetches config, saves it and posts message 1000 to
 * UpdateHandler. Its checkVersion call compares the installed version code with the saved server
 * one. If the server's is newer, showUpdateDialog starts DownloadService; DownloadReceiver drives
 * a progress dialog and at 100 posts message 3000 so installApk opens the file. Three logo taps
 * within two seconds open the mall page.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.price.OpenWebActivity;
import com.britevio.eccalc.ichat.service.DownloadService;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.util.DeviceInfo;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.LoadingAlertDialog;
import com.britevio.eccalc.ichat.view.TipDialog;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.Call;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {

	// 协议按钮
	@BindView(R.id.license_tv)
	TextView licenseTv;

	// 版本信息
	TextView versionTv;

	/**
	 * Created in onStart and used by checkUpdate and checkVersion, so neither can run before
	 * onStart.
	 */
	LoadingAlertDialog loadingDialog;

    /**
     * Carries the update flow's messages back to the thread that created it in configView.
     */
    private UpdateHandler handler;
	@Override
	public int getLayoutId() {
		return R.layout.activity_about;
	}
	@Override
	public void initData() {
	}

	@Override
	public void configView(Bundle savedInstanceState) {
		mImmersionBar.statusBarColor(R.color.white)
				.statusBarDarkFont(true)
				.fitsSystemWindows(true)
				.init();

        // Must exist before any update check, because checkUpdate's callback posts to it.
        handler=new UpdateHandler(this);
		findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_common_title)).setText(

				InternationalizationHelper.getString("JXAboutVC_AboutUS"));

        versionTv=(TextView) findViewById(R.id.version_tv);
		// licenseTv is set only by AboutActivity_ViewBinding, so that binding must exist before
		// this line runs.
		licenseTv.setText(InternationalizationHelper.getString("Privacy_Agreement"));

		((TextView) findViewById(R.id.company_tv)).setText("样板工作室");

		String versionNameInfo = DeviceInfo.getVersionName(this);
		// The localized prefix is followed directly by the installed version name, with no
		// separator.
		versionTv.setText(InternationalizationHelper.getString("version_title") +versionNameInfo);
		((TextView) findViewById(R.id.update_text)).setText(InternationalizationHelper.getString("Check_the_update"));
		// 检查更新
		findViewById(R.id.check_update_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});

		// 连续点击三次图标打开商城页面
		((ImageView) findviewById(R.id.img)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two-second window is measured from the first tap of a run. With taps at 0,
				// 800 and 1500 ms the count reaches 3 at 1500 < 2000, the mall opens and the count
				// resets. A third tap at 2500 ms instead restarts the run with count 1.
				if(clickCount==0){
					lastClickTime=System.currentTimeMillis();
					clickCount++;
				}else{
					clickCount++;
					long currentTime=System.currentTimeMillis();
					if(currentTime-lastClickTime<TOUCH_TIME_THRESHOLD){
						if(clickCount==3){
							clickCount=0;
							Intent intent=new Intent(AboutActivity.this,OpenWebActivity.class);
							intent.putExtra("openType","my_mall");
							intent.putExtra("ec_url","index.html");
							startActivity(intent);
						}
					}else{
						// 超时后从本次点击重新计数
						lastClickTime=currentTime;
						clickCount=1;
					}
				}
			}
		});
        // Built once here, so the popup's download link uses the version code saved at this
        // moment.
        initUpdatePopup();
	}

	private void checkVersion(AboutActivity context){
        loadingDialog.hideLoading();
        int versionCode= DeviceInfo.getVersionCode(this);
        String serVC= AppConfigPrefs.getInstance(MyApplication.getAppContext()).getVersionCode();
        // A null or empty saved code ends the check with no toast or dialog.
        if(serVC!=null&&serVC.length()>0){
            int serverVC=0;
            try{
                // A non-numeric value leaves serverVC at 0, which any installed code meets, so the
                // user is told the app is the latest version.
                serverVC=Integer.parseInt(serVC);
            }catch(Exception e){

            }
            // With 12 installed and 15 on the server, the URL becomes apkBaseUrl + "-15.apk" and
            // the update is offered; with 15 and 15, the latest-version toast shows.
            if(versionCode>=serverVC){
                ToastUtils.showToast(context,InternationalizationHelper.getString("The_latest_version"));
            }else{
                // prepareRuntime runs before AppConfig.apkBaseUrl is read, the same order used
                // wherever this URL is built.
                MyApplication.getApp().prepareRuntime();
                String versionUrl=AppConfig.apkBaseUrl+"-"+serverVC+".apk";
                showUpdateDialog(versionUrl,false);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(loadingDialog==null){
            loadingDialog=new LoadingAlertDialog(this);
        }
    }


    PopupWindow popupWindow;
    private void initUpdatePopup(){
        View popView=getLayoutInflater().inflate(R.layout.activity_about_update,null);

        // Width wraps the content and height is fixed at 500 pixels; the next line turns off the
        // focusable flag passed here.
        popupWindow=new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT,500,true);

        popupWindow.setFocusable(false);
        // 设置PopWindow的背景
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
        // 设置PopWindow是否能响应外部点击事件
        popupWindow.setOutsideTouchable(true);
        // 设置PopWindow是否能响应点击事件
        popupWindow.setTouchable(true);
        // Whenever the popup closes, the window alpha goes back to 1, fully opaque.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 隐藏窗口的时候让背景恢复不透明
                setWindowAlpha(1f);
            }
      });
        ImageView gugeImg=(ImageView) popView.findViewById(R.id.guge_img);
        gugeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri
                        .parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        ImageView ichatImg=(ImageView) popView.findViewById(R.id.ichat_img);
        MyApplication.getApp().prepareRuntime();
        // Captured once as apkBaseUrl, a hyphen, the saved version code and .apk; a code saved by
        // a later checkUpdate does not change it.
        final String versionUrl=AppConfig.apkBaseUrl+"-"+ AppConfigPrefs.getInstance(MyApplication.getAppContext()).getVersionCode()+".apk";
        ichatImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri
                        .parse(versionUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
        ImageView baiduImg=(ImageView) popView.findViewById(R.id.baidu_img);
        baiduImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri
                        .parse("https://shouji.baidu.com/software/YOUR_APP_ID.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                popupWindow.dismiss();
            }
        });
    }
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = this.getWindow()
                .getAttributes();
        params.alpha = alpha;
        this.getWindow().setAttributes(params);
    }
	@OnClick
	public void onViewClicked(View view){
		// Both clickable views reach this method through AboutActivity_ViewBinding; the action
		// runs only when DuplicateActionFilter allows this view id.
		if (DuplicateActionFilter.allowAction(view.getId())){
			switch (view.getId()){
				case R.id.license_tv:
					Intent intent = new Intent(this, OpenWebActivity.class);
					intent.putExtra("openType", "user_license");
					startActivity(intent);
					break;
				case R.id.rl_about_protocol:
					Intent intentProtocol = new Intent(mContext, WebViewActivity.class);
					intentProtocol.putExtra("url", "http://app.example/file/protocol.html");
					mContext.startActivity(intentProtocol);
					break;
			}
		}
	}

	int clickCount=0;
	long lastClickTime=0l;
	private static final long TOUCH_TIME_THRESHOLD = 2000;  //连续点击的最大间隔时间

	public void checkUpdate() {

		// Skips the loading dialog once the activity is finishing and its window is going away.
		if (!isFinishing()) {
			loadingDialog.showLoading();
		}

		ApiClient.newShopApi()
				.url(AppConfig.apiUrl)
				.build().enqueue(new JsonCallback<ConfigBean>(ConfigBean.class) {
			@Override
			public void onSuccess(DataResponse<ConfigBean> dataResponse) {
				ConfigBean configBean = null;
				// Only a response with code 1 and a payload is used; anything else saves a new
				// ConfigBean, and the version check follows either way.
				if (dataResponse != null
						&& dataResponse.getCode() == 1
						&& dataResponse.getInstance() != null) {
					configBean = dataResponse.getInstance();
				} else {
					configBean = new ConfigBean();
				}

				saveConfig(configBean);

				// Message 1000 routes checkVersion through UpdateHandler onto that handler's
				// thread.
				Message message = new Message();
				message.what = 1000;

				handler.sendMessage(message);
			}

			@Override
			public void onError(Call call, final Exception e) {
				ToastUtils.showDataError(AboutActivity.this);
			}
		});
	}

	protected void installApk(String path) {
        File file = new File(path);
        // A missing file returns with no message to the user.
        if (!file.exists())
            return;
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()),
                              "application/vnd.android.package-archive");
        mContext.startActivity(intent);

	}

	private ProgressDialog progressDialog;

	/**
	 * Progress arrives on the Handler passed in, which is created on the UI thread when the user
	 * confirms.
	 */
	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// Only result code 812340 is handled.
			if (resultCode == 812340) {
				int progress = resultData.getInt("progress");
				String filepath=resultData.getString("filepath");
				progressDialog.setProgress(progress);
				// Only exactly 100 closes the dialog and forwards the file path as message 3000.
				if (progress==100){
					progressDialog.dismiss();
					Message message=new Message();
					message.what=3000;
					message.obj=filepath;
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * The bar runs from 0 to 100 to match the received progress, and it cannot be cancelled
	 * mid-download.
	 */
	public ProgressDialog createProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(InternationalizationHelper.getString("application_update"));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	public void showUpdateDialog(final String url, boolean forceUpdate) {
		if (!TextUtils.isEmpty(url)) {
			MyApplication.getApp().prepareRuntime();
			String versionName=AppConfigPrefs.getInstance(MyApplication.getAppContext()).getVersionName();
			versionName="V"+versionName;
			AppConfigPrefs.getInstance(MyApplication.getAppContext()).getVersionCode();
			final TipDialog tipDialog = new TipDialog(this);
			tipDialog.setTitle(InternationalizationHelper.getString("app_updateinfo"));
			tipDialog.setMessage(versionName);
			tipDialog.setCanceledOnTouchOutside(false);
			tipDialog.setPositiveButton(InternationalizationHelper.getString("app_submit"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tipDialog.dismiss();
					// Shown before the service starts, so the receiver's first update already has
					// a dialog.
					progressDialog = createProgressDialog();
					progressDialog.show();

					Intent intent = new Intent(AboutActivity.this, DownloadService.class);
					intent.putExtra("url", url);
					intent.putExtra("receiver", new DownloadReceiver(new Handler()));
					startService(intent);
				}
			});
			// With forceUpdate true there is no cancel button, and the dialog cannot be cancelled
			// or closed by an outside touch, so confirming is the only way out.
			if (!forceUpdate) {
				tipDialog.setNegativeButton(InternationalizationHelper.getString("app_cancel"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tipDialog.dismiss();
					}
				});
			}
			tipDialog.setCancelable(false);
			tipDialog.show();
		}
	}

	private void saveConfig(ConfigBean configBean){
		AppConfig.saveConfig(configBean);
	}

    /**
     * Dispatches by message code: 1000 checks the version, 3000 installs the downloaded file, and
     * 2000 handles a mall login reply.
     */
    private class UpdateHandler extends Handler{
        private WeakReference<AboutActivity> activityRef;
        private AboutActivity activity;

        public UpdateHandler(AboutActivity activity){
        	activityRef=new WeakReference<AboutActivity>(activity);
        	if(activityRef!=null){
				this.activity=activityRef.get();
			}
		}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                 case 1000:
                     checkVersion(activity);
                     break;
				 case 3000:
					 // A null obj becomes the text "null", which names no file, so installApk
					 // returns.
					 installApk(""+msg.obj);
					 break;
                 case 2000:
                     String data=(String)msg.obj;
                     // Only a non-empty reply with returncode "0" and a non-empty access_token
                     // stores the token and opens the mall page.
                     if(!TextUtils.isEmpty(data)){
                         JSONObject jsonObject=JSON.parseObject(data);
                         String returncode=jsonObject.getString("returncode");
                         if(!TextUtils.isEmpty(returncode)){
                             if("0".equals(returncode)){
                                 String accessToken=jsonObject.getString("access_token");
                                 if(!TextUtils.isEmpty(accessToken)){
                                     LoginPrefs.getInstance(MyApplication.getAppContext()).setMallAccessToken(jsonObject.getString("access_token"));
                                     Intent intent=new Intent(AboutActivity.this,OpenWebActivity.class);
                                     intent.putExtra("openType","my_mall");
                                     intent.putExtra("ec_url","index.html");
                                     startActivity(intent);
                                 }
                             }
                         }
                     }
                     break;
             }
        }
    }
}
