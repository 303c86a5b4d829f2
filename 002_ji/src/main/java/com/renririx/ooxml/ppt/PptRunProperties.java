/*
 * Builds flow-model run formatting from one PowerPoint CharacterRun, setting only the attributes
 * the run marks as present so unset ones keep their defaults. Colors resolve either to an explicit
 * RGB value or to an entry of the context's scheme colors, and font names resolve through the
 * context's font collection.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.CharacterRun;
import com.renririx.ooxml.flowmodel.RunProperties;

import java.awt.Color;

public class PptRunProperties extends RunProperties
{
		private int pp9RunGroup = -1;
		
		
		public int getPP9RunGroup() {
			return pp9RunGroup;
		}

		public PptRunProperties(CharacterRun cr, PptContext context)
		{
			// A Mask bit says the matching Style bit is meaningful: Mask 0x03 with Style 0x01 sets
			// bold 1 and italic 0, and leaves underline untouched.
			if((cr.Mask & 0x01) == 1)
			{
				if((cr.Style & 0x01) == 1)
					this.bold = 1;
				else
					this.bold = 0;
			}
			if((cr.Mask & 0x02) == 2)
			{
				if((cr.Style & 0x02) == 2)
					this.italic = 1;
				else
					this.italic = 0;
			}
			
			if((cr.Mask & 0x04) == 4)
			{
				if((cr.Style & 0x04) == 4)
					this.underline = 1;
				else
					this.underline = 0;
			}
			
			//size
			if(cr.getSizePresent() && cr.Size != 0)
				this.fontSize = cr.Size;
			
			// A negative color index means the red, green and blue fields are used directly;
			// otherwise the index selects a scheme color, and nothing is set when the context has
			// no scheme colors.
			if(cr.getColorPresent())
			{
				if(cr.Color.Index < 0)
					this.color = new Color(cr.Color.Red, cr.Color.Green, cr.Color.Blue);
				else if(context.getSchemeColors() != null )
				{
					this.color = context.getSchemeColors().getColor(cr.Color.Index);
				}
				
			}
			
			
			if(cr.getTypefacePresent())
			{
				this.asciiFontName = context.getFontCollection().getFontName(cr.TypefaceIdx);
			}
			if(cr.getANSITypefacePresent())
			{
				this.highAnsiFontName = context.getFontCollection().getFontName(cr.ANSITypefaceIdx);
			}
			// The old far-east typeface fills both the east-asian and complex-script font names.
			if(cr.getFEOldTypefacePresent())
			{
				this.eastAsianFontName = context.getFontCollection().getFontName(cr.FEOldTypefaceIdx);
				this.complexScriptFontName = this.eastAsianFontName;
			}
			
			pp9RunGroup = cr.getPP9RunGroup();
								
		}
		public PptRunProperties()
		{
			
		}
		/**
		 * pp9RunGroup is taken from rp only when rp has one and either style is true or this run
		 * has none: style false keeps an existing group 3 over rp's 5.
		 */
		public void copyProperties(PptRunProperties rp, boolean style)
		{
			if(rp == null)return;
			super.copyProperties(rp, style);
			if(rp.pp9RunGroup != -1 && (style || this.pp9RunGroup == -1))
				pp9RunGroup = rp.pp9RunGroup;
			
		}
}
