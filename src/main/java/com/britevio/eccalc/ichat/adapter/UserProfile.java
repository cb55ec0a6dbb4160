/*
 * Mutable profile record holding a name, avatar, region, company and remark, each a string with a
 * getter and setter pair. The fields are package-private, so classes in this package can also set
 * them directly.
 */
package com.britevio.eccalc.ichat.adapter;

public class UserProfile {


    String name;

    String avatar;

    String region;

    String company;

    String remark;

    public UserProfile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
