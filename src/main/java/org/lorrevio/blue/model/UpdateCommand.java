package org.lorrevio.blue.model;

/**
 * Updates rows: addFieldValue sets the new values, addParameter selects the rows.
 */
public class UpdateCommand extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public UpdateCommand() {
	}

	public UpdateCommand(String moduleTable) {
		super(moduleTable);
	}

	public UpdateCommand(String moduleTable, String concreteTable,
			String versionTable, String hisTable) {
		super(moduleTable, concreteTable, versionTable, hisTable);
	}
}
