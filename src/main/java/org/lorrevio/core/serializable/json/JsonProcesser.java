package org.lorrevio.core.serializable.json;

/**
 * Converts between objects and JSON text (Jackson or json-lib, see JsonProcesserFactory).
 */
public interface JsonProcesser {

	/**
	 * Text starting with '[' gives a List of classType, other text one classType object.
	 */
	Object fromJsonString(String jsonString, Class classType);

	String toJsonString(Object object);

	void setDateFormat(String datePattern);
}
