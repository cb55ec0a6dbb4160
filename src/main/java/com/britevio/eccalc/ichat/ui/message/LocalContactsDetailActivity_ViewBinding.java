/*
 * Binds a contact detail screen's views to its activity. The constructor finds five required views
 * in the source view and stores them in the activity's fields. Clicks on three of those views are
 * routed through debouncing listeners to the activity's single onViewClicked, which tells them
 * apart by the view it receives. unbind reverses this: it nulls the fields and detaches the
 * listeners, and it may run only once.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class LocalContactsDetailActivity_ViewBinding implements Unbinder {
    /**
     * Held until unbind; a null value marks the bindings as already cleared.
     */
    private LocalContactsDetailActivity target;

    /**
     * The three clickable views are kept here because unbind nulls the target's fields before it
     * removes the listeners.
     */
    private View sendMessageClickView;
    private View dialPhoneClickView;
    private View inviteClickView;

    public LocalContactsDetailActivity_ViewBinding(final LocalContactsDetailActivity target, View source) {
        this.target = target;

        View view;
        target.userNameView = Utils.findRequiredViewAsType(source, R.id.user_name_view, "field 'userNameView'", TextView.class);
        target.userPhoneView = Utils.findRequiredViewAsType(source, R.id.user_phone, "field 'userPhoneView'", TextView.class);
        // The description string names both the field and the click method, so a missing view
        // fails with a message that points at both.
        view = Utils.findRequiredView(source, R.id.send_message_view, "field 'sendMessageView' and method 'onViewClicked'");
        target.sendMessageView = Utils.castView(view, R.id.send_message_view, "field 'sendMessageView'", TextView.class);
        sendMessageClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.dial_phone_view, "field 'dialPhoneView' and method 'onViewClicked'");
        target.dialPhoneView = Utils.castView(view, R.id.dial_phone_view, "field 'dialPhoneView'", TextView.class);
        dialPhoneClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.invite_view, "field 'inviteView' and method 'onViewClicked'");
        target.inviteView = Utils.castView(view, R.id.invite_view, "field 'inviteView'", TextView.class);
        inviteClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        LocalContactsDetailActivity target = this.target;
        // A second unbind call fails here because the first call nulled the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.userNameView = null;
        target.userPhoneView = null;
        target.sendMessageView = null;
        target.dialPhoneView = null;
        target.inviteView = null;

        // Clearing each listener drops the anonymous listener, which holds a reference to the
        // activity.
        sendMessageClickView.setOnClickListener(null);
        sendMessageClickView = null;
        dialPhoneClickView.setOnClickListener(null);
        dialPhoneClickView = null;
        inviteClickView.setOnClickListener(null);
        inviteClickView = null;
    }
}
