/*
 * Calls a public method by name on an object through reflection and returns its result. It returns
 * null when the object or name is missing, when no public method has that name, or when lookup or
 * invocation throws.
 */
package com.briribex.common.storage;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class ReflectUtil {

	/**
	 * 运行类中的某个函数
	 */
	public static Object invokeMethod(Object object, String methodName,
			Object[] args) {
		if (object == null || TextUtils.isEmpty(methodName)) {
			return null;
		}
		Class<?> mcls = object.getClass();
		Method methodlist[] = mcls.getMethods();
		Boolean has = false;
		// Scans public methods, inherited ones included. Only the name is compared here, and a
		// name with no match returns null before any lookup.
		for (int i = 0; i < methodlist.length; i++)
			if (methodlist[i].getName().equals(methodName)) {
				has = true;
			}
		if (!has) {
			return null;// 若没找到方法返回null
		}
		Method method;
		Object result = null;
		try {
			// Parameter types come from the last method with this name declared in the object's
			// own class. If that class declares none, the array is null and getMethod then looks
			// for a no-argument method.
			Class<?>[] classTypes = findParameterTypes(mcls, methodName);
			method = mcls.getMethod(methodName, classTypes);
			method.setAccessible(true);
			// A null args array invokes with no arguments.
			if (args == null) {
				result = method.invoke(object);
				return result;
			}
			result = method.invoke(object, args);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}

	// 反射获得类中相应函数中的参数
	private static Class<?>[] findParameterTypes(Class<?> objClass,
			String methodname) {
		// getDeclaredMethods covers only the object's own class, not superclasses, unlike
		// getMethods used above.
		Method methodlist[] = objClass.getDeclaredMethods();
		Class<?>[] classTypes = null;

		for (int j = 0; j < methodlist.length; j++)
			if (methodlist[j].getName().equals(methodname)) {
				classTypes = methodlist[j].getParameterTypes();
			}

		return classTypes;

	}

}
