/*
 * Prints one pass of the object's main path as console output. After each step it prints the
 * events fired since the last print, so the output shows the order in which they came. The server
 * is stopped in finally, even when a step throws.
 */
package Extensions;

import static Extensions.CRunFacebookX.*;

import Runtime.MMFRuntime;

import graph.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, and no more: starts the Graph stand-in, creates the object in the runtime's
 * activity, logs in, reads the friends and posts a message, printing each event that fires.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/**
	 * Labels indexed by condition code: entry i names the event whose code is i, so this order
	 * must follow the object's condition numbering.
	 */
	private static final String[] CONDITIONS = {"Login OK", "Logout", "Permission OK", "Permission refused",
			"User login", "Friends read", "Message posted", "Link posted", "Image posted", "Video posted", "Error"};

	private Host host;
	/**
	 * How many fired events have been printed so far; print resumes from here, so each event is
	 * printed once.
	 */
	private int printed = 0;

	/** Runs the action, waits for its event, and prints each event that fired since the last. */
	private void run(int action, int event, Object... params) throws InterruptedException
	{
		host.action(action, params);
		// The await result is ignored. If the event does not come within the time limit, whatever
		// did fire is still printed.
		host.await(event, 1);
		print();
	}

	private void print()
	{
		while (printed < host.fired.size())
		{
			System.out.println("event: " + CONDITIONS[host.fired.get(printed++)]);
		}
	}

	@Test
	public void run() throws Exception
	{
		GraphServer server = Host.server(Host.account());
		try
		{
			Robolectric.buildActivity(MMFRuntime.class).setup();
			host = new Host(Host.APP_ID);
			host.logIn();
			print();
			System.out.println("picture shown: " + host.showsPicture());
			System.out.println("user: " + host.expression(EXPUSERNAME) + " (" + host.expression(EXPUSERFIRSTNAME) + " "
					+ host.expression(EXPUSERLASTNAME) + ", id " + host.expression(EXPUSERID) + ", "
					+ host.expression(EXPUSEREMAIL) + ", " + host.expression(EXPUSERLOCATION) + ")");
			run(ACTREADFRIENDS, CNDREADF);
			// The friend count is read as a string and parsed again on every pass of the loop.
			for (int i = 0; i < Integer.parseInt(host.expression(EXPGETFRIENDQTY)); i++)
			{
				System.out.println("friend " + i + ": " + host.expression(EXPGETFRIENDNAME, i) + " (id "
						+ host.expression(EXPGETFRIENDID, i) + ")");
			}
			run(ACTPOSTMESSAGE, CNDPOSTM, "Hello from the game", "", "", "", "", "");
		}
		finally
		{
			server.stop();
		}
	}
}
