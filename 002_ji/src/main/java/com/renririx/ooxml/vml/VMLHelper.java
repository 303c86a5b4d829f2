package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is a helper class specific to the manipulation and parsing
 * of VML shapes
 * 
 */
public class VMLHelper 
{
	private Context context = null;
	
	/**
	 * Sole public constructor
	 * @param context The global context being used
	 */
	public VMLHelper(Context context)
	{
		this.context = context;
	}

	/**
	 * Parses the list of shape types to be used in the global context
	 * @param root The root XMLelement to start from
	 */
	public void parseShapeTypes(XmlElement root, Context context)
	{
		// Walks every vml:shapetype sibling under the root in document order and registers each
		// one with the given context's manager. That context, not the one from the constructor, is
		// used throughout.
		XmlElement st = root.getChild("urn:schemas-microsoft-com:vml","shapetype");
		while(st != null)
		{
			ShapeType s = new ShapeType(st,context);			
			context.getShapeTypeManager().add(s);		
			st = st.getSibling("urn:schemas-microsoft-com:vml", "shapetype");
		}		
	}
	
	/**
	 * Parses the given style string for the CSS properties therein
	 * @param style The style string to parse
	 * @return a StyleProperties object with relevant attributes set
	 */
	public StyleProperties parseStyle(String style)
	{
		StyleProperties p = new StyleProperties();
		Map <String, String> map = new HashMap<String,String>();
		// Each ';'-separated entry is one "key:value" CSS setting. A null style throws here.
		String args[] = style.split(";");
		for(int i=0;i<args.length;i++)
		{
			// Only the first two parts are used, so any colon inside a value cuts it short.
			String setting[] = args[i].split(":");
			// Skip entries that are not key:value pairs
			if(setting.length < 2)
			{
				continue;
			}
			// This loop repeats the same put for each part; because of the containsKey check, only
			// the first pass has any effect.
			for(int j=0;j<setting.length;j++)
			{
				String key = setting[0].trim();
				String value = setting[1].trim();				
				// The first occurrence of a key wins; later duplicates in the same style string
				// are ignored.
				if(!map.containsKey(key))
				{
					map.put(key,value);
				}		
			}
		}
		//Parse our settings map now
		if(map != null)
		{
			Set mapSet = map.entrySet();
			Iterator iter = mapSet.iterator();
			if(mapSet != null)
			{
				// Keys are visited in hash order, so each key must set an independent property; no
				// branch may depend on another having run first.
				while(iter.hasNext())
				{
					Map.Entry entry = (Map.Entry)iter.next();
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();	
					if(key.equals("position"))
					{						
						if(value.equals("static"))
						{
							// Unknown position values leave the position unset rather than setting
							// a default.
							p.setPosition(1);
						}
						else if(value.equals("absolute"))
						{
							p.setPosition(2);
						}
					}
					if(key.equals("left"))
					{
						p.setLeft(parseFloatProperty(value));
					}
					if(key.equals("margin-left"))
					{
						p.setMarginLeft(parseFloatProperty(value));
					}
					
					if(key.equals("margin-right"))
					{
						p.setMarginRight(parseFloatProperty(value));
					}
					
					if(key.equals("margin-top"))
					{
						p.setMarginTop(parseFloatProperty(value));
					}
					
					if(key.equals("margin-bottom"))
					{
						p.setMarginBottom(parseFloatProperty(value));
					}
					
					if(key.equals("width"))
					{
						p.setWidth(parseFloatProperty(value));
					}
					
					if(key.equals("height"))
					{
						p.setHeight(parseFloatProperty(value));
					}
	
					if(key.equals("flip"))
					{
						p.setFlip(value);
					}
					
					if(key.equals("mso-position-horizontal"))
					{
		            	// Unrecognised values are stored as -1 rather than skipped, so they
		            	// overwrite any earlier alignment.
		            	int hAlign = -1;
		            	if(value.equals("absolute"))
		            	{
		            		hAlign = 1;
		            	}
		            	else if(value.equals("left"))
		            	{
		            		hAlign = 2;
		            	}
		            	else if(value.equals("center"))
		            	{
		            		hAlign = 3;
		            	}
		            	else if(value.equals("right"))
		            	{
		            		hAlign = 4;
		            	}
		            	else if(value.equals("inside"))
		            	{
		            		hAlign = 5;
		            	}
		            	else if(value.equals("outside"))
		            	{
		            		hAlign = 6;
		            	}	            	

		            	p.sethAlign(hAlign);
					}
					
					if(key.equals("mso-position-horizontal-relative"))
					{
	            		int hAlignRel = -1;
	            		
	            		if(value.equals("margin"))
	            		{
	            			hAlignRel = 1;
	            		}
	            		else if(value.equals("page"))
	            		{
	            			hAlignRel = 2;
	            		}
	            		else if(value.equals("text"))
	            		{
	            			hAlignRel = 3;
	            		}
	            		else if(value.equals("char"))
	            		{
	            			hAlignRel = 4;
	            		}
	            		else if(value.equals("left-margin-area"))
	            		{
	            			hAlignRel = 5;
	            		}
	            		else if(value.equals("right-margin-area"))
	            		{
	            			hAlignRel = 6;
	            		}
	            		else if(value.equals("inner-margin-area"))
	            		{
	            			hAlignRel = 7;
	            		}
	            		else if(value.equals("outer-margin-area"))
	            		{
	            			hAlignRel = 8;
	            		}
		            	p.sethAlignRel(hAlignRel);
					}

					if(key.toString().equals("mso-position-vertical"))
					{
		            	int vAlign = -1;
		            	if(value.equals("top"))
		            	{
		            		// Vertical codes use their own numbering, 7 to 12. "inside" and
		            		// "outside" share codes 11 and 12 with the inner and outer margin
		            		// areas.
		            		vAlign = 8;
		            	}
		            	else if(value.equals("bottom"))
		            	{
		            		vAlign = 10;
		            	}
		            	else if(value.equals("center"))
		            	{
		            		vAlign = 9;
		            	}		            	
		            	else if(value.equals("inner-margin-area"))
		            	{
		            		vAlign = 11;
		            	}
		            	else if(value.equals("outer-margin-area"))
		            	{
		            		vAlign = 12;
		            	}	
		            	else if(value.equals("absolute"))
		            	{
		            		vAlign = 7;
		            	}
		            	else if(value.equals("inside"))
		            	{
		            		vAlign = 11;
		            	}
		            	else if(value.equals("outside"))
		            	{
		            		vAlign = 12;
		            	}
		            	
		            	p.setvAlign(vAlign);
					}
					
					if(key.equals("mso-position-vertical-relative"))
					{
		            	int vAlignRel = -1;
		            	if(value.equals("margin"))
		            	{
		            		vAlignRel = 1;
		            	}
		            	else if(value.equals("page"))
		            	{
		            		vAlignRel = 2;
		            	}
		            	else if(value.equals("line"))
		            	{
		            		vAlignRel = 3;
		            	}		            	
		            	else if(value.equals("top-margin-area"))
		            	{
		            		vAlignRel = 4;
		            	}
		            	else if(value.equals("bottom-margin-area"))
		            	{
		            		vAlignRel = 5;
		            	}	
		            	else if(value.equals("inner-margin-area"))
		            	{
		            		vAlignRel = 6;
		            	}
		            	else if(value.equals("outer-margin-area"))
		            	{
		            		vAlignRel = 7;
		            	}
		            	else if(value.equals("text"))
		            	{
		            		vAlignRel = 8;
		            	}
		            	else if(value.equals("paragraph"))
		            	{
		            		// "paragraph" maps to the same code as "text".
		            		vAlignRel = 8;
		            	}		     
		            	p.setvAlignRel(vAlignRel);
					}
					
					if(key.equals("mso-wrap-distance-bottom"))
					{
						p.setDistanceBottom(parseFloatProperty(value));
					}
					
					if(key.equals("mso-wrap-distance-left"))
					{
						p.setDistanceLeft(parseFloatProperty(value));
					}

					if(key.equals("mso-wrap-distance-right"))
					{
						p.setDistanceRight(parseFloatProperty(value));
					}				
				
					if(key.equals("mso-wrap-distance-top"))
					{
						p.setDistanceTop(parseFloatProperty(value));
					}	
					
					
					if(key.equals("rotation"))
					{
						if(value.indexOf("fd") != -1)
						{
							double rotation = Double.parseDouble(value.replaceAll("fd", ""));
							// An "fd" suffix marks a fixed-point value in units of 1/65536 degree,
							// so dividing by 2^16 gives degrees; "5898240fd" becomes 90.
							p.setRotation(rotation / Math.pow(2, 16));
						}
						else
						{
							double rotation = Double.parseDouble(value);
							p.setRotation(rotation);							
						}
					}
					
					if(key.equals("top"))
					{
						p.setTop(parseFloatProperty(value));
					}
					
					if(key.equals("visibility"))
					{
						p.setVisability(value);
					}
					
					if(key.equals("z-index"))
					{
						// A z-index is parsed as a bare number without unit handling; a value with
						// a unit throws.
						p.setzIndex(Float.parseFloat(value));
					}			
					
					if(key.equals("v-text-anchor"))
					{
						p.setTextVerticalAlignment(value);
					}				
				}
			}		
		}
		return p;
	}
	
	/**
	 * Parses the given float property (which may or may not have units) into a float representing points
	 * 
	 * @param property The property to be parsed
	 * @return The given property in points
	 */
	public float parseFloatProperty(String property) 
	{
		// Inside a group, coordinates are in the group's own coordinate space, so units are
		// stripped and the number returned unscaled; "2in" gives 2, not 144.
		if (context != null && context.isInGroup()) {
			// Inside a group only the units are removed, the value is not converted
			if (property.indexOf("pt") != -1) {
				property = property.replaceAll("pt", "");
			}
			if (property.indexOf("in") != -1) {
				property = property.replaceAll("in", "");
			}
			if (property.indexOf("px") != -1) {
				property = property.replaceAll("px", "");
			}
			if (property.indexOf("cm") != -1) {
				property = property.replaceAll("cm", "");
			}
			if (property.indexOf("mm") != -1) {
				property = property.replaceAll("mm", "");
			}

			// Throws NumberFormatException if anything other than a number remains after the units
			// are stripped.
			return Float.parseFloat(property);
		}
		
		// Split the property into its numeric value and its unit
		String value = null;
		String type = null;
		
		// The unit test is a substring search anywhere in the value, not only at its end; any
		// value containing "pt", "in", "px", "cm" or "mm" falls through to the suffix split below.
		if(property.indexOf("pt") == -1 && property.indexOf("in") == -1 && property.indexOf("px") == -1 && property.indexOf("cm") == -1 && property.indexOf("mm") == -1)
		{
			// Values without units are treated as pixels
			return (float)(Float.parseFloat(property) * .75);
		}
		
		try
		{
			// The unit is assumed to be the last two characters; "12.5pt" splits into "12.5" and
			// "pt". A value shorter than two characters throws here and yields 0.
			value = property.substring(0,property.length()-2);
			type = property.substring(property.length()-2, property.length());		
		}
		catch(Exception e)
		{
			return 0;
		}
		
		if(type.equals("in"))
		{
			// One inch is 72 points, so "2in" gives 144.
			return Float.parseFloat(value) * 72; //convert inches to points
		}
		
		if(type.equals("px"))
		{					
			return (float)(Float.parseFloat(value) * .75); //convert pixels to points
		}

		if(type.equals("cm"))
		{
			// One centimetre is about 28.3464 points, so "1cm" gives roughly 28.35.
			return (float)(Float.parseFloat(value) * 28.3464); //convert to centimers to points
		}
		
		if(type.equals("mm"))
		{
			return (float)(Float.parseFloat(value) * 2.83464); //convert mm to points
		}
		
		// Reached for "pt" and for any other two-character tail, which is parsed as a point value
		// unchanged.
		return Float.parseFloat(value);
	}
	
	/**
	 * Parses the VML style property pertaining to wrapping of text about the shape
	 * @param shapeEl The shape element in question
	 * @param sp The styleProperties to which to add these properties to
	 */
	public void parseWrapType(XmlElement shapeEl, StyleProperties sp)
	{
		XmlElement wrapping = shapeEl.getChild("urn:schemas-microsoft-com:office:word","wrap");
		if(wrapping == null)
		{
			return;
		}
		// Type codes are not in listing order: topAndBottom is 3 and through is 4. Unknown types
		// leave the wrap type unchanged.
		if(wrapping.hasAttribute(null,"type"))
		{
			String type = wrapping.getAttribute(null,"type",false);
			if(type.equals("none"))
			{
				sp.setWrapType(1);
			}
			else if(type.equals("square"))
			{
				sp.setWrapType(2);
			}
			else if(type.equals("through"))
			{
				sp.setWrapType(4);
			}
			else if(type.equals("topAndBottom"))
			{
				sp.setWrapType(3);
			}
			else if(type.equals("tight"))
			{
				sp.setWrapType(5);
			}				
		}
	}

	/**
	 * Parses the coordsize attribute of the shape element, empty parts default to 1000
	 * @param shapeEl The shape element in question
	 * @param shape The shape to set the coordinate size on
	 */
	public void parseCoordSize(XmlElement shapeEl, Shape shape)
	{
		if(shapeEl.hasAttribute(null,"coordsize") == true)
		{
			String val = shapeEl.getAttribute(null,"coordsize",false);
			// An empty part such as ",500" falls back to 1000. A missing height part leaves the
			// height unchanged.
			String args[] = val.split(",");
			shape.setCoordSizeWidth(args[0].equals("") ? 1000 : Float.parseFloat(args[0]));
			if(args.length > 1)
			{
				shape.setCoordSizeHeight(args[1].equals("") ? 1000 : Float.parseFloat(args[1]));
			}
		}
	}
}
