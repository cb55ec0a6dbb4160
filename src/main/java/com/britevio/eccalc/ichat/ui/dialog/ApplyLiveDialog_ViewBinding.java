/*
 * ButterKnife binding for ApplyLiveDialog. It looks up the confirm view in the source view and
 * forwards its clicks to target.onClick. The binding holds the target and the view until unbind,
 * which drops both and removes the click listener.
 */
package com.britevio.eccalc.ichat.ui.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class ApplyLiveDialog_ViewBinding implements Unbinder {
    private ApplyLiveDialog target;

    private View confirmView;

    public ApplyLiveDialog_ViewBinding(final ApplyLiveDialog target, View source) {
        this.target = target;

        View view;
        // Fails with an exception that cites "method 'onClick'" if the source view has no view
        // with this id.
        view = Utils.findRequiredView(source, R.id.tv_dialog_apply_live_confirm, "method 'onClick'");
        confirmView = view;
        // The debouncing listener ignores further clicks until it re-enables itself on the next
        // main-thread pass, so a quick double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        confirmView.setOnClickListener(null);
        confirmView = null;
    }
}
