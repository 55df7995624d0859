/*
 * Stand-in for the host runtime's activity, which no registry serves: the activity that the
 * objects' views live in, reachable through inst once it is created.
 */
package Runtime;

import android.app.Activity;
import android.os.Bundle;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
	}

	/** Finds a resource of the app by "type/name". */
	public int getResourceID(String name)
	{
		return getResources().getIdentifier(name, null, getPackageName());
	}
}
