/*
 * Holds the state of one sector menu entry: its icon, titles, display size, position and its
 * selected and enabled flags. Items are built by create, which loads the icon from a drawable
 * resource, and clone gives a copy that shares the same icon and titles objects.
 */
package com.britevio.eccalc.ichat.view.sectormenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SectorMenuItem implements Cloneable {
    private Drawable icon;
    private boolean selected = false;
    private int index = 0;
    private int count = 0;
    private boolean enabled;
    private float size;

    private String[] titles;

    /**
     * Private, so outside code obtains items only through create or clone.
     */
    private SectorMenuItem(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone already copies every field shallowly and the setters below reassign the same
        // values, so the Drawable and titles array stay shared: editing the array's contents or
        // the Drawable's state shows in both items.
        SectorMenuItem item = (SectorMenuItem) super.clone();
        item.setEnabled(this.enabled);
        item.setIndex(this.index);
        item.setCount(this.count);
        item.setSelected(this.selected);
        item.setIcon(this.icon);
        item.setSize(this.size);
        item.setTitles(this.titles);
        return item;
    }

    public static SectorMenuItem create(Context context, int drawableId, float size) {
        SectorMenuItem item = new SectorMenuItem(true);
        item.enabled = true;
        item.size = size;
        item.loadIcon(context, drawableId);
        return item;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getTitles() {
        return titles;
    }
    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void loadIcon(Context context, int drawableId) {
        // Resources.getDrawable throws Resources.NotFoundException for an unknown id, so create
        // fails instead of returning an item without an icon.
        this.icon = context.getResources().getDrawable(drawableId);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
