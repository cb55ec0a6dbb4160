/*
 * Collects a live-stream application and submits it as JSON, either as a new application or, when
 * the "type" extra is 1, as an edit prefilled from a MyLiveBean. The form holds the anchor name,
 * start date and time, title, intro, marquee text, a head picture and a cover picture. typeImage
 * records which picture slot the camera, crop or album result belongs to, and onActivityResult
 * stores that result in mUriHead or mUriCover. On submit, new pictures are compressed to files and
 * unchanged ones are downloaded as bitmaps, then requestData sends everything. A successful new
 * application also creates a live room through MLVBLiveRoom.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import runtime.permissions.PermissionCallback;
import runtime.permissions.PermissionRequest;
import com.bumptech.glide.Glide;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.ApplyLiveBean;
import com.britevio.eccalc.ichat.bean.MyLiveBean;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.events.LiveRoomCreatedEvent;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.live.IMLVBLiveRoomListener;
import com.britevio.eccalc.ichat.module.live.MLVBLiveRoom;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.dialog.ApplyLiveDialog;
import com.britevio.eccalc.ichat.ui.dialog.UploadPhotoDialog;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.GlideImageEngine;
import com.britevio.eccalc.ichat.util.ImageLoader;
import com.britevio.eccalc.ichat.util.ImagePickCropUtils;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.LogUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.TimeUtils;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ApplyLiveActivity extends BaseActivity {

    @BindView(R.id.tv_common_title)
    TextView tvTitle;       // 标题
    @BindView(R.id.et_apply_live_name)
    EditText etName;        // 用户昵称
    @BindView(R.id.et_apply_live_title)
    EditText etTitle;       // 直播标题
    @BindView(R.id.et_apply_live_introduce)
    EditText etIntroduce;   // 直播简介
    @BindView(R.id.et_apply_live_horse)
    EditText etHorse;       // 跑马灯文字
    @BindView(R.id.tv_apply_live_number)
    TextView tvNumber;      // 用户id号
    @BindView(R.id.iv_apply_live_head)
    ImageView ivHead;       // 头像
    @BindView(R.id.iv_apply_live_cover)
    ImageView ivCover;      // 封面图
    @BindView(R.id.tv_apply_live_date)
    TextView tvDate;        // 开播日期
    @BindView(R.id.tv_apply_live_time)
    TextView tvTime;        // 开播时间
    @BindView(R.id.ll_apply_live_select_head)
    LinearLayout llSelectHead;      // 头像默认添加图显示
    @BindView(R.id.ll_apply_live_select_cover)
    LinearLayout llSelectCover;     // 封面图默认添加图显示

    /**
     * Both pickers are built once in configView and reused for every show(), so a second tap
     * reopens the same dialog.
     */
    private TimePickerView pickerTime;
    private TimePickerView pickerDate;
    /**
     * Assigned only after a new application succeeds on the server; it is not used in edit mode.
     */
    private MLVBLiveRoom mLiveRoom;

    /**
     * Read once from the intent in configView; initData, checkValue, requestData and the server
     * response handling all branch on whether it equals 1.
     */
    private int typeIntent;     // 传递的类型  0 申请直播  1 修改直播
    /**
     * Set only by a successful compressHead; while it is null, requestData encodes bitmapHead
     * instead.
     */
    private File fileHead;          // 头像使用的文件
    private File fileCover;         // 封面使用的文件
    /**
     * Filled on a background thread by downloadCurrentPictures, before that method posts its
     * follow-up step to the UI thread.
     */
    private Bitmap bitmapHead;      // 头像bitmap
    private Bitmap bitmapCover;     // 封面bitmap
    /**
     * Holds the "yyyy-MM-dd" text from the date picker, or the stored date in edit mode;
     * checkValue blocks submit while it is empty.
     */
    private String openDate;    // 开播日期
    private String openTime;    // 开播时间
    /**
     * Sent only when typeIntent is 1, so the server edits this room instead of creating a new one.
     */
    private int id;             // 直播间id
    /**
     * Set only in edit mode, and used as the source when the user submits without replacing a
     * picture.
     */
    private String urlHead;     // 头像url
    private String urlCover;     // 封面图url

    /**
     * The three request codes are distinct so onActivityResult can tell a camera shot, a crop and
     * an album pick apart.
     */
    private final int TAKE_PHOTO = 1;               //调用相机获取
    private final int CROP_IMAGE = 2;               //裁剪图片
    private final int BROWSE_ALBUM = 3;             //浏览图片
    /**
     * Set by onClick before selectType and read again when the result comes back, so one slot's
     * camera or album flow must finish before the other slot is started.
     */
    private int typeImage = 0;              // 0 上传头像   1 上传封面图
    /**
     * A null Uri or a Uri with an empty path means no new picture for that slot; onClick and
     * checkValue both test it that way.
     */
    private Uri mUriHead;
    private Uri mUriCover;
    /**
     * Created on the first full permission grant and reused afterwards; its listeners read
     * typeImage at the moment they fire.
     */
    private UploadPhotoDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_apply_live;
    }

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();

        // 界面显示标题区别
        typeIntent = getIntent().getIntExtra("type", 0);
        tvTitle.setText(typeIntent == 0 ? R.string.title_apply_live : R.string.title_modify_live);

        // Shows the signed-in user's id; in edit mode initData replaces it with the room's author
        // id.
        tvNumber.setText(MyApplication.getApp().getUserId());

        // 开播日期和时间选择器
        initDataPicker();
        // Built here so both pickers exist before the user can tap the date or time row.
        initTimePicker();
    }

    @Override
    public void initData() {
        // Depends on typeIntent, which configView sets, so configView has to run first.
        if (typeIntent == 1)
        {
            MyLiveBean data = (MyLiveBean) getIntent().getSerializableExtra("data");
            // Without data the form stays empty, as in apply mode.
            if (CheckUtils.isNotNull(data))
            {
                etName.setText(data.getAuthorname());
                tvNumber.setText(NumberUtils.intToString(data.getAuthorid()));

                tvDate.setTextColor(ContextCompat.getColor(this, R.color.c_333333));
                tvTime.setTextColor(ContextCompat.getColor(this, R.color.c_333333));

                // Stored in openDate and openTime as well as shown, so checkValue passes without
                // picking again.
                openDate = data.getFiredate();
                openTime = TimeUtils.formatTime(data.getFiretime());
                tvDate.setText(openDate);
                tvTime.setText(openTime);

                id = data.getId();
                etTitle.setText(data.getTitle());
                etIntroduce.setText(data.getSummary());
                etHorse.setText(data.getMarquee());

                // Full URLs are kept so that submit can download the current pictures when the
                // user keeps them.
                urlHead = ImageUtils.buildUrl(data.getAuthorhead());
                urlCover = ImageUtils.buildUrl(data.getCoverurl());

                ImageLoader.getInstance().loadImage(this, ivHead, urlHead);
                ImageLoader.getInstance().loadImage(this, ivCover, urlCover);

                // The placeholders are hidden because real pictures are now loaded into the image
                // views.
                llSelectHead.setVisibility(View.GONE);
                llSelectCover.setVisibility(View.GONE);

            }
        }
    }

    @OnClick({R.id.iv_common_back, R.id.ll_apply_live_upload_head, R.id.ll_apply_live_upload_cover,
            R.id.tv_apply_live_date, R.id.tv_apply_live_time, R.id.tv_apply_live_submit})
    public void onClick(View v) {
        // A tap that DuplicateActionFilter rejects for this view id is ignored entirely. This sits
        // on top of the debouncing listener installed by the binding class.
        if (!DuplicateActionFilter.allowAction(v.getId())) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_common_back:       // 返回
                finish();
                break;
            case R.id.ll_apply_live_upload_head:    // 上传头像
                // typeImage must be set before selectType, because the permission, camera, crop
                // and album callbacks all read it later.
                typeImage = 0;
                selectType();
                break;
            case R.id.ll_apply_live_upload_cover:   // 上传封面图
                typeImage = 1;
                selectType();
                break;
            case R.id.tv_apply_live_date:   // 选择开播日期
                pickerDate.show();
                break;
            case R.id.tv_apply_live_time:   // 选择开播时间
                pickerTime.show();
                break;
            case R.id.tv_apply_live_submit:     // 提交申请
                // checkValue returns true when something is missing, after it has already shown a
                // toast, so true means stop.
                if (checkValue())       // 校验提交内容
                {
                    return;
                }

                // 修改时如果没有修改图片就使用原来的图片
                if (CheckUtils.isNull(mUriHead) || CheckUtils.isEmpty(mUriHead.getPath())) {
                    if (CheckUtils.isNull(mUriCover) || CheckUtils.isEmpty(mUriCover.getPath())) {
                        downloadCurrentPictures(true, true, this::requestData);
                    }
                    else
                    {
                        downloadCurrentPictures(true, false, this::compressCover);
                    }
                }
                else
                {
                    compressHead();
                }
                break;
        }
    }

    // The current head and cover pictures download off the main thread; next then runs on it.
    private void downloadCurrentPictures(final boolean head, final boolean cover, final Runnable next) {
        // The download runs off the main thread; both bitmap fields are written before next is
        // posted, so next always sees them.
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Only the requested slots are downloaded; the other slot keeps its compressed
                // file.
                if (head) {
                    bitmapHead = ImageUtils.downloadBitmap(urlHead);
                }
                if (cover) {
                    bitmapCover = ImageUtils.downloadBitmap(urlCover);
                }
                // next must run on the UI thread because requestData reads the EditTexts and shows
                // the loading dialog.
                runOnUiThread(next);
            }
        });
    }

    // 头像文件压缩
    private void compressHead() {
        // 使用流式压缩方式
        Luban.with(this)
                .load(ImageUtils.uriToFile(this, mUriHead))
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // The compressed file takes precedence over bitmapHead in requestData.
                        fileHead = file;
                        // The cover still has to be resolved: it is downloaded when none was
                        // picked, otherwise compressed; both paths end in requestData.
                        if (CheckUtils.isNull(mUriCover) || CheckUtils.isEmpty(mUriCover.getPath())) {
                            downloadCurrentPictures(false, true, ApplyLiveActivity.this::requestData);
                        }
                        else
                        {
                            compressCover();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure is only logged, and requestData is not reached on this path.
                        LogUtils.debug("dev------------------------e=" + e.toString());
                    }
                }).launch();
    }

    // 封面图文件压缩
    private void compressCover() {
        // 使用流式压缩方式
        Luban.with(this)
                .load(ImageUtils.uriToFile(this, mUriCover))
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // The cover is always the last picture resolved, so a successful
                        // compression goes straight to the request.
                        fileCover = file;
                        requestData();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }

    // 发起请求
    private void requestData() {
        JSONObject object = new JSONObject();
        // authorid always comes from the signed-in user's id, parsed to an int, in both modes.
        object.put("authorid", NumberUtils.parseIntSafe(MyApplication.getApp().getUserId()));            // 直播间主播id
        object.put("authorname", etName.getText().toString().trim());                                   // 主播昵称
        object.put("firedate", openDate);                                                               // 开播日期
        object.put("firetime", openTime);                                                               // 开播时间
        object.put("summary", etIntroduce.getText().toString().trim());                                 // 直播简介
        object.put("title", etTitle.getText().toString().trim());                                       // 直播标题
        object.put("marquee", etHorse.getText().toString().trim());                                     // 跑马灯
        // Each picture prefers the compressed file and otherwise falls back to the downloaded
        // bitmap; the submit chain in onClick fills one of the two for each slot before calling
        // here.
        object.put("headdata", CheckUtils.isNotNull(fileHead) ? ImageUtils.fileToBase64(fileHead) : ImageUtils.bitmapToBase64(bitmapHead));  // 头像base64
        object.put("coverdata", CheckUtils.isNotNull(fileCover) ? ImageUtils.fileToBase64(fileCover) : ImageUtils.bitmapToBase64(bitmapCover));                                     // 封面base64
        if (typeIntent == 1)        // 修改直播栏目需要id
        {
            object.put("id", id);
        }

        // The whole form is sent as a single JSON body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), object.toJSONString());

        // 显示对话框
        showLoadingDialog();

        // applyLive receives 1 in edit mode and 5 otherwise. The work runs on the IO scheduler,
        // and results are observed on the main thread, so the callbacks can touch views and
        // dialogs.
        ApiRepository.getInstance(this)
                .applyLive(typeIntent == 1 ? 1 : 5, body)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<ApplyLiveBean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(ApplyLiveBean bean) {
                        // A null bean or any nonzero retcode counts as failure and shows 提交失败.
                        if (CheckUtils.isNotNull(bean) && bean.getRetcode() == 0)   // 请求数据成功
                        {
                            if (typeIntent == 1)        // 修改直播
                            {
                                // An edit needs no room creation, so the screen closes right after
                                // the toast.
                                dismissLoadingDialog();
                                ToastUtils.showToast(ApplyLiveActivity.this, "修改成功");
                                finish();
                            }
                            else        // 第一次申请直播权限
                            {
                                // 申请创建直播房间
                                mLiveRoom = MLVBLiveRoom.sharedInstance(ApplyLiveActivity.this);
                                mLiveRoom.setSelfProfile(bean.getAuthorname()   , ImageUtils.buildUrl(bean.getAuthorhead()));

                                // This second JSON object shadows the request body's object and
                                // becomes the room info string: title, full cover URL and an empty
                                // location.
                                JSONObject object = new JSONObject();
                                object.put("title", bean.getTitle());
                                object.put("frontcover", ImageUtils.buildUrl(bean.getCoverurl()));
                                object.put("location", "");
                                String info = object.toJSONString();
                                // The room id requested is the returned author id as a string.
                                mLiveRoom.applyCreateRoom(NumberUtils.intToString(bean.getAuthorid()), info, new IMLVBLiveRoomListener.CreateRoomCallback() {
                                    @Override
                                    public void onError(int errorCode, String errorInfo) {
                                        dismissLoadingDialog();
                                        ToastUtils.showToast(ApplyLiveActivity.this, InternationalizationHelper.getString("JX_ConnectFailed"));
                                    }

                                    @Override
                                    public void onSuccess(String roomID) {
                                        LogUtils.debug("dev-----------------直播间创建成功");
                                        // Confirming the dialog posts LiveRoomCreatedEvent to
                                        // EventBus subscribers and then closes this screen.
                                        ApplyLiveDialog dialog = new ApplyLiveDialog(ApplyLiveActivity.this) {
                                            @Override
                                            public void onConfirm() {
                                                super.onConfirm();
                                                dismiss();
                                                EventBus.getDefault().post(new LiveRoomCreatedEvent());
                                                finish();
                                            }
                                        };
                                        dialog.show();
                                    }
                                });
                            }
                        }
                        else
                        {
                            dismissLoadingDialog();
                            ToastUtils.showToast(ApplyLiveActivity.this, "提交失败");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error only dismisses the loading dialog, with no message to
                        // the user.
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    // 检查提交内容
    private boolean checkValue() {
        // Fields are checked in order and the first missing one returns. For example, with an
        // empty name and no date, only the name toast appears.
        if (CheckUtils.isEmpty(etName.getText().toString().trim()))
        {
            ToastUtils.showToast(this, "请输入主播姓名");
            return true;
        }
        else if (CheckUtils.isEmpty(openDate))
        {
            ToastUtils.showToast(this, "请选择开播日期");
            return true;
        }
        else if (CheckUtils.isEmpty(openTime))
        {
            ToastUtils.showToast(this, "请输入主播时间");
            return true;
        }
        else if (CheckUtils.isEmpty(etTitle.getText().toString().trim()))
        {
            ToastUtils.showToast(this, "请输入直播标题");
            return true;
        } else if (CheckUtils.isEmpty(etIntroduce.getText().toString().trim()))
        {
            ToastUtils.showToast(this, "请输入直播简介");
            return true;
        }
        else if (CheckUtils.isEmpty(etHorse.getText().toString().trim()))
        {
            ToastUtils.showToast(this, "请输入跑马灯内容");
            return true;
        }
        else if (typeIntent != 1 && (CheckUtils.isNull(mUriHead) || CheckUtils.isEmpty(mUriHead.getPath())))
        {
            ToastUtils.showToast(this, "请上传头像");
            return true;
        }
        else if (typeIntent != 1 && (CheckUtils.isNull(mUriCover) || CheckUtils.isEmpty(mUriCover.getPath())))
        {
            ToastUtils.showToast(this, "请上传封面");
            return true;
        }
        return false;
    }

    // 选择方式
    private void selectType() {
        // The photo dialog opens only when isAll is true. A partial grant does nothing, and only
        // noPermission shows a toast.
        PermissionRequest.with(this)
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new PermissionCallback() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if (isAll) {
                            // The dialog is built once; later taps just show it again.
                            if (CheckUtils.isNull(dialog)) {
                                dialog = new UploadPhotoDialog(ApplyLiveActivity.this);
                                dialog.setOnUploadPhotoListener(new UploadPhotoDialog.OnUploadPhotoListener() {
                                    @Override
                                    public void onTakePhotoListener() {
                                        takePhoto();
                                    }

                                    @Override
                                    public void onAlbumListener() {
                                        browseAlbum();
                                    }
                                });
                            }
                            dialog.show();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        ToastUtils.showToast(ApplyLiveActivity.this, "权限获取失败");
                    }
                });
    }


    //相机获取一张图片
    private void takePhoto() {
        // The new output Uri is stored immediately. onActivityResult then crops it, or sets it
        // back to null if the shot is cancelled.
        if (typeImage == 0) {
            mUriHead = ImagePickCropUtils.getCameraOutputUri(this, 1);
            ImagePickCropUtils.startCamera(this, mUriHead, TAKE_PHOTO);
        } else {
            mUriCover = ImagePickCropUtils.getCameraOutputUri(this, 1);
            ImagePickCropUtils.startCamera(this, mUriCover, TAKE_PHOTO);
        }
    }

    //浏览相册
    private void browseAlbum() {
        // The album allows a single JPEG or PNG pick, and the result comes back as BROWSE_ALBUM.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideImageEngine())
                .forResult(BROWSE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied here; cancellations are handled in the else branch
        // below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:    // 拍照
                    if (typeImage == 0)     // 拍摄头像
                    {
                        if (mUriHead != null) {
                            llSelectHead.setVisibility(View.GONE);
                            // The shot becomes the crop input, and the field is replaced by a new
                            // output Uri, so after CROP_IMAGE it points at the cropped picture
                            // that compressHead reads.
                            Uri inputUri = mUriHead;//需要裁剪的图片url
                            mUriHead = ImagePickCropUtils.getCameraOutputUri(this, 1);
                            // The head crop passes 1, 1, 300, 300, while the cover crop passes
                            // 200, 150, 300, 300.
                            ImagePickCropUtils.startCropActivity(this, inputUri, mUriHead, CROP_IMAGE,
                                    1, 1, 300, 300);
                        } else {
                            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                        }
                    }
                    else        // 拍摄封面图
                    {
                        if (mUriCover != null) {
                            llSelectCover.setVisibility(View.GONE);
                            Uri inputUri = mUriCover;//需要裁剪的图片url
                            mUriCover = ImagePickCropUtils.getCameraOutputUri(this, 1);
                            ImagePickCropUtils.startCropActivity(this, inputUri, mUriCover, CROP_IMAGE,
                                    200, 150, 300, 300);
                        } else {
                            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                        }
                    }
                    break;
                case CROP_IMAGE:    // 照片剪切
                    if (typeImage == 0)     // 选择头像
                    {
                        if (mUriHead != null) {
                            // Shows the cropped output, which the field already points to since
                            // the TAKE_PHOTO step.
                            Glide.with(this).load(mUriHead).into(ivHead);
                        } else {
                            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_c_crop_failed"));
                        }
                    }
                    else        // 选择封面图
                    {
                        if (mUriCover != null) {
                            Glide.with(this).load(mUriCover).into(ivCover);
                        } else {
                            ToastUtils.showToast(this, InternationalizationHelper.getString("JX_c_crop_failed"));
                        }
                    }
                    break;
                case BROWSE_ALBUM:
                    // A null intent is ignored. An empty selection sets the field to null, so
                    // checkValue will ask for the picture again.
                    if (CheckUtils.isNotNull(data))
                    {
                        List<Uri> photoUriList = Matisse.obtainResult(data);
                        if (typeImage == 0)
                        {
                            mUriHead = CheckUtils.isNotEmpty(photoUriList) ? photoUriList.get(0) : null;
                            llSelectHead.setVisibility(View.GONE);
                            Glide.with(this).load(mUriHead).into(ivHead);
                        }
                        else
                        {
                            mUriCover = CheckUtils.isNotEmpty(photoUriList) ? photoUriList.get(0) : null;
                            llSelectCover.setVisibility(View.GONE);
                            Glide.with(this).load(mUriCover).into(ivCover);
                        }
                    }
                    break;
            }
        } else if (requestCode == TAKE_PHOTO || requestCode == CROP_IMAGE) {
            // A cancelled shot or crop leaves no picture behind the address set for it.
            if (typeImage == 0) {
                mUriHead = null;
            } else {
                mUriCover = null;
            }
        }
    }

    private void initDataPicker() {
        // Shows only year, month and day wheels. Confirming stores the formatted date in openDate
        // and darkens the row's text colour.
        pickerDate = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                tvDate.setTextColor(ContextCompat.getColor(ApplyLiveActivity.this, R.color.c_333333));
                openDate = getDate(date);
                tvDate.setText(openDate);
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {//选中事件回调
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();

        // getDialog() can return null, so the full-width bottom layout and window styling are applied only
        // when a dialog exists.
        Dialog mDialog = pickerDate.getDialog();
        // Without a dialog the picker keeps its default layout.
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pickerDate.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);
            }
        }
    }

    /**
     * Same setup as the date picker, but with only hour and minute wheels; confirming fills
     * openTime.
     */
    private void initTimePicker() {
        pickerTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                tvTime.setTextColor(ContextCompat.getColor(ApplyLiveActivity.this, R.color.c_333333));
                openTime = getTime(date);
                tvTime.setText(openTime);
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {//选中事件回调
            }
        }).setType(new boolean[]{false, false, false, true, true, false})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();

        // Without a dialog the picker keeps its default layout and window styling.
        Dialog mTaTime = pickerTime.getDialog();
        if (mTaTime != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pickerTime.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mTaTime.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);
            }
        }
    }

    /**
     * Produces a four-digit year, two-digit month and two-digit day joined by dashes, using a new
     * formatter on each call.
     */
    private String getDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Uses the 24-hour clock, so 9:05 PM becomes "21:05".
     */
    private String getTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }
}
