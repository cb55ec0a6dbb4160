/*
 * Builds uppercase sort keys from text. Each Chinese character in the range U+4E00 to U+9FA5
 * becomes its first pinyin reading in toPinyin, or that reading's first letter in
 * toPinyinInitials. ASCII letters are upper-cased, and every other character becomes "#". Both
 * methods share one converter configured for uppercase, no tone marks and ü written as V. Null or
 * empty input yields "#".
 */
package com.britevio.eccalc.ichat.sortlist;

import android.text.TextUtils;

public class PinyinUtil {

    /**
     * Configured once in the static block and shared by both methods.
     */
    private static net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat converter;

    static {
        converter = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
        converter.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.UPPERCASE);
        converter.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        converter.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_V);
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
                // The regex is tested on one char at a time. A character outside the basic range,
                // or one stored as a surrogate pair, therefore becomes "#".
                if (curChar.matches("[\\u4E00-\\u9FA5]+")) //是汉字
                {
                    String[] pinyinArr = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(srcArr[i], converter);
                    // Characters with several readings return all of them, and only the first is
                    // used. Example: "张a1" gives "ZHANGA#".
                    pinyin = pinyin + (pinyinArr != null && pinyinArr.length > 0 ? pinyinArr[0] : "#");
                } else if (curChar.matches("[A-Z]") || curChar.matches("[a-z]")) {
                    pinyin = pinyin + curChar.toUpperCase(); //是字母
                } else {
                    pinyin = pinyin + "#";
                }
            }
        } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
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
                    String[] pinyinArr = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(srcArr[i], converter);
                    String pinyinStr = pinyinArr != null && pinyinArr.length > 0 ? pinyinArr[0] : "#";
                    // Keeps only the first letter of the reading. Example: "张三" gives "ZS", and a
                    // character with no reading contributes "#".
                    pinyin = pinyin + pinyinStr.charAt(0);
                } else if (curChar.matches("[A-Z]") || curChar.matches("[a-z]")) {
                    pinyin = pinyin + curChar.toUpperCase(); //是字母
                } else {
                    pinyin = pinyin + "#";
                }
            }
        } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pinyin;
    }
}
