// Stand-in for the Facebook Android SDK 3.x GraphObject (a sign-in service): the fields of a Graph reply.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	/** The field's value, or null when the reply lacks it or holds null. */
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();
}
