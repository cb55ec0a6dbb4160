package com.britevio.eccalc.ichat.ui.collection;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import com.britevio.eccalc.ichat.R;

public class PreviewTextActivity_ViewBinding implements Unbinder {
    private PreviewTextActivity target;

    private View boundPreviewView;

    public PreviewTextActivity_ViewBinding(final PreviewTextActivity target, View source) {
        this.target = target;

        View view;
        view = b_2.a(source, R.id.preview_view, "field 'previewView' and method 'onViewClicked'");
        target.previewView = b_2.b(view, R.id.preview_view, "field 'previewView'", TextView.class);
        boundPreviewView = view;
        view.setOnClickListener(new a_2() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PreviewTextActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.previewView = null;

        boundPreviewView.setOnClickListener(null);
        boundPreviewView = null;
    }
}
