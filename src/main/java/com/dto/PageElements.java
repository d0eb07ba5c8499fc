/*
 * Describes one page element as posted inside a page's elements_list: name, input type, tag, child
 * id and text, its locators, and iframe placement. Only setters exist; MainTest expects keys
 * matching these field names.
 */
package com.dto;

public class PageElements {

	private String prefered_field;
	private String name;
	private String input_type;
	private String child_id;
	private String child_text;
	private String tag_name;
	private String childRelativeXpathId;
	private String all_xpaths;
	private String selected_xpath;
	private boolean is_iframe;
	private int iframe_position;

	public void setPrefered_field(String prefered_field) {
		this.prefered_field = prefered_field;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInput_type(String input_type) {
		this.input_type = input_type;
	}

	public void setChild_id(String child_id) {
		this.child_id = child_id;
	}

	public void setChild_text(String child_text) {
		this.child_text = child_text;
	}

	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}

	public void setChildRelativeXpathId(String childRelativeXpathId) {
		this.childRelativeXpathId = childRelativeXpathId;
	}

	/**
	 * Per MainTest, each locator appears as kind=FIELD_VALUE=locator followed by XPATH_SEPARATOR,
	 * the last one included, e.g. css_xpath=FIELD_VALUE=#goXPATH_SEPARATOR.
	 */
	public void setAll_xpaths(String all_xpaths) {
		this.all_xpaths = all_xpaths;
	}

	public void setSelected_xpath(String selected_xpath) {
		this.selected_xpath = selected_xpath;
	}

	/**
	 * MainTest expects true with position 1 after selectFrame index=1, and false with 0 otherwise.
	 */
	public void setIs_iframe(boolean is_iframe) {
		this.is_iframe = is_iframe;
	}

	public void setIframe_position(int iframe_position) {
		this.iframe_position = iframe_position;
	}
}
