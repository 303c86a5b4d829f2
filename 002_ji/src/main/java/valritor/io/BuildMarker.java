package valritor.io;

/**
 * Holds the build constant that {@link TestBuildConstant} reads by reflection.
 */
public final class BuildMarker
{
	/**
	 * TestBuildConstant compares this value by reflection. Changing it makes isTestBuild() return
	 * true.
	 */
	public static final int T = 0x65;
}
