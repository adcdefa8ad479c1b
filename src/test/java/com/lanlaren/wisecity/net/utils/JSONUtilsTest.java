/*
 * Checks how JSONUtils.isValidate treats a reply's state: 0 and 4 return the parsed reply, while 3
 * and 2 return null. Only state 2 also sends the kBroadcast_LoginExpired broadcast, counted from
 * Robolectric's record of the application's broadcasts.
 */
package com.lanlaren.wisecity.net.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanlaren.wisecity.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/**
	 * The count covers every broadcast sent so far in the test, so it is 0 after state 3 and 1
	 * after the single state 2 reply.
	 */
	private static long loginExpiredBroadcasts(Application app) {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter((Intent i) -> "kBroadcast_LoginExpired".equals(i.getAction())).count();
	}

	@Test
	public void statesZeroAndFourPassThreeAndTwoFailAndTwoSignalsLoginExpired() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The whole reply object comes back, not just its data, so "data" is read from it.
		assertEquals(7, JSONUtils.isValidate(app, "{\"state\":0,\"data\":7}").getInt("data"));
		assertEquals(4, JSONUtils.isValidate(app, "{\"state\":4}").getInt("state"));
		assertNull(JSONUtils.isValidate(app, "{\"state\":3}"));
		assertEquals(0, loginExpiredBroadcasts(app));

		assertNull(JSONUtils.isValidate(app, "{\"state\":2}"));
		assertEquals(1, loginExpiredBroadcasts(app));
	}
}
