/*
 * Stand-in for the Facebook SDK's error of the old com.facebook.android form, which no registry
 * serves: a failure that Facebook reported, with its message.
 */
package com.facebook.android;

/**
 * Unlike the SDK's class, this keeps only the message, with no error type or code.
 */
public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
