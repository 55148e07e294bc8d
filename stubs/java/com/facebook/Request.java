// Stand-in for the Facebook Android SDK 3.x Request (a sign-in service): a Graph request; "me" answers with the signed-in account's fields.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	private Bundle parameters = new Bundle();
	private Session session;
	private String graphPath;
	private Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request() {
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public final void setSession(Session session) {
		this.session = session;
	}

	public final void setGraphPath(String graphPath) {
		this.graphPath = graphPath;
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	/** The callback gets the response on the main thread after the caller returns. */
	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(execute());
			}
		});
	}

	/** With a "fields" parameter, only the fields named in it (comma-separated) are answered. */
	private Response execute() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookException("The session is not open."));
		if (!"me".equals(graphPath))
			return new Response(null, new FacebookException("Unknown path: " + graphPath));
		String fields = parameters.getString("fields");
		if (fields == null)
			return new Response(session.account, null);
		JSONObject me = new JSONObject();
		try {
			for (String field : fields.split(",")) {
				field = field.trim();
				if (session.account.has(field))
					me.put(field, session.account.get(field));
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookException(e.getMessage()));
		}
		return new Response(me, null);
	}
}
