package com.britevio.eccalc.ichat.bean;

/**
 * Reply of the add-pusher call.
 */
public class AddPusherBean extends LiveBaseBean {
}
