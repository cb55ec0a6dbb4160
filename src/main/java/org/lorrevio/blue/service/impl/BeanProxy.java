/*
 * Wraps one target object for calls by method name. bind introspects its class once and keeps the
 * method descriptors; invoke derives parameter types from the runtime classes of the arguments,
 * picks a matching method and calls it on the bound object. bind must run first.
 */
package org.lorrevio.blue.service.impl;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class BeanProxy {
	protected final static Logger logger = Logger.getLogger(BeanProxy.class);
	private Class clz;
	private MethodDescriptor methodDescriptors[];
	private Object handle;

	public void bind(Object object) {
		this.clz = object.getClass();
		this.handle = object;
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(clz);
			methodDescriptors = beanInfo.getMethodDescriptors();
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each element of args must be non-null, since its getClass gives the type to match; with no
	 * match, method is null and method.invoke throws NullPointerException.
	 */
	public Object invoke(String methodName, Object args[]) throws Exception {
		Class paramTypes[] = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			paramTypes[i] = args[i].getClass();
		}

		Method method = getMethod(methodName, paramTypes);
		return method.invoke(handle, args);
	}

	protected Method getMethod(String methodName, Class[] paramTypes) {
		// The first descriptor with the same name and arity whose declared types each accept the
		// argument's class wins. Boxed arguments never match primitive parameters, as int.class is
		// not assignable from Integer.class.
		for (int i = 0; i < methodDescriptors.length; i++) {
			MethodDescriptor methodDescriptor = methodDescriptors[i];
			if (methodName.equals(methodDescriptor.getName())) {
				Class paramType[] = methodDescriptor.getMethod()
						.getParameterTypes();
				paramType = (paramType == null) ? new Class[0] : paramType;
				if (paramType.length == paramTypes.length) {
					int b = 0;
					for (b = 0; b < paramType.length; b++) {
						if ((paramType[b] == paramTypes[b])
								|| paramType[b].isAssignableFrom(paramTypes[b])
								|| paramTypes[b] == paramType[b])
							;
						else {
							break;
						}
					}
					if (b == paramType.length) {
						for (int n = 0; n < paramTypes.length; n++) {
							logger.info("Parameter:" + paramTypes[n].getName());
						}
						return methodDescriptors[i].getMethod();
					}
				}
			}
		}
		logger.error("Can't find method:" + methodName);
		return null;
	}
}
