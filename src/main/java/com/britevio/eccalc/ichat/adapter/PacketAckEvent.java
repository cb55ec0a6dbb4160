package com.britevio.eccalc.ichat.adapter;

/**
 * Posted when the server acknowledges a sent packet.
 */
public class PacketAckEvent {
    public final String packetId;

    public PacketAckEvent(String packetId) {
        this.packetId = packetId;
    }
}
