package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the charge-station server (it commands no real posts): a plain TCP server on 127.0.0.1:8672 speaking
 * the app's frame protocol (int16 command, int32 id, uint16 body length, body; strings from the server are uint8
 * length, bytes, 0). It acknowledges logins and pings; a charge start on a known post is acknowledged with a status
 * byte telling how many plugs of that post now charge, then the station pushes that plug's status (1 = charging);
 * a charge start on an unknown post gets an error frame (code 404).
 */
public final class StationServer implements Runnable {
	public static final int PORT = 8672;
	private static final List<String> POSTS = Arrays.asList("100001", "100002", "100003");
	/** What the clients sent, one entry a frame: "login guest", "charge 100001 1111", "ping", "push ack"; "closed" when one went away. */
	public static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/** Plugs charging, by post. */
	private static final Map<String, Set<String>> charging = new ConcurrentHashMap<>();
	private static ServerSocket server;
	private final Socket socket;

	private StationServer(Socket socket) {
		this.socket = socket;
	}

	/** Starts the server unless it runs already; waits up to a minute while another process holds the port. */
	public static synchronized void start() throws IOException, InterruptedException {
		for (int i = 0; server == null; i++) {
			try {
				final ServerSocket listening = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
				server = listening;
				daemon(() -> {
					try {
						while (true) {
							daemon(new StationServer(listening.accept()));
						}
					} catch (IOException closed) {
						// stop() closed the socket
					}
				});
			} catch (BindException e) {
				if (i == 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Frees the port; connections already open carry on. */
	public static synchronized void stop() throws IOException {
		if (server != null) {
			server.close();
			server = null;
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "station");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			int pushId = -1;
			while (true) {
				int command = in.readShort();
				int id = in.readInt();
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				String[] text = new String(body, StandardCharsets.US_ASCII).split("\0");
				if (command == 2) {
					heard.add("login " + text[0]);
					send(s, 0, id);
				} else if (command == 1025) {
					heard.add("charge " + text[0] + " " + text[1]);
					if (!POSTS.contains(text[0])) {
						send(s, 1, id, (short) 404, "unknown post");
						continue;
					}
					Set<String> plugs = charging.computeIfAbsent(text[0], post -> ConcurrentHashMap.newKeySet());
					plugs.add(text[1]);
					send(s, 0, id, (byte) plugs.size());
					pushId = 20000 + id;
					send(s, -32000, pushId, text[0], text[1], (byte) 1);
				} else if (command == 0 && id == pushId) {
					heard.add("push ack");
				} else {
					heard.add(command == 0 ? "ping" : "command " + command);
					send(s, 0, id);
				}
			}
		} catch (IOException closed) {
			heard.add("closed"); // the client went away
		}
	}

	/** Writes one frame in one write: a Short field as int16, a Byte as byte, a String as uint8 length, ASCII, 0. */
	private static void send(Socket s, int command, int id, Object... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Object field : fields) {
			if (field instanceof String) {
				byte[] text = ((String) field).getBytes(StandardCharsets.US_ASCII);
				out.writeByte(text.length);
				out.write(text);
				out.writeByte(0);
			} else if (field instanceof Short) {
				out.writeShort((Short) field);
			} else {
				out.writeByte((Byte) field);
			}
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(frame);
		header.writeShort(command);
		header.writeInt(id);
		header.writeShort(body.size());
		body.writeTo(frame);
		s.getOutputStream().write(frame.toByteArray());
	}
}
