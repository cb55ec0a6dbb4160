/*
 * Binds ApplyLiveActivity's annotated fields to views looked up by id, and routes clicks from six
 * views to target.onClick through DebouncingOnClickListener. Those six are the back button, both
 * upload rows, the date row, the time row and submit. Each lookup is required, so a missing view
 * or a wrong view type throws during construction. The click views are kept in fields so that
 * unbind can detach their listeners before it nulls every bound field.
 */
package com.britevio.eccalc.ichat.module.live.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class ApplyLiveActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null target means the bindings are already gone.
     */
    private ApplyLiveActivity target;

    public ApplyLiveActivity_ViewBinding(ApplyLiveActivity target) {
        // Uses the window's decor view as the search root, so the activity's layout must already
        // be set.
        this(target, target.getWindow().getDecorView());
    }

    public ApplyLiveActivity_ViewBinding(ApplyLiveActivity target, View source) {
        this.target = target;

        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_common_title, "field 'tvTitle'", TextView.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_apply_live_name, "field 'etName'", EditText.class);
        target.etTitle = Utils.findRequiredViewAsType(source, R.id.et_apply_live_title, "field 'etTitle'", EditText.class);
        target.etIntroduce = Utils.findRequiredViewAsType(source, R.id.et_apply_live_introduce, "field 'etIntroduce'", EditText.class);
        target.etHorse = Utils.findRequiredViewAsType(source, R.id.et_apply_live_horse, "field 'etHorse'", EditText.class);
        target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tv_apply_live_number, "field 'tvNumber'", TextView.class);
        target.ivHead = Utils.findRequiredViewAsType(source, R.id.iv_apply_live_head, "field 'ivHead'", ImageView.class);
        target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_apply_live_cover, "field 'ivCover'", ImageView.class);
        View view;
        // The date and time rows are both fields and click sources, so one lookup serves both
        // purposes, and the error text names both.
        view = Utils.findRequiredView(source, R.id.tv_apply_live_date, "field 'tvDate' and method 'onClick'");
        target.tvDate = Utils.castView(view, R.id.tv_apply_live_date, "field 'tvDate'", TextView.class);
        dateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_apply_live_time, "field 'tvTime' and method 'onClick'");
        target.tvTime = Utils.castView(view, R.id.tv_apply_live_time, "field 'tvTime'", TextView.class);
        timeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.llSelectHead = Utils.findRequiredViewAsType(source, R.id.ll_apply_live_select_head, "field 'llSelectHead'", LinearLayout.class);
        target.llSelectCover = Utils.findRequiredViewAsType(source, R.id.ll_apply_live_select_cover, "field 'llSelectCover'", LinearLayout.class);


        // Back, the two upload rows and submit are click-only and get no field in the activity.
        view = Utils.findRequiredView(source, R.id.iv_common_back, "method 'onClick'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_apply_live_upload_head, "method 'onClick'");
        uploadHeadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_apply_live_upload_cover, "method 'onClick'");
        uploadCoverView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_apply_live_submit, "method 'onClick'");
        submitView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    /**
     * These views are held only so unbind can remove their click listeners.
     */
    private View dateView;
    private View timeView;
    private View backView;
    private View uploadHeadView;
    private View uploadCoverView;
    private View submitView;

    @Override
    public void unbind() {
        ApplyLiveActivity target = this.target;
        // A second unbind call throws instead of passing silently.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvTitle = null;
        target.etName = null;
        target.etTitle = null;
        target.etIntroduce = null;
        target.etHorse = null;
        target.tvNumber = null;
        target.ivHead = null;
        target.ivCover = null;
        target.tvDate = null;
        target.tvTime = null;
        target.llSelectHead = null;
        target.llSelectCover = null;

        // Removing the listeners stops these views from keeping references to the binding and its
        // target.
        dateView.setOnClickListener(null);
        dateView = null;
        timeView.setOnClickListener(null);
        timeView = null;
        backView.setOnClickListener(null);
        backView = null;
        uploadHeadView.setOnClickListener(null);
        uploadHeadView = null;
        uploadCoverView.setOnClickListener(null);
        uploadCoverView = null;
        submitView.setOnClickListener(null);
        submitView = null;
    }
}
