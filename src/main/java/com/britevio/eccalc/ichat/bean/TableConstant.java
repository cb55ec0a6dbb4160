package com.britevio.eccalc.ichat.bean;

import android.app.Activity;
import android.content.Intent;
import com.britevio.eccalc.ichat.ui.tool.SelectConstantSectionActivity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the constants table (countries, regions, industries): parent_id gives the tree, more is
 * 1 when the row has children.
 */
@DatabaseTable(tableName = "tb_constants")
public class TableConstant {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int parent_id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int more;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMore() {
        return more;
    }

    public void setMore(int more) {
        this.more = more;
    }

    /** Opens the picker on the children of constantId; the pick comes back to onActivityResult. */
    public static void select(Activity activity, int constantId, String title, int requestCode) {
        Intent intent = new Intent(activity, SelectConstantSectionActivity.class);
        intent.putExtra("constant_id", constantId);
        intent.putExtra("constant_title", title);
        activity.startActivityForResult(intent, requestCode);
    }
}
