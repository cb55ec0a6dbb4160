package com.britevio.eccalc.ichat.db.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's contacts as last read (phone_book table).
 */
public class PhoneBookDao {

    /** what of the message updateContactList sends; obj is the List of new ContactsInfo. */
    public static final int MSG_CONTACTS_READ = 256;

    private static PhoneBookDao instance;
    private final Dao<ContactsInfo, Integer> phoneBookDao;

    public static synchronized PhoneBookDao getInstance() {
        if (instance == null) {
            instance = new PhoneBookDao();
        }
        return instance;
    }

    private PhoneBookDao() {
        phoneBookDao = DaoSupport.createDao(ContactsInfo.class);
    }

    /** The stored contacts that have a number, by name. */
    public List<ContactsInfo> getFilterContactList() {
        try {
            return phoneBookDao.queryBuilder().orderBy("name", true).where().isNotNull("number").and().ne("number", "").query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void clearData() {
        try {
            phoneBookDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the phone's contacts (call it off the main thread), stores those whose numbers are
     * not in known yet, and sends handler a {@link #MSG_CONTACTS_READ} message with them.
     */
    public void updateContactList(Handler handler, List<ContactsInfo> known) {
        Set<String> knownNumbers = new HashSet<>();
        if (known != null) {
            for (ContactsInfo info : known) {
                if (info != null && info.getNumber() != null) {
                    knownNumbers.add(normalize(info.getNumber()));
                }
            }
        }
        List<ContactsInfo> added = new ArrayList<>();
        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            int index = 0;
            while (cursor != null && cursor.moveToNext()) {
                String number = normalize(cursor.getString(2));
                if (TextUtils.isEmpty(number) || !knownNumbers.add(number)) {
                    continue;
                }
                ContactsInfo info = new ContactsInfo();
                info.setContactId(cursor.getString(0));
                info.setName(cursor.getString(1));
                info.setNumber(number);
                info.setLocalIndex(index++);
                added.add(info);
                phoneBookDao.create(info);
            }
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_CONTACTS_READ, added);
            handler.sendMessage(message);
        }
    }

    /** Digits (and a leading '+') only. */
    private static String normalize(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
