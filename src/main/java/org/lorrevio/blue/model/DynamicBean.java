package org.lorrevio.blue.model;

import java.util.HashMap;

/**
 * A row or a set of named values whose columns are not fixed by a class.
 */
public class DynamicBean extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * The value as text, or null when absent.
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * The cache key of this row: its table and the value of its id field, for example
	 * "CACHE_user_ROW_42".
	 */
	public String toCacheKey(String moduleTable, String idField) {
		return "CACHE_" + moduleTable.trim() + "_ROW_" + get(idField);
	}
}
