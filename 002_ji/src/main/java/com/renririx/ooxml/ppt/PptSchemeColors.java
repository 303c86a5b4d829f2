/*
 * Holds the eight colors of a PowerPoint color scheme, indexed 0 to 7 from background through
 * followed hyperlink, all starting as black. The list constructor picks one scheme atom from
 * several before parsing.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.ColorSchemeAtom;
import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.util.ArrayList;

public class PptSchemeColors 
{
	private Color[] colors;
	
	public Color getColor(int i)
	{
		// Indexes above 7 give null.
		if(7<i)return null;
		return this.colors[i];
	}
	public PptSchemeColors(ColorSchemeAtom csa)
	{
		colors = new Color[8];
		init();
		parse(csa);
		
	}
	public PptSchemeColors(ArrayList csas)
	{
		colors = new Color[8];
		init();
		if(csas == null)return;
		parse(getActiveScheme(csas));
		
	}
	
	
	private void parse(ColorSchemeAtom csa)
	{
		if(csa == null)return;
		this.colors[0]= convertFromInt(csa.Background);
		this.colors[1]= convertFromInt(csa.TextAndLines);
		this.colors[2]= convertFromInt(csa.Shadows);
		this.colors[3]= convertFromInt(csa.TitleText);
		this.colors[4]= convertFromInt(csa.Fills);
		this.colors[5]= convertFromInt(csa.Accent);
		this.colors[6]= convertFromInt(csa.AccentAndHyperlink);
		this.colors[7]= convertFromInt(csa.AccentAndFollowedHyperlink);
	}
	/**
	 * The first atom with Instance 1 wins; if none has it, the first atom is used, and an empty
	 * list gives null, leaving all slots black.
	 */
	private ColorSchemeAtom getActiveScheme(ArrayList csas)
	{
		for(int i = 0 ; i < csas.size() ; i++)
		{
			ColorSchemeAtom a = (ColorSchemeAtom)csas.get(i);
			if(a.Instance == 1)
			{
				return a;
			}
		}
		if(0 < csas.size())
		{
			return (ColorSchemeAtom)csas.get(0);
		}
		return null;
	}
	/**
	 * The first three bytes from ByteUtils.GetBytes become red, green and blue, and the fourth is
	 * not used; signed bytes are moved into 0 to 255, so -1 becomes 255.
	 */
	private Color convertFromInt(int i)
	{
		byte[] b = ByteUtils.GetBytes(i);
		int alpha = 0;
		int r = 0;
		int g = 0;
		int bl = 0;
		r = b[0];
		if(r < 0) 
			r = 256 + r;
		 g = b[1];
		if(g < 0) 
				g = 256 + g;
		 bl = b[2];
		if(bl < 0) 
					bl = 256 + bl;
		return new Color(r,g,bl);
	}
	private void init()
	{
		for(int i = 0 ; i < 8 ; i++)
		{
			this.colors[i] = new Color(0,0,0);
		}
	}
}
