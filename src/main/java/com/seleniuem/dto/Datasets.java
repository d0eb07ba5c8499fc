/*
 * Read-only top level of a side file: its base url and its tests.
 */
package com.seleniuem.dto;

import java.util.List;

public class Datasets {

	private String url;
	private List<Test> tests;

	public String getUrl() {
		return url;
	}

	public List<Test> getTests() {
		return tests;
	}
}
