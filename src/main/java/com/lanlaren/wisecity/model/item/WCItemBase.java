/*
 * Serializable base with protected JSON readers that return a default when a key is missing, is
 * JSON null, or cannot be read as the wanted type; the two-argument overloads use 0 and "".
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

import org.json.JSONObject;

public class WCItemBase implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int getIntWithDefault(JSONObject jsonObj,String key){

		return getIntWithDefault(jsonObj, key, 0);
	}

	protected int getIntWithDefault(JSONObject jsonObj,String key,int defValue){

		int result = defValue;

		// jsonObj must be non-null. isNull covers a missing key and an explicit null; getInt
		// accepts numbers and numeric strings, so "12" gives 12, while other text throws and the
		// default stays.
		if(!jsonObj.isNull(key)){

			try {
				
				result = jsonObj.getInt(key);
			} catch (Exception e) {
				
				result = defValue;
			}
		}

		return result;
	}

	protected String getStringWithDefault(JSONObject jsonObj,String key){

		return getStringWithDefault(jsonObj, key, "");
	}

	protected String getStringWithDefault(JSONObject jsonObj,String key,String defValue){

		String result = defValue;

		if(!jsonObj.isNull(key)){

			try {
				
				// Trims the value, so " abc " gives "abc" and an all-space value gives ""; if
				// getString throws, the default is returned instead.
				result = jsonObj.getString(key).trim();
			} catch (Exception e) {
				
				result = defValue;
			}
		}

		return result;	
	}
}
