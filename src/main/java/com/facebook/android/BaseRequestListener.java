/*
 * Every failure callback ends that request's handling with a stack trace on standard error.
 * Nothing is retried or passed on to other code, so a subclass that must react to a failure
 * overrides the matching method.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A request listener whose failure callbacks print the failure, so that a listener need only
 * write onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener
{
	public void onFacebookError(FacebookError e)
	{
		e.printStackTrace();
	}

	public void onFileNotFoundException(FileNotFoundException e)
	{
		e.printStackTrace();
	}

	public void onIOException(IOException e)
	{
		e.printStackTrace();
	}

	public void onMalformedURLException(MalformedURLException e)
	{
		e.printStackTrace();
	}
}
