/*
 * Describes a stored procedure call by its call text and an ordered list of named parameters, each
 * marked IN with a value or OUT with only a JDBC type. addIn and addOut append an entry and return
 * this for chaining. toCacheKey builds its key from the call text and the IN values only.
 */
package org.lorrevio.blue.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stored procedure call ("{call name(?, ?)}") with its named IN and OUT parameters (JDBC types
 * from java.sql.Types).
 */
public class ProcedureCommand extends Command {

	private static final long serialVersionUID = 1L;

	private String call;
	private List<Parameter> parameters = new ArrayList<Parameter>();

	public ProcedureCommand() {
	}

	public ProcedureCommand(String call) {
		this.call = call;
	}

	public String getCall() {
		return call;
	}

	public void setCall(String call) {
		this.call = call;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Entries stay in the order they are added, and a repeated name adds a second entry instead of
	 * replacing the first.
	 */
	public ProcedureCommand addIn(String name, int jdbcType, Object value) {
		parameters.add(new Parameter(name, "IN", jdbcType, value));
		return this;
	}

	public ProcedureCommand addOut(String name, int jdbcType) {
		// An OUT entry's value is always null when it is added here.
		parameters.add(new Parameter(name, "OUT", jdbcType, null));
		return this;
	}

	@Override
	public String toCacheKey() {
		// A null call adds an empty prefix rather than the text "null".
		StringBuilder sb = new StringBuilder(call == null ? "" : call);
		for (Parameter p : parameters) {
			// Only IN entries feed the key; for example, call "{call p(?)}" with IN id=7 gives the
			// text "{call p(?)}|id=7" before hashing.
			if ("IN".equals(p.getIoType())) {
				sb.append("|").append(p.getName()).append("=").append(p.getValue());
			}
		}
		// Unlike the table-based commands, this key holds no module table, only the PROC prefix
		// and the hash.
		return "CACHE_PROC_" + getMD5String(sb.toString());
	}

	/**
	 * One named parameter with its direction text and JDBC type code; only entries made by addIn
	 * receive a value.
	 */
	public static class Parameter implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;
		private String ioType;
		private int jdbcType;
		private Object value;

		public Parameter() {
		}

		public Parameter(String name, String ioType, int jdbcType, Object value) {
			this.name = name;
			this.ioType = ioType;
			this.jdbcType = jdbcType;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * "IN" or "OUT".
		 */
		public String getIoType() {
			return ioType;
		}

		public void setIoType(String ioType) {
			this.ioType = ioType;
		}

		public int getJdbcType() {
			return jdbcType;
		}

		public void setJdbcType(int jdbcType) {
			this.jdbcType = jdbcType;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
