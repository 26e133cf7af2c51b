/*
 * Tests the two report pages of the user screen, chargers on tab 1 and consumption on tab 2, which
 * share BaseConsumptionFragment. A page asks DBUpdateService for data with a started-service
 * intent that carries its from and to times. It learns of the result from a local broadcast whose
 * action swaps "update" for "show". runService runs the real service on that intent, while done
 * sends the broadcast straight away over rows the test inserted. Results show in the page's
 * switcher: child 3 for totals and child 2 for the list after the toggler.
 */
package com.vg.tipcharge.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.DBUpdateService;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.provider.TipContentProvider;
import com.vg.tipcharge.ui.UserActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

/** The consumption and charger report pages: period, list, details, totals and the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * Kept so the charger test can take the screen back through pause, stop and restart.
	 */
	private ActivityController<UserActivity> screen;
	private UserActivity activity;
	private BaseConsumptionFragment page;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager keeps its receivers in a static instance; nulling it keeps an
		// earlier test's activity from hearing this test's broadcasts.
		Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		// AsyncTasks then run on the calling thread, so database loads finish before the next
		// line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the framework reads Robolectric's clock (e.g. DateUtils.isToday), the app the real one
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Robolectric.setupContentProvider(TipContentProvider.class, "com.vg.tipcharge.provider");
		AppServer.reset();
		// the add-charger page next to the consumption page binds the location service
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class),
				Robolectric.buildService(LocationService.class).create().get().onBind(null));
		LoginSession.clearInstance();
		// A ticket valid for 3600 seconds, unlike the zero validity used by login() below.
		LoginSession.getInstance().setLogin("anna", "pw", 42, "t", 3600);
	}

	/** Opens the user screen on a report tab (1 chargers, 2 consumption) and returns its page. */
	private BaseConsumptionFragment open(int tab) {
		// Built without extras, so the screen opens on its default tab and the click below
		// switches to the wanted one.
		screen = Robolectric.buildActivity(UserActivity.class).setup();
		activity = screen.get();
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabView)).getChildAt(0)).getChildAt(tab).performClick();
		idle();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
		// how the tab's page is found.
		page = (BaseConsumptionFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
		return page;
	}

	private View view(int id) {
		return page.getView().findViewById(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's last service request; earlier ones (and the other page's) are dropped. */
	private Intent lastServiceIntent() {
		Intent last = null;
		// Drains every started service; each later match overwrites an earlier one, so only the
		// newest request with this page's action remains, or null if none.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			last = page.buildServiceIntent(activity).getAction().equals(i.getAction()) ? i : last;
		}
		return last;
	}

	/** Logs in as the dashboard's auto-login does (ticket already expired, so the first fetch logs in). */
	private static void login(String user, String password, long dbId) {
		// The password is passed as its MD5 digest.
		LoginSession.getInstance().setLogin(user, AppUtils.md5(password), dbId, "", 0);
	}

	/** Opens the page and steps back to the seed's sessions (May/June 2024). */
	private BaseConsumptionFragment openAt2024(int tab) {
		open(tab);
		// Each previous click moves the period back by one interval, so the loop stops at the
		// first period that starts at or before this time.
		while (page.fromTime > 1714557600000L) {
			view(R.id.previous).performClick();
		}
		return page;
	}

	/** Runs DBUpdateService on the page's last request, as the system would on its worker thread. */
	private void runService() throws Exception {
		Intent request = lastServiceIntent();
		DBUpdateService service = Robolectric.buildService(DBUpdateService.class, request).create().get();
		// onHandleIntent is protected, so it is called through reflection, on the test thread
		// instead of a worker.
		Method handle = DBUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, request);
		// Runs what the service's result posted to the main looper, such as its broadcast and the
		// UI updates.
		idle();
	}

	/** Answers the page's last service request as DBUpdateService does once it has fetched. */
	private void done() {
		Intent request = lastServiceIntent();
		// from and to are copied from the request, so the reply names the same period the page
		// asked for.
		Intent done = new Intent(request.getAction().replace("update", "show")).putExtra("param.consumption.show", 16)
				.putExtra("from", request.getLongExtra("from", 0)).putExtra("to", request.getLongExtra("to", 0));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(done);
		idle();
	}

	private TextView text(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	/** The texts of a view's visible TextViews, in order, joined by "|". */
	private static String texts(View v) {
		// A hidden or gone view adds nothing, children included.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return "|" + ((TextView) v).getText();
		}
		StringBuilder sb = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup yields an empty string.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void previousAndNextStepBothEndsByTheIntervalAndNextStopsAtToday() {
		open(2);
		// Selects the week interval; since it ends at today, next starts disabled.
		view(R.id.week).performClick();
		long from = page.fromTime, to = page.toTime;
		assertEquals(to, lastServiceIntent().getLongExtra("to", 0));
		assertFalse(view(R.id.next).isEnabled());

		view(R.id.previous).performClick();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from);
		// Both ends must move back exactly one calendar week.
		c.add(Calendar.WEEK_OF_YEAR, -1);
		assertEquals(c.getTimeInMillis(), page.fromTime);
		c.setTimeInMillis(to);
		c.add(Calendar.WEEK_OF_YEAR, -1);
		assertEquals(c.getTimeInMillis(), lastServiceIntent().getLongExtra("to", 0));
		assertTrue(view(R.id.next).isEnabled());

		view(R.id.next).performClick();
		// Next brings back the original end and disables itself again at today.
		assertEquals(to, lastServiceIntent().getLongExtra("to", 0));
		assertFalse(view(R.id.next).isEnabled());
	}

	/**
	 * Inserts one usage row for user 42, the id of the session in setUp. Start times are in
	 * seconds: 10 kWh over 1800 seconds, so each row adds 30 min and 10 kWh to the totals.
	 */
	private static void usage(long start, double cost, String currency) {
		ContentValues v = new ContentValues();
		v.put("charger_id", 7L);
		v.put("socket_id", 1L);
		v.put("kwh", 10.0);
		v.put("start_time", start);
		v.put("stop_time", start + 1800);
		v.put("cost", cost);
		v.put("currency", currency);
		v.put("profile", "fast");
		v.put("timestamp", start);
		v.put("user_id", 42L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(TipContentProvider.USAGE_REPORTS_URI, v);
	}

	@Test
	public void totalsShowOneCostLinePerCurrencyAndDropExtraLinesForTheNextPeriod() {
		long now = System.currentTimeMillis() / 1000;
		usage(now - 86400, 3.0, "EUR");
		usage(now - 2 * 86400, 4.5, "EUR");
		usage(now - 3 * 86400, 20.0, "DKK");
		// A row 400 days back is outside the default period and shows up only after one step back.
		usage(now - 400 * 86400, 1.0, "EUR");
		open(2);
		done();
		assertEquals(3, page.switcher.getDisplayedChild());
		// The three recent rows add up to 1 h 30 min and 30 kWh; costs are summed per currency,
		// 3.00 + 4.50 = 7.50 EUR and 20.00 DKK, one line each.
		assertEquals("|Charging time|1 h 30 min|Energy|30.00 kWh|Average rating|Consumption cost|20.00 DKK|7.50 EUR",
				texts(page.totalTable));

		view(R.id.previous).performClick();
		done();
		// Only the old EUR row remains, so the DKK line must be removed rather than left with old
		// text.
		assertEquals("|Charging time|30 min|Energy|10.00 kWh|Average rating|Consumption cost|1.00 EUR", texts(page.totalTable));
	}

	@Test
	public void rejectedLoginShowsTheErrorLogsOutAndClosesTheScreen() throws Exception {
		// A zero validity makes the first fetch log in with these credentials, and the server
		// refuses them.
		LoginSession.getInstance().setLogin("nobody", "wrong", 42, "t", 0);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0);
		// Auto-login is switched on so the test can check that the failure switches it off.
		prefs.edit().putBoolean("login_auto", true).putString("login_name", "nobody").commit();
		open(1);
		runService();
		assertEquals(activity.getString(R.string.fragment_charger_conn_error), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("login_auto", true));
		assertFalse(LoginSession.getInstance().isLoggedIn());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void consumptionReportListsSessionsNewestFirstWithDetailsAndTotals() throws Exception {
		login("anna", "anna123", 101);
		openAt2024(2);
		runService();
		assertEquals(3, page.switcher.getDisplayedChild());
		// rated sessions 4 and 5 average 4.5, rounded half up
		assertEquals("|Charging time|8 h|Energy|56.70 kWh|Average rating|Consumption cost|140.00 DKK", texts(page.totalTable));
		// The total rating image carries the rounded average, 5, as its drawable level.
		assertEquals(5, ((ImageView) page.totalTable.findViewById(R.id.ratingTotal)).getDrawable().getLevel());

		view(R.id.toggler).performClick();
		assertEquals(2, page.switcher.getDisplayedChild());
		ExpandableListView list = page.dataList;
		assertEquals(4, list.getCount());
		// An expanded group's rows exist as views only after a layout pass, so the list is laid
		// out tall enough to hold them.
		list.expandGroup(0);
		idle();
		list.layout(0, 0, 480, 2000);
		// Rows are read by position after the expand: 0 is the expanded group, 1 its detail view
		// and 2 the row after it.
		assertEquals("15.00", text(list.getChildAt(0), R.id.kwhText).getText().toString());
		assertEquals("45.00 DKK", text(list.getChildAt(0), R.id.costText).getText().toString());
		assertEquals("Kalvebod Fast", text(list.getChildAt(1), R.id.nameText).getText().toString());
		assertEquals("Kalvebod Brygge 5,\n1560 Copenhagen, Denmark", text(list.getChildAt(1), R.id.addressText).getText().toString());
		assertEquals("fast", text(list.getChildAt(1), R.id.profileText).getText().toString());
		assertEquals("8.20", text(list.getChildAt(2), R.id.kwhText).getText().toString());

		view(R.id.next).performClick();
		runService();
		assertEquals(1, page.switcher.getDisplayedChild());
	}

	@Test
	public void chargerReportListsTheUsersChargersWithSocketsAndTotals() throws Exception {
		login("bo", "bo123", 102);
		openAt2024(1);
		runService();
		assertEquals(3, page.switcher.getDisplayedChild());
		assertEquals("|Charging time|8 h|Energy|78.60 kWh|Total cost|230.30 DKK", texts(page.totalTable));

		view(R.id.toggler).performClick();
		ExpandableListView list = page.dataList;
		// Group 1 is a charger with sockets 1 and 2: 22.50 + 45.10 = 67.60 kWh and 67.50 + 135.30
		// = 202.80 DKK in its Total row.
		list.expandGroup(1);
		idle();
		list.layout(0, 0, 480, 2000);
		assertEquals("|City Hall Square|CPH-1001|Kalvebod Fast|CPH-2001|Kalvebod Brygge 5,\n1560 Copenhagen, Denmark"
				+ "|Socket no.|kWh|Cost|1|22.50|67.50 DKK|2|45.10|135.30 DKK|Total:|67.60|202.80 DKK", texts(list));

		// back on the screen after another one: the page reloads and still hears the service
		screen.pause().stop().restart().start().resume();
		runService();
		// After the restart, the page has fetched again and still shows the list it was toggled
		// to.
		assertEquals(2, page.switcher.getDisplayedChild());
	}
}
