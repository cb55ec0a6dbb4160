/*
 * Brings the local friend table's group rows in line with the server's group list for the current
 * user, with work queued through JobIntentService. onHandleWork reads the user and resets paging
 * state, then fetchMucRooms requests pages of 200 rooms and its success callback calls it again
 * for each full page, sharing mucRooms, roomIds and pageIndex across requests. After the last
 * page, rooms only on the server are saved as Friend rows and rooms held only locally are deleted,
 * followed by a RoomListChangedEvent; both writes run on BackgroundExecutor.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.adapter.RoomListChangedEvent;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.message.MucRoom;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.util.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class MyJobIntentService extends JobIntentService {
    private String ownerId;
    private long maxTimestamp = 4070880000L;
    private String logTag = "MyJobIntentService+++++";
    /**
     * CopyOnWriteArrayList iterators work on a snapshot, so findRoomById on a background thread is
     * not disturbed by an addAll on another thread.
     */
    private List<MucRoom> mucRooms = new CopyOnWriteArrayList<>();
    private List<String> roomIds = new ArrayList<>();
    /**
     * JobIntentService expects one fixed job ID for all work of a class; enqueue always passes
     * this one.
     */
    private static int jobId = 123456;
    private int pageIndex;

    public static void enqueue(Context context, Intent workIntent) {
        enqueueWork(context, MyJobIntentService.class, jobId, workIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Read for each work item, so a change of logged-in user between items is picked up.
        ownerId = MyApplication.getApp().getUserId();
        // Reset so each work item starts from page 0 with empty lists instead of adding to an
        // earlier run's rooms.
        pageIndex = 0;
        mucRooms = new CopyOnWriteArrayList<>();
        roomIds = new ArrayList<>();
        fetchMucRooms();
    }

    private void fetchMucRooms() {
        Map<String,String> params = new HashMap<>();
        LoginPrefs loginPrefs = LoginPrefs.getInstance(MyApplication.getAppContext());
        params.put("access_token",loginPrefs.getAccessToken(MyApplication.getApp().cacheKey));
        params.put("type","0");
        params.put("pageIndex",""+pageIndex);
        // The page size must match the check in onSuccess, which takes a page of exactly 200 as a
        // sign that more pages follow.
        params.put("pageSize","200");

        ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().roomListUrl)
                .params(params)
                .build()
                .execute(new ApiCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onSuccess(ListResponse<MucRoom> response) {
                        DialogUtils.dismissProgress();
                        // dismissProgress runs for every successful response; a code other than 1
                        // or a null list ends the run without touching the database.
                        if (response.getCode() == 1) {
                            List<MucRoom> instance = response.getInstance();
                            if (instance == null){
                                return;
                            }
                            mucRooms.addAll(response.getInstance());
                            // Example: 450 rooms arrive as pages 0, 1 and 2 holding 200, 200 and
                            // 50, and only the 50 ends paging. With exactly 400 rooms a third
                            // request is made, and an empty page there ends paging.
                            if (instance.size() == 200){
                                pageIndex++;
                                fetchMucRooms();
                            }else {
                                Log.e(logTag, "从服务端获取的所有群的数量为" + mucRooms.size());
                                // When the server reports no rooms the method returns here, so
                                // local rooms are left as they are rather than all deleted.
                                if (mucRooms.size() == 0){
                                    return;
                                }
                                for (MucRoom mucRoom : mucRooms) {
                                    if (mucRoom == null){
                                        continue;
                                    }
                                    roomIds.add(mucRoom.getId());
                                }
                                List<String> allRoomId = FriendDao.getInstance().getAllRoomId(ownerId);
                                // A null list from the DAO ends the run with no saves or
                                // deletions.
                                if (allRoomId == null){
                                    return;
                                }
                                Log.e(logTag, "从本地查询出的群的数量为：" + allRoomId.size());
                                // removeAll changes the list it is called on, so each difference
                                // gets its own copies. Example: server A, B, C and local B, C, D
                                // leave newRoomIds with A, which is saved, and oldRoomIds with D,
                                // which is deleted.
                                final List<String> newRoomIds = new ArrayList<>();
                                newRoomIds.addAll(roomIds);

                                final List<String> newRoomIds_copy = new ArrayList<>();
                                newRoomIds_copy.addAll(roomIds);
                                final List<String> newAllRoomId_copy = new ArrayList<>();
                                newAllRoomId_copy.addAll(allRoomId);
                                final List<String> oldRoomIds = new ArrayList<>();
                                oldRoomIds.addAll(allRoomId);

                                newRoomIds.removeAll(newAllRoomId_copy);
                                if (newRoomIds.size() > 0) {
                                    BackgroundExecutor.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (String roomId : newRoomIds) {
                                                saveRoomAsFriend(roomId);
                                            }
                                        }
                                    });
                                }

                                oldRoomIds.removeAll(newRoomIds_copy);
                                if (oldRoomIds.size() > 0) {
                                    BackgroundExecutor.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (String roomId : oldRoomIds) {
                                                FriendDao.getInstance().deleteFriendByRoomId(ownerId,roomId);
                                            }
                                            // The event is posted only after deletions; saving new
                                            // rooms posts nothing.
                                            EventBus.getDefault().post(new RoomListChangedEvent(true));
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(okhttp3.Call call, Exception e) {
                        // Errors are only logged: there is no retry, and rooms gathered from
                        // earlier pages are not synced.
                        Log.e(logTag,"获取群组列表时onError: "+e.toString());
                    }
                });
    }

    private void saveRoomAsFriend(String roomId) {
        // findRoomById reads mucRooms when the background task runs; an ID not found there is
        // skipped.
        MucRoom mucRoom = findRoomById(roomId);
        if (mucRoom == null) {
            return;
        }
        Friend room = new Friend();
        room.setDescription(mucRoom.getDesc());
        room.setNickName(mucRoom.getName());
        // Integer.parseInt runs outside the try below, so a non-numeric value throws out of this
        // method and ends the saving loop in the caller.
        room.setOfflineNoPushMsg(Integer.parseInt(mucRoom.getMember().getOfflineNoPushMsg()));
        room.setOwnerId(ownerId);
        room.setRoomCreateUserId(mucRoom.getUserId());
        room.setRoomFlag(1);
        room.setRoomId(mucRoom.getId());
        room.setStatus(2);
        room.setUserId(mucRoom.getJid());
        room.setTimeSend(mucRoom.getTs());
        try {
            Log.e(logTag,"开始向数据库中插入该好友，群名称为："+room.getNickName());
            FriendDao.getInstance().createOrUpdateFriend(room);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MucRoom findRoomById(String roomId) {
        // Linear search by ID; with duplicate IDs the first match wins.
        for (MucRoom mucRoom : mucRooms) {
            if (mucRoom != null && mucRoom.getId().equals(roomId)) {
                return mucRoom;
            }
        }
        return null;
    }
}
