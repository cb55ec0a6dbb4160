/*
 * Wraps the dfqin grantor PermissionsUtil library so screens can ask for fixed groups of Android
 * runtime permissions and learn the outcome through one PermissionCallback. Each request method
 * builds localized tip texts and checks whether every permission in its group is already held. If
 * so, it calls the matching success method at once; otherwise it starts a library request whose
 * listener later calls that method on grant, or shows a failure toast on refusal. The requestCode
 * argument is never sent to the system and only travels through to the callback, so the caller can
 * tell its own requests apart. The constructor's context is cast to Activity for every library
 * request, so it must be an Activity.
 */
package com.britevio.eccalc.ichat.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;

public class PermissionRequester {
    /**
     * Cast to Activity for each requestPermission call and used as the toast context.
     */
    private Context context;
    /**
     * Receives every success report and every isGotoPermissionManager flag; the constructor does
     * not check it for null, so a null here fails with NullPointerException on the first report.
     */
    private PermissionCallback callback;


    /**
     * Photo capture needs both camera and external-storage write; the shortcut in
     * requestTakePhotosPermission fires only when both are held.
     */
    private static final String[] TAKE_PHOTO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Video recording adds RECORD_AUDIO to the photo pair, so three permissions must all be held.
     */
    private static final String[] RECORD_VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /**
     * Video calls need camera and microphone but no storage.
     */
    private static final String[] VIDEO_CHAT_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Single-permission groups below are each passed whole to both hasPermission and
     * requestPermission.
     */
    private static final String[] PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};

    private static final String[] COARSE_LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final String[] CALL_PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE};

    /**
     * Public so other classes can check it too; checkBasePermissions asks for the whole array in
     * one library request.
     */
    public static final String[] COMMON_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * requestLocationPermission skips its dialog only when hasPermission reports every entry here
     * held; otherwise the full pair is requested.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Bluetooth requests check and ask only for coarse location, not for any Bluetooth-named
     * permission.
     */
    public static final String[] BLUETOOTH_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Stores both references as given; a context that is not an Activity throws ClassCastException
     * at the first request.
     */
    public PermissionRequester(Context context, PermissionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Refusals never reach a success method. Only the audio, photo, video-recording, storage,
     * audio-chat and video-chat requests also call isGotoPermissionManager.
     */
    public interface PermissionCallback {
        void onCameraPermissionSuccess(int requestCode);
        void onLocationPermissionSuccess(int requestCode);
        void onBluetoothPermissionSuccess(int requestCode);
        void onAudioPermissionSuccess(int requestCode);
        void onTakePhotosPermissionSuccess(int requestCode);
        void onRecordVideoPermissionSuccess(int requestCode);
        void onWriteExternalPermissionSuccess(int requestCode);
        void onAudioChatPermissionSuccess(int requestCode);
        void onVideoChatPermissionSuccess(int requestCode);
        // 是否跳转到权限管理界面
        void isGotoPermissionManager(boolean isGoto);
    }

    /**
     * 是否为运行时权限模式（Android 6.0 及以上）
     */
    public boolean isRuntimePermissionRequired() {
        // SDK_INT 23 (M) or above means dangerous permissions are granted at run time rather than
        // at install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Asks for COMMON_PERMISSIONS (storage, phone state, location) that the speech engines use. No
     * success method belongs to this set: when it is already held nothing is reported, and a
     * refusal only shows the toast.
     */
    public void checkBasePermissions(final int requestCode) {
        // Returns with no dialog and no callback when every COMMON permission is already held.
        if (PermissionsUtil.hasPermission(context, COMMON_PERMISSIONS)) {
            return;
        }
        // Title, message, cancel-button and go-to-grant-button texts, looked up by key each time
        // the method runs.
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_get_permission_failed"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));
        // permissionGranted is left empty because this set has no success method to notify.
        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
            }

            @Override
            public void permissionDenied(String[] permissions) {
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , COMMON_PERMISSIONS, true, tipInfo);
    }

    /**
     * 请求蓝牙权限
     */
    public void requestBluetoothPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("grant_permission_to_bluetooth"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // Already held: success is reported synchronously, before this method returns, so callers
        // must be ready to receive the callback during their own call.
        if (PermissionsUtil.hasPermission(context, BLUETOOTH_PERMISSIONS)) {
            callback.onBluetoothPermissionSuccess(requestCode);
            return;
        }

        // Otherwise success arrives later through permissionGranted. permissionDenied only toasts,
        // so the callback is never told of a refusal.
        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                callback.onBluetoothPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , BLUETOOTH_PERMISSIONS, true, tipInfo);
    }

    /**
     * Asks for CALL_PHONE and reports through the camera success method, so a caller that uses
     * both this and requestCameraPermission must tell them apart by requestCode.
     */
    public void requestCallPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("grant_permission_to_call"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        if (PermissionsUtil.hasPermission(context, CALL_PHONE_PERMISSIONS)) {
            // 拨打电话权限与相机共用成功回调
            callback.onCameraPermissionSuccess(requestCode);
            return;
        }

        // A refusal only toasts, so the caller receives no call of any kind.
        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                // 拨打电话权限与相机共用成功回调
                callback.onCameraPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , CALL_PHONE_PERMISSIONS, true, tipInfo);
    }

    public void requestLocationPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_get_location_permission"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // Here the context is cast to Activity even for the check; a non-Activity context fails
        // before any dialog is shown.
        if (PermissionsUtil.hasPermission((Activity) context, LOCATION_PERMISSIONS)) {
            callback.onLocationPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                // Location success goes only to onLocationPermissionSuccess; there is no flag call
                // here, unlike the audio and media requests.
                callback.onLocationPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , LOCATION_PERMISSIONS, true, tipInfo);
    }

    /**
     * 摄像头权限
     */
    public void requestCameraPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_camera_permission"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // Built locally rather than from a constant; inside the listener, the callback's own
        // permissions parameter shadows this array.
        String[] permissions = {Manifest.permission.CAMERA};

        if(PermissionsUtil.hasPermission(context, permissions)) {
            callback.onCameraPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                callback.onCameraPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , permissions, true, tipInfo);
    }

    /**
     * 语音权限
     */
    public void requestAudioPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_get_audio_record_permission"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // New one-element arrays are built for the check and again for the request; both name only
        // RECORD_AUDIO.
        if (PermissionsUtil.hasPermission((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO})) {
            // false tells the caller that no dialog was needed because the permission was already
            // held. It is sent before the success call.
            callback.isGotoPermissionManager(false);
            callback.onAudioPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                // true is sent after a request dialog finishes, whether granted or refused, so the
                // flag marks that a permission flow ran, not its outcome.
                callback.isGotoPermissionManager(true);
                callback.onAudioPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                // On refusal the caller sees isGotoPermissionManager(true) with no success call
                // after it, which is the only sign of a refusal it gets.
                callback.isGotoPermissionManager(true);
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , new String[]{Manifest.permission.RECORD_AUDIO}, true, tipInfo);
    }

    /**
     * 拍照及存储权限
     */
    public void requestTakePhotosPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_get_camera_storage_permission"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // Both camera and storage must be held; holding only the camera still leads to a request
        // for the pair.
        if (PermissionsUtil.hasPermission((Activity) context, TAKE_PHOTO_PERMISSIONS)) {
            callback.isGotoPermissionManager(false);
            callback.onTakePhotosPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                // Flag first, then success, matching the order used in the already-held branch.
                callback.isGotoPermissionManager(true);
                callback.onTakePhotosPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                callback.isGotoPermissionManager(true);
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , TAKE_PHOTO_PERMISSIONS, true, tipInfo);
    }

    /**
     * 录制视频权限
     */
    public void requestRecordVideoPermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_get_video_storage"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // The shortcut needs all three of camera, storage and audio; if any one is missing, all
        // three are requested.
        if (PermissionsUtil.hasPermission((Activity) context, RECORD_VIDEO_PERMISSIONS)) {
            callback.isGotoPermissionManager(false);
            callback.onRecordVideoPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                callback.isGotoPermissionManager(true);
                callback.onRecordVideoPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                callback.isGotoPermissionManager(true);
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , RECORD_VIDEO_PERMISSIONS, true, tipInfo);
    }

    /**
     * 存储权限
     */
    public void requestStoragePermission(final int requestCode) {
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_send_file_permission"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // Storage success is reported as onWriteExternalPermissionSuccess, whose name follows the
        // single WRITE_EXTERNAL_STORAGE entry.
        if (PermissionsUtil.hasPermission((Activity) context, STORAGE_PERMISSIONS)) {
            callback.isGotoPermissionManager(false);
            callback.onWriteExternalPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                callback.isGotoPermissionManager(true);
                callback.onWriteExternalPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                callback.isGotoPermissionManager(true);
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , STORAGE_PERMISSIONS, true, tipInfo);
    }

    /**
     * 语音通话权限
     */
    public void requestAudioChatPermission(final int requestCode) {
        // It uses the same permission, tip text and flag order as requestAudioPermission; only the
        // success method differs, so the callback can handle the two separately.
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_get_audio_record_permission"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // The check and the request each build their own RECORD_AUDIO array.
        if (PermissionsUtil.hasPermission((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO})) {
            callback.isGotoPermissionManager(false);
            callback.onAudioChatPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                callback.isGotoPermissionManager(true);
                callback.onAudioChatPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                callback.isGotoPermissionManager(true);
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , new String[]{Manifest.permission.RECORD_AUDIO}, true, tipInfo);
    }

    /**
     * 视频通话权限
     */
    public void requestVideoChatPermission(final int requestCode) {
        // The tip text has its own key, unlike the audio requests, which share one.
        final PermissionsUtil.TipInfo tipInfo = new PermissionsUtil.TipInfo(InternationalizationHelper.getString("JX_Tip"),
                InternationalizationHelper.getString("JX_video_chat_permissions"),
                InternationalizationHelper.getString("JX_Cancel"),
                InternationalizationHelper.getString("JX_go_granted"));

        // Camera and microphone must both be held; if either is missing, the pair is requested and
        // the flag is later reported as true.
        if (PermissionsUtil.hasPermission((Activity) context, VIDEO_CHAT_PERMISSIONS)) {
            callback.isGotoPermissionManager(false);
            callback.onVideoChatPermissionSuccess(requestCode);
            return;
        }

        PermissionsUtil.requestPermission((Activity) context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] permissions) {
                callback.isGotoPermissionManager(true);
                callback.onVideoChatPermissionSuccess(requestCode);
            }

            @Override
            public void permissionDenied(String[] permissions) {
                callback.isGotoPermissionManager(true);
                // Same failure toast as every other request, so the message does not say which
                // permission was refused.
                ToastUtils.showToast(context, InternationalizationHelper.getString("JX_get_permission_failed"));
            }
        } , VIDEO_CHAT_PERMISSIONS, true, tipInfo);
    }

}
