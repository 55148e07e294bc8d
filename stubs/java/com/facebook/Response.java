// Stand-in for the Facebook Android SDK 3.x Response (a sign-in service): the reply to a Graph request.
package com.facebook;

import org.json.JSONObject;

import com.facebook.model.GraphObject;

public class Response {

	private final JSONObject json;
	private final FacebookException error;

	Response(JSONObject json, FacebookException error) {
		this.json = json;
		this.error = error;
	}

	/** Null when the request failed. */
	public final GraphObject getGraphObject() {
		if (json == null)
			return null;
		return new GraphObject() {
			public Object getProperty(String propertyName) {
				return json.isNull(propertyName) ? null : json.opt(propertyName);
			}

			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + json + ", error: " + (error == null ? null : error.getMessage()) + "}";
	}
}
