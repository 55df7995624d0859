/*
 * Stand-in for the host runtime's expression value, which no registry serves: a string or an int.
 */
package Expressions;

public class CValue
{
	private final Object value;

	public CValue(String value)
	{
		this.value = value;
	}

	public CValue(int value)
	{
		this.value = value;
	}

	public String getString()
	{
		return value.toString();
	}

	public int getInt()
	{
		return (Integer) value;
	}
}
