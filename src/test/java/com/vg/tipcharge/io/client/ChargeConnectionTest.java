/*
 * Checks that ChargeConnection reports failures to its ChargeListener as error codes. The three
 * sources are StationServer, a raw ServerSocket that resets after the first read, and a closed
 * port. Callbacks come on other threads, so they are put in a blocking queue and read with a 10 s
 * poll.
 */
package com.vg.tipcharge.io.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StationServer;

/** Errors reach the listener on Netty's I/O threads: an error frame from the station, a reset or refused connection. */
@RunWith(RobolectricTestRunner.class)
public class ChargeConnectionTest {
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private ChargeConnection connection;

	private void connect(int port) {
		connection = new ChargeConnection("127.0.0.1", new TimeoutTimer(ProtocolConstants.timeoutMillis),
				new ChargeListener() {
			@Override public void onConnected() {
				heard.add("connected");
				// Starting a charge on connect sends the request whose error reply the first test
				// waits for.
				connection.startCharge("999999", "1");
			}
			@Override public void onError(int code) {
				heard.add("error " + code);
			}
			@Override public void onCharged(String post, String plug, int status) {}
			@Override public void onProgress(int status) {}
		});
		// port is set between construction and connect, so the test can point the connection at
		// any local port.
		connection.port = port;
		connection.connect();
	}

	@AfterClass
	public static void stopStation() throws Exception {
		StationServer.stop();
	}

	@Test
	public void unknownPostIsReportedAsError() throws Exception {
		StationServer.start();
		connect(StationServer.PORT);
		assertEquals("connected", heard.poll(10, SECONDS));
		assertEquals("error 404", heard.poll(10, SECONDS));
		connection.close();
	}

	@Test
	public void resetConnectionIsReportedAsError() throws Exception {
		try (ServerSocket station = new ServerSocket(0)) {
			connect(station.getLocalPort());
			Socket socket = station.accept();
			socket.getInputStream().read(new byte[20]); // the login
			// A linger of zero makes close abort the connection rather than end it normally.
			socket.setSoLinger(true, 0);
			socket.close(); // resets the connection
		}
		assertEquals("error -1", heard.poll(10, SECONDS));
	}

	@Test
	public void refusedConnectionIsReportedAsError() throws Exception {
		// Binding to port 0 and closing again gives a free port with nothing listening, so the
		// connect is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		connect(free.getLocalPort());
		assertEquals("error -1", heard.poll(10, SECONDS));
	}
}
