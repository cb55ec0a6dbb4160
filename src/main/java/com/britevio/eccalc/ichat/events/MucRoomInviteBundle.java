/*
 * Pairs a MucRoom with a list of its MucRoom.Invites so both travel together as one object. Both
 * are set once in the constructor and are only read back through the getters.
 */
package com.britevio.eccalc.ichat.events;

import com.britevio.eccalc.ichat.bean.message.MucRoom;

import java.util.List;

/**
 * 传递数据的实体类
 */
public class MucRoomInviteBundle {
    private List<MucRoom.Invites> invites;
    private MucRoom room;

    public MucRoomInviteBundle(List<MucRoom.Invites> invites, MucRoom room) {
        this.invites = invites;
        this.room = room;
    }

    public MucRoom getRoom() {
        return room;
    }

    public List<MucRoom.Invites> getInvites() {
        return invites;
    }
}
