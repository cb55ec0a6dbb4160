/*
 * Holds one tile's name, position and work unit as strings plus an int drawableId for its picture,
 * with plain getters and setters and no logic.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * One expert tile of the master column.
 */
public class MasterInfo {

    private String name;
    private String position;
    private String workUnit;
    /**
     * drawableId is an int rather than an image URL, and it is 0 until set.
     */
    private int drawableId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getWorkUnit() {
        return workUnit;
    }

    public void setWorkUnit(String workUnit) {
        this.workUnit = workUnit;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }
}
