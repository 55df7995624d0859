/*
 * Stand-in for the host runtime's record of one object (the extension's ho), which no registry
 * serves. It keeps the object's place and size, the events that the object pushes until the host
 * evaluates them, and the parameters of the expression that the host is evaluating.
 */
package Extensions;

import Expressions.CValue;
import Runtime.MMFRuntime;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CExtension
{
	public int hoX = 0;
	public int hoY = 0;
	public int hoImgWidth = 0;
	public int hoImgHeight = 0;
	/** Condition numbers pushed by the object, from any thread, in order. */
	public final Queue<Integer> events = new ConcurrentLinkedQueue<Integer>();
	/** Parameters of the next expression, handed over by the host before it calls expression. */
	public final Queue<CValue> expParams = new ConcurrentLinkedQueue<CValue>();

	public void setWidth(int width)
	{
		hoImgWidth = width;
	}

	public void setHeight(int height)
	{
		hoImgHeight = height;
	}

	public Context getControlsContext()
	{
		return MMFRuntime.inst;
	}

	public void pushEvent(int code, int param)
	{
		events.add(code);
	}

	public CValue getExpParam()
	{
		return expParams.poll();
	}
}
