/*
 * Fills the search box, member grid and letter sidebar fields of MoreMembersActivity by looking
 * each one up by id and checking its type. unbind clears them again and refuses a second call.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.view.ClearEditText;

public class MoreMembersActivity_ViewBinding implements Unbinder {
  private MoreMembersActivity target;

  public MoreMembersActivity_ViewBinding(MoreMembersActivity target, View source) {
    this.target = target;

    target.searchEdit = Utils.findRequiredViewAsType(source, R.id.search_edit, "field 'searchEdit'", ClearEditText.class);
    target.contactsListView = Utils.findRequiredViewAsType(source, R.id.contacts_list_view, "field 'contactsListView'", RecyclerView.class);
    target.sidebarView = Utils.findRequiredViewAsType(source, R.id.sidebar_view, "field 'sidebarView'", SideBar.class);
  }

  @Override
  public void unbind() {
    MoreMembersActivity target = this.target;
    // target is set to null after the first unbind, so a repeated call throws here rather than
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchEdit = null;
    target.contactsListView = null;
    target.sidebarView = null;
  }
}
