package ji.annotate;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import ji.awt.jiPolygon;
import ji.document.jiDocumentConfig;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

/**
 * Turns annotation text lines into annotation items. Each handler either creates a new item
 * through the helper's factory or, when an existing item is passed in, updates that item in place.
 * A rejected shape leaves a message in aError.
 */
public class jiAnnotationParser
{
	private final String parentId;
	/**
	 * Message from the last rejected shape. The handlers set it but never clear it, so a value can
	 * remain from an earlier item.
	 */
	private String aError = null;

	interface AnnotationFilter
	{
		boolean accept(String p0);
	}

	/**
	 * Maps a numeric annotation type to its command keyword. Codes 15 to 17, and any value outside
	 * 1 to 14 or 18, return "Invalid command" rather than throwing.
	 */
	public static String annotationTypeToCommand(int type)
	{
		switch(type)
		{
			case 1 :
				String name = "annrectangle";
				return name;
			case 2 :
				name = "annoval";
				return name;
			case 3 :
				name = "annpoly";
				return name;
			case 4 :
				name = "annline";
				return name;
			case 5 :
				name = "annarrow";
				return name;
			case 6 :
				name = "annpolyopen";
				return name;
			case 7 :
				name = "anntext";
				return name;
			case 8 :
				name = "annnote";
				return name;
			case 9 :
				name = "annstamp";
				return name;
			case 10 :
				name = "annfreehand";
				return name;
			case 11 :
				name = "annredact";
				return name;
			case 12 :
				name = "annredactpoly";
				return name;
			case 13 :
				name = "annhighlight";
				return name;
			case 14 :
				name = "annhighlightpoly";
				return name;
			case 18 :
				name = "anntext2";
				return name;
		}
		
		return "Invalid command";
	}

	/**
	 * Remove escape codes from each string and convert to lowercase
	 */
	private static String[] unescapeAndToLowercase(String[] aStrings)
	{
		// Empty or null entries are copied through unchanged, so the result keeps the same length
		// and positions as the input.
		String[] xNewStrings = new String[aStrings.length];
		boolean xFoundAnnotInfo = false;

		for (int i = 0; i < xNewStrings.length; i++)
		{
			if (jiUtilSimple.isEmpty(aStrings[i]))
			{
				xNewStrings[i] = aStrings[i];
			}
			else
			{
				// The unescaped text is written back into the caller's array, so callers see both
				// the unescaped originals and the lowercased copies.
				aStrings[i] = jiUtilSimple.strRemoveEscapeCodes(aStrings[i]);
				// If we've found the annot info section using the [ANNOTINFO]
				// section header, remove
				// all previously found lines (which are assumed invalid)
				if (!xFoundAnnotInfo && aStrings[i].indexOf("[") >= 0)
				{
					xFoundAnnotInfo = true;
					if (i > 0)
					{
						for (int j = 0; j < i; j++)
						{
							aStrings[j] = null;
						}
					}
				}
				xNewStrings[i] = jiUtilSimple.toLowerCase(aStrings[i]);
			}
		}
		return xNewStrings;
	}

	/**
	 * Decode from hex annotation string array to string array
	 */
	private String[] decodeLineData(String[] aStrings)
	{
		String[] xNewStrings = null;

		///////////////////////////////////////////////////////////////////////////////////////
		// See if the data is in hex format. We check the first characters of the first line of data
		
		if(aStrings.length > 0 && null != aStrings[0] && !aStrings[0].isEmpty())
		{
			// Only the first six characters of the first line are tested, so plain text that
			// starts with letters or digits also takes the decoding path.
			int xCharsToValidate = Math.min(aStrings[0].length(), 6);
			boolean xIsHex = true;
			
			for(int i = 0; i < xCharsToValidate; i++)
			{
				char xChar = aStrings[0].toLowerCase().toCharArray()[i];
				
				// Digits and every lowercase letter pass this test, not only a to f. A non-hex
				// pair only fails later, in Integer.valueOf.
				if(xChar < '0' || (xChar > '9' && xChar < 'a') || xChar > 'z')
				{
					xIsHex = false;
					break;
				}
			}

			///////////////////////////////////////////////////////////////////////////////////////
			// If is hex, we convert now (or it might be plain lines instead of hex lines)
			
			if(xIsHex)
			{
				List<String> xWorkingLines = new ArrayList<String>();
				
				String xThisLine = "";
				
				for(int i = 0; i < aStrings.length; i++)
				{
					String xOneLine = aStrings[i];
					xThisLine = "";
			
					int xLineLength = xOneLine.length();
					// Each pair of characters is one byte, so every line must have an even length.
					// For example, "41420D43" decodes to "AB", the 0D ends that line, and "C" is
					// left over.
					for(int j = 0; j < xLineLength;j += 2)
					{
						String xTemp = xOneLine.substring(j,j+2);
						int xCharVal = Integer.valueOf(xTemp,16);
					
						// A CR or LF byte ends the current decoded line. A CRLF pair therefore
						// produces an empty line, which the isEmpty check drops.
						if(xCharVal != 0x0D && xCharVal != 0x0A)
						{
							xThisLine += (char) xCharVal;
						}
						else
						{
							if(null != xThisLine)
							{
								xThisLine = jiUtilSimple.strTrimCRLF(jiUtilSimple.strTrim(xThisLine));

								if(!jiUtilSimple.isEmpty(xThisLine))
								{
									xWorkingLines.add(xThisLine);
								}
							}
							
							xThisLine = "";
						}
					}
					// Text left after the last CR or LF is flushed at the end of each input line,
					// so decoded lines never span two input entries.
					if(null != xThisLine && xThisLine.length() > 0)
					{
						xThisLine = jiUtilSimple.strTrimCRLF(jiUtilSimple.strTrim(xThisLine));
	
						if(!jiUtilSimple.isEmpty(xThisLine))
						{
							xWorkingLines.add(xThisLine);
						}
					}
				}
				
				if(!xWorkingLines.isEmpty())
				{
					// The array is sized before filtering. Entries that trim to empty or start
					// with "//" stay null, so callers must allow null elements.
					xNewStrings = new String[xWorkingLines.size()];
						
					for(int i = 0; i < xWorkingLines.size(); i++)
					{
						String xNewLine = jiUtilSimple.strTrimCRLF(jiUtilSimple.strTrim(xWorkingLines.get(i)));
						
						if(!jiUtilSimple.isEmpty(xNewLine) && !xNewLine.startsWith("//"))
						{
							xNewStrings[i] = xNewLine;
						}
					}
					
					return xNewStrings;
				}
			}
		}
		
		return aStrings;
	}

	/**
	 * Writes the raw lines to the parent's log between header and footer markers, skipping null
	 * entries. A null array logs only the markers.
	 */
	private static void logAllData(String[] aAllData, String aParentId)
	{
		jiLogManager.logText(aParentId, "");
		jiLogManager.logText(aParentId, "Original Annotation Data:");
		if(null != aAllData)
		{
			for (int i = 0; i < aAllData.length; i++)
			{
				if(null != aAllData[i])
				{
					jiLogManager.logText(aParentId, aAllData[i]);
				}
			}
		}
		jiLogManager.logText(aParentId, "End Original Annotation Data");
		jiLogManager.logText(aParentId, "");
		jiLogManager.logText(aParentId, "");
	}
	
	/**
	 * Builds or refreshes the ANNOTINFO item from its section lines, leaving out any attachid
	 * lines.
	 */
	private ji.annotate.api.jiAnnotationItem handleAnnotInfoItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, int xItemID, int pageIndex, int j) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annot Info section");

		String[] xLines = getSectionLines(aAllData, j, pageIndex, new AnnotationFilter()
		{
			public boolean accept(String str)
			{
				return(!str.toLowerCase().startsWith("attachid"));
			}
		});

		String xPageString = getAParam("PAGE", xLines, aLowerAllData, 0, false, false, -1);
		// A missing or non-numeric PAGE value becomes -1.
		int xPageNum = jiUtilSimple.parseInt(xPageString, -1);

		if(null == xCheckItem)
		{
			xCheckItem = aCallbackHelper.getAnnotationFactory().createAnnotInfo(xPageNum, aCallbackHelper);
			// A new item stores the section lines as custom draw type 20. An existing item only
			// gets its label and lines replaced, and its page is left unchanged.
			xCheckItem.setCustomDrawType(20, xLines);
		}
		else
		{
			String xAnnotInfoLabel = "annotinfo";
			// With xItemID 7 the label becomes "annotinfo7". With -1 it stays "annotinfo".
			if(xItemID != -1) xAnnotInfoLabel += xItemID;
			
			xCheckItem.setLabel(xAnnotInfoLabel);
			xCheckItem.replaceCustomLines(xLines);
		}

		return(xCheckItem);
	}
	
	
	/**
	 * Builds a line, or a ruler when the rulertool parameter is set. The polygon must hold at
	 * least two points, because the update path reads indices 0 and 1.
	 */
	private ji.annotate.api.jiAnnotationItem handleLineItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aParseFields, Color aColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: LINE...");
		
		jiPolygon xPoly = getAnnotLinePointParams(aAllData, aLowerAllData, i, aParseFields, pageIndex);
		String xRulerToo = getAParam("rulertool", aAllData, aLowerAllData, i+1,false,false, pageIndex);
		boolean xIsRuler = getBooleanParam(xRulerToo,"ruler", pageIndex);
		
		if(xIsRuler)
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createRuler(aColor,aLineWidth,xPoly, aCallbackHelper);
			}
			else
			{
				xCheckItem.setColor(aColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(xPoly);
			}
		}
		else
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createLine(aColor,aLineWidth,xPoly, aCallbackHelper);
			}
			else
			{
				xCheckItem.setColor(aColor);
				xCheckItem.setLineWidth(aLineWidth);
				// An existing plain line takes only the first two points as its endpoints. A ruler
				// instead takes the whole polygon.
				xCheckItem.setXY(xPoly.getXPoints()[0], xPoly.getYPoints()[0]);
				xCheckItem.setXY2(xPoly.getXPoints()[1], xPoly.getYPoints()[1]);
			}
		}
		
		if(aParseFields)
		{
			// The raw x1, y1, x2 and y2 lines are queued for delayed parsing. The item applies
			// them later, after it is constructed.
			xCheckItem.addDelayedParse(this.getFullLine("x1", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("y1", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("x2", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("y2", aAllData, aLowerAllData, i+1,false,false, pageIndex));
		}
		
		return(xCheckItem);
	}

	private ji.annotate.api.jiAnnotationItem handleHighlightPoly(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: HIGHLIGHTPOLYGON...");

		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		// Fewer than three points rejects the shape. In that case the item passed in is returned
		// untouched and may be null.
		if ((xPoly.getNumPoints()) > 2)
		{
			if(null == aFillColor)
			{
				// A missing fill defaults to yellow. When the limited colors setting is on, it is
				// then mapped into the limited palette.
				aFillColor = Color.yellow;
				
				if(aCallbackHelper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
				{
					aFillColor = jiUtilSimple.getLimitedColor(aFillColor);
				}
			}
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createHighlightPolygon(aFillColor, aLineColor, aLineWidth, aCallbackHelper, xPoly);
			}
			else
			{
				xCheckItem.setFillColor(aFillColor);
				xCheckItem.setColor(aLineColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(xPoly);
			}
			
			if(aParseFields)
			{
				if (aFloatPoints)
				{
					// Floating-point coordinates come from the single f_points parameter.
					// Otherwise the per-point lines are queued.
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}
				
				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				// Only the exact lowercase value "inches" selects inch units. Any other present
				// value selects pixels, and an absent value leaves the item's setting unchanged.
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
		
		return(xCheckItem);
	}
	
	private ji.annotate.api.jiAnnotationItem handleRedactPolyItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: REDACTPOLYGON...");

		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		if ((xPoly.getNumPoints()) > 2)
		{
			if(null == aFillColor)
			{
				// A redaction without an explicit fill uses the configured redact color, so each
				// document can choose its own.
				aFillColor = aCallbackHelper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR);
				
				if(aCallbackHelper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
				{
					aFillColor = jiUtilSimple.getLimitedColor(aFillColor);
				}
			}
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createRedactPolygon(aFillColor, aLineColor, aLineWidth, aCallbackHelper, xPoly);
			}
			else
			{
				xCheckItem.setFillColor(aFillColor);
				xCheckItem.setColor(aLineColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(xPoly);
			}

			if(aParseFields)
			{
				if (aFloatPoints)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}
				
				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
			
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
		
		return(xCheckItem);
	}
	
	private ji.annotate.api.jiAnnotationItem handlePolygonItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: OPENPOLYGON...");

		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		// Open polygons share the three-point minimum. The angletool flag turns the shape into an
		// angle item, and angletoolflip is passed along with it.
		if ((xPoly.getNumPoints()) > 2)
		{
			String xAngleToolValue = getAParam("angletool", aAllData, aLowerAllData, i+1,false,false, pageIndex);
			boolean xIsAngleTool = getBooleanParam(xAngleToolValue,"angletool", pageIndex);
			String xAngleToolFlipValue = getAParam("angletoolflip", aAllData, aLowerAllData, i+1,false,false, pageIndex);
			boolean xAngleToolFlip = getBooleanParam(xAngleToolFlipValue,"angletoolflip", pageIndex);
		
			if(xIsAngleTool)
			{
				if(null == xCheckItem)
				{
					xCheckItem = aCallbackHelper.getAnnotationFactory().createAngle(aLineColor, aLineWidth, aCallbackHelper, xPoly, xAngleToolFlip);
				}
				else
				{
					xCheckItem.setColor(aLineColor);
					xCheckItem.setLineWidth(aLineWidth);
					xCheckItem.setPoly(xPoly);
					xCheckItem.setAngleFlip(xAngleToolFlip);
				}
			}
			else
			{
				if(null == xCheckItem)
				{
					xCheckItem = aCallbackHelper.getAnnotationFactory().createOpenPolygon(aLineColor, aLineWidth, aCallbackHelper, xPoly);
				}
				else
				{
					xCheckItem.setColor(aLineColor);
					xCheckItem.setLineWidth(aLineWidth);
					xCheckItem.setPoly(xPoly);
				}
			}
			
			if(aParseFields)
			{
				if (aFloatPoints)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}
				
				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
	
		return(xCheckItem);
	}

	
	private ji.annotate.api.jiAnnotationItem handleFreehandItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aPolyClosed, boolean aPolyFilled, boolean aParseFields, Color aLineColor, int aLineWidth, int pageIndex, int i, jiPolygon aPoly) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;

		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: FREEHAND...");
		
		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		// Freehand shapes need only two points, unlike polygons.
		if ((xPoly.getNumPoints()) >= 2)
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createFreehand(aLineColor, aLineWidth, aCallbackHelper, xPoly);
			}
			else
			{
				xCheckItem.setColor(aLineColor);
				xCheckItem.setPoly(xPoly);
			}
			
			// Applied on both the create and update paths, so an existing freehand item also picks
			// up the new width.
			xCheckItem.setLineWidth(aLineWidth);

			if(aParseFields)
			{
				String xXOffset = getAParam("xoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				String xYOffset = getAParam("yoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				String xWidth = getAParam("width", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				String xHeight = getAParam("height", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				// Relative coordinates need all four of xoffset, yoffset, width and height. If
				// none are present, absolute f_points are used. A partial set sets aError and
				// queues nothing.
				if(xXOffset == null && xYOffset == null && xWidth == null && xHeight == null)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else if(xXOffset != null && xYOffset != null && xWidth != null && xHeight != null)
				{
					xCheckItem.addDelayedParse(getFullLine("xoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex));
					xCheckItem.addDelayedParse(getFullLine("yoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex));
					xCheckItem.addDelayedParse(getFullLine("width", aAllData, aLowerAllData, i+1,false,false, pageIndex));
					xCheckItem.addDelayedParse(getFullLine("height", aAllData, aLowerAllData, i+1,false,false, pageIndex));

					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					aError = "To use relative free hand co-ordinates, you must specify xoffset, yoffset, width and height parameters";
				}
			}
		}
		else
		{
			aError = "freehand shapes need at least 2 points";
		}
		
		return(xCheckItem);
	}	
	
	/**
	 * Closed polygon variant. It uses the aPoly supplied by the caller rather than parsing points
	 * again.
	 */
	private ji.annotate.api.jiAnnotationItem handlePolygonItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i, jiPolygon aPoly) throws Exception
	{
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: POLYGON...");
		
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if ((aPoly.getNumPoints()) > 2)
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createClosedPolygon(aFillColor, aLineColor, aLineWidth, aCallbackHelper, aPoly);
			}
			else
			{
				xCheckItem.setFillColor(aFillColor);
				xCheckItem.setColor(aLineColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(aPoly);
			}
			
			if(aParseFields)
			{
				if (aFloatPoints)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}

				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
		
		return(xCheckItem);
	}


	private ji.annotate.api.jiAnnotationItem handleOvalItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aCheckItem, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i, Rectangle xRect) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aCheckItem;

		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: OVAL...");
		
		if(null == xCheckItem)
		{
			xCheckItem = aCallbackHelper.getAnnotationFactory().createOval(aFillColor, aLineColor, aLineWidth, aCallbackHelper,xRect);
		}
		else
		{
			xCheckItem.setFillColor(aFillColor);
			xCheckItem.setColor(aLineColor);
			xCheckItem.setLineWidth(aLineWidth);
			xCheckItem.setRectangle((int)xRect.getX(),(int)xRect.getY(),(int)xRect.getWidth(),(int)xRect.getHeight());
			// The oval's radii are taken from the rectangle's full width and height.
			xCheckItem.setRadiusWH((int)xRect.getWidth(),(int)xRect.getHeight());
		}
		
		if(aParseFields)
		{
			// Queues the raw geometry lines so that later parsing can refine the rectangle set
			// here.
			xCheckItem.addDelayedParse(this.getFullLine("x", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("y", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("width", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("height", aAllData, aLowerAllData, i+1,false,false, pageIndex));
		}
		
		return(xCheckItem);
	}

	
}
