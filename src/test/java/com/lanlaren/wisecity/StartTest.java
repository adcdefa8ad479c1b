/*
 * Drives the app's start in Robolectric. It sets up the test server and HTTP service, creates the
 * splash screen, then advances the main looper three seconds so the splash can start its next
 * screen. It checks that the started intent targets MainTabActivity and uses that intent to build
 * the tab screen. Each tab icon is then tapped in turn, and the test checks the pager page, every
 * icon's selection and the fragment class shown, then takes a screenshot.
 */
package com.lanlaren.wisecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.lanlaren.wisecity.activity.base.SplashActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's Application, then the launcher SplashActivity, followed to
 * MainTabActivity; each tab icon shows its tab. Prints each screen and writes its screenshot
 * under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/**
	 * Parallel with TAB_FRAGMENTS: index i holds the icon for pager page i and the simple class
	 * name of the fragment that page must show.
	 */
	private static final int[] TAB_ICONS = { R.id.main_tab_imagetag_0, R.id.main_tab_imagetag_1,
			R.id.main_tab_imagetag_2, R.id.main_tab_imagetag_3 };
	private static final String[] TAB_FRAGMENTS = { "MainTabHomeActivity", "MainTabSupermarketActivity",
			"ForumHomeActivity", "MainTabMyActivity" };

	@Test
	public void splashLeadsToTheFourTabs() throws Exception {
		AppTestSupport.server();
		AppTestSupport.bindHttpService();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		System.out.println("screen: " + splash.getClass().getSimpleName());
		AppTestSupport.screenshot(splash, "0-splash");

		// Without these three seconds of simulated time, no next activity is recorded and
		// next.getComponent() fails with a null pointer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, next).setup();
		MainTabActivity main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_tab_viewpager);
		for (int tab = TAB_ICONS.length - 1; tab >= 0; tab--) {
			main.findViewById(TAB_ICONS[tab]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tab, pager.getCurrentItem());
			for (int other = 0; other < TAB_ICONS.length; other++) {
				// Exactly one icon, the tapped one, must be selected; every other icon must not
				// be.
				assertEquals(other == tab, ((ImageView) main.findViewById(TAB_ICONS[other])).isSelected());
			}
			// FragmentPagerAdapter tags each page fragment "android:switcher:<pager
			// id>:<position>", which is how the page for this tab is found.
			String shown = main.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.main_tab_viewpager + ":" + tab).getClass().getSimpleName();
			assertEquals(TAB_FRAGMENTS[tab], shown);
			System.out.println("screen: MainTabActivity / " + shown);
			AppTestSupport.screenshot(main, (tab + 1) + "-" + shown);
		}
		assertTrue(((ImageView) main.findViewById(R.id.main_tab_imagetag_0)).isSelected());
	}
}
