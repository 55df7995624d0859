/*
 * Stand-in for the Facebook SDK of the old com.facebook.android form, which no registry serves,
 * and whose sign-in service can't be reached here. It signs in at the Graph server (see
 * graph.GraphServer) with the app id and permissions, keeps the token that it is given, and sends
 * each request there over HTTP. It starts no activity.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Facebook
{
	public static final String TOKEN = "access_token";
	/**
	 * This stub sends plain HTTP, where the SDK's Graph base address uses HTTPS.
	 */
	private static final String GRAPH_URL = "http://graph.facebook.com/";
	private static final String BOUNDARY = "graph-stand-in-part-boundary";

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void setAppId(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		authorize(activity, permissions, -1, listener);
	}

	/**
	 * Signs in off the main thread, then calls the listener on the main thread: onComplete with
	 * the token, onFacebookError when the server refuses, onError when it can't be reached.
	 */
	public void authorize(final Activity activity, final String[] permissions, int activityCode,
			final DialogListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Runnable result;
				try
				{
					Bundle params = new Bundle();
					params.putString("client_id", mAppId);
					params.putStringArray("scope", permissions);
					JSONObject answer = Util_2.parseJson(request("oauth/access_token", params, "POST"));
					mAccessToken = answer.getString(TOKEN);
					mAccessExpires = System.currentTimeMillis() + 1000L * answer.getLong("expires_in");
					final Bundle values = new Bundle();
					values.putString(TOKEN, mAccessToken);
					result = () -> listener.onComplete(values);
				}
				catch (final FacebookError e)
				{
					result = () -> listener.onFacebookError(e);
				}
				catch (final Exception e)
				{
					result = () -> listener.onError(new DialogError(e.getMessage()));
				}
				activity.runOnUiThread(result);
			}
		}.start();
	}

	/** The stand-in starts no activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	/** Ends the session at the server and forgets the token. */
	public void logout(Context context) throws IOException
	{
		// The SDK's logout also clears cookies, calls auth.expireSession and returns the server's
		// answer. This stub posts to logout and returns nothing.
		request("logout", new Bundle(), "POST");
		mAccessToken = null;
		mAccessExpires = 0;
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}

	/**
	 * Sends one request to the Graph server and returns the answer's body, an error's too. The
	 * token is added when the parameters lack one. GET parameters go in the query, POST ones as a
	 * form, or as multipart where a value is a byte array; a String[] is joined with commas.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException
	{
		Bundle params = new Bundle(parameters);
		// The SDK puts format=json into the caller's bundle and adds the token only while the
		// session is valid. This stub adds no format, works on a copy, and adds the token whenever
		// one is held and none was given, even after expiry.
		if (mAccessToken != null && !params.containsKey(TOKEN))
		{
			params.putString(TOKEN, mAccessToken);
		}
		// Both bodies are built; the form goes unless a value is a byte array.
		StringBuilder form = new StringBuilder();
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		boolean binary = false;
		for (String key : params.keySet())
		{
			Object value = params.get(key);
			binary |= value instanceof byte[];
			byte[] bytes = value instanceof byte[] ? (byte[]) value : (value instanceof String[]
					? String.join(",", (String[]) value) : String.valueOf(value)).getBytes(StandardCharsets.UTF_8);
			multipart.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
					+ (value instanceof byte[] ? "; filename=\"" + key + "\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			multipart.write(bytes);
			multipart.write("\r\n".getBytes(StandardCharsets.UTF_8));
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(new String(bytes, StandardCharsets.UTF_8), "UTF-8"));
		}
		multipart.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

		boolean get = "GET".equals(httpMethod);
		HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH_URL + graphPath + (get ? "?" + form : "")).openConnection();
		if (!get)
		{
			connection.setRequestMethod(httpMethod);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", binary ? "multipart/form-data; boundary=" + BOUNDARY
					: "application/x-www-form-urlencoded");
			connection.getOutputStream().write(binary ? multipart.toByteArray() : form.toString().getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
