/*
 * Builds each object the way the runtime would and feeds it actions and expression parameters
 * through the runtime's record types. It pumps frames that drain the object's event queue into
 * fired, keeping only events whose condition returns true. The waiting helpers run frames in a
 * time-limited loop, because the object's work finishes on other threads and reaches the main
 * thread through its looper. The static helpers build the Graph server and the account that the
 * tests share.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import graph.GraphServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the host runtime under Robolectric for one CRunFacebookX: creates it from its stored
 * data, runs its actions, expressions and frames, and keeps the events that fire. The activity
 * (Runtime.MMFRuntime) must be built first.
 */
public class Host
{
	/**
	 * The one app id the server built by server() accepts; sign-in with any other id fails.
	 */
	public static final String APP_ID = "180392755312471";
	public final CRunFacebookX object = new CRunFacebookX();
	/**
	 * Condition codes that held, in firing order; duplicates are kept so await can count repeats.
	 */
	public final List<Integer> fired = new ArrayList<Integer>();

	public Host(String appId)
	{
		object.ho = new CExtension();
		object.rh = new CRun();
		// The 54 bytes hold two little-endian shorts, width 100 and height 80, then the app id as
		// two-byte characters in the same byte order, with room for 25. The bytes after the id
		// stay zero.
		ByteBuffer data = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) 100).putShort((short) 80);
		data.asCharBuffer().put(appId);
		object.createRunView(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);
	}

	/** A Graph server with the app id, an account, two friends and a 20x10 picture. */
	public static GraphServer server(JSONObject account) throws Exception
	{
		// The picture is 20 pixels wide, which is the width showsPicture checks to tell it apart
		// from the placeholder.
		Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3B5998);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		JSONArray friends = new JSONArray().put(new JSONObject().put("id", "1002").put("name", "Bob Jones"))
				.put(new JSONObject().put("id", "1003").put("name", "Carol King"));
		GraphServer server = new GraphServer(APP_ID, account, friends, png.toByteArray());
		// The server is already started when returned, so callers must stop it.
		server.start();
		return server;
	}

	public static JSONObject account() throws Exception
	{
		return new JSONObject().put("id", "1001").put("name", "Alice Smith").put("first_name", "Alice")
				.put("last_name", "Smith").put("link", "https://www.facebook.com/alice.smith")
				.put("gender", "female").put("email", "alice@example.com").put("timezone", 2)
				.put("birthday", "04/01/1990").put("location", new JSONObject().put("id", "7").put("name", "Lyon"));
	}

	public void action(int num, Object... params)
	{
		object.action(num, new CActExtension(params));
	}

	public String expression(int num, Object... params)
	{
		for (Object param : params)
		{
			// Parameters are queued on the object's record before the call, in order. Only Integer
			// and String are handled; anything else throws ClassCastException.
			object.ho.expParams.add(param instanceof Integer ? new CValue((Integer) param) : new CValue((String) param));
		}
		return object.expression(num).getString();
	}

	/** One frame: the main thread's pending work, the object's frame, then its pushed events. */
	public void frame()
	{
		// Idling the main looper first runs work that other threads posted there, such as sign-in
		// results, before the object's frame.
		shadowOf(Looper.getMainLooper()).idle();
		// continueRunObject runs only when the frame returns 0.
		if (object.handleRunObject() == 0)
		{
			object.continueRunObject();
		}
		// Every queued event is taken off the queue, but only those whose condition holds are
		// recorded; the rest are dropped.
		for (Integer code; (code = object.ho.events.poll()) != null; )
		{
			if (object.condition(code, new CCndExtension()))
			{
				fired.add(code);
			}
		}
	}

	/** Runs frames until done holds, for at most ten seconds; tells whether it holds. */
	public boolean until(BooleanSupplier done) throws InterruptedException
	{
		// The deadline uses nanoTime, so wall-clock changes do not affect it. Frames run about 5
		// ms apart, and done is checked once more at the end so a result that came with the last
		// frame still counts.
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; )
		{
			frame();
			Thread.sleep(5);
		}
		return done.getAsBoolean();
	}

	/** Runs frames until the event has fired the given number of times. */
	public boolean await(int code, int times) throws InterruptedException
	{
		return until(() -> Collections.frequency(fired, code) >= times);
	}

	/** Tells whether the view shows the user's picture that the server holds. */
	public boolean showsPicture()
	{
		Drawable shown = ((ImageView) object.view).getDrawable();
		// Only a bitmap 20 pixels wide counts, which is the size of the server's picture, so the
		// placeholder is not mistaken for it.
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 20;
	}

	/** Signs in, waiting for Login OK (it comes once the user's fields are read) and for the user's picture. */
	public void logIn() throws InterruptedException
	{
		// The results of both waits go unchecked; callers assert what they need afterwards.
		action(CRunFacebookX.ACTDOLOGIN);
		await(CRunFacebookX.CNDLOGINOK, 1);
		until(this::showsPicture);
	}
}
