/*
 * Holds one web page to be saved: its name, url, browser and description, the module, diff page
 * and user ids, and its element records. Only setters exist; MainTest expects the posted page JSON
 * to use these exact field names as keys.
 */
package com.dto;

import java.util.List;

public class PageDetails {

	private List<PageElements> elements_list;
	private String web_page_name;
	private String web_page_url;
	private String browser_name;
	private String web_page_description;
	private int module_id;
	private int diff_page_id;
	private int user_id;

	public void setElements_list(List<PageElements> elements_list) {
		this.elements_list = elements_list;
	}

	/**
	 * MainTest expects one page per test, named after that test, e.g. "Login".
	 */
	public void setWeb_page_name(String web_page_name) {
		this.web_page_name = web_page_name;
	}

	public void setWeb_page_url(String web_page_url) {
		this.web_page_url = web_page_url;
	}

	public void setBrowser_name(String browser_name) {
		this.browser_name = browser_name;
	}

	public void setWeb_page_description(String web_page_description) {
		this.web_page_description = web_page_description;
	}

	public void setModule_id(int module_id) {
		this.module_id = module_id;
	}

	public void setDiff_page_id(int diff_page_id) {
		this.diff_page_id = diff_page_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
