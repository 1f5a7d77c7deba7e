/*
 * Holds one static HttpClient, built when the class loads, over a thread-safe connection manager
 * so concurrent sender threads can share it. execute hands each request to that client and returns
 * its response. The caller must consume the entity so the connection returns to the pool.
 */
package com.calvotor.sdk.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs the SDK's requests on one HttpClient, shared by the threads that send them.
 */
public final class SGHttpUtil {
	private static final HttpClient client = createClient();

	private static HttpClient createClient() {
		HttpParams params = new BasicHttpParams();
		// Both values are in ms. A connect that does not complete, or a read that waits 30 s
		// without data, fails with an IOException.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		SchemeRegistry registry = new SchemeRegistry();
		// Only http on port 80 and https on port 443 are registered, so a URL with any other
		// scheme cannot be executed.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}
}
