package org.lorrevio.blue.model;

import java.io.Serializable;

/**
 * One column of a command with its value and role: a condition (parameter) compared with
 * operator, a value to insert or to update, the primary key, or a clause whose value is SQL text
 * put in as it is.
 */
public class Pair implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private Object value;
	private String operator = "=";
	private boolean parameter;
	private boolean insertable;
	private boolean updateable;
	private boolean clause;
	private boolean pk;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public boolean isParameter() {
		return parameter;
	}

	public void setParameter(boolean parameter) {
		this.parameter = parameter;
	}

	public boolean isInsertable() {
		return insertable;
	}

	public void setInsertable(boolean insertable) {
		this.insertable = insertable;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public void setUpdateable(boolean updateable) {
		this.updateable = updateable;
	}

	public boolean isClause() {
		return clause;
	}

	public void setClause(boolean clause) {
		this.clause = clause;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}
}
