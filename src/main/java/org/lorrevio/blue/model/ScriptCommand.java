/*
 * Holds a module table, the script text and a map of named values; this class does not parse the
 * text itself.
 */
package org.lorrevio.blue.model;

/**
 * A SQL script run as it is, with named values for its #name# placeholders.
 */
public class ScriptCommand extends Command {

	private static final long serialVersionUID = 1L;

	private String script;
	private DynamicBean params = new DynamicBean();

	public ScriptCommand() {
	}

	public ScriptCommand(String moduleTable, String script) {
		this.moduleTable = moduleTable;
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public DynamicBean getParams() {
		return params;
	}

	/**
	 * Because params is a map, a repeated name replaces the earlier value.
	 */
	public ScriptCommand addParameter(String name, Object value) {
		params.put(name, value);
		return this;
	}

	@Override
	public String toCacheKey() {
		// The key hashes the script text followed by the values as JSON, so the same script with
		// different values gets a different key.
		return "CACHE_" + getModuleTable().trim() + "_"
				+ getMD5String(script + processer.toJsonString(params));
	}
}
