/*
 * An insert entry with type code 3, holding its element's parameterClass attribute.
 */
package com.briribex.common.db;

public class InsertStatement extends Statement {
	private String parameterClass;

	public InsertStatement() {
		super.type = 3;
	}

	public void setParameterClass(String parameterClass) {
		this.parameterClass = parameterClass;
	}
}
