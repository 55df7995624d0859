/*
 * Stand-in for the host runtime's action record, which no registry serves: it holds the
 * parameters that the host evaluated for one action, in order.
 */
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String) params[num];
	}

	public int getParamExpression(CRun rh, int num)
	{
		return (Integer) params[num];
	}
}
