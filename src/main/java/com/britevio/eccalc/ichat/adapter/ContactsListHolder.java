/*
 * Wraps a list of contacts in one object with a public, reassignable field.
 */
package com.britevio.eccalc.ichat.adapter;

import com.britevio.eccalc.ichat.bean.ContactsInfo;

import java.util.List;

public class ContactsListHolder {
    public List<ContactsInfo> contacts;

    public ContactsListHolder(List<ContactsInfo> data) {
        this.contacts = data;
    }
}
