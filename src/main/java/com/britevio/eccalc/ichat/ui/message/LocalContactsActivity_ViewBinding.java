/*
 * ButterKnife binding for LocalContactsActivity. The constructor looks up eight required views,
 * each failing with its field name if absent or of the wrong type. It attaches debouncing click
 * listeners that route send and back taps to onSendMessageViewClicked and onBackImageViewClicked.
 * unbind nulls the fields, removes those two listeners and throws when called a second time.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.MyLinearLayout;

public class LocalContactsActivity_ViewBinding implements Unbinder {
    private LocalContactsActivity target;

    /**
     * Kept separately from the target's fields so unbind can still remove the listeners after
     * those fields are nulled.
     */
    private View sendClickView;
    private View backClickView;

    public LocalContactsActivity_ViewBinding(LocalContactsActivity target, View source) {
        this.target = target;

        target.searchEditView = Utils.findRequiredViewAsType(source, R.id.search_edit, "field 'searchEditView'", ClearEditText.class);
        target.contactsListView = Utils.findRequiredViewAsType(source, R.id.contacts_list_view, "field 'contactsListView'", RecyclerView.class);
        target.sidebarView = Utils.findRequiredViewAsType(source, R.id.sidebar_view, "field 'sidebarView'", SideBar.class);
        target.textDialog = Utils.findRequiredViewAsType(source, R.id.text_dialog, "field 'textDialog'", TextView.class);
        target.inputShapeView = Utils.findRequiredViewAsType(source, R.id.input_shape_view, "field 'inputShapeView'", EditText.class);
        View view;
        // Looked up as a plain View and then cast, because the same view also needs a listener;
        // the description names both the field and the method for the error message.
        view = Utils.findRequiredView(source, R.id.send_view, "field 'sendView' and method 'onSendMessageViewClicked'");
        target.sendView = Utils.castView(view, R.id.send_view, "field 'sendView'", TextView.class);
        sendClickView = view;
        // The debouncing listener ignores a second click that arrives before the first has been
        // handled, so a quick double tap sends once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSendMessageViewClicked();
            }
        });
        target.footerInputLayout = Utils.findRequiredViewAsType(source, R.id.footer_input_layout, "field 'footerInputLayout'", MyLinearLayout.class);
        view = Utils.findRequiredView(source, R.id.back_image_view, "field 'backImageView' and method 'onBackImageViewClicked'");
        target.backImageView = Utils.castView(view, R.id.back_image_view, "field 'backImageView'", ImageView.class);
        backClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackImageViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        LocalContactsActivity target = this.target;
        // Clearing target first makes any second unbind call throw instead of touching the views
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.searchEditView = null;
        target.contactsListView = null;
        target.sidebarView = null;
        target.textDialog = null;
        target.inputShapeView = null;
        target.sendView = null;
        target.footerInputLayout = null;
        target.backImageView = null;

        sendClickView.setOnClickListener(null);
        sendClickView = null;
        backClickView.setOnClickListener(null);
        backClickView = null;
    }
}
