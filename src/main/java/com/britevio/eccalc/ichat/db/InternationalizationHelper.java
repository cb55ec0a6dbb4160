package com.britevio.eccalc.ichat.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.Industry;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.util.LocaleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The texts of the interface and the fixed lists of the app (country calling codes, languages,
 * industries, regions), read from constant.db. The database ships in the assets and is copied to
 * DB_PATH on first use (MyApplication deletes the copy after an upgrade, so the new one is copied).
 * <p>
 * Tables: lang(ios_key, zh, en, big5) for the texts; prefix(id, prefix, country, zh, en, big5,
 * lang) for the calling codes; language(id, type, code, zh, en, big5, flag) for the translation
 * languages; industry(id, parent_id, name, en_name); tb_constants(id, parent_id, name, more) for
 * the region picker (TableConstantDao).
 * <p>
 * The language is the one the user chose (LocaleHelper), else the system's: "zh" reads the zh
 * column, "tw" the big5 column (then zh), any other the en column; an empty cell falls back to en.
 */
public class InternationalizationHelper {

    private static final String TAG = "I18n";
    public static final String DB_NAME = "constant.db";
    /** The folder of the app's databases, where constant.db is copied. */
    public static String DB_PATH = databaseFolder();

    private static String language;
    private static final Map<String, String> cache = new HashMap<>();

    private static String databaseFolder() {
        Context context = MyApplication.getAppContext();
        if (context != null) {
            return context.getDatabasePath(DB_NAME).getParent();
        }
        return "/data/data/com.britevio.eccalc.ichat/databases";
    }

    private static Context context() {
        return MyApplication.getAppContext();
    }

    /** Copies constant.db from the assets when DB_PATH holds none. */
    private static synchronized File ensureDatabase() {
        Context context = context();
        if (context != null) {
            DB_PATH = context.getDatabasePath(DB_NAME).getParent();
        }
        File file = new File(DB_PATH, DB_NAME);
        if (file.exists() || context == null) {
            return file;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(DB_PATH, DB_NAME + ".tmp");
        try (InputStream in = context.getAssets().open(DB_NAME); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot copy " + DB_NAME, e);
            tmp.delete();
            return file;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
        synchronized (cache) {
            cache.clear();
        }
        return file;
    }

    private static SQLiteDatabase open() {
        File file = ensureDatabase();
        if (!file.exists()) {
            return null;
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Reads the language to show (and makes sure the database is in place). Called at start-up and
     * after the language was switched.
     */
    public static String getCurrentSysLanguage() {
        Context context = context();
        String lang = context == null ? Locale.getDefault().getLanguage()
                : LocaleHelper.readLanguage(context, LocaleHelper.getSystemLanguage(context));
        synchronized (cache) {
            if (!lang.equals(language)) {
                cache.clear();
            }
            language = lang;
        }
        ensureDatabase();
        return lang;
    }

    private static String language() {
        if (language == null) {
            getCurrentSysLanguage();
        }
        return language;
    }

    /** The column of the current language in the text tables. */
    private static String column() {
        String lang = language();
        if ("zh".equals(lang)) {
            return "zh";
        }
        if ("tw".equals(lang)) {
            return "big5";
        }
        return "en";
    }

    /** The text of the key in the current language; the key itself when the table lacks it. */
    public static String getString(String key) {
        if (key == null) {
            return "";
        }
        String column = column();
        synchronized (cache) {
            String cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        String text = null;
        SQLiteDatabase db = open();
        if (db != null) {
            try (Cursor c = db.rawQuery("SELECT " + column + ", zh, en FROM lang WHERE ios_key = ?", new String[]{key})) {
                if (c.moveToFirst()) {
                    text = c.getString(0);
                    if (TextUtils.isEmpty(text) && "big5".equals(column)) {
                        text = c.getString(1);
                    }
                    if (TextUtils.isEmpty(text)) {
                        text = c.getString(2);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "lang lookup failed: " + key, e);
            } finally {
                db.close();
            }
        }
        if (text == null) {
            Log.w(TAG, "no text for " + key);
            return key;
        }
        synchronized (cache) {
            cache.put(key, text);
        }
        return text;
    }

    // ---- calling codes

    private static List<Prefix> queryPrefix(String where, String[] args) {
        List<Prefix> list = new ArrayList<>();
        SQLiteDatabase db = open();
        if (db == null) {
            return list;
        }
        String column = column();
        try (Cursor c = db.rawQuery("SELECT id, prefix, country, en, " + column + " FROM prefix"
                + (where == null ? "" : " WHERE " + where) + " ORDER BY en", args)) {
            while (c.moveToNext()) {
                Prefix p = new Prefix();
                p.setId(c.getInt(0));
                p.setPrefix(c.getInt(1));
                p.setCountryCode(c.getString(2));
                String name = c.getString(4);
                p.setEsperanto(TextUtils.isEmpty(name) ? c.getString(3) : name);
                list.add(p);
            }
        } finally {
            db.close();
        }
        return list;
    }

    /** Every country with its calling code; esperanto holds the name in the current language. */
    public static List<Prefix> getPrefixList() {
        return queryPrefix(null, null);
    }

    /** The countries with this calling code ("86"). */
    public static List<Prefix> getPrefix(String prefix) {
        return queryPrefix("prefix = ?", new String[]{prefix == null ? "" : prefix.trim().replace("+", "")});
    }

    /** The country with this ISO code ("CN", any case). */
    public static List<Prefix> getCountry(String countryCode) {
        return queryPrefix("country = ? COLLATE NOCASE", new String[]{countryCode == null ? "" : countryCode.trim()});
    }

    /** Countries whose name (in any language) or calling code contains the key. */
    public static List<Prefix> getSearchPrefix(String key) {
        String like = "%" + (key == null ? "" : key.trim().replace("+", "")) + "%";
        return queryPrefix("zh LIKE ? OR en LIKE ? OR big5 LIKE ? OR CAST(prefix AS TEXT) LIKE ?",
                new String[]{like, like, like, like});
    }

    /** The calling code of the phone's country (by its region setting); 86 when unknown. */
    public static int getCurrentCountry() {
        String country = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(country)) {
            List<Prefix> list = getCountry(country);
            if (!list.isEmpty()) {
                return list.get(0).getPrefix();
            }
        }
        return 86;
    }

    // ---- languages

    private static List<LangBean> queryLanguages() {
        List<LangBean> list = new ArrayList<>();
        SQLiteDatabase db = open();
        if (db == null) {
            return list;
        }
        String column = column();
        try (Cursor c = db.rawQuery("SELECT type, " + column + ", en, flag FROM language ORDER BY id", null)) {
            while (c.moveToNext()) {
                LangBean bean = new LangBean();
                bean.setType(c.getString(0));
                String name = c.getString(1);
                bean.setLang(TextUtils.isEmpty(name) ? c.getString(2) : name);
                bean.setFlag(c.getString(3));
                list.add(bean);
            }
        } finally {
            db.close();
        }
        return list;
    }

    /** The translation languages, each with its flag picture's name. */
    public static List<LangBean> getFlagList() {
        return queryLanguages();
    }

    public static List<LangBean> getLangList() {
        return queryLanguages();
    }

    private static String queryOne(String sql, String arg) {
        SQLiteDatabase db = open();
        if (db == null) {
            return null;
        }
        try (Cursor c = db.rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The code the translation service takes for a language type ("zh" -> "zh-CN"); the type when unknown. */
    public static String yuZhong(String type) {
        if (type == null) {
            return "";
        }
        String code = queryOne("SELECT code FROM language WHERE type = ?", type);
        return TextUtils.isEmpty(code) ? type : code;
    }

    /** The translation code of the language spoken in the country of a calling code ("86" -> "zh-CN"). */
    public static String quHaoZhuan(String areaCode) {
        String lang = queryOne("SELECT lang FROM prefix WHERE prefix = ? AND lang IS NOT NULL ORDER BY id",
                areaCode == null ? "" : areaCode.trim().replace("+", ""));
        return yuZhong(TextUtils.isEmpty(lang) ? "en" : lang);
    }

    // ---- industries

    /** The industries, each top-level one with its sub-industries. */
    public static List<Industry> queryIndustry() {
        List<Industry> top = new ArrayList<>();
        SQLiteDatabase db = open();
        if (db == null) {
            return top;
        }
        Map<Integer, Industry> byId = new HashMap<>();
        List<Industry> all = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id, parent_id, name, en_name FROM industry ORDER BY id", null)) {
            while (c.moveToNext()) {
                Industry industry = new Industry();
                industry.setId(c.getInt(0));
                industry.setParend_id(c.getInt(1));
                industry.setName(c.getString(2));
                industry.setEnName(c.getString(3));
                industry.setChildIndustryList(new ArrayList<Industry>());
                byId.put(industry.getId(), industry);
                all.add(industry);
            }
        } finally {
            db.close();
        }
        for (Industry industry : all) {
            Industry parent = byId.get(industry.getParend_id());
            if (industry.getParend_id() == 0 || parent == null) {
                top.add(industry);
            } else {
                parent.getChildIndustryList().add(industry);
            }
        }
        return top;
    }
}
