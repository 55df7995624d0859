/*
 * Stand-in for the host runtime's reader of an object's stored data, which no registry serves:
 * little-endian numbers, and strings of one byte a character, or two when bUnicode is set.
 */
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CBinaryFile
{
	public boolean bUnicode = false;
	private final ByteBuffer data;

	public CBinaryFile(byte[] bytes)
	{
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return data.getShort();
	}

	/** Reads n characters and gives the text before the first zero. */
	public String readString(int n)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			text.append(bUnicode ? data.getChar() : (char) (data.get() & 0xFF));
		}
		int end = text.indexOf("\0");
		return end < 0 ? text.toString() : text.substring(0, end);
	}
}
