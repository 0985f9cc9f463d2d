package com.ti.ccstudio.leru.model;

/**
 * What the views keep for one element: its number format.
 */
class VarMeta {
	private String format;

	String getFormat() {
		return format;
	}

	void setFormat(String format) {
		this.format = format;
	}
}
