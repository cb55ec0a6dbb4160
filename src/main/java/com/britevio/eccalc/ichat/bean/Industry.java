/*
 * Models an industry entry that can hold child entries of the same type, forming a tree, and moves
 * it between Android components through a Parcel. A Parcel stores no field names, so writeToParcel
 * and the Parcel constructor must handle the fields in the same order. The child list is read back
 * with the same CREATOR, so the whole subtree is rebuilt recursively.
 */
package com.britevio.eccalc.ichat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Industry implements Parcelable {
    private int id;
    private int parend_id;
    private String name;
    private String enName;
    private List<Industry> childIndustryList;

    protected Industry(Parcel in) {
        this.id = in.readInt();
        this.parend_id = in.readInt();
        this.name = in.readString();
        this.enName = in.readString();
        // A null child list written by writeTypedList comes back here as null rather than as an
        // empty list, so callers must check for null.
        this.childIndustryList = in.createTypedArrayList(CREATOR);
    }

    public static final Creator<Industry> CREATOR = new Creator<Industry>() {
        @Override
        public Industry createFromParcel(Parcel in) {
            return new Industry(in);
        }

        @Override
        public Industry[] newArray(int size) {
            return new Industry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.parend_id);
        dest.writeString(this.name);
        dest.writeString(this.enName);
        dest.writeTypedList(this.childIndustryList);
    }

    /**
     * The no-argument constructor leaves id and parend_id at 0 and the other fields null, to be
     * filled through the setters.
     */
    public Industry() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParend_id() {
        return parend_id;
    }

    public void setParend_id(int parend_id) {
        this.parend_id = parend_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public List<Industry> getChildIndustryList() {
        return childIndustryList;
    }

    public void setChildIndustryList(List<Industry> childIndustryList) {
        this.childIndustryList = childIndustryList;
    }
}
