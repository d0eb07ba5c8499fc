/*
 * Read-only named test holding its commands in the list's order.
 */
package com.seleniuem.dto;

import java.util.List;

public class Test {

	private String name;
	private List<Command> commands;

	public String getName() {
		return name;
	}

	public List<Command> getCommands() {
		return commands;
	}
}
