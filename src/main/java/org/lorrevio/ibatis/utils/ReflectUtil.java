/*
 * Reads and writes object properties by reflection and reaches non-public members through
 * setAccessible. setFieldValue tries a setter first and falls back to the field, while
 * getFieldValue reads the field directly. Both look only at members declared on the object's own
 * runtime class and do not throw when a member is missing.
 */
package org.lorrevio.ibatis.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 提供私有类型通过反射来反向操作值、方面的工具。
 */
public class ReflectUtil {

	/**
	 * 设置value到对象object中属性名为propertyName的属性值中, 参数propertyType使value能被转型为类对象中的属性类型,
	 * 以方便查找类对象中的属性setter
	 * 
	 * @param object
	 *            类对象【目标】
	 * @param propertyName
	 *            属性名称
	 * @param propertyType
	 *            value能够被转型的类型
	 * @param value
	 *            要设置的值
	 */
	public static void setFieldValue(Object object, String propertyName, Class propertyType, Object value) {
		// 参数检查、object/propertyName
		if (object == null || propertyName == null || "".equals(propertyName))
			return;
		// 开始反射获取属性值。
		if (value == null || propertyType.isAssignableFrom(value.getClass())) {// 类型兼容

			Method method = null;
			Class clazz = object.getClass();
			// The setter name capitalises the first letter, so name gives setName, and the setter
			// must take exactly propertyType. A value of an incompatible type was already skipped
			// silently by the check above.
			try {
				// 获取类对象相应propertyName的setter的Method对象。
				method = clazz.getDeclaredMethod(("set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName
						.substring(1)), propertyType);
				// 如果不是公开属性、设置开放
				if (!Modifier.isPublic(method.getModifiers())) {
					method.setAccessible(true);
				}
				// 调用invoke设置值
				method.invoke(object, value);
			} catch (Exception e) {
				// 对象可能没有该setter，改为直接设置属性
				try {
					// 获取指定名称的属性对象。
					Field field = clazz.getDeclaredField(propertyName);
					// This is the fallback when the setter is missing or its call fails: the field
					// of the same name is set directly, and any failure here is ignored.
					if (!Modifier.isPublic(field.getModifiers())) {
						field.setAccessible(true);
					}
					// 设置值。
					field.set(object, value);
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * 取得对象object中propertyName属性的值。
	 * 
	 * @param object
	 *            类对象
	 * @param propertyName
	 *            属性名称
	 * @return 取得的属性值
	 */
	public static Object getFieldValue(Object object, String propertyName) {
		// 默认值为NULL
		Object retobj = null;
		// 判断参数是否为空
		if (object != null && propertyName != null && !"".equals(propertyName)) {
			// 通过反射直接取属性值
			Class clazz = object.getClass();
			// 获取属性值。
			try {
				Field field = clazz.getDeclaredField(propertyName);
				if (!Modifier.isPublic(field.getModifiers())) {
					field.setAccessible(true);
				}
				// A missing field or failed read prints a stack trace and returns null, and so
				// does a null object or a null or empty name.
				retobj = field.get(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retobj;
	}
}
