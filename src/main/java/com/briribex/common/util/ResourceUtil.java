/*
 * Looks up resource ids by name at run time. Plain resource types go through
 * Resources.getIdentifier in the app's own package. Styleable ids and arrays are read by
 * reflection from the nested classes of the package's generated R class.
 */
package com.briribex.common.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * R 文件工具类
 */
public class ResourceUtil {

    public final static int getLayoutId(Context ctx, String layoutName) {

        // getIdentifier returns 0 when no resource of that name and type exists, so callers should
        // test for 0; the other getIdentifier-based methods follow the same rule.
        return ctx.getResources().getIdentifier(layoutName, "layout",
                                                ctx.getPackageName());

    }

    public final static int getDrawableId(Context ctx, String drawableName) {

        return ctx.getResources().getIdentifier(drawableName, "drawable",
                                                ctx.getPackageName());

    }

    public final static int getViewId(Context ctx, String viewName) {

        return ctx.getResources().getIdentifier(viewName, "id",
                                                ctx.getPackageName());

    }

    public final static int getColorId(Context ctx, String colorName) {

        return ctx.getResources().getIdentifier(colorName, "color",
                                                ctx.getPackageName());

    }

    public final static int getRawId(Context ctx, String rawName) {

        return ctx.getResources().getIdentifier(rawName, "raw",
                                                ctx.getPackageName());

    }

    public final static int getStyleableId(Context ctx, String styleable) {

        // findResourceField returns null on any miss, and unboxing that null throws
        // NullPointerException; the field must hold an Integer, or the cast fails.
        return (Integer) findResourceField(ctx, styleable, "styleable");

    }

    public final static int[] getStyleableArray(Context ctx, String arrayName) {

        // Returns null when the name is not found; the field must hold an int[], or the cast
        // throws.
        return (int[]) findResourceField(ctx, arrayName, "styleable");

    }

    @SuppressWarnings("rawtypes")
    private static Object findResourceField(Context ctx, String fieldName, String className) {

        Class clazz;
        // Class.forName loads packageName + ".R"; if that fails, the exception is printed and null
        // is returned.
        String rclass = ctx.getPackageName() + ".R";
        try {
            clazz = Class.forName(rclass);
            Class[] classes = clazz.getClasses();
            Class desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                // Nested classes are matched by simple name, so "styleable" selects R.styleable;
                // the first match wins.
                if (classes[i].getSimpleName().equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null) {

                Field[] fields = desireClass.getFields();
                for (Field field : fields) {
                    if (field.getName().equals(fieldName)) {
                        // R fields are static, so no instance is passed to get.
                        return field.get(null);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

}
