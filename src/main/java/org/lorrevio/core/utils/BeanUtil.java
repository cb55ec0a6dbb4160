package org.lorrevio.core.utils;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Bean property access through commons-beanutils.
 */
public class BeanUtil {

	/**
	 * Sets a simple (not nested or indexed) property through its setter, without type
	 * conversion.
	 */
	public static void setSimpleProperty(Object bean, String name, Object value) throws Exception {
		PropertyUtils.setSimpleProperty(bean, name, value);
	}
}
