/*
 * A select entry with type code 6. It keeps its element's parameterClass and resultClass
 * attributes and a cached flag, which is set only by cached="true".
 */
package com.briribex.common.db;

public class SelectStatement extends Statement {
	private String parameterClass;
	private String resultClass;
	private boolean cached;

	public SelectStatement() {
		super.type = 6;
	}
	
	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	public void setResultClass(String resultClass) {
		this.resultClass = resultClass;
	}

	public void setParameterClass(String parameterClass) {
		this.parameterClass = parameterClass;
	}
}
