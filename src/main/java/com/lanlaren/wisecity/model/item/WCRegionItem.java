/*
 * Serializable bean for one region node. It holds display and weather names, numeric flags, a
 * coordinate pair, nested child regions and the parent's idd and showname. WCRegionItemParser
 * fills every field, and the object can be written to disk inside WCRegion's cache.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

public class WCRegionItem  implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean enableunexpand;	//true/false
	
	/**
	 * Copied into each child's parentIddJustForAndroid by the parser.
	 */
	private int idd;

	/**
	 * An int, not a boolean, read with WCBaseParser's integer getter.
	 */
	private int enable;
	
	/**
	 * Copied into each child's parentShownameJustForAndroid by the parser.
	 */
	private String showname;
	
	private String totalname;
	
	private String weathername;
	
	private String weatherprovince;
	
	/**
	 * Held as a string even though it is an id.
	 */
	private String weathercityid;
	
	private String searchTipsInCity;
	
	/**
	 * An int read with the integer getter; its values are not interpreted here.
	 */
	private int supermarket;
	
	/**
	 * In degrees: the parser divides the first integer of "latlong" by 1,000,000. It stays 0.0
	 * when no usable pair was present.
	 */
	private double latitude;
	
	/**
	 * The second integer of "latlong" divided by 1,000,000, for example 114250000 becomes 114.25.
	 */
	private double longitude;
	
	/**
	 * The parser always sets a list, empty for leaves, but a directly constructed item holds null
	 * until set.
	 */
	private List<WCRegionItem> children;

	public boolean isEnableunexpand() {
		return enableunexpand;
	}

	public void setEnableunexpand(boolean enableunexpand) {
		this.enableunexpand = enableunexpand;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getShowname() {
		return showname;
	}

	public void setShowname(String showname) {
		this.showname = showname;
	}

	public String getTotalname() {
		return totalname;
	}

	public void setTotalname(String totalname) {
		this.totalname = totalname;
	}

	public String getWeathername() {
		return weathername;
	}

	public void setWeathername(String weathername) {
		this.weathername = weathername;
	}

	public String getWeatherprovince() {
		return weatherprovince;
	}

	public void setWeatherprovince(String weatherprovince) {
		this.weatherprovince = weatherprovince;
	}

	public String getWeathercityid() {
		return weathercityid;
	}

	public void setWeathercityid(String weathercityid) {
		this.weathercityid = weathercityid;
	}

	public String getSearchTipsInCity() {
		return searchTipsInCity;
	}

	public void setSearchTipsInCity(String searchTipsInCity) {
		this.searchTipsInCity = searchTipsInCity;
	}
	
	public int getSupermarket() {
		return supermarket;
	}

	public void setSupermarket(int supermarket) {
		this.supermarket = supermarket;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public List<WCRegionItem> getChildren() {
		return children;
	}

	public void setChildren(List<WCRegionItem> children) {
		this.children = children;
	}
	
	/**
	 * Set by the parser only on items read from a parent's children array; items that no parser
	 * call read as a child keep the default 0.
	 */
	public int parentIddJustForAndroid;
	
	/**
	 * Like parentIddJustForAndroid, this is set only for items read as children and stays null
	 * otherwise.
	 */
	public String parentShownameJustForAndroid;
}
