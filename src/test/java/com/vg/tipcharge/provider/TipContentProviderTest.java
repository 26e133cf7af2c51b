/*
 * Registers TipContentProvider under its authority and works on it through the application's
 * ContentResolver. setUp inserts one user with id 42 and one charger with id 7, and every usage
 * report refers to both. That lets USAGE_REPORTS_FULL_URI return the charger's name beside the
 * report's fields. The tests check that join, that repeated inserts replace rows rather than add
 * them, and what deleting CONTENT_URI clears.
 */
package com.vg.tipcharge.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stores usage reports through the provider and reads them back as the report screens do. */
@RunWith(RobolectricTestRunner.class)
public class TipContentProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(TipContentProvider.class, "com.vg.tipcharge.provider");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues user = new ContentValues();
		user.put("user_id", 42L);
		user.put("user_name", "anna");
		resolver.insert(TipContentProvider.USERS_URI, user);
		resolver.insert(TipContentProvider.CHARGERS_URI, charger("Harbour"));
	}

	/**
	 * Every charger built here has id 7, so inserts differ only by name.
	 */
	private static ContentValues charger(String name) {
		ContentValues v = new ContentValues();
		v.put("charger_id", 7L);
		v.put("charger_code", "C7");
		v.put("name", name);
		v.put("address", "Quay 1");
		return v;
	}

	/**
	 * A report for charger 7 and user 42; stop_time is start plus 3600 and timestamp repeats
	 * start.
	 */
	private static ContentValues report(long start, double kwh) {
		ContentValues v = new ContentValues();
		v.put("charger_id", 7L);
		v.put("socket_id", 1L);
		v.put("kwh", kwh);
		v.put("start_time", start);
		v.put("stop_time", start + 3600);
		v.put("profile", "fast");
		v.put("cost", 2.5);
		v.put("currency", "EUR");
		v.put("timestamp", start);
		v.put("user_id", 42L);
		return v;
	}

	@Test
	public void storesUsageReportAndReadsItBackJoinedWithItsCharger() {
		resolver.insert(TipContentProvider.USAGE_REPORTS_URI, report(1000, 11.5));
		Cursor c = resolver.query(TipContentProvider.USAGE_REPORTS_FULL_URI,
				new String[] {"name", "kwh", "start_time"}, "user_id = 42", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Harbour", c.getString(0));
		assertEquals(11.5, c.getDouble(1), 0.001);
		assertEquals(1000, c.getLong(2));
		c.close();
	}

	@Test
	public void sameSessionTwiceReplacesTheRowAndChargerIsUpdatedById() {
		resolver.insert(TipContentProvider.USAGE_REPORTS_URI, report(1000, 11.5));
		// Same fields as the first report apart from kwh; the count of 1 below shows the second
		// insert replaced the first.
		resolver.insert(TipContentProvider.USAGE_REPORTS_URI, report(1000, 12.0));
		// A charger with an existing id updates that row's name instead of adding a second
		// charger, and the join shows the new name.
		resolver.insert(TipContentProvider.CHARGERS_URI, charger("Harbour North"));
		Cursor c = resolver.query(TipContentProvider.USAGE_REPORTS_FULL_URI,
				new String[] {"name", "kwh"}, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Harbour North", c.getString(0));
		assertEquals(12.0, c.getDouble(1), 0.001);
		c.close();
	}

	@Test
	public void clearingTheRootUriEmptiesReportsAndChargersButKeepsUsers() {
		resolver.insert(TipContentProvider.USAGE_REPORTS_URI, report(1000, 11.5));
		// Deleting the root URI clears reports and chargers but leaves the user inserted in setUp.
		resolver.delete(TipContentProvider.CONTENT_URI, null, null);
		assertEquals(0, count(TipContentProvider.USAGE_REPORTS_URI));
		assertEquals(0, count(TipContentProvider.CHARGERS_URI));
		assertEquals(1, count(TipContentProvider.USERS_URI));
	}

	/**
	 * Counts every row behind one URI with no projection or selection, and closes the cursor
	 * before returning.
	 */
	private int count(android.net.Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
