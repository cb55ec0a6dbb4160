/*
 * A delete entry with type code 4, holding its element's parameterClass attribute.
 */
package com.briribex.common.db;

public class DeleteStatement extends Statement {
	private String parameterClass;

	public DeleteStatement() {
		super.type = 4;
	}

	public void setParameterClass(String parameterClass) {
		this.parameterClass = parameterClass;
	}
}
