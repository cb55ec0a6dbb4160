package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView of a message list that keeps the newest message in sight: when it shrinks (the
 * soft keyboard opens) it scrolls to the last entry of the list given by setMessageList.
 */
public class MyRecyclerView extends RecyclerView {

    private List<?> messageList;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMessageList(List<?> messageList) {
        this.messageList = messageList;
    }

    /** Brings the last entry of the message list into view once the list is laid out. */
    public void scrollToBottom() {
        if (messageList != null && !messageList.isEmpty()) {
            final int last = messageList.size() - 1;
            post(() -> scrollToPosition(last));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh > 0 && h < oldh && messageList != null && !messageList.isEmpty()) {
            final int last = messageList.size() - 1;
            post(() -> scrollToPosition(last));
        }
    }
}
