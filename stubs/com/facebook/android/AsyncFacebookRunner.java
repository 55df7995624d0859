/*
 * Stand-in for the Facebook SDK's request runner of the old com.facebook.android form, which no
 * registry serves: each request runs on a thread of its own and its answer goes to the listener.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner
{
	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb)
	{
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener)
	{
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener)
	{
		request(graphPath, parameters, "GET", listener);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					listener.onComplete(fb.request(graphPath, parameters, httpMethod));
				}
				catch (FileNotFoundException e)
				{
					listener.onFileNotFoundException(e);
				}
				catch (MalformedURLException e)
				{
					listener.onMalformedURLException(e);
				}
				catch (IOException e)
				{
					listener.onIOException(e);
				}
			}
		}.start();
	}

	public interface RequestListener
	{
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}
}
