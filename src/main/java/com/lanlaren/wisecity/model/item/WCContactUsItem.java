/*
 * Holds one contact entry as three independent fields with no checks; setters store whatever they
 * get, so an unset kind reads 0 and an unset name or phone reads null.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One "contact us" phone entry. Filled by WCContactUsItemParser.
 */
public class WCContactUsItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int kind;
	private String name;
	private String phone;

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
