/*
 * Plain holder for one contact-matching answer, with getter and setter pairs only. A null userId
 * tells a caller the number matched no registered user. The class itself never checks or links its
 * fields.
 */
package com.britevio.eccalc.ichat.bean;

/**
 * A phone contact as the contact-matching call answers: telephone is the number asked, userId set
 * when it is a registered user.
 */
public class ContactQueryBean {

    private String userId;
    /**
     * Kept apart from telephone. Neither field is copied into the other here.
     */
    private String phone;
    private String telephone;
    private String to;
    private String url;
    /**
     * Defaults to false when the answer leaves it out. Its getter is named getBusiness, matching
     * ContactsInfo.
     */
    private boolean business;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getBusiness() {
        return business;
    }

    public void setBusiness(boolean business) {
        this.business = business;
    }
}
