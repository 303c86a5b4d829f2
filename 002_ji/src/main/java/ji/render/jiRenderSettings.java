package ji.render;

import java.awt.Color;

/**
 * render settings: colors, grayscale, inversion, alpha and output options
 */
public class jiRenderSettings 
{
	protected boolean invert;

	protected boolean grayscale;
	protected boolean combine;
	protected boolean genBitStream;
	protected boolean genTopDown;
	/**
	 * Alpha is on by default, unlike the other flags, which start false.
	 */
	protected boolean useAlpha = true;
	
	protected java.awt.Color foreColor = Color.BLACK;
	protected java.awt.Color backColor = Color.WHITE;

	public final void setCombine(boolean combine)					{this.combine = combine;}
	public final void setGrayscale(boolean genGrayscale)			{this.grayscale = genGrayscale;}

	public final void setBackColor(java.awt.Color color)			{backColor = color;}
	public final void setForeColor(java.awt.Color color)			{foreColor = color;}

	public final void setBitSream(boolean genBitStream)				{this.genBitStream = genBitStream;}
	public final void setTopDown(boolean genTopDown)				{this.genTopDown = genTopDown;}
	
	/** set invert flag and return self for chainability (new MySettings().setInvert(true)) **/
	public final jiRenderSettings setInvert(boolean invert)				{this.invert = invert; return this;}
	
	/** use to compare to other jiRenderSettings to determine if color model changed and should be notified **/
	public boolean areColoursChanged(jiRenderSettings rs)
	{
		// A null argument counts as a change, so the first comparison against no previous settings
		// always notifies.
		if(rs==null)
			return true;
		
		// Only grayscale, the two colors and invert are compared; combine, bitstream, top-down and
		// alpha never count as a color change.
		if(rs.grayscale != grayscale)
			return true;
		
		// Colors are compared null-safely: two nulls are equal, one null against a color is a
		// change.
		if(rs.foreColor==null)
		{
			if(foreColor != null)
				return true;
		}
		else if(rs.foreColor.equals(foreColor) == false)
			return true;
		
		if(rs.backColor==null)
		{
			if(backColor != null)
				return true;
		}
		else if(!rs.backColor.equals(backColor))
			return true;
		
		if(invert != rs.invert)
			return true;
	
		return false;
	}

	public boolean isUseAlpha() {
		return useAlpha;
	}

	public void setUseAlpha(boolean useAlpha) {
		this.useAlpha = useAlpha;
	}

}
