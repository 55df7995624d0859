/*
 * Stand-in for the host runtime's creation record, which no registry serves. The extension reads
 * nothing from it.
 */
package RunLoop;

public class CCreateObjectInfo
{
}
