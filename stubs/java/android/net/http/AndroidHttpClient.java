// Stand-in for android.net.http.AndroidHttpClient (left the Android SDK at API 23): hands each request on to Apache httpclient 4.5, plain http only.
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final String userAgent;

	private AndroidHttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	/** Makes no connection: each execute uses a client of its own. */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/**
	 * Only "http" is registered: the framework classes under org.apache.http.conn.ssl are older
	 * than httpclient 4.5's and its TLS socket factory cannot load beside them.
	 */
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
		CloseableHttpClient client = HttpClients.custom()
				.setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build()))
				.build();
		try {
			return client.execute(request, responseHandler);
		} finally {
			client.close();
		}
	}
}
