/*
 * Robolectric tests that call DBUpdateService.onHandleIntent on a created service, then idle the
 * main looper so local broadcasts reach a receiver that collects action.consumption.show intents.
 * Stored rows are read back from the content provider, ordered by start time and limited to the
 * logged-in user. One test checks that a wider second update adds only sessions outside the span
 * already stored. The other covers charger reports and the 21 message sent when no one is logged
 * in.
 */
package com.vg.tipcharge.io;

import static android.os.Looper.getMainLooper;
import static com.vg.tipcharge.io.AppUtils.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.vg.tipcharge.provider.TipContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** Consumption and charger reports fetched into the content provider by DBUpdateService, as the report screens start it. */
@RunWith(RobolectricTestRunner.class)
public class DBUpdateServiceTest {
	static final long MAY_1 = 1714521600000L, MAY_31 = 1717199999000L, JUNE_30 = 1719791999000L;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = ctx.getContentResolver();
	private final List<Intent> shown = new ArrayList<Intent>();
	private DBUpdateService service;

	@Before
	public void setUp() {
		AppServer.reset();
		LoginSession.clearInstance();
		// create() runs onCreate. Calling onHandleIntent directly then keeps the fetch on the test
		// thread, so the rows are stored when update returns.
		service = Robolectric.buildService(DBUpdateService.class).create().get();
		// The receiver only records intents. shown is a new list for each test instance.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(intent);
			}
		}, new IntentFilter("action.consumption.show"));
	}

	/**
	 * Sends one update request with from and to extras. Idling the main looper delivers the
	 * broadcasts the service posted, so they are in shown before the caller checks it.
	 */
	private void update(String action, long from, long to) {
		service.onHandleIntent(new Intent(action).putExtra("from", from).putExtra("to", to));
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Returns the start times of the current user's rows at uri in ascending order.
	 * AppUtils.getUserIdQuery supplies the selection that limits the rows to that user.
	 */
	private List<Long> starts(Uri uri) {
		Cursor c = resolver.query(uri, new String[] { "start_time" }, AppUtils.getUserIdQuery(), null, "start_time");
		List<Long> starts = new ArrayList<Long>();
		while (c.moveToNext()) {
			starts.add(c.getLong(0));
		}
		c.close();
		return starts;
	}

	@Test
	public void storesTheUsersSessionsThenFetchesOnlyTheGapsAroundTheStoredOnes() {
		assertEquals(1, TipChargeApi.login(ctx, "anna", md5("anna123")));
		update("action.consumption.update", MAY_1, MAY_31);
		// anna's two sessions and one of her sub-user carl
		assertEquals("[1714557600, 1714730400, 1714903200]", starts(TipContentProvider.USAGE_REPORTS_URI).toString());
		Cursor c = resolver.query(TipContentProvider.USAGE_REPORTS_FULL_URI, new String[] { "name", "kwh" },
				"start_time = 1714557600", null, null);
		c.moveToFirst();
		assertEquals("Kalvebod Fast", c.getString(0));
		assertEquals(22.5, c.getDouble(1), 0.001);
		c.close();
		// A single update produces two broadcasts. The test checks only the second one: its show
		// value and that it has no msg extra.
		assertEquals(2, shown.size());
		assertEquals(16, shown.get(1).getIntExtra("param.consumption.show", 0));
		assertFalse(shown.get(1).hasExtra("param.consumption.msg"));

		// a session inside the stored span is not fetched again; the June one after it is
		resolver.delete(TipContentProvider.USAGE_REPORTS_URI, "start_time = 1714730400", null);
		update("action.consumption.update", MAY_1, JUNE_30);
		// The deleted middle session stays missing, which shows the stored span was not fetched
		// again. The later session is appended after the kept rows.
		assertEquals("[1714557600, 1714903200, 1717236000]", starts(TipContentProvider.USAGE_REPORTS_URI).toString());
	}

	@Test
	public void storesTheHistoryOfTheUsersChargersAndReports21WithoutLogin() {
		assertEquals(1, TipChargeApi.login(ctx, "bo", md5("bo123")));
		update("action.chreports.update", MAY_1, JUNE_30);
		// sessions of any driver at bo's stations 2001 (three) and 1001 (one, a single object)
		assertEquals("[1714557600, 1714730400, 1715076000, 1717236000]", starts(TipContentProvider.CHARGER_REPORTS_URI).toString());

		// With the session cleared, the next update runs without a login. The code 21 is read from
		// the msg extra of the last broadcast.
		LoginSession.clearInstance();
		update("action.consumption.update", MAY_1, JUNE_30);
		assertEquals(21, shown.get(shown.size() - 1).getIntExtra("param.consumption.msg", 0));
	}
}
