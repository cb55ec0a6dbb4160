/*
 * Screen for composing an idea from text and images and then publishing it. Each photographed or
 * picked image is compressed with Luban, and its local path is added to selectedImagePaths
 * together with the grid adapter. On send, any images are uploaded first. submitIdea publishes
 * only when every image uploaded, sending the returned image list as JSON; with no images it
 * publishes the text with a null image field. The loading dialog shown on send stays up across
 * both requests and is dismissed on any failure or when the publish result arrives.
 */
package com.britevio.eccalc.ichat.module.knowledge.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.UploadImageBean;
import com.britevio.eccalc.ichat.bean.WriteIdeaBean;
import com.britevio.eccalc.ichat.config.SdkConfig;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.http.ApiRepository;
import com.britevio.eccalc.ichat.module.knowledge.adapter.WriteIdeaAdapter;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.ui.dialog.UploadPhotoDialog;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;
import com.britevio.eccalc.ichat.util.GlideImageEngine;
import com.britevio.eccalc.ichat.util.ImagePickCropUtils;
import com.britevio.eccalc.ichat.util.ImageUtils;
import com.britevio.eccalc.ichat.util.NumberUtils;
import com.britevio.eccalc.ichat.util.SpaceItemDecoration;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 写idea
 */
public class WriteIdeaActivity extends BaseActivity implements WriteIdeaAdapter.OnPhotoActionListener {

    @BindView(R.id.et_write_idea)
    EditText etIdea;
    @BindView(R.id.tv_write_idea_send)
    TextView tvSend;
    @BindView(R.id.tv_write_idea_number)
    TextView tvNumber;
    @BindView(R.id.recycle_write_idea)
    RecyclerView recyclerView;

    private WriteIdeaAdapter imageAdapter;
    private UploadPhotoDialog uploadPhotoDialog;
    /**
     * Kept in a field because the photo is read from this location in onActivityResult, not from
     * the result Intent.
     */
    private Uri cameraUri;
    private ArrayList<String> selectedImagePaths; // 本地照片的路径
    private String uploadedImagesJson; // 上传成功的图片url，json字符串，反馈服务器使用

    @Override
    public int getLayoutId() {
        return R.layout.activity_write_idea;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();

        // The argument is only an initial capacity; the list grows as images are added.
        selectedImagePaths = new ArrayList<>(SdkConfig.threadCount);
        // openAlbum uses the same 9, allowing 9 minus the paths already chosen.
        imageAdapter = new WriteIdeaAdapter(mContext, 9);
        imageAdapter.setOnPhotoActionListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(30);
        recyclerView.addItemDecoration(spaceItemDecoration);
        recyclerView.setAdapter(imageAdapter);

        etIdea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                if (CheckUtils.isNotEmpty(content)) {
                    // 有内容时，发送按钮配色换成橙色
                    tvSend.setTextColor(ContextCompat.getColor(WriteIdeaActivity.this, R.color.F66B27));
                    // The counter shows the raw length, spaces included; the 1000-character limit
                    // is checked only when sending.
                    tvNumber.setText(NumberUtils.intToString(content.length()));
                } else {
                    // 没有内容时，发送按钮配色换成橙色的淡色
                    tvSend.setTextColor(ContextCompat.getColor(WriteIdeaActivity.this, R.color.EFB99F));
                    tvNumber.setText("0");
                }
            }
        });

    }

    @OnClick({R.id.tv_write_idea_cancel, R.id.tv_write_idea_send})
    public void onClick(View view) {
        if (!DuplicateActionFilter.allowAction(view.getId())) {
            return;
        }
        switch (view.getId()) {
            case R.id.tv_write_idea_cancel:
                finish();
                break;
            case R.id.tv_write_idea_send:
                // 发布IDEA
                if (etIdea.getText().toString().length() > 1000) {
                    ToastUtils.showToast(this, InternationalizationHelper.getString("JX_replyNote_1000"));
                    return;
                }
                // With any image selected the text may be empty; it is sent as typed once the
                // upload succeeds.
                if (selectedImagePaths.size() > 0) {
                    // 选择了图片，先上传图片
                    showDialog();
                    uploadImages();
                } else {
                    if (CheckUtils.isNotEmpty(etIdea.getText().toString().trim())) {
                        // 输入了文字，直接发布
                        showDialog();
                        // Cleared so that JSON left over from an earlier attempt is not sent with
                        // a text-only idea.
                        uploadedImagesJson = null;
                        submitIdea();
                    } else {
                        ToastUtils.showToast(this, "请输入内容或上传图片");
                    }
                }
                break;
        }
    }

    private void uploadImages() {
        // All paths go in one request, and the result is observed on the main thread so
        // handleUploadResult can update the dialog and show toasts.
        ApiRepository.getInstance(this).uploadImage(MyApplication.getApp().getUserId(), selectedImagePaths)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UploadImageBean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UploadImageBean uploadImageBean) {
                        handleUploadResult(uploadImageBean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a network error only the dialog is dismissed; no toast is shown here.
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 处理图片上传返回
     */
    private void handleUploadResult(UploadImageBean uploadImageBean) {
        if (CheckUtils.isNotNull(uploadImageBean) && uploadImageBean.isSuccess()) {
            // Partial success counts as failure: 3 paths with successCount 2 fall through to the
            // failure toast, and nothing is published.
            if (uploadImageBean.getSuccessCount() == selectedImagePaths.size()) {
                // The server's image list, not the local paths, becomes the JSON that submitIdea
                // sends, and the dialog stays open for the publish request.
                uploadedImagesJson = JSON.toJSONString(uploadImageBean.getData().getImages());
                submitIdea();
                return;
            }
        }
        dismissLoadingDialog();
        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_uploadFailure"));
    }

    /**
     * 选择了图片添加
     */
    @Override
    public void onAddPhotoClick() {
        // 选择图片
        runtime.permissions.PermissionRequest.with(this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new runtime.permissions.PermissionCallback() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // The dialog opens only when all three permissions are granted; a partial
                        // grant does nothing.
                        if (isAll) {
                            // The dialog and its listener are built once and reused on later taps.
                            if (CheckUtils.isNull(uploadPhotoDialog)) {
                                uploadPhotoDialog = new UploadPhotoDialog(WriteIdeaActivity.this);
                                uploadPhotoDialog.setOnUploadPhotoListener(new UploadPhotoDialog.OnUploadPhotoListener() {
                                    @Override
                                    public void onTakePhotoListener() {
                                        openCamera();
                                    }

                                    @Override
                                    public void onAlbumListener() {
                                        openAlbum();
                                    }
                                });
                            }
                            uploadPhotoDialog.show();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        ToastUtils.showToast(WriteIdeaActivity.this, "权限获取失败");
                    }
                });
    }

    /**
     * 打开系统相册
     */
    private void openAlbum() {
        // Request code 2 sends the result to the album branch of onActivityResult; the limit
        // shrinks by the images already chosen, so 4 chosen leaves 5.
        Matisse.from(this)
                .choose(MimeType.ofAll())
                .countable(true)
                .maxSelectable(9 - selectedImagePaths.size())
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideImageEngine())
                .showSingleMediaType(false)
                .forResult(2);
    }

    /**
     * 打开系统相机
     */
    private void openCamera() {
        // 跳转到系统相机
        cameraUri = ImagePickCropUtils.getCameraOutputUri(this, 1);
        // Request code 1 sends the result to the camera branch, which reads the photo from
        // cameraUri.
        ImagePickCropUtils.startCamera(this, cameraUri, 1);
    }

    /**
     * 选择了图片移除
     *
     * @param position 要移除的图片的位置
     */
    @Override
    public void onRemovePhoto(int position) {
        // 移除本地路径
        selectedImagePaths.remove(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // A cancelled camera or picker returns another result code and changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (cameraUri != null) {
                        // Luban compresses asynchronously and the path is added only in onSuccess,
                        // so a send tapped before it finishes goes out without that image.
                        Luban.with(this).load(cameraUri)
                                .setCompressListener(new OnCompressListener() {

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(File compressedFile) {
                                        // 压缩成功
                                        selectedImagePaths.add(compressedFile.getPath());
                                        // The path and the adapter image are added in the same
                                        // callback, which keeps selectedImagePaths in the same
                                        // order as the images onRemovePhoto's position refers to.
                                        imageAdapter.addImage(compressedFile.getPath());
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        ToastUtils.showToast(WriteIdeaActivity.this, InternationalizationHelper.getString("JX_photoFailure"));
                                    }
                                }).launch();
                    } else {
                        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_photoFailure"));
                    }
                    break;
                case 2:
                    // 系统相册获取图片
                    if (CheckUtils.isNotNull(dataIntent)) {
                        // Each chosen Uri is turned into a file path and compressed on its own, so
                        // images join the list as each compression finishes.
                        List<Uri> uris = Matisse.obtainResult(dataIntent);
                        for (Uri uri : uris) {
                            Luban.with(this).load(ImageUtils.getPathFromUri(this, uri))
                                    .setCompressListener(new OnCompressListener() {

                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(File compressedFile) {
                                            // 压缩成功
                                            selectedImagePaths.add(compressedFile.getPath());
                                            imageAdapter.addImage(compressedFile.getPath());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            ToastUtils.showToast(WriteIdeaActivity.this, InternationalizationHelper.getString("JX_selectionFailure"));
                                        }
                                    }).launch();
                        }
                    } else {
                        ToastUtils.showToast(this, InternationalizationHelper.getString("JX_selectionFailure"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 提交idea
     */
    private void submitIdea() {
        // "2" marks an idea with images and "1" a text-only one, decided by whether any local
        // paths are selected.
        String type = selectedImagePaths.size() > 0 ? "2" : "1";
        ApiRepository.getInstance(this).publishIdea(type, etIdea.getText().toString(), uploadedImagesJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WriteIdeaBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(WriteIdeaBean writeIdeaBean) {
                        handleSubmitResult(writeIdeaBean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Dismisses without a toast, as uploadImages does.
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 处理Idea发送结果
     */
    private void handleSubmitResult(WriteIdeaBean writeIdeaBean) {
        dismissLoadingDialog();
        // On failure the screen stays open with the text and selected paths kept, so another send
        // uploads the images again.
        if (CheckUtils.isNotNull(writeIdeaBean) && writeIdeaBean.isSuccess()) {
            WriteIdeaActivity.this.finish();
        } else {
            ToastUtils.showToast(this, "发布失败");
        }
    }
}
