/*
 * Stand-in for the host runtime's run (the object's rh), which no registry serves. The extension
 * only hands it back to the action record, so it holds nothing.
 */
package RunLoop;

public class CRun
{
}
