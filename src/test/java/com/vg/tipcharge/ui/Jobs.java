package com.vg.tipcharge.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.vg.tipcharge.io.DataCache;
import com.vg.tipcharge.io.LocationService;
import com.vg.tipcharge.io.LoginSession;
import com.vg.tipcharge.io.SettingsSyncService;
import com.vg.tipcharge.io.TipChargeApi;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** Test helper: a fresh app server and app state, and waiting for background work. */
final class Jobs {
	private Jobs() {
	}

	/** Seeds the app server again and drops the session and cached data of an earlier test. */
	static void fresh() {
		AppServer.reset();
		LoginSession.clearInstance();
		DataCache.clearInstance();
	}

	/** Logs in through the app's API, as the dashboard's background login does. */
	static void loggedIn(String name, String password) {
		TipChargeApi.login(RuntimeEnvironment.getApplication(), name, com.vg.tipcharge.io.AppUtils.md5(password));
	}

	/** Lets screens bind the location service (Robolectric binds only services it is told of). */
	static LocationService locationService() {
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
		return service;
	}

	/** Runs the settings requests the screens started, each on the service's worker as on a device. */
	static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(SettingsSyncService.class.getName())) {
				Robolectric.buildService(SettingsSyncService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
