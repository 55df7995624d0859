/*
 * Stand-in for the Facebook SDK's sign-in failure of the old com.facebook.android form, which no
 * registry serves: Facebook could not be reached, with the reason.
 */
package com.facebook.android;

public class DialogError extends Exception
{
	/**
	 * The SDK's DialogError also takes an error code and a failing URL; this stub keeps only the
	 * message.
	 */
	public DialogError(String message)
	{
		super(message);
	}
}
