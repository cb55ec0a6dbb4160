package com.britevio.eccalc.ichat.events;

/**
 * Has no fields, so receivers can tell only its type, not any data.
 */
public class EmptyHolderB {
    public EmptyHolderB() {
    }
}
