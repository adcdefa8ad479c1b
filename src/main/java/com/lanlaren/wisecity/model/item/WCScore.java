/*
 * Performs the daily check-in request and applies the reply to the shared WCUser record. On
 * success it updates check-in time, day count and score, saves the user locally and returns the
 * points earned today. Any failure returns -1.
 */
package com.lanlaren.wisecity.model.item;

import android.os.Bundle;

import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class WCScore {
	
	/**
	 * @return todayScore
	 */
	public int doCheckIn(){
		// -1 is the result for an I/O error, a timeout, a malformed reply, a non-zero state or
		// missing data.
		int todayScore = -1;
		try {
			Bundle params = new Bundle();
			// Posts with no parameters and waits on the calling thread for doPost to return or
			// throw.
			String jsonStrResult = HttpConnectionUtils.doPost("checkin/checkInApi", params);
			JSONObject jsonObj = new JSONObject(jsonStrResult);
			if(jsonObj != null && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")){
				JSONObject jsonData = jsonObj.getJSONObject("data");
				// The user is updated and saved before todayScore is read. A reply missing only
				// todayScore therefore still changes the user, yet returns -1.
				WCUser.user().getItem().setLastCheckInTime(jsonData.getString("lastCheckInTime"));
				WCUser.user().getItem().setCheckInDays(jsonData.getInt("checkInDays"));
				WCUser.user().getItem().setScore(jsonData.getInt("userScore"));
				WCUser.user().saveToLocalForce();
				todayScore = jsonData.getInt("todayScore");
			}
			
		} catch (IOException e) {
			;
		} catch (TimeoutException e) {
			;
		} catch (JSONException e) {
			;
		}
		return todayScore;
	}

}
