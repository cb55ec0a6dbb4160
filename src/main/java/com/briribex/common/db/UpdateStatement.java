/*
 * An update entry with type code 5, holding its element's parameterClass attribute.
 */
package com.briribex.common.db;

public class UpdateStatement extends Statement {
	private String parameterClass;

	public UpdateStatement() {
		super.type = 5;
	}

	public void setParameterClass(String parameterClass) {
		this.parameterClass = parameterClass;
	}
}
