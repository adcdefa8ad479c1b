package com.lanlaren.wisecity.model.item;

import org.json.JSONObject;

/**
 * Lenient getters. A missing key, a JSON null or an unconvertible value yields the default instead
 * of throwing. jsonObj must not be null, because isNull is called on it directly.
 */
public class WCBaseParser {
	
	/**
	 * Fetch boolean value, on error will return 'false'
	 * 
	 * @param jsonObj
	 * @param key
	 * @return boolean
	 */
	public static boolean getBooleanWithDefault(JSONObject jsonObj, String key) {

		return getBooleanWithDefault(jsonObj, key, false);
	}

	/**
	 * Fetch boolean value.
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defValue
	 * @return boolean
	 */
	public static boolean getBooleanWithDefault(JSONObject jsonObj, String key,
			boolean defValue) {

		// The value is read as an int. For example, 1 or 5 gives true, while 0 or -1 gives false.
		// A failed conversion returns defValue.
		boolean result = defValue;

		if (!jsonObj.isNull(key)) {
			try {
				if (jsonObj.getInt(key) > 0) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = defValue;
			}
		}

		return result;
	}

	/**
	 * Fetch int value, on error will return 0
	 * 
	 * @param jsonObj
	 * @param key
	 * @return int
	 */
	public static int getIntWithDefault(JSONObject jsonObj, String key) {

		return getIntWithDefault(jsonObj, key, 0);
	}

	/**
	 * Fetch int value.
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defValue
	 * @return int
	 */
	public static int getIntWithDefault(JSONObject jsonObj, String key,
			int defValue) {

		int result = defValue;

		if (!jsonObj.isNull(key)) {
			try {
				// getInt truncates fractional numbers, so 7.9 gives 7.
				result = jsonObj.getInt(key);
			} catch (Exception e) {
				result = defValue;
			}
		}

		return result;
	}

	/**
	 * Fetch double value, on error will return 0
	 * 
	 * @param jsonObj
	 * @param key
	 * @return double
	 */
	public static double getDoubleWithDefault(JSONObject jsonObj, String key) {

		return getDoubleWithDefault(jsonObj, key, 0);
	}

	/**
	 * Fetch double value.
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defValue
	 * @return double
	 */
	public static double getDoubleWithDefault(JSONObject jsonObj, String key,
			double defValue) {

		double result = defValue;

		if (!jsonObj.isNull(key)) {
			try {
				result = jsonObj.getDouble(key);
			} catch (Exception e) {
				result = defValue;
			}
		}

		return result;
	}

	/**
	 * Fetch string, on error will return empty string.
	 * 
	 * @param jsonObj
	 * @param key
	 * @return String
	 */
	public static String getStringWithDefault(JSONObject jsonObj, String key) {

		return getStringWithDefault(jsonObj, key, "");
	}

	/**
	 * Fetch string value and trim it.
	 * 
	 * @param jsonObj
	 * @param key
	 * @param defValue
	 * @return String
	 */
	public static String getStringWithDefault(JSONObject jsonObj, String key,
			String defValue) {

		String result = defValue;

		if (!jsonObj.isNull(key)) {
			try {
				// The fetched text is trimmed, so "  abc " becomes "abc". A defValue is returned
				// as given, untrimmed.
				result = jsonObj.getString(key).trim();
			} catch (Exception e) {
				result = defValue;
			}
		}

		return result;
	}
}
