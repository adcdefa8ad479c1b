/*
 * Holds seven int values, each filled by WCAppHomeMenuLatestIdItemParser from the JSON key named
 * like the field. Being Serializable, an instance can be stored with Java object streams.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCAppHomeMenuLatestIdItem implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to load.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every field starts at 0, so an instance whose setters never ran reads as all zeros.
	 */
	private int hmlipinche;
	private int hmlihuaba;
	private int hmtidazhe;
	private int hmlizufang;
	private int hmliershou;
	private int hmligongzuo;
	private int hmlihuwai;

	public int getHmlipinche() {
		return hmlipinche;
	}

	public void setHmlipinche(int hmlipinche) {
		this.hmlipinche = hmlipinche;
	}

	public int getHmlihuaba() {
		return hmlihuaba;
	}

	public void setHmlihuaba(int hmlihuaba) {
		this.hmlihuaba = hmlihuaba;
	}

	public int getHmtidazhe() {
		return hmtidazhe;
	}

	public void setHmtidazhe(int hmtidazhe) {
		this.hmtidazhe = hmtidazhe;
	}

	public int getHmlizufang() {
		return hmlizufang;
	}

	public void setHmlizufang(int hmlizufang) {
		this.hmlizufang = hmlizufang;
	}

	public int getHmliershou() {
		return hmliershou;
	}

	public void setHmliershou(int hmliershou) {
		this.hmliershou = hmliershou;
	}

	public int getHmligongzuo() {
		return hmligongzuo;
	}

	public void setHmligongzuo(int hmligongzuo) {
		this.hmligongzuo = hmligongzuo;
	}

	public int getHmlihuwai() {
		return hmlihuwai;
	}

	public void setHmlihuwai(int hmlihuwai) {
		this.hmlihuwai = hmlihuwai;
	}

}
