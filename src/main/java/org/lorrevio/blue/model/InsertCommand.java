/*
 * Marks a QueryCommand as an insert and adds no state of its own, so the row written depends only
 * on the inherited field values and tables.
 */
package org.lorrevio.blue.model;

/**
 * Inserts one row: the values come from addFieldValue.
 */
public class InsertCommand extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public InsertCommand() {
	}

	public InsertCommand(String moduleTable) {
		super(moduleTable);
	}

	public InsertCommand(String moduleTable, String concreteTable,
			String versionTable, String hisTable) {
		super(moduleTable, concreteTable, versionTable, hisTable);
	}
}
