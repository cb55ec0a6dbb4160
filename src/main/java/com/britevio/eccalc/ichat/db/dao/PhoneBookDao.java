package com.britevio.eccalc.ichat.db.dao;

import android.os.Handler;

import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts as last matched with the server (phone_book table).
 */
public class PhoneBookDao {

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

    /** The stored contacts that have a number, in the order kept (registered ones first). */
    public List<ContactsInfo> getFilterContactList() {
        try {
            return phoneBookDao.queryBuilder().orderBy("_id", true).where().isNotNull("number").and().ne("number", "").query();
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
     * Keeps list (the phone's contacts merged with what the server matched, registered ones
     * first) as the phone book in place of the one kept before; call it off the main thread. The
     * callers' handler gets no message: they show the list already.
     */
    public void updateContactList(Handler handler, final List<ContactsInfo> list) {
        try {
            phoneBookDao.callBatchTasks(() -> {
                phoneBookDao.deleteBuilder().delete();
                for (ContactsInfo info : list) {
                    if (info != null) {
                        phoneBookDao.create(info);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
