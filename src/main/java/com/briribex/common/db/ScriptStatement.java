/*
 * A script entry with type code 9, holding its element's regular attribute.
 */
package com.briribex.common.db;

public class ScriptStatement extends Statement {
	private String regular;

	public ScriptStatement()
	{
		super.type = 9;
	}
	
	public void setRegular(String regular)
	{
		this.regular = regular;
	}
}
