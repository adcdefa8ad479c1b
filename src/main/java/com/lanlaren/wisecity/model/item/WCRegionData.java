package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * Region list payload: its version ("rv") and the flattened region items ("its").
 * Filled by WCRegionDataParser.
 */
public class WCRegionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WCRegionItem> items;
	private String version;

	public List<WCRegionItem> getItems() {
		return items;
	}

	public void setItems(List<WCRegionItem> items) {
		this.items = items;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
