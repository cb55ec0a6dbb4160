package org.lorrevio.blue.model;

import java.io.Serializable;

/**
 * A selected column and the property it is read into (empty: the column name itself).
 */
public class Mapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private String columnName;
	private String propertyName;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
