package org.lorrevio.ajax.model;

import java.io.Serializable;

/**
 * One choice of a drop-down list: the value sent back and the text shown.
 */
public class AjaxOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	private String text;

	public AjaxOption() {
	}

	public AjaxOption(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
