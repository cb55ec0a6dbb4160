/*
 * Re-decodes text between character encodings by reading a string's bytes in one charset back as
 * another. The bean overload applies this to each readable String property of an object, and the
 * list overload applies it to each element.
 */
package org.lorrevio.core.utils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EncodingUtil
{
    public static String convert(String str, String from, String to) {
        if (StringUtils.isEmpty(str))
            return "";
        if ((from == null) || (from.equals(to)))
            return str;
        try {
            // getBytes(from) encodes the string, then the bytes are decoded as to; for example,
            // going from ISO-8859-1 to UTF-8 repairs UTF-8 text that was wrongly decoded as
            // Latin-1.
            return new String(str.getBytes(from), to);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void convert(Object source, String from, String to) {
        if (source == null)
            return;
        try {
            // Stopping at Object.class drops the getClass pseudo-property, and any exception ends
            // the loop, which leaves later properties unconverted.
            BeanInfo beanInfo = Introspector.getBeanInfo(source.getClass(), Object.class);
            PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
            for (int i = 0; i < pds.length; i++)
                if (pds[i].getPropertyType().equals(String.class)) {
                    String str = (String) pds[i].getReadMethod().invoke(source, new Object[0]);
                    str = convert(str, from, to);
                    BeanUtil.setSimpleProperty(source, pds[i].getName(), str);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void convert(List list, String from, String to) {
        if ((list == null) || (list.size() <= 0))
            return;

        if (from.equals(to))
            return;

        for (int i = 0; i < list.size(); i++)
            convert(list.get(i), from, to);
    }
}
