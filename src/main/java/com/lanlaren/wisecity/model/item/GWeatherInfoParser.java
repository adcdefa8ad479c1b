/*
 * Builds the current-conditions GWeatherInfo from the weather object of the weather response, one
 * WCBaseParser call per key: ints for idd, temperatures and images, strings for the rest.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class GWeatherInfoParser {

	/**
	 * Null input returns null; a JSONException from a helper is not caught here and reaches
	 * GWeather.parseJson, which then returns -1 after this parse fails.
	 */
	public static GWeatherInfo parseItem(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return null;
		}
		GWeatherInfo item = new GWeatherInfo();
		item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
		item.setTemp(WCBaseParser.getIntWithDefault(jsonObj, "temp"));
		item.setWind_direction(WCBaseParser.getStringWithDefault(jsonObj, "wind_direction"));
		item.setWind_strength(WCBaseParser.getStringWithDefault(jsonObj, "wind_strength"));
		item.setHumidity(WCBaseParser.getStringWithDefault(jsonObj, "humidity"));
		item.setPublish_time(WCBaseParser.getStringWithDefault(jsonObj, "publish_time"));
		item.setTemperature1(WCBaseParser.getIntWithDefault(jsonObj, "temperature1"));
		item.setTemperature2(WCBaseParser.getIntWithDefault(jsonObj, "temperature2"));
		item.setWeather(WCBaseParser.getStringWithDefault(jsonObj, "weather"));
		item.setImg1(WCBaseParser.getIntWithDefault(jsonObj, "img1"));
		item.setImg2(WCBaseParser.getIntWithDefault(jsonObj, "img2"));
		item.setSunrise1(WCBaseParser.getStringWithDefault(jsonObj, "sunrise1"));
		item.setSunset1(WCBaseParser.getStringWithDefault(jsonObj, "sunset1"));
		item.setSunrise2(WCBaseParser.getStringWithDefault(jsonObj, "sunrise2"));
		item.setSunset2(WCBaseParser.getStringWithDefault(jsonObj, "sunset2"));
		item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
		return item;
	}

}
