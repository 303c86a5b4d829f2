/*
 * Holds one public integer constant and nothing else.
 */
package ji.res;

public class jiv2
{
	public static final int b = 24574 ;
}
