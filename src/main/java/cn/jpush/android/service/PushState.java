package cn.jpush.android.service;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The connection to the push server: its id (0 while none is open) and whether it is busy
 * logging in.
 */
public final class PushState {

    public static final AtomicLong connectionId = new AtomicLong();
    public static final AtomicBoolean busy = new AtomicBoolean();

    private PushState() {
    }
}
