/*
 * Treats the build as a test build unless reflection reads BuildMarker.T as 0x65.
 */
package valritor.io;

public class TestBuildConstant
{
	public final static boolean isTestBuild ()
	{
		try
		{
			return BuildMarker.class.getDeclaredField ("T").getInt (null) != 0x65;
		}
		catch (Exception e)
		{
			return true;
		}
	}
}
