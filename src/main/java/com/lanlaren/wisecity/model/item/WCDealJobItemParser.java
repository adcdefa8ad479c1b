/*
 * Parses a job deal: the general deal parser fills the shared fields into a new WCDealJobItem,
 * then the job-specific fields are added. Only kind is read as an int; salary, totalNumber and the
 * remaining job fields are kept as strings.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCDealJobItemParser {

	public static WCDealJobItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCDealJobItem item = null;

		if (jsonObj == null) {
			
			item = null;
		}else {
			
			WCDealJobItem newItem = new WCDealJobItem();
			
			// The cast is valid because the general parser returns the same object it received.
			item = (WCDealJobItem) WCDealItemParser.parseItem(jsonObj, newItem);

			item.setKind(WCBaseParser.getIntWithDefault(jsonObj, "kind"));
			item.setJobTitle(WCBaseParser.getStringWithDefault(jsonObj, "jobTitle"));
			item.setCompany(WCBaseParser.getStringWithDefault(jsonObj, "company"));
			item.setSalary(WCBaseParser.getStringWithDefault(jsonObj, "salary"));
			item.setTotalNumber(WCBaseParser.getStringWithDefault(jsonObj, "totalNumber"));
			item.setJobAddress(WCBaseParser.getStringWithDefault(jsonObj, "jobAddress"));
			item.setEducation(WCBaseParser.getStringWithDefault(jsonObj, "education"));
			item.setExperience(WCBaseParser.getStringWithDefault(jsonObj, "experience"));
		}
		
		return item;
	}
}
