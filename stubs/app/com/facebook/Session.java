// Stand-in for the Facebook SDK 3 Session (a sign-in service, not rebuilt here). With no Facebook
// to ask, opening a session makes it OPENED with an access token made on this device.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public static class Builder {
		public Builder(Context context) { }

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) { }

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	// This stand-in keeps no session in the instance state.
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Ignores allowLoginUI and always opens, where the SDK can return null when no cached token
	 * exists and login UI is not allowed.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * Opens at once and calls back before returning, where the SDK goes through a login step and
	 * calls back later.
	 */
	public void openForRead(OpenRequest openRequest) {
		accessToken = UUID.randomUUID().toString();
		state = SessionState.OPENED;
		if (openRequest.callback != null)
			openRequest.callback.call(this, state, null);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
