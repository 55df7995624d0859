/*
 * Robolectric tests that drive CRunFacebookX through Host against a GraphServer built fresh for
 * each test. They check the events fired, the expression values, the requests the server records
 * and the state of the picture view. start builds the server, then the runtime activity, then the
 * Host, because creating the object adds its view to that activity. stop shuts the server so the
 * next test can start its own. Each test issues actions and then pumps frames with await or until:
 * the object's work finishes on other threads, and its events only reach fired during a frame.
 */
package Extensions;

import static Extensions.CRunFacebookX.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Runtime.MMFRuntime;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import graph.GraphServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives CRunFacebookX as its host does, against the Graph stand-in: one test a job, then its error paths. */
@RunWith(RobolectricTestRunner.class)
public class CRunFacebookXTest
{
	/**
	 * Some tests replace this mid-test with a fresh or altered server; stop always stops whichever
	 * one is current.
	 */
	private GraphServer server;
	private Host host;

	@Before
	public void start() throws Exception
	{
		// The order matters: the object's view goes into MMFRuntime.inst, which is only set once
		// the activity's onCreate has run.
		server = Host.server(Host.account());
		Robolectric.buildActivity(MMFRuntime.class).setup();
		host = new Host(Host.APP_ID);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/**
	 * The object's view, cast because the object shows its picture in an ImageView.
	 */
	private ImageView picture()
	{
		return (ImageView) host.object.view;
	}

	private boolean showsPlaceholder()
	{
		// True while the view shows the drawable built from the blank-user resource, that is,
		// before the user's picture arrives or in place of it.
		return shadowOf(picture().getDrawable()).getCreatedFromResId() == MMFRuntime.inst.getResourceID("drawable/picture_blank_user");
	}

	@Test
	public void createShowsThePlaceholderAndRestoresAStoredSession() throws Exception
	{
		// One frame lets the object place its view. The expected 100 and 80 are the width and
		// height that Host writes into the object's stored data.
		host.frame();
		assertTrue(showsPlaceholder());
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) picture().getLayoutParams();
		assertEquals(100, place.width);
		assertEquals(80, place.height);
		assertEquals(Host.APP_ID, host.expression(EXPAPPID));
		// Creating an object when no session is stored fires no event.
		assertTrue(host.fired.isEmpty());

		host.logIn();
		// After a sign-in, a new object with the same app id fires Login OK and gets the user's
		// name and picture without a sign-in action, so the session outlasts the object that made
		// it.
		Host next = new Host(Host.APP_ID);
		assertTrue(next.await(CNDLOGINOK, 1));
		assertEquals("Alice Smith", next.expression(EXPUSERNAME));
		assertTrue(next.until(next::showsPicture));

		server.stop();
		// A new server has never issued the stored token, so the next object that restores it gets
		// Invalid OAuth access token as an Error instead of Login OK.
		server = Host.server(Host.account());
		Host stale = new Host(Host.APP_ID);
		assertTrue(stale.await(CNDERROR, 1));
		// The pause and the extra frame let late events reach fired before the absence of Login OK
		// is checked.
		Thread.sleep(200);
		stale.frame();
		assertEquals("Invalid OAuth access token", stale.expression(EXPLASTERROR));
		assertFalse(stale.fired.contains(CNDLOGINOK));
	}

	@Test
	public void theAppIdSetIsUsedByTheNextSignIn() throws Exception
	{
		// Setting the app id changes the expression at once. The server only accepts Host.APP_ID,
		// so signing in with 999 fails with Invalid application ID.
		host.action(ACTSETAPPID, "999");
		assertEquals("999", host.expression(EXPAPPID));
		host.action(ACTDOLOGIN);
		assertTrue(host.await(CNDERROR, 1));
		assertEquals("Invalid application ID", host.expression(EXPLASTERROR));
		assertFalse(host.fired.contains(CNDLOGINOK));

		// Setting the right id back lets the same object sign in, so a failed sign-in leaves the
		// object usable.
		host.action(ACTSETAPPID, Host.APP_ID);
		host.logIn();
		assertEquals("1001", host.expression(EXPUSERID));
	}

	@Test
	public void permissionsAskedReplaceTheDefaultSet() throws Exception
	{
		// Asking for permissions with the value 15 fires Permission OK and sends this scope to the
		// server. The following sign-in sends the same scope, not a default one.
		host.action(ACTSETPERM, 15);
		assertTrue(host.await(CNDPERMISSIONOK, 1));
		String asked = "offline_access,user_photos,user_birthday,user_location,user_videos,read_stream,"
				+ "publish_stream,publish_checkins,publish_actions,email,user_friends";
		assertEquals(asked, server.scope);
		host.logIn();
		assertEquals(asked, server.scope);

		// When the app id is one the server refuses, the same kind of request fires Permission
		// refused instead.
		host.action(ACTSETAPPID, "999");
		host.action(ACTSETPERM, 1);
		assertTrue(host.await(CNDPERMISSIONNOT, 1));
	}

	@Test
	public void logInGivesTheUsersFieldsAndPicture() throws Exception
	{
		host.logIn();
		assertEquals("1001", host.expression(EXPUSERID));
		assertEquals("Alice", host.expression(EXPUSERFIRSTNAME));
		assertEquals("Smith", host.expression(EXPUSERLASTNAME));
		assertEquals("Alice Smith", host.expression(EXPUSERNAME));
		assertEquals("https://www.facebook.com/alice.smith", host.expression(EXPUSERLINK));
		assertEquals("alice@example.com", host.expression(EXPUSEREMAIL));
		assertEquals("https://www.facebook.com/alice.smith", host.expression(EXPUSERWEBSITE));
		assertEquals("04/01/1990", host.expression(EXPUSERBIRTHDAY));
		assertEquals("female", host.expression(EXPUSERGENDER));
		assertEquals("Lyon", host.expression(EXPUSERLOCATION));
		// The account's numeric timezone 2 comes back as the string "2".
		assertEquals("2", host.expression(EXPUSERTIMEZONE));
		assertTrue(host.showsPicture());
		// A complete profile fires Login OK exactly once and nothing else.
		assertEquals(Collections.singletonList(CNDLOGINOK), host.fired);
	}

	@Test
	public void aProfileMissingAFieldLeavesTheFieldsAfterItEmpty() throws Exception
	{
		// The server is rebuilt with an account that lacks email, and the resulting error message
		// names that field.
		server.stop();
		JSONObject account = Host.account();
		account.remove("email");
		server = Host.server(account);
		host.logIn();
		assertTrue(host.fired.contains(CNDERROR));
		assertEquals("No value for email", host.expression(EXPLASTERROR));
		// Fields read before the missing one keep their values, and those read after it stay at
		// their empty defaults: "" for strings and "0" for the timezone. The asserts show gender
		// is read before email, and timezone, birthday and location after it.
		assertEquals("female", host.expression(EXPUSERGENDER));
		assertEquals("", host.expression(EXPUSEREMAIL));
		assertEquals("0", host.expression(EXPUSERTIMEZONE));
		assertEquals("", host.expression(EXPUSERBIRTHDAY));
		assertEquals("", host.expression(EXPUSERLOCATION));
	}

	@Test
	public void logOutEndsTheSession() throws Exception
	{
		host.logIn();
		host.action(ACTDOLOGOUT);
		assertTrue(host.await(CNDLOGOUT, 1));
		// After logout, a post makes no request and fires no event, so Logout stays the last event
		// fired.
		host.action(ACTPOSTMESSAGE, "Hello", "", "", "", "", "");
		host.frame();
		assertTrue(server.posts.isEmpty());
		assertEquals(CNDLOGOUT, (int) host.fired.get(host.fired.size() - 1));
	}

	@Test
	public void thePictureViewMovesSizesCropsHidesAndShows() throws Exception
	{
		// Position and size set by actions reach the view at the next frame, as margins and layout
		// size.
		host.action(ACTSETIMGPOS, 10, 20);
		host.action(ACTSETIMGSIZE, 30, 40);
		host.frame();
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) picture().getLayoutParams();
		assertEquals(10, place.leftMargin);
		assertEquals(20, place.topMargin);
		assertEquals(30, place.width);
		assertEquals(40, place.height);
		// The cropped flag picks the scale type: 1 gives CENTER_CROP and 0 gives CENTER.
		host.action(ACTSETIMGCROPPED, 1);
		assertEquals(ImageView.ScaleType.CENTER_CROP, picture().getScaleType());
		host.action(ACTSETIMGCROPPED, 0);
		assertEquals(ImageView.ScaleType.CENTER, picture().getScaleType());

		host.logIn();
		assertTrue(host.showsPicture());
		host.action(ACTSETIMGHIDE);
		assertEquals(View.INVISIBLE, picture().getVisibility());
		// Showing the view again puts the placeholder back at once and then reloads the user's
		// picture, which until waits for.
		host.action(ACTSETIMGSHOW);
		assertEquals(View.VISIBLE, picture().getVisibility());
		assertTrue(showsPlaceholder());
		assertTrue(host.until(host::showsPicture));
	}

	@Test
	public void postAMessage() throws Exception
	{
		host.action(ACTPOSTMESSAGE, "Hello", "Movie night", "", "", "", "");
		host.frame();
		// Without a session, a post sends nothing and fires nothing.
		assertTrue("no post without a session", server.posts.isEmpty() && host.fired.isEmpty());

		host.logIn();
		host.action(ACTPOSTMESSAGE, "Hello", "Movie night", "", "", "", "");
		assertTrue(host.await(CNDPOSTM, 1));
		Map<String, Object> post = server.posts.get(0);
		assertEquals("me/feed", post.get("edge"));
		assertEquals("Hello", post.get("message"));
		assertEquals("Movie night", post.get("name"));
		// Empty arguments are not sent as fields, which is why caption is absent here.
		assertFalse(post.containsKey("caption"));

		// A post whose arguments are all empty still reaches the server, which refuses it; the
		// server's message becomes the last error.
		host.action(ACTPOSTMESSAGE, "", "", "", "", "", "");
		assertTrue(host.await(CNDERROR, 1));
		assertEquals("(#100) Nothing to post to me/feed", host.expression(EXPLASTERROR));
	}

	@Test
	public void postALink() throws Exception
	{
		host.logIn();
		host.action(ACTPOSTLINK, "https://example.com/game", "My game", "", "", "");
		assertTrue(host.await(CNDPOSTL, 1));
		// A link post sends the URL in the link field.
		assertEquals("https://example.com/game", server.posts.get(0).get("link"));
	}

	@Test
	public void postAPictureFile() throws Exception
	{
		File file = File.createTempFile("picture", ".png");
		// Copies the placeholder PNG to a temporary file, so a real image file exists to post.
		Files.copy(Paths.get("src/main/res/drawable/picture_blank_user.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		host.logIn();
		host.action(ACTPOSTIMAGE, file.getPath(), "Look", "", "Bob,Carol");
		assertTrue(host.await(CNDPOSTI, 1));
		Map<String, Object> post = server.posts.get(0);
		// The file is a PNG, but the picture arrives as JPEG data, as its first two bytes FF D8
		// show.
		byte[] jpeg = (byte[]) post.get("picture");
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
		assertEquals("Bob,Carol", post.get("tags"));
		assertEquals("Look", post.get("message"));

		// A missing picture file neither reaches the server nor fires Error, so Image posted stays
		// the last event.
		host.action(ACTPOSTIMAGE, file.getPath() + ".missing", "Look", "", "");
		host.frame();
		assertEquals(1, server.posts.size());
		assertEquals(CNDPOSTI, (int) host.fired.get(host.fired.size() - 1));
	}

	@Test
	public void postAVideoFile() throws Exception
	{
		File file = File.createTempFile("video", ".mp4");
		// Arbitrary bytes, including FF and CR LF, show that the video goes over byte for byte.
		Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 0xFF, 13, 10});
		host.logIn();
		host.action(ACTPOSTVIDEO, file.getPath(), "My run", "Bob");
		assertTrue(host.await(CNDPOSTV, 1));
		Map<String, Object> post = server.posts.get(0);
		assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xFF, 13, 10}, (byte[]) post.get("video"));
		// The local file path is sent as the filename.
		assertEquals(file.getPath(), post.get("filename"));

		// Unlike a missing picture, a missing video fires Error.
		host.action(ACTPOSTVIDEO, file.getPath() + ".missing", "My run", "");
		assertTrue(host.await(CNDERROR, 1));
		assertEquals(1, server.posts.size());
	}

	@Test
	public void readFriends() throws Exception
	{
		host.logIn();
		host.action(ACTREADFRIENDS);
		assertTrue(host.await(CNDREADF, 1));
		// Friends come in the server's order: index 0 has id 1002 and index 1 is the second
		// friend, with id 1003. A name with no match gives an empty id.
		assertEquals("2", host.expression(EXPGETFRIENDQTY));
		assertEquals("Carol King", host.expression(EXPGETFRIENDNAME, 1));
		assertEquals("1002", host.expression(EXPGETFRIENDID, 0));
		assertEquals("1003", host.expression(EXPFINDUSERID, "Carol King"));
		assertEquals("", host.expression(EXPFINDUSERID, "Dan"));
	}

	@Test
	public void savedCredentialsLoadIntoAnotherObject() throws Exception
	{
		Host other = new Host(Host.APP_ID);
		host.logIn();
		host.action(ACTSAVECREDENTIALS);
		// Credentials saved by a signed-in object load into one that never signed in, and it can
		// post with them.
		other.action(ACTLOADCREDENTIALS);
		other.action(ACTPOSTMESSAGE, "From the other", "", "", "", "", "");
		assertTrue(other.await(CNDPOSTM, 1));
		assertEquals("From the other", server.posts.get(0).get("message"));
	}
}
