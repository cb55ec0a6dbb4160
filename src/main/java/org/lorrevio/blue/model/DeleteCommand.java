/*
 * Marks a QueryCommand as a delete and adds no state of its own, so the rows it removes depend
 * only on the inherited conditions and tables.
 */
package org.lorrevio.blue.model;

/**
 * Deletes the rows addParameter selects.
 */
public class DeleteCommand extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public DeleteCommand() {
	}

	public DeleteCommand(String moduleTable) {
		super(moduleTable);
	}

	public DeleteCommand(String moduleTable, String concreteTable,
			String versionTable, String hisTable) {
		super(moduleTable, concreteTable, versionTable, hisTable);
	}
}
