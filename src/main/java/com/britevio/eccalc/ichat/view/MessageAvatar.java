package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.util.AttributeSet;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.db.dao.RoomMemberDao;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.view.circularImageView.CircularImageVIew;

import java.util.ArrayList;
import java.util.List;

/**
 * Avatar of a group chat: the avatars of its first five members held in the local database,
 * combined in one circle, or the default group picture while none is known.
 */
public class MessageAvatar extends CircularImageVIew {

    public MessageAvatar(Context context) {
        super(context);
    }

    public MessageAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFriend(Friend friend) {
        List<RoomMember> members = friend == null ? null : RoomMemberDao.getInstance().getRoomMember(friend.getRoomId());
        if (members == null || members.isEmpty()) {
            setImageResource(R.drawable.groupdefault);
            return;
        }
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < members.size() && i < 5; i++) {
            urls.add(ImageLoader.buildAvatarUrl(members.get(i).getUserId(), true));
        }
        setImageUrls(urls);
    }
}
