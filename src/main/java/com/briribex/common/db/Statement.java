/*
 * The base for parsed SQL map entries: each subclass sets its type code, and the registry fills in
 * the id and the SQL text.
 */
package com.briribex.common.db;

public abstract class Statement {
	protected int type;
	private String id;
	private String sql;

	public int getType() {
		return this.type;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String string) {
		this.id = string;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
