/*
 * A Serializable record of one card, with seventeen string fields: ids, owner and card-user ids,
 * contact details and a time. All are read and written through plain accessors. Nothing is derived
 * or checked, and every field is null until set.
 */
package com.britevio.eccalc.ichat.bean.circle;

import java.io.Serializable;

/**
 * A business card (own or collected) as the card calls return it.
 */
public class BusinessCard implements Serializable {

    /**
     * id and cardId are two separate fields, and nothing here keeps them equal, so code must pick
     * which one identifies a card.
     */
    private String id;
    private String cardId;
    /**
     * userId and cardUserId are stored apart and may hold different users; this class never
     * compares them.
     */
    private String userId;
    private String cardUserId;
    private String accid;
    private String name;
    private String title;
    private String department;
    private String company;
    private String business;
    /**
     * areaCode is kept apart from telCell and telWork, so any full number is joined by the caller.
     */
    private String areaCode;
    private String telCell;
    private String telWork;
    private String email;
    private String addr;
    private String website;
    /**
     * time is a String, not a long, so it is held exactly as received and sorts as text.
     */
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCardUserId() {
        return cardUserId;
    }

    public void setCardUserId(String cardUserId) {
        this.cardUserId = cardUserId;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getTelCell() {
        return telCell;
    }

    public void setTelCell(String telCell) {
        this.telCell = telCell;
    }

    public String getTelWork() {
        return telWork;
    }

    public void setTelWork(String telWork) {
        this.telWork = telWork;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * A fixed serialVersionUID stops the runtime from computing one from the class shape, so
     * adding a field does not by itself make earlier serialized cards unreadable.
     */
    private static final long serialVersionUID = 1L;
}
