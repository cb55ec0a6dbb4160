/*
 * Keeps the local friend table, chat tables and friend circle messages in step with a relation
 * record received from the server. updateFriendRelationship compares the record with the stored
 * row and picks one of the helpers below: clearing chat and circle data, refetching the friend's
 * circle messages over the network, or adding a new friend entry to the message table. The helpers
 * end by broadcasting UI and message count updates through MessageBroadcasts, and some also send a
 * card update. All methods are static and work through the FriendDao, ChatMessageDao and
 * CircleMessageDao singletons.
 */
package com.britevio.eccalc.ichat.session;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.auth.VersionPrefs;
import com.britevio.eccalc.ichat.bean.AttentionUser;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.circle.CircleMessage;
import com.britevio.eccalc.ichat.broadcast.CardUpdateBroadcasts;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.CircleMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.net.ApiRequest;
import com.britevio.eccalc.ichat.net.BaseResponse;
import com.britevio.eccalc.ichat.net.ListResponse;
import com.britevio.eccalc.ichat.net.RequestManager;
import com.britevio.eccalc.ichat.util.TimeUtil;

import java.util.HashMap;
import java.util.List;

public class FriendRelationUpdater {
    /**
     * Returns true when local data was changed for the pair. Returns false when there was nothing
     * to do: either no usable record and no stored row, or a record whose derived status equals
     * the stored one. A record counts as usable only when its status is 2.
     */
    public static boolean updateFriendRelationship(String userId, String friendId, AttentionUser data) {
        Friend existingFriend = FriendDao.getInstance().getFriend(userId, friendId);
        int newStatus;
        if (data == null || data.getStatus() != 2) {
            if (existingFriend != null) {
                // With no 2-status data and an existing local row, status 23 is written and chat and
                // circle data are cleared.
                deleteFriendAndChat(userId, friendId);
                return true;
            }
            return false;
        } else if (existingFriend == null) {
            // No stored row yet, so a new one is built from the record. Because the record's
            // status is 2 here, newStatus below ends up either -1 or 2. A new friend is therefore
            // either stored as blacklisted or goes through acceptFriendRequest.
            Friend newFriend = new Friend();
            // A missing accid is stored as an empty string rather than null.
            if (TextUtils.isEmpty(data.getAccid())) {
                newFriend.setAccid("");
            } else {
                newFriend.setAccid(data.getAccid());
            }
            newFriend.setTimeCreate(data.getCreateTime());
            newFriend.setTimeSend(TimeUtil.getCurrentTime());
            // The owner and user ids come from the record itself, not from the userId and friendId
            // arguments used for the lookup.
            newFriend.setOwnerId(data.getUserId());
            newFriend.setUserId(data.getToUserId());
            newFriend.setNickName(data.getToNickName());
            Log.e("relation", "updateFriendRelationship: " + data.getRemarkName());
            newFriend.setRemarkName(data.getRemarkName());
            newFriend.setRoomFlag(0);
            newFriend.setCompanyId(data.getCompanyId());
            // a blacklisted user is stored with status -1
            if (data.getBlacklist() != 0) {
                newStatus = -1;
            } else {
                newStatus = data.getStatus();
            }
            newFriend.setStatus(newStatus);
            // The row is stamped with the friend list version currently saved for userId.
            newFriend.setVersion(VersionPrefs.getInstance(MyApplication.getInstance()).getFriendVersion(userId));
            FriendDao.getInstance().createOrUpdateFriend(newFriend);
            // A blacklisted new row needs no chat or circle work, so the method returns right
            // after the insert.
            if (newStatus == -1) {
                return true;
            }
            if (newStatus == 1) {
                refreshFriendCircle(userId, friendId);
                return true;
            } else if (newStatus == 2) {
                acceptFriendRequest(userId, friendId);
                return true;
            } else {
                return true;
            }
        } else {
            // Existing row: the same blacklist rule derives newStatus, which again can only be -1
            // or 2 here. Nothing happens unless it differs from the stored status.
            if (data.getBlacklist() != 0) {
                newStatus = -1;
            } else {
                newStatus = data.getStatus();
            }
            if (newStatus != existingFriend.getStatus()) {
                // The follow-up action depends on the old stored status. For example, a row stored
                // as STATUS_FRIEND whose record now arrives blacklisted gets -1 written and then
                // runs acceptFriendRequest.
                FriendDao.getInstance().updateFriendStatus(userId, friendId, newStatus);
                if (newStatus == -1) {
                    if (existingFriend.getStatus() == Friend.STATUS_ATTENTION) {
                        refreshFriendCircle(userId, friendId);
                        return true;
                    } else if (existingFriend.getStatus() == Friend.STATUS_FRIEND) {
                        acceptFriendRequest(userId, friendId);
                        return true;
                    } else {
                        return true;
                    }
                } else if (newStatus == 1) {
                    if (existingFriend.getStatus() == Friend.STATUS_BLACKLIST) {
                        removeFriendData(userId, friendId);
                        return true;
                    } else if (existingFriend.getStatus() == Friend.STATUS_FRIEND) {
                        acceptFriendRequest(userId, friendId);
                        return true;
                    } else {
                        return true;
                    }
                } else if (newStatus == 2) {
                    if (existingFriend.getStatus() == Friend.STATUS_BLACKLIST) {
                        removeFriendData(userId, friendId);
                        return true;
                    } else if (existingFriend.getStatus() == Friend.STATUS_ATTENTION) {
                        // Moving from STATUS_ATTENTION to status 2 deletes the chat table but
                        // keeps circle messages, unlike removeFriendData.
                        ChatMessageDao.getInstance().deleteMessageTable(userId, friendId);
                        MessageBroadcasts.sendMessageUiUpdate(MyApplication.getInstance());
                        MessageBroadcasts.sendMessageNumReset(MyApplication.getInstance());
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Deletes the pair's chat table and circle messages, then tells the UI to refresh and reset
     * message counts. Unlike deleteFriendAndChat, it leaves the friend row's status alone.
     */
    public static void removeFriendData(String userId, String friendId) {
        ChatMessageDao.getInstance().deleteMessageTable(userId, friendId);
        CircleMessageDao.getInstance().deleteMessage(userId, friendId);
        MessageBroadcasts.sendMessageUiUpdate(MyApplication.getInstance());
        MessageBroadcasts.sendMessageNumReset(MyApplication.getInstance());
    }

    /**
     * Only refetches circle messages; no broadcast is sent.
     */
    public static void refreshFriendCircle(String userId, String friendId) {
        fetchCircleMessages(userId, friendId);
    }

    /**
     * Refetches circle messages, adds a new friend entry for the pair to the message table, then
     * broadcasts a UI refresh and a message count update.
     */
    public static void acceptFriendRequest(String userId, String friendId) {
        fetchCircleMessages(userId, friendId);
        FriendDao.getInstance().addNewFriendInMsgTable(userId, friendId);
        Log.e("haoyou", "11111");
        MessageBroadcasts.sendMessageUiUpdate(MyApplication.getInstance());
        MessageBroadcasts.sendMessageNumUpdate(MyApplication.getInstance(), true, 1);
    }

    public static void fetchCircleMessages(final String currentUserId, final String targetUserId) {
        final Context context = MyApplication.getInstance();
        // Local circle messages for the pair are deleted before the request is sent, and the error
        // listener does nothing. A failed request therefore leaves the pair with no stored circle
        // messages.
        CircleMessageDao.getInstance().deleteMessage(currentUserId, targetUserId);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getContext()).getAccessToken(MyApplication.getInstance().cacheKey));
        params.put("userId", targetUserId);
        ApiRequest<CircleMessage> request = new ApiRequest<>(MyApplication.getInstance().getConfig().friendCircleUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, new ApiRequest.ResponseCallback<CircleMessage>() {
            @Override
            public void onResponse(ListResponse<CircleMessage> response) {
                // Items are stored only when defaultParser accepts the response and the list is
                // not null. Each item is stamped with targetUserId first, so every stored item
                // carries the friend's id.
                if (BaseResponse.defaultParser(context, response, false) && response.getItems() != null) {
                    List<CircleMessage> items = response.getItems();
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setUserId(targetUserId);
                    }
                    CircleMessageDao.getInstance().addFriendMessages(currentUserId, targetUserId, response.getItems());
                }
            }
        }, CircleMessage.class, params);
        // Uses the shared retry policy from RequestManager.
        request.setRetryPolicy(RequestManager.createRetryPolicy());
        MyApplication.getInstance().getDbHelper().addRequest(null, request);
    }

    public static void deleteFriendAndChat(String userId, String friendId) {
        // The row is kept and marked with status 23 rather than removed.
        FriendDao.getInstance().updateFriendStatus(userId, friendId, 23);
        ChatMessageDao.getInstance().deleteMessageTable(userId, friendId);
        CircleMessageDao.getInstance().deleteMessage(userId, friendId);
        MessageBroadcasts.sendMessageUiUpdate(MyApplication.getInstance());
        MessageBroadcasts.sendMessageNumReset(MyApplication.getInstance());
    }

    public static void revokeFriendRequest(String userId, String friendId) {
        // Acts only when a stored row has STATUS_FRIEND; any other row, or no row, is left
        // untouched and no broadcast is sent.
        Friend friend = FriendDao.getInstance().getFriend(userId, friendId);
        if (friend != null && friend.getStatus() == Friend.STATUS_FRIEND) {
            friend.setStatus(Friend.STATUS_ATTENTION);
            // The row is downgraded to STATUS_ATTENTION, its content is cleared and it is saved
            // back. Its chat table is then deleted while its circle messages are kept.
            friend.setContent("");
            FriendDao.getInstance().createOrUpdateFriend(friend);
            ChatMessageDao.getInstance().deleteMessageTable(userId, friendId);
            MessageBroadcasts.sendMessageUiUpdate(MyApplication.getInstance());
            MessageBroadcasts.sendMessageNumReset(MyApplication.getInstance());
            CardUpdateBroadcasts.sendCardUpdate(MyApplication.getInstance());
        }
    }

    public static void deleteFriendAndNotify(String userId, String friendId) {
        // Same as deleteFriendAndChat, plus a card update broadcast.
        deleteFriendAndChat(userId, friendId);
        CardUpdateBroadcasts.sendCardUpdate(MyApplication.getInstance());
    }

    public static void addFriendToMsgTable(String userId, String friendId) {
        // Same as acceptFriendRequest, without the circle refetch.
        FriendDao.getInstance().addNewFriendInMsgTable(userId, friendId);
        MessageBroadcasts.sendMessageUiUpdate(MyApplication.getInstance());
        MessageBroadcasts.sendMessageNumUpdate(MyApplication.getInstance(), true, 1);
    }
}
