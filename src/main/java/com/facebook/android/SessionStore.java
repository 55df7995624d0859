/*
 * Persists a Facebook object's token and expiry, and separately a user name, in one private
 * preferences file. save and restore move the session between the object and storage. clear drops
 * only the session keys, so the name survives it. Every write goes through commit, which writes
 * synchronously before the call returns.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook session (its token and expiry) and the user's name in the app's
 * SharedPreferences, so that they outlast the object and the run.
 */
public class SessionStore
{
	/**
	 * Name of the preferences file that all methods share; changing it loses whatever earlier runs
	 * stored.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String NAME = "user_name";

	public static void save(Facebook session, Context context)
	{
		preferences(context).edit().putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires()).commit();
	}

	/** Puts the stored session back on the Facebook object; isSessionValid tells if it holds. */
	public static void restore(Facebook session, Context context)
	{
		SharedPreferences preferences = preferences(context);
		// A missing token reads as null, which makes isSessionValid false.
		session.setAccessToken(preferences.getString(TOKEN, null));
		// A missing expiry reads as 0, which isSessionValid treats as never expiring; only a token
		// is then needed for the session to count as valid.
		session.setAccessExpires(preferences.getLong(EXPIRES, 0));
	}

	public static void clear(Context context)
	{
		// The user name is left in place, so getName still returns it after a clear.
		preferences(context).edit().remove(TOKEN).remove(EXPIRES).commit();
	}

	public static void saveName(String name, Context context)
	{
		preferences(context).edit().putString(NAME, name).commit();
	}

	public static String getName(Context context)
	{
		return preferences(context).getString(NAME, null);
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
