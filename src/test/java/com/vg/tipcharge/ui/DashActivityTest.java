/*
 * Checks the dashboard under Robolectric with native graphics, so the background view really draws
 * pixels. It checks three things: that buttons and menu items start the expected activities, that
 * a remembered account logs in automatically or is wiped when rejected, and that the animated
 * background renders and stops. Each test resets server and session state, registers a location
 * service binding, and reads the same "login_prefs" preferences the app writes. autoLogin seeds
 * those preferences, opens the screen, and waits for either login outcome. BitmapHolder plays the
 * surface, counting posted frames so the render thread's progress and stopping can be observed.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Button;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.AppUtils;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.ui.elems.DashBgView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AppServer;

/** The dashboard: its buttons and menu, the background login and the animated background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashActivityTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppServer.ensureStarted();
		// Drops the session and cached data of an earlier test, so each test starts logged out
		// with seeded server data.
		Jobs.fresh();
		// Without a registered binder, the screen's bind to LocationService would never connect
		// under Robolectric.
		Jobs.locationService();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0);
	}

	private DashActivity click(DashActivity dash, int id) {
		dash.findViewById(id).performClick();
		return dash;
	}

	/**
	 * Each call consumes one entry from the shadow's started-activity queue, so it must follow
	 * each click in order.
	 */
	private static String started(DashActivity dash) {
		return shadowOf(dash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void buttonsAndMenuOpenEachScreen() {
		DashActivity dash = Robolectric.setupActivity(DashActivity.class);
		assertEquals(TipMapActivity.class.getName(), started(click(dash, R.id.dashMap)));
		assertEquals(ChargeControlActivity.class.getName(), started(click(dash, R.id.dashEnergy)));
		assertEquals(PanoramaActivity.class.getName(), started(click(dash, R.id.dashPanorama)));
		assertEquals(LoginActivity.class.getName(), started(click(dash, R.id.dashUser)));
		// Add-charger does not open its screen directly: it sends the after-login action with the
		// real target, UserActivity on tab 2, wrapped as an extra.
		Intent addCharger = shadowOf(click(dash, R.id.dashAddCharger)).getNextStartedActivity();
		assertEquals("com.vg.tipcharge.action.launch.activity.after.login", addCharger.getAction());
		Intent after = addCharger.getParcelableExtra("activity_intent");
		assertEquals(UserActivity.class.getName(), after.getComponent().getClassName());
		assertEquals(2, after.getIntExtra("starting_tab", 0));
		Intent chooser = shadowOf(click(dash, R.id.dashShare)).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(dash.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		dash.onOptionsItemSelected(new RoboMenuItem(R.id.explanation));
		assertEquals(ExplanationActivity.class.getName(), started(dash));
		dash.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		assertEquals(AboutActivity.class.getName(), started(dash));
		dash.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		assertEquals(TipPreferenceActivity.class.getName(), started(dash));
		// The logout item's state is only set by onPrepareOptionsMenu, so both menu callbacks run
		// on a RoboMenu; with no login the item is disabled.
		RoboMenu menu = new RoboMenu(dash);
		dash.onCreateOptionsMenu(menu);
		dash.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.logout).isEnabled());
	}

	private DashActivity autoLogin(String password) throws Exception {
		prefs.edit().putBoolean("login_auto", true).putString("login_name", "anna")
				.putString("login_pass", AppUtils.md5(password)).putLong("login_user_id", 101).commit();
		DashActivity dash = Robolectric.setupActivity(DashActivity.class);
		// The wait ends on either outcome: a non-empty ticket means success, while login_auto
		// turned false means rejection (an unset flag defaults to true, so it counts as still
		// pending).
		Jobs.until(() -> {
			String ticket = LoginSession.getInstance().getTicket();
			return !prefs.getBoolean("login_auto", true) || (ticket != null && !ticket.isEmpty());
		});
		return dash;
	}

	@Test
	public void rememberedAccountLogsInInTheBackground() throws Exception {
		DashActivity dash = autoLogin("anna123");
		assertTrue(LoginSession.getInstance().isLoggedIn());
		Button user = dash.findViewById(R.id.dashUser);
		assertEquals(dash.getString(R.string.dash_user), user.getText().toString());
		assertEquals(UserActivity.class.getName(), started(click(dash, R.id.dashUser)));
		RoboMenu menu = new RoboMenu(dash);
		dash.onCreateOptionsMenu(menu);
		dash.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.logout).isEnabled());
		// Logging out turns the user button's label back to the login text and switches automatic
		// login off.
		dash.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
		assertEquals(dash.getString(R.string.dash_login), user.getText().toString());
		assertFalse(prefs.getBoolean("login_auto", true));
	}

	@Test
	public void rejectedRememberedLoginIsForgotten() throws Exception {
		DashActivity dash = autoLogin("wrong");
		assertFalse(LoginSession.getInstance().isLoggedIn());
		// A rejected login overwrites the stored name with an empty string and the user id with -1
		// instead of removing the keys.
		assertEquals("", prefs.getString("login_name", null));
		assertEquals(-1, prefs.getLong("login_user_id", 0));
		Button user = dash.findViewById(R.id.dashUser);
		assertEquals(dash.getString(R.string.dash_login), user.getText().toString());
		assertEquals(LoginActivity.class.getName(), started(click(dash, R.id.dashUser)));
	}

	@Test
	public void backgroundPaintsSkyAndMovingCloudsUntilPaused() throws Exception {
		ActivityController<DashActivity> controller = Robolectric.buildActivity(DashActivity.class).setup();
		DashBgView view = controller.get().findViewById(R.id.dashBackground);
		// The render thread draws into this 200 by 300 bitmap through BitmapHolder, which replaces
		// a real surface.
		BitmapHolder holder = new BitmapHolder(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, 200, 300);
		// More than 20 frames guarantees that both the tenth and twentieth copies have been taken.
		Jobs.until(() -> holder.frames > 20);
		// Pixel (100, 5) sits at the top centre of the bitmap, where the sky colour is expected.
		assertEquals(view.getResources().getColor(R.color.blue_sky), holder.tenth.getPixel(100, 5));
		assertFalse("the clouds move", holder.tenth.sameAs(holder.twentieth));

		controller.pause();
		// The first sleep lets a frame already in progress finish; the frame count must then stay
		// unchanged across the next 200 ms.
		Thread.sleep(100);
		int paused = holder.frames;
		Thread.sleep(200);
		assertEquals(paused, holder.frames);
		view.surfaceDestroyed(holder);
		// Destroying the surface must end the render thread entirely, not just pause its drawing.
		assertFalse(view.getRenderThread().isAlive());
	}

	/** The host's surface for the render thread: a bitmap; frames 10 and 20 are kept. */
	private static final class BitmapHolder implements SurfaceHolder {
		private final Bitmap bitmap;
		/**
		 * volatile because the render thread increments the count while the test thread reads it.
		 */
		volatile int frames;
		Bitmap tenth, twentieth;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override public void unlockCanvasAndPost(Canvas canvas) {
			// The same bitmap is reused for every frame, so frames 10 and 20 are kept as copies
			// taken right after posting.
			if (++frames == 10) tenth = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			if (frames == 20) twentieth = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		/**
		 * Every lock returns a new Canvas over the same bitmap, so each frame paints over the
		 * last.
		 */
		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void addCallback(Callback callback) {}
		@Override public void removeCallback(Callback callback) {}
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) {}
		@Override public void setFixedSize(int width, int height) {}
		@Override public void setSizeFromLayout() {}
		@Override public void setFormat(int format) {}
		@Override public void setKeepScreenOn(boolean screenOn) {}
		@Override public Surface getSurface() { return null; }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	}
}
