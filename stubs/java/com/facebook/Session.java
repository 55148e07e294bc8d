// Stand-in for the Facebook Android SDK 3.x Session (a sign-in service): the account is the Java system property "loocl.facebook.account" (the Graph "me" fields as a JSON object); with none set, a login ends as cancelled.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	static final String ACCOUNT_PROPERTY = "loocl.facebook.account";

	private static Session activeSession;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private StatusCallback callback;

	/** The signed-in account's Graph "me" fields, set once the session is open. */
	JSONObject account;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		StatusCallback callback;
		SessionLoginBehavior loginBehavior;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/**
	 * The login runs on the main thread after the caller returns, as a login screen would. An
	 * opened session holds the "public_profile" permission; more are granted through
	 * requestNewReadPermissions.
	 */
	public final void openForRead(OpenRequest request) {
		callback = request.callback;
		state = SessionState.OPENING;
		handler.post(new Runnable() {
			public void run() {
				String json = System.getProperty(ACCOUNT_PROPERTY, "");
				if (json.equals("")) {
					changeState(SessionState.CLOSED_LOGIN_FAILED,
							new FacebookOperationCanceledException("Log in was cancelled."));
					return;
				}
				try {
					account = new JSONObject(json);
				} catch (JSONException e) {
					changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException(e.getMessage()));
					return;
				}
				permissions.add("public_profile");
				changeState(SessionState.OPENED, null);
			}
		});
	}

	/** Grants the permissions asked for, then calls the session's callback again. */
	public final void requestNewReadPermissions(final NewPermissionsRequest request) {
		handler.post(new Runnable() {
			public void run() {
				for (String permission : request.permissions) {
					if (!permissions.contains(permission))
						permissions.add(permission);
				}
				changeState(SessionState.OPENED_TOKEN_UPDATED, null);
			}
		});
	}

	/** No login screen is started here, so no activity result belongs to the session. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		callback.call(this, newState, exception);
	}
}
