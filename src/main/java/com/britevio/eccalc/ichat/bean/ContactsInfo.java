/*
 * ORMLite entity for the phone_book table. Each field marked with @DatabaseField is a column.
 * localIndex has no annotation, so it is never written or read back. The class is Serializable, so
 * whole rows can be handed around outside the database.
 */
package com.britevio.eccalc.ichat.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A local phone contact with what the server knows of it (registered, friend); a row of the
 * phone_book table.
 */
@DatabaseTable(tableName = "phone_book")
public class ContactsInfo implements Serializable {

    /**
     * ORMLite fills this on insert. It is 0 on an object that has not been created in the table
     * yet.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField
    private String contactId;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String name;
    /**
     * Indexed, because rows are looked up by phone number. The index does not make numbers unique,
     * so two rows may share one number.
     */
    @DatabaseField(index = true)
    private String number;
    @DatabaseField
    private boolean business;
    @DatabaseField
    private String firstLetter;
    /**
     * An int flag rather than a boolean; it stays 0 until set.
     */
    @DatabaseField
    private int isFriend;
    @DatabaseField
    private int registerFlag;
    /**
     * Not a column, so it lives only in memory. A row loaded from the table comes back with 0
     * here.
     */
    private int localIndex;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean getBusiness() {
        return business;
    }

    public void setBusiness(boolean business) {
        this.business = business;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public int getRegisterFlag() {
        return registerFlag;
    }

    public void setRegisterFlag(int registerFlag) {
        this.registerFlag = registerFlag;
    }

    public int getLocalIndex() {
        return localIndex;
    }

    public void setLocalIndex(int localIndex) {
        this.localIndex = localIndex;
    }

    /**
     * Fixes the serialized form, so a row passed around serialized stays readable across builds.
     */
    private static final long serialVersionUID = 1L;
}
