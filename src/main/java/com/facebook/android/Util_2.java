/*
 * Turns a Graph answer into JSON and raises an answer that carries an error object as
 * FacebookError. Callers therefore handle errors apart from normal data.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util_2
{
	/**
	 * Gives the answer as a JSON object. An answer that carries an error object throws
	 * FacebookError with that error's message; text that is not JSON throws JSONException.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError
	{
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
		{
			// An error object that has no message string throws JSONException here instead of
			// FacebookError.
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
