/*
 * Groups commands so they can be treated as one unit. add appends in call order and returns this
 * for chaining, and getCommands hands out the list field itself rather than a copy.
 */
package org.lorrevio.blue.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Several commands carried out together as one unit of business logic.
 */
public class LogicCommand extends Command {

	private static final long serialVersionUID = 1L;

	private List<Command> commands = new ArrayList<Command>();

	public LogicCommand() {
	}

	public LogicCommand(String moduleTable) {
		this.moduleTable = moduleTable;
	}

	public List<Command> getCommands() {
		return commands;
	}

	public LogicCommand add(Command command) {
		commands.add(command);
		return this;
	}

	@Override
	public String toCacheKey() {
		StringBuilder sb = new StringBuilder();
		for (Command command : commands) {
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append(command.toCacheKey());
		}
		// Child keys are joined with "|" in list order and then hashed, so the same children in
		// another order give a different key.
		return "CACHE_" + getModuleTable().trim() + "_" + getMD5String(sb.toString());
	}
}
