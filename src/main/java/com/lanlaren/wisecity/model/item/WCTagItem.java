package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * A person tag (hobby); checked is 1 when the user has chosen it. Filled by WCTagItemParser.
 */
public class WCTagItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int checked;
	private String idd;
	private String title;

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}

	public String getIdd() {
		return idd;
	}

	public void setIdd(String idd) {
		this.idd = idd;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
