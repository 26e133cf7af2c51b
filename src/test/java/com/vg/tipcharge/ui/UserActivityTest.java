/*
 * Drives the user screen under Robolectric. With a logged-in session, it checks that the five tabs
 * and the page pager select each other in both directions. It also checks that the menu opens the
 * explanation screen and logs out. Without a session, the screen finishes at once. Shared state is
 * reset through Jobs in setUp before each test.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.LoginSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
	/**
	 * One intent for the test instance; the first test adds its starting tab extra to it before
	 * building the screen.
	 */
	private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);

	@Before
	public void setUp() {
		Jobs.fresh();
		Jobs.locationService();
	}

	@Test
	public void tabsAndPagerStayInStepFromTheAddChargerPage() {
		Jobs.loggedIn("anna", "anna123");
		// A starting_tab extra of 2 lands the pager on item 3, as the asserts below show, so the
		// extra and the pager index are different numbers.
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent.putExtra("starting_tab", 2)).setup().get();
		Jobs.idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabView)).getChildAt(0);
		assertEquals(5, tabs.getChildCount());
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(3).isSelected());
		assertTrue(activity.findViewById(R.id.featuresToggler).isShown());

		// Clicking a tab must move the pager, and setting the pager below must move the tab
		// selection back.
		tabs.getChildAt(4).performClick();
		Jobs.idle();
		assertEquals(4, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(4).isSelected() && !tabs.getChildAt(3).isSelected());
		pager.setCurrentItem(1);
		Jobs.idle();
		assertTrue(tabs.getChildAt(1).isSelected());

		shadowOf(activity).clickMenuItem(R.id.explanation);
		assertEquals(ExplanationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Logout both finishes the screen and clears the shared login session.
		shadowOf(activity).clickMenuItem(R.id.logout);
		assertTrue(activity.isFinishing());
		assertFalse(LoginSession.getInstance().isLoggedIn());
	}

	@Test
	public void closesWhenLoggedOut() {
		// No login was set up here, so the screen finishes during setup.
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
	}
}
