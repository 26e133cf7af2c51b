// Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer holds: the members the
// app calls, handing the requests to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient).
// Plain http only: the android.jar under Robolectric holds old org.apache.http.conn.ssl classes
// that break HttpClient 4.5's TLS socket factory, and every host the app reaches here is local.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/** An HTTP client that can ask for gzip replies and unpack them. */
public final class AndroidHttpClient {

	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent) {
		client = HttpClientBuilder.create().setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	/** A new client; a null user agent leaves HttpClient's own. */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/** Asks the server for a gzip-compressed reply. */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * The entity's content, unpacked when it is still marked gzip (HttpClient 4.5 usually unpacks
	 * it itself and drops the mark).
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			in = new GZIPInputStream(in);
		}
		return in;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
