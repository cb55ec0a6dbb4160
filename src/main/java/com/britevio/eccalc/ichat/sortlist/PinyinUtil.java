package com.britevio.eccalc.ichat.sortlist;

import android.text.TextUtils;

public class PinyinUtil {

    private static c.b.a.a.b_2 converter;

    static {
        converter = new c.b.a.a.b_2();
        converter.a(c.b.a.a.a_2.a);
        converter.a(c.b.a.a.c_2.b);
        converter.a(c.b.a.a.d_2.b);
    }

    public static String toPinyin(String str) {
        if (TextUtils.isEmpty(str)) {
            return "#";
        }
        char[] srcArr = str.toCharArray();
        String pinyin = "";
        try {
            for (int i = 0; i < srcArr.length; i++) {
                String curChar = Character.toString(srcArr[i]);
                if (curChar.matches("[\\u4E00-\\u9FA5]+")) //是汉字
                {
                    pinyin = pinyin + c.b.a.c_2.a(srcArr[i], converter)[0];
                } else if (curChar.matches("[A-Z]") || curChar.matches("[a-z]")) {
                    pinyin = pinyin + curChar.toUpperCase(); //是字母
                } else {
                    pinyin = pinyin + "#";
                }
            }
        } catch (c.b.a.a.a.a_2 e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pinyin;
    }

    public static String toPinyinInitials(String str) {
        if (TextUtils.isEmpty(str)) {
            return "#";
        }
        char[] srcArr = str.toCharArray();
        String pinyin = "";
        try {
            for (int i = 0; i < srcArr.length; i++) {
                String curChar = Character.toString(srcArr[i]);
                if (curChar.matches("[\\u4E00-\\u9FA5]+")) //是汉字
                {
                    String pinyinStr = c.b.a.c_2.a(srcArr[i], converter)[0];
                    pinyin = pinyin + pinyinStr.charAt(0);
                } else if (curChar.matches("[A-Z]") || curChar.matches("[a-z]")) {
                    pinyin = pinyin + curChar.toUpperCase(); //是字母
                } else {
                    pinyin = pinyin + "#";
                }
            }
        } catch (c.b.a.a.a.a_2 e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pinyin;
    }
}
