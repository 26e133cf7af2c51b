/*
 * Drives the charging screen end to end against a station server started once for the whole class.
 * The activity is launched with a charger name, and the service intent it starts is built and run
 * by hand. The test then waits on two things: the app's "msg" log and the lines the station server
 * records in its heard list. The await helper alternates short sleeps with main-looper idling,
 * because the station answers on other threads.
 */
package com.vg.tipcharge.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.ChargingService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.StationServer;

/** The charging screen starts the charging service, which charges through the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargeControlActivityTest {

	@BeforeClass
	public static void startStation() throws Exception {
		StationServer.start();
	}

	@AfterClass
	public static void stopStation() throws Exception {
		StationServer.stop();
	}

	/** Idles the main looper, where onProgress/onCharged are posted, until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, so a condition gets roughly ten seconds before the final
		// assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("msg").stream().anyMatch(item -> item.msg.equals(message));
	}

	@Test
	public void chargesOnThePostThroughTheStation() throws Exception {
		ChargeControlActivity activity = Robolectric.buildActivity(ChargeControlActivity.class,
				new Intent().putExtra("charger", "Harbour")).setup().get();
		assertEquals("Harbour", ((TextView) activity.findViewById(R.id.chName)).getText().toString());
		// Robolectric records started services but does not run them, so the intent the screen
		// sent is taken from the queue and used to build the service directly.
		Intent started = shadowOf(activity).getNextStartedService();
		ServiceController<ChargingService> service = Robolectric.buildService(ChargingService.class, started).create();

		await(() -> logged("status updated - post: 100001   plug: 1111   status: 1"));
		assertTrue(logged("you've got status: 1"));
		// Once the station has heard the push acknowledgement, the guest login and the charge
		// command for post 100001, plug 1111 are checked as already recorded.
		await(() -> StationServer.heard.contains("push ack"));
		assertTrue(StationServer.heard.contains("login guest"));
		assertTrue(StationServer.heard.contains("charge 100001 1111"));

		// Moves the main looper's clock forward 240 seconds so that delayed tasks due in that span
		// run; the station is then expected to hear a ping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
		await(() -> StationServer.heard.contains("ping"));
		// Clearing the recorded lines first means the later wait can only match a "closed" that
		// follows destroying the service.
		StationServer.heard.clear();
		service.destroy();
		await(() -> StationServer.heard.contains("closed"));
	}
}
