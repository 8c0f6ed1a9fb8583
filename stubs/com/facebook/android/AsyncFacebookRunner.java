package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Facebook SDK's Graph requests: each request is answered on a background thread
 * from an in-memory Graph (path to JSON body, filled by tests). A path the Graph lacks reaches the
 * listener as a FacebookError; a POST is recorded under its path.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	public static final Map<String, String> GRAPH = new ConcurrentHashMap<String, String>();
	public static final Map<String, Bundle> POSTS = new ConcurrentHashMap<String, Bundle>();

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if ("POST".equals(httpMethod)) {
					POSTS.put(graphPath, parameters);
					listener.onComplete("true", state);
				} else {
					String body = GRAPH.get(graphPath);
					if (body == null) {
						listener.onFacebookError(new FacebookError("Unknown path: " + graphPath), state);
					} else {
						listener.onComplete(body, state);
					}
				}
			}
		}).start();
	}
}
