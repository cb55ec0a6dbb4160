/*
 * Abstract entry point to a live-streaming room, reached through sharedInstance, which returns
 * whatever MLVBLiveRoomImpl.sharedInstance gives for the context. Callers use its abstract methods
 * to log in, create, join or enter a room, show local preview and remote video in TXCloudVideoView
 * instances, and send room messages. Most operations report back through the nested
 * IMLVBLiveRoomListener callback types rather than return values.
 */
package com.britevio.eccalc.ichat.module.live;

import android.content.Context;
import android.graphics.Bitmap;

import com.britevio.eccalc.ichat.bean.live.AnchorInfo;
import com.tencent.rtmp.ui.TXCloudVideoView;

public abstract class MLVBLiveRoom {
    /**
     * Delegates to the implementation class, so callers depend only on this abstract type.
     */
    public static MLVBLiveRoom sharedInstance(Context context) {
        return MLVBLiveRoomImpl.sharedInstance(context);
    }

    public abstract boolean enableTorch(boolean enable);

    public abstract void setLookFullScreen();

    public abstract void setLookHalfSizeScreen();

    public abstract void setFullScreen();

    public abstract void setHalfSizeScreen();

    public abstract void setCameraMuteImage(int resId);

    public abstract void setCameraMuteImage(Bitmap bitmap);

    /**
     * applyCreateRoom, joinGroup and createRoom all report through the same CreateRoomCallback
     * type.
     */
    public abstract void applyCreateRoom(final String userId, final String groupId, final IMLVBLiveRoomListener.CreateRoomCallback callback);

    public abstract void startRemoteView(AnchorInfo anchorInfo, TXCloudVideoView videoView, final IMLVBLiveRoomListener.PlayCallback callback);

    public abstract void stopRemoteView(AnchorInfo anchorInfo);

    /**
     * Takes the app id, user id and signature together with the display name and avatar.
     */
    public abstract void login(int sdkAppId, String userId, String userSig, String userName, String userAvatar, final IMLVBLiveRoomListener.LoginCallback callback);

    public abstract void logout();

    public abstract void setListener(IMLVBLiveRoomListener listener);

    public abstract void joinGroup(String groupId, final IMLVBLiveRoomListener.CreateRoomCallback callback);

    public abstract void sendRoomCustomMsg(final String cmd, final String message, final IMLVBLiveRoomListener.SendRoomCustomMsgCallback callback);

    public abstract void sendRoomTextMsg(String message, final IMLVBLiveRoomListener.SendRoomTextMsgCallback callback);

    /**
     * The operation value from MLVBCommonDef.CustomFieldOp says how data is applied to the entry
     * under key.
     */
    public abstract void setCustomInfo(final MLVBCommonDef.CustomFieldOp operation, final String key, final Object data, final IMLVBLiveRoomListener.SetCustomInfoCallback callback);

    public abstract void setSelfProfile(String userName, String avatarURL);

    public abstract void enterRoom(String roomId, String play_url, TXCloudVideoView videoView, final IMLVBLiveRoomListener.EnterRoomCallback callback);

    public abstract void exitRoom(final IMLVBLiveRoomListener.ExitRoomCallback callback);

    public abstract boolean isPlay();

    public abstract void startLocalPreview(boolean isFrontCamera, TXCloudVideoView videoView);

    public abstract void stopLocalPreview();

    /**
     * Unlike the other room methods, this one reports through MLVBLiveRoomImpl.StandardCallback.
     */
    public abstract void doCreateRoom(String userName, String roomName, boolean mIsBackCamera, MLVBLiveRoomImpl.StandardCallback callback);

    public abstract void stopScreenCapture();

    public abstract void switchCamera();

    public abstract void createRoom(String userId, String roomName, String imgAvatar, final IMLVBLiveRoomListener.CreateRoomCallback callback);

    /**
     * index and cnt select which part of the room list is fetched.
     */
    public abstract void getRoomList(int index, int cnt, final IMLVBLiveRoomListener.GetRoomListCallback callback);

    public abstract boolean setZoom(int Zoom);
}
