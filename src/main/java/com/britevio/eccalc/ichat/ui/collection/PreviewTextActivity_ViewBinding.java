/*
 * Binds PreviewTextActivity's previewView field and tap handler to the preview_view view,
 * following the ButterKnife binding pattern, and undoes both in unbind.
 */
package com.britevio.eccalc.ichat.ui.collection;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class PreviewTextActivity_ViewBinding implements Unbinder {
    private PreviewTextActivity target;

    private View boundPreviewView;

    public PreviewTextActivity_ViewBinding(final PreviewTextActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the layout has no preview_view, naming the field and method
        // in its message.
        view = Utils.findRequiredView(source, R.id.preview_view, "field 'previewView' and method 'onViewClicked'");
        target.previewView = Utils.castView(view, R.id.preview_view, "field 'previewView'", TextView.class);
        // Kept so unbind can remove the click listener after the target reference is cleared.
        boundPreviewView = view;
        // The debouncing listener ignores further clicks until the first one has been handled, so
        // onViewClicked is not run twice for one burst of taps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PreviewTextActivity target = this.target;
        // A second unbind throws, because the first call has already nulled the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.previewView = null;

        boundPreviewView.setOnClickListener(null);
        boundPreviewView = null;
    }
}
