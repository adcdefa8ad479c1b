/*
 * Holds one pay order's fields as strings, each with a getter and setter. No value is computed,
 * checked or signed here, so sign is whatever the filler set.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * WeChat pay order data returned by the order APIs; orderPackage holds the "package"
 * key. Filled by GodWechatPayOrderItemParser.
 */
public class GodWechatPayOrderItem implements Serializable {

	/**
	 * The serialization id is fixed, so stored instances stay readable while fields are only
	 * added.
	 */
	private static final long serialVersionUID = 1L;

	private String appid;
	private String noncestr;
	/**
	 * "package" is a reserved word in Java and cannot be a field name, hence the different name
	 * for that key.
	 */
	private String orderPackage;
	private String partnerid;
	private String prepayid;
	private String sign;
	/**
	 * The timestamp is kept as a string, with no numeric conversion or range check.
	 */
	private String timestamp;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public void setNoncestr(String noncestr) {
		this.noncestr = noncestr;
	}

	public String getOrderPackage() {
		return orderPackage;
	}

	public void setOrderPackage(String orderPackage) {
		this.orderPackage = orderPackage;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public void setPrepayid(String prepayid) {
		this.prepayid = prepayid;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
