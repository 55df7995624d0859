/*
 * Stand-in for the host runtime's condition record, which no registry serves. The conditions of
 * this extension take no parameters, so it holds none.
 */
package Conditions;

public class CCndExtension
{
}
