/*
 * Binds WriteIdeaActivity's views by id into its fields and routes both button clicks to its
 * onClick through debouncing listeners. unbind() clears those fields and listeners and may run
 * only once; a second call throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.module.knowledge.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class WriteIdeaActivity_ViewBinding implements Unbinder {
    private WriteIdeaActivity target;

    private View sendView;
    private View cancelView;

    public WriteIdeaActivity_ViewBinding(final WriteIdeaActivity target, View source) {
        this.target = target;

        View view;
        target.etIdea = Utils.findRequiredViewAsType(source, R.id.et_write_idea, "field 'etIdea'", EditText.class);
        // The send view is both a field and a click source, so it is looked up once, cast for the
        // field, and kept so unbind can reach it.
        view = Utils.findRequiredView(source, R.id.tv_write_idea_send, "field 'tvSend' and method 'onClick'");
        target.tvSend = Utils.castView(view, R.id.tv_write_idea_send, "field 'tvSend'", TextView.class);
        sendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tv_write_idea_number, "field 'tvNumber'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycle_write_idea, "field 'recyclerView'", RecyclerView.class);
        // The cancel view has no field; it is kept only so unbind can remove its listener.
        view = Utils.findRequiredView(source, R.id.tv_write_idea_cancel, "method 'onClick'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        WriteIdeaActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etIdea = null;
        target.tvSend = null;
        target.tvNumber = null;
        target.recyclerView = null;

        // Removing the listeners drops the references they hold to the activity.
        sendView.setOnClickListener(null);
        sendView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
