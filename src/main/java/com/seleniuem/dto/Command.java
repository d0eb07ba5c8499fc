/*
 * Read-only record of one command: name, target, value, and alternative targets, each a locator
 * plus usually its kind, e.g. ["id=user", "id"].
 */
package com.seleniuem.dto;

import java.util.List;

public class Command {

	private String command;
	private String target;
	private List<List<String>> targets;
	private String value;

	public String getCommand() {
		return command;
	}

	public String getTarget() {
		return target;
	}

	public List<List<String>> getTargets() {
		return targets;
	}

	public String getValue() {
		return value;
	}
}
