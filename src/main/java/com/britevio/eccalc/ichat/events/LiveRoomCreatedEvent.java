package com.britevio.eccalc.ichat.events;

/**
 * Posted when a live room has been applied for; as an {@link EmptyHolderA} it makes the live
 * list reload.
 */
public class LiveRoomCreatedEvent extends EmptyHolderA {
}
