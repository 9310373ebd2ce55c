package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play services client, signed in to Play Games: connect() signs in and
 * reports onConnected on the main thread; disconnect() signs out. Submitted scores and unlocked
 * achievements are kept and printed ("play-games: ..."). failConnection lets a test report a
 * failed connection.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient();
		}

		/**
		 * Ignores the API, unlike Play services, which adds it to the client.
		 */
		public Builder addApi(String api) {
			return this;
		}

		/**
		 * Ignores the scope, where the real builder requests it at sign-in.
		 */
		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	public final Map<String, Long> scores = new LinkedHashMap<String, Long>();
	public final Set<String> unlocked = new LinkedHashSet<String>();
	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean connected;

	static void print(String line) {
		System.out.println("play-games: " + line);
	}

	/**
	 * Always succeeds, posting onConnected with a null hint to the main thread, where the real
	 * client may fail and tell the failed listeners instead.
	 */
	public void connect() {
		print("connect");
		main.post(new Runnable() {
			public void run() {
				connected = true;
				print("signed in");
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
		print("disconnect");
	}

	public boolean isConnected() {
		return connected;
	}

	public void registerConnectionCallbacks(ConnectionCallbacks c) {
		if (!callbacks.contains(c)) callbacks.add(c);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		if (!failedListeners.contains(listener)) failedListeners.add(listener);
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
		callbacks.remove(c);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		failedListeners.remove(listener);
	}

	/** Reports a failed connection to the listeners, as Play services would. */
	public void failConnection(ConnectionResult result) {
		connected = false;
		for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) l.onConnectionFailed(result);
	}
}
