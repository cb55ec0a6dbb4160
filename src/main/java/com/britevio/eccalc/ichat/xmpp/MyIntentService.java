/*
 * Brings the local friend table's group rows in line with the server's group list for the current
 * user. onHandleIntent resets paging and the collected results, then fetchMucRooms requests pages
 * of 200 rooms, and its success callback calls fetchMucRooms again for each full page, so
 * mucRooms, roomIds and pageIndex are shared across the chain of requests. After the last page it
 * compares server room IDs with local ones: rooms only on the server are saved as Friend rows,
 * rooms held only locally are deleted and a RoomListChangedEvent is posted. Both writes run on
 * BackgroundExecutor.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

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

import org.greenrobot.eventbus.EventBus;

public class MyIntentService extends IntentService {
    private String ownerId;
    private long maxTimestamp = 4070880000L;
    private String logTag = "MyIntentService+++++";
    private List<MucRoom> mucRooms = new ArrayList<>();
    private List<String> roomIds = new ArrayList<>();
    private int pageIndex;

    public MyIntentService() {
        super("MyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ownerId is read once per service instance here, and the database reads, writes and
        // deletes of this instance all use it.
        ownerId = MyApplication.getApp().getUserId();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset so a second intent starts again from page 0 with empty lists instead of adding to
        // the previous run's rooms.
        pageIndex = 0;
        mucRooms = new ArrayList<>();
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
                                Log.e(logTag, "从本地查询出的群的数量为：" + allRoomId.size());
                                if (allRoomId == null){
                                    return;
                                }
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
                        Log.e(logTag,"onError: "+e.toString());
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
