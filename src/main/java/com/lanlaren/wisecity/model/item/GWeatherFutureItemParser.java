/*
 * Turns one element of the forecast's future array into a GWeatherFutureItem, copying each JSON
 * key into the setter of the same name through WCBaseParser's int or string helpers.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class GWeatherFutureItemParser {

	/**
	 * Null input returns null; a JSONException from a helper is not caught here, so
	 * GWeather.parseJson abandons the whole refresh. The temp1, temp2, img1 and img2 read here
	 * feed GWeather's parallel lists and its max and min.
	 */
	public static GWeatherFutureItem parseItem(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return null;
		}
		GWeatherFutureItem item = new GWeatherFutureItem();
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setWeatherId(WCBaseParser.getIntWithDefault(jsonObj, "weatherId"));
		item.setPosition(WCBaseParser.getIntWithDefault(jsonObj, "position"));
		item.setLunar(WCBaseParser.getStringWithDefault(jsonObj, "lunar"));
		item.setDay(WCBaseParser.getStringWithDefault(jsonObj, "day"));
		item.setWeek(WCBaseParser.getStringWithDefault(jsonObj, "week"));
		item.setImg1(WCBaseParser.getIntWithDefault(jsonObj, "img1"));
		item.setImg2(WCBaseParser.getIntWithDefault(jsonObj, "img2"));
		item.setWeather1(WCBaseParser.getStringWithDefault(jsonObj, "weather1"));
		item.setWeather2(WCBaseParser.getStringWithDefault(jsonObj, "weather2"));
		item.setTemp1(WCBaseParser.getIntWithDefault(jsonObj, "temp1"));
		item.setTemp2(WCBaseParser.getIntWithDefault(jsonObj, "temp2"));
		item.setWind_direction1(WCBaseParser.getStringWithDefault(jsonObj, "wind_direction1"));
		item.setWind_direction2(WCBaseParser.getStringWithDefault(jsonObj, "wind_direction2"));
		item.setWind_strength1(WCBaseParser.getStringWithDefault(jsonObj, "wind_strength1"));
		item.setWind_strength2(WCBaseParser.getStringWithDefault(jsonObj, "wind_strength2"));
		return item;
	}

}
