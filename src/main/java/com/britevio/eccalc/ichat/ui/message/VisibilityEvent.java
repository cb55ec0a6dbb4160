package com.britevio.eccalc.ichat.ui.message;

/**
 * EventBus payload telling a chat screen that its window became "visible" or "hidden", e.g.
 * after a call screen or floating window covered it; a visible chat redraws its list.
 */
public class VisibilityEvent {

    public final String state;

    public VisibilityEvent(String state) {
        this.state = state;
    }
}
