/*
 * Lets the user photograph a business card with the camera, send the picture for recognition, and
 * save the recognized card. The camera is opened when the preview surface is created and released
 * when it is destroyed or the activity ends. The screen has two states: the live camera layout,
 * and a review layout that shows the captured photo. The review layout's confirm button sends the
 * stored JPEG bytes to the recognize request, and the parsed card is then posted to the add
 * request. A failure at any step sends the user to the manual AddMyCardActivity form.
 */
package com.britevio.eccalc.ichat.ui.card;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.circle.BusinessCard;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.fragment.IdentifyCardActivity;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.me.AddMyCardActivity;
import com.britevio.eccalc.ichat.util.FileReadUtils;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class AddCardScanActivity extends BaseActivity implements
		SurfaceHolder.Callback, View.OnClickListener {

	private SurfaceView previewSurface;
	private Camera camera;
	private View cardscanShowLayout;
	private ImageView capturedImage;
	private ImageView titleLeftIcon;
	/**
	 * Only cleared in onResume; while true, the next resume skips restarting the preview.
	 */
	private boolean resumedFromPreview;
	private View showImageLayout;
	private View cameraLayout;
	private TextView failedText;
	private Bitmap bitmap;
	/**
	 * Raw JPEG bytes from the last capture; the confirm button uploads these bytes, not the
	 * decoded bitmap.
	 */
	private byte[] photoBytes;
	/**
	 * Set when a picture is requested and cleared in pictureCallback, so repeated taps cannot
	 * start a second takePicture while one is in progress.
	 */
	private boolean capturing;

	@Override
	public int getLayoutId() {
		return R.layout.activity_addcardscan;
	}

	@Override
	public void configView(Bundle savedInstanceState) {

		// Keeps the display on while the user frames the card.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initCameraViews();
		initTitleViews();
	}

	@SuppressWarnings("deprecation")
	private void initTitleViews() {
		showImageLayout = findviewById(R.id.cardscan_showimg_layout);
		capturedImage = (ImageView) findviewById(R.id.cardscan_img);
		titleLeftIcon = (ImageView) findViewById(R.id.iv_title_left);
		TextView titleRight = (TextView) findViewById(R.id.tv_title_right);
		titleRight.setTextColor(ThemeUtil.getThemeColor());
		titleRight.setText(InternationalizationHelper.getString("JX_Confirm"));
		titleRight.setOnClickListener(this);
		titleLeftIcon.setOnClickListener(this);
		ThemeUtil.setBackIcon(titleLeftIcon);
		TextView titleCenter = (TextView) findViewById(R.id.tv_title_center);
		titleCenter.setTextColor(ThemeUtil.getThemeColor());
		titleCenter.setText(InternationalizationHelper.getString("UserInfoVC_UserInfo"));
	}

	private void initCameraViews() {
		cameraLayout = findviewById(R.id.cardscan_camera_layout);
		failedText = (TextView) findviewById(R.id.cardscan_failed);
		failedText.setText(InternationalizationHelper.getString("JX_scan_failed"));
		cardscanShowLayout = findviewById(R.id.cardscan_takephoto);
		previewSurface = (SurfaceView) findViewById(R.id.cardscan_surface_preview);
		// Each touch on the preview asks the camera to refocus; returning false leaves the touch
		// event unconsumed.
		previewSurface.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				camera.autoFocus(autoFocusCallback);
				return false;
			}
		});
		SurfaceHolder holder = previewSurface.getHolder();
		holder.setKeepScreenOn(true);
		// Registers this activity so surfaceCreated and surfaceDestroyed open and release the
		// camera with the surface's lifetime.
		holder.addCallback(this);
		holder.lockCanvas();
		cardscanShowLayout.setOnClickListener(this);
		failedText.setOnClickListener(this);
		failedText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		failedText.getPaint().setAntiAlias(true);
	}

	/**
	 * Looks for a supported picture size whose width exactly equals the screen width, and falls
	 * back to the middle entry. With a 1080 px screen and widths {4000, 1920, 1080}, it returns 2.
	 * With five sizes and none 1080 wide, it returns 5/2 = 2.
	 */
	private int findPictureSizeIndex(List<Camera.Size> sizes) {
		int targetWidth = getResources().getDisplayMetrics().widthPixels;
		int currentIndex = -1;
		for (int i = 0; i < sizes.size(); i++) {
			int delta = Math.abs(targetWidth - sizes.get(i).width);
			// Only an exact match ends the search; near matches are not preferred over the middle
			// fallback.
			if (delta == 0) {
				currentIndex = i;
				break;
			}
		}
		if (currentIndex == -1) {
			currentIndex = sizes.size() / 2;
		}
		return currentIndex;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			camera = Camera.open();
			// A new camera starts with no capture pending.
			capturing = false;
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			int imageSize = findPictureSizeIndex(sizes);
			parameters.setPictureSize(sizes.get(imageSize).width,
					sizes.get(imageSize).height);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(previewSurface.getHolder());
			// Rotates the preview by 90 degrees for portrait display; the saved JPEG data is not
			// rotated.
			camera.setDisplayOrientation(90);
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtils.showUnknownError(AddCardScanActivity.this);
			openAddMyCard();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releases the camera with the surface so other apps can use it; nulling it lets
		// onDestroy, onResume and onPause skip it.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cardscan_takephoto:
			if (capturing)
				break;
			capturing = true;
			// A focus pass is requested just before capture; the picture is taken without waiting
			// for onAutoFocus.
			camera.autoFocus(autoFocusCallback);
			camera.takePicture(null, null, pictureCallback);
			break;
		case R.id.cardscan_failed:
			startActivity(new Intent(this, AddMyCardActivity.class));
			finish();
			break;
		case R.id.iv_title_left:
			// Back icon: from the review layout it returns to live preview so the user can retake;
			// from the camera layout it closes the screen.
			if (showImageLayout.getVisibility() == View.VISIBLE) {
				showImageLayout.setVisibility(View.GONE);
				cameraLayout.setVisibility(View.VISIBLE);
				camera.startPreview();
			} else {
				this.finish();
			}
			break;
		case R.id.tv_title_right:
			// Confirm does nothing until a capture has produced bytes.
			if (photoBytes == null || photoBytes.length == 0)
				return;
			recognizeCard(photoBytes);
			break;
		default:
			break;
		}
	}

	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};

	/**
	 * Runs when the JPEG is ready. The bytes are kept for upload even if decoding fails. A decoded
	 * image switches to the review layout. Otherwise the preview restarts so the user can shoot
	 * again.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@SuppressWarnings("deprecation")
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			capturing = false;
			photoBytes = data;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				capturedImage.setImageBitmap(bitmap);
				showImageLayout.setVisibility(View.VISIBLE);
				cameraLayout.setVisibility(View.GONE);
				if (camera != null) {
					camera.stopPreview();
				}
			} else if (camera != null) {
				camera.startPreview();
			}
		}
	};

	/**
	 * Base64-encodes the photo and posts it with the access token to the recognize URL. The
	 * progress dialog shown here stays open through saveBusinessCard on success. Only the
	 * null-card and error paths dismiss it here.
	 */
	private void recognizeCard(final byte[] photoBytes) {
		// Checks connectivity first so no dialog or request is started while offline.
		if (!MyApplication.getApp().isNetworkActive()) {
			ToastUtils.showToast(AddCardScanActivity.this,
					InternationalizationHelper.getString("JX_NetWorkError"));
			return;
		}

		if (photoBytes == null || photoBytes.length == 0) {
			return;
		}

		String value = FileReadUtils.encodeBase64(photoBytes);
		System.out.println("Value Length: " + value.length());
		DialogUtils.showProgressDefault(AddCardScanActivity.this);
		Map<String, String> params = new HashMap<String, String>();
		String at = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
		params.put("access_token", at);
		params.put("data", value);
		ApiClient.getClient().url(mConfig.CARD_RECOGNIZE_URL).params(params).build()
				.enqueue(new JsonCallback<BusinessCard>(BusinessCard.class) {

					@Override
					public void onSuccess(DataResponse<BusinessCard> dataResponse) {
						BusinessCard card = dataResponse.getInstance();
						// An empty recognition result is treated as a failure and falls back to
						// manual entry.
						if (card == null) {
							DialogUtils.dismissProgress();
							ToastUtils
									.showToast(
											AddCardScanActivity.this,
											InternationalizationHelper.getString("JX_SaveFiled"));
							openAddMyCard();
						} else {
							saveBusinessCard(card);
						}
					}

					@Override
					public void onError(Call call, Exception e) {
						DialogUtils.dismissProgress();
						ToastUtils.showUnknownError(AddCardScanActivity.this);
						openAddMyCard();
					}
				});
	}

	/**
	 * Posts each recognized field plus the current user id to the add URL. The card's website is
	 * sent under the newAddress key.
	 */
	private void saveBusinessCard(final BusinessCard card) {
		Map<String, String> params = new HashMap<>();
		String at = LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey);
		params.put("access_token", at);
		params.put("name", card.getName());
		params.put("title", card.getTitle());
		params.put("company", card.getCompany());
		params.put("department", card.getDepartment());
		params.put("email", card.getEmail());
		params.put("telCell", card.getTelCell());
		params.put("telWork", card.getTelWork());
		params.put("addr", card.getAddr());
		params.put("newAddress", card.getWebsite());
		params.put("createUserId", MyApplication.getApp().getUserId());
		ApiClient.getClient().url(mConfig.CARD_ADD_URL).params(params).build()
				.enqueue(new JsonCallback<Void>(Void.class) {

					private Intent intent;

					@Override
					public void onSuccess(DataResponse<Void> dataResponse) {
						DialogUtils.dismissProgress();
						ToastUtils.showToast(AddCardScanActivity.this,
								InternationalizationHelper.getString("JX_SaveSuessed"));
						// On success the recognized card is passed to IdentifyCardActivity under
						// the "userinfo" extra; this scan screen is not finished.
						intent = new Intent(AddCardScanActivity.this, IdentifyCardActivity.class);
						intent.putExtra("userinfo", card);
						AddCardScanActivity.this.startActivity(intent);
					}

					@Override
					public void onError(Call call, Exception e) {
						DialogUtils.dismissProgress();
						ToastUtils.showUnknownError(AddCardScanActivity.this);
						openAddMyCard();
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Releases the camera if surfaceDestroyed has not already done so.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preview is restarted on return unless resumedFromPreview is set; the flag is reset
		// each time.
		if (!resumedFromPreview) {
			if (camera != null) {
				camera.startPreview();
			}
		}
		resumedFromPreview = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the preview stops here; the camera stays open until the surface is destroyed.
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back first leaves the photo review for live preview; it closes the activity only from
		// the camera layout.
		if (showImageLayout.getVisibility() == View.VISIBLE) {
			cameraLayout.setVisibility(View.VISIBLE);
			showImageLayout.setVisibility(View.GONE);
			if (camera != null) {
				camera.startPreview();
			}
		} else if (cameraLayout.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Handles the back key with the same two-step behaviour as onBackPressed, without calling
		// super for this key.
		case KeyEvent.KEYCODE_BACK:
			if (showImageLayout.getVisibility() == View.VISIBLE) {
				cameraLayout.setVisibility(View.VISIBLE);
				showImageLayout.setVisibility(View.GONE);
				if (camera != null) {
					camera.startPreview();
				}
			} else if (cameraLayout.getVisibility() == View.VISIBLE) {
				this.finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void initData() {
	}

	/**
	 * Fallback to the manual card form; finishing this activity keeps back from returning to the
	 * camera.
	 */
	private void openAddMyCard() {
		startActivity(new Intent(AddCardScanActivity.this, AddMyCardActivity.class));
		finish();
	}
}
