package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for Android's AndroidHttpClient, which neither android-all 15 nor a served jar holds:
 * a DefaultHttpClient with the given user agent.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
