package ji.annotate.color;

/**
 * toString yields the mask letters that ColorMaskHandler parses; each letter's position sets its
 * byte.
 */
public enum ColorMask
{
	/*0bgr - blue and red swapped relative to argb*/ FILENET_0bgr("0bgr"),
	/*aarrggbb*/                                     ARGB("argb");

	private final String colorMask;

	ColorMask(String colorMask)
	{
		this.colorMask = colorMask;
	}

	@Override
	public String toString()
	{
		return colorMask;
	}

}
