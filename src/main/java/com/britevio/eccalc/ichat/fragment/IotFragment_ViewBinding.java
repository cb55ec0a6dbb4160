/*
 * Binds an IotFragment to its inflated layout: the constructor looks up the title text view and
 * six clickable views in source and routes every click on them to target.onClick through a
 * debouncing listener. unbind reverses this by clearing the target's field and every listener and
 * view reference. It can run once per binding, since a second call finds target already null and
 * throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.britevio.eccalc.ichat.R;

public class IotFragment_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; its null state is what marks the binding as
     * cleared.
     */
    private IotFragment target;
    private View algorithmCenterView;
    private View iotCenterView;
    private View myEquipmentView;
    private View knowledgeBaseView;
    private View liveView;
    private View iotMallView;

    public IotFragment_ViewBinding(final IotFragment target, View source) {
        this.target = target;

        // The required-view lookups resolve each id inside source and fail when it is absent, and
        // the quoted text names the field or method that needed the view.
        target.tvTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tv_instrumentation_title, "field 'tvTitle'", TextView.class);
        algorithmCenterView = butterknife.internal.Utils.findRequiredView(source, R.id.rl_algorithm_center, "method 'onClick'");
        // All six listeners forward to the same target.onClick, which has to tell the views apart
        // by the id of the view it receives.
        algorithmCenterView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        iotCenterView = butterknife.internal.Utils.findRequiredView(source, R.id.rl_iot_center, "method 'onClick'");
        iotCenterView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        myEquipmentView = butterknife.internal.Utils.findRequiredView(source, R.id.rl_my_equipment, "method 'onClick'");
        myEquipmentView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        knowledgeBaseView = butterknife.internal.Utils.findRequiredView(source, R.id.rl_knowledge_base, "method 'onClick'");
        knowledgeBaseView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        liveView = butterknife.internal.Utils.findRequiredView(source, R.id.rl_live, "method 'onClick'");
        liveView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        iotMallView = butterknife.internal.Utils.findRequiredView(source, R.id.ll_iot_mall, "method 'onClick'");
        iotMallView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        IotFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before anything else, so a repeated unbind stops at the check above instead of
        // touching views that are already null.
        this.target = null;

        target.tvTitle = null;

        // Each listener is detached before its view reference is dropped, so the views no longer
        // hold the anonymous listeners that capture target.
        algorithmCenterView.setOnClickListener(null);
        algorithmCenterView = null;
        iotCenterView.setOnClickListener(null);
        iotCenterView = null;
        myEquipmentView.setOnClickListener(null);
        myEquipmentView = null;
        knowledgeBaseView.setOnClickListener(null);
        knowledgeBaseView = null;
        liveView.setOnClickListener(null);
        liveView = null;
        iotMallView.setOnClickListener(null);
        iotMallView = null;
    }
}
