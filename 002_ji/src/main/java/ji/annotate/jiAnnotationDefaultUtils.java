package ji.annotate;

import java.awt.Color;

import ji.document.jiDocumentConfig;
import ji.image.jiImageHeaderInterface;
import ji.res.jiMsg;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * This class contains utility methods for use when dealing with annotations.
 */
public final class jiAnnotationDefaultUtils
{
	/**
	 * Disallows instances of this class from being created.
	 */
	private jiAnnotationDefaultUtils()
	{
	}

	/**
	 * Retrieves the default line color for a given type of annotation.
	 *
	 * @param type 		The annotation type.
	 * @param helper 	A jiAnnotationParseHelper object.
	 *
	 * @return A Color object representing the default line color for this type of annotation.
	 */
	public static final Color getDefaultLineColor(int type, jiAnnotationParseHelper helper)
	{
		// The config line color applies to every type except 7, which takes the text color
		// instead.
		Color c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_LINE_COLOR);

		switch (type)
					{
						case jiAnnotationItem.TEXT:
								c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_TEXT_COLOR);
								break;
						default:
								break;
					}

		return c;
	}


	/**
	 * Retrieves the default fill color for a given type of annotation.
	 *
	 * @param type 			The annotation type.
	 * @param helper 		A jiAnnotationParseHelper object.
	 *
	 * @return A Color object representing the default fill color for this type of annotation.
	 */
	public static final Color getDefaultFillColor(int type, jiAnnotationParseHelper helper)
	{
		// Types without a case here get null, meaning no default fill.
		Color c = null;

		switch (type)
				{
					case jiAnnotationItem.TEXT:
							c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_TEXT_FILL_COLOR);
							break;
					case jiAnnotationItem.REDACT:
							c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR);

							break;
					case jiAnnotationItem.REDACTPOLY:
							c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR);

							break;
					case jiAnnotationItem.HIGHLIGHT:
							c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR);

							break;
					case jiAnnotationItem.HIGHLIGHTPOLY:
							c = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_HIGHLIGHT_COLOR);

							break;
					default:
							break;
				}

		return c;
	}

	/**
	 * Retrieves the default line width for a given type of annotation.
	 *
	 * @param type			The annotation type.
	 * @param reset			A flag marking ruler and angle annotations as special when no defaults are given.
	 * @param isLineWidth	A flag that disables the width adjustment for types 1 to 3.
	 * @param annotDefaults	A jiAnnotationItemDefaults object holding the default values.
	 * @param helper		A jiAnnotationParseHelper object.
	 * @param baseScale		A scaling factor.
	 * @param page			The page index.
	 *
	 * @return The default line width for the line.
	 */
	public static final int getDefaultLineWidth(int type, boolean reset, boolean isLineWidth, jiAnnotationItemDefaults annotDefaults, jiAnnotationParseHelper helper, double baseScale, int page)
	{
		// Type 11 gets width 0 up front, and any positive linewidth from annotDefaults then
		// overrides it.
		int lineWidth				= helper.getDocumentConfig().getInt(jiDocumentConfig.DEFAULT_LINE_WIDTH);

		if (type == jiAnnotationItem.REDACT)
			lineWidth = 0;

			boolean isRuler				= (type == jiAnnotationItem.LINE && reset);
			boolean isAngle				= (type == jiAnnotationItem.OPEN_POLYGON && reset);

			if (annotDefaults != null)
			{
				// When defaults are given, their ruler and angle flags replace the ones derived
				// from reset.
				if (type == jiAnnotationItem.LINE)
					isRuler = annotDefaults.ruler;
				else
				if (type == jiAnnotationItem.OPEN_POLYGON)
					isAngle = annotDefaults.angle;

				if (annotDefaults != null && annotDefaults.linewidth > -1)
					lineWidth = annotDefaults.linewidth;
			}

			boolean special = false;
			if (isRuler || isAngle)
			{
				special = true;
			}

			boolean isFilenetConfig = helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET);
			// Ruler, angle and types 8, 12 and 14 get width 1, types 9 and 13 get 0, and types 7
			// and 11 keep the width chosen so far.
			if (!special && type != jiAnnotationItem.NOTE && type != jiAnnotationItem.REDACTPOLY && type != jiAnnotationItem.HIGHLIGHTPOLY)
			{
				if (type != jiAnnotationItem.STAMP && type != jiAnnotationItem.HIGHLIGHT)
				{
					if (type != jiAnnotationItem.TEXT && type != jiAnnotationItem.REDACT)
					{
						// -- Adjust default line width
						if (!isFilenetConfig)
						{
							// The width is scaled up only when a type factor exceeds baseScale,
							// never down. For example, width 2 at factor 0.70 with baseScale 0.35
							// gives (int)(2 * 0.70 / 0.35) = 4.
							double dfltRes = baseScale;

							switch (type)
							{
								case jiAnnotationItem.RECTANGLE:
								case jiAnnotationItem.OVAL:
								case jiAnnotationItem.POLYGON:
										// A factor of 0.0 never exceeds a non-negative baseScale,
										// so isLineWidth leaves types 1 to 3 unscaled.
										if (!isLineWidth)
											dfltRes = 0.45;
										else
											dfltRes = 0.0;
										break;

								case jiAnnotationItem.LINE:
								case jiAnnotationItem.OPEN_POLYGON:
								case jiAnnotationItem.FREEHAND:
										dfltRes = 0.45;
										break;

								case jiAnnotationItem.ARROW:
										dfltRes = 0.70;
										break;
							}


							if (dfltRes > baseScale)
								lineWidth = (int)(((double)lineWidth * dfltRes) / baseScale);
						}
						else
						{
							// The width is scaled against 200, so an image whose x resolution is
							// 400 doubles it; without a header 200 is used and the width is
							// unchanged.
							double dfltRes		= 200;
							jiImageHeaderInterface ihi = helper.getImageHeader(page, null);

							if (ihi != null)
								dfltRes = ihi.getXResolution();

							lineWidth = (int)(((double)lineWidth * dfltRes) / 200.0);
						}

						// -- Reset line width if too small
						lineWidth = Math.max(lineWidth, 1);
					}
				}
				else // -- These types have no line
					lineWidth = 0;
			}
			else
				lineWidth = 1;
		return lineWidth;
	}

	/**
	 * Generates a unique and valid label for the given annotation type and subtype.
	 *
	 * @param type 		the annotation type.
	 * @param subtype	the annotation subtype.
	 * @param annots	A jiAnnotations object.
	 * @param context	The current context.
	 */
	public static final String getUniqueLabelFromType(int type, int subtype, ji.annotate.api.jiAnnotations annots, String context)
	{
		String labelRoot = getLabelBaseName(type, subtype, context);

		if (labelRoot != null) {
			return getUniqueLabelFromBaseName(annots, labelRoot, context);
		}
		else
			return null;
	}


	/**
	 * Generates a unique label for a new annotation based on the label of an existing annotation.
	 *
	 * @param type		The type of the existing annotation
	 * @param label		The label of the existing annotation
	 * @param annots	A jiAnnotations object.
	 * @param context	The current context.
	 */
	public static final String getUniqueLabelFromExistingLabel(int type, String label, ji.annotate.api.jiAnnotations annots, String context)
	{
		String labelRoot = getBaseNameFromLabel(type, label, context);

		if (labelRoot != null) {
			return getUniqueLabelFromBaseName(annots, labelRoot, context);
		}
		else
			return null;
	}

	/**
	 * For type 13 a label starting with the resource 563 text keeps that root, so a label of
	 * either highlight subtype keeps its own root; otherwise the subtype 0 root is used. The label
	 * must not be null for type 13.
	 */
	public static final String getBaseNameFromLabel(int type, String label, String context)
	{
		String labelRoot = getLabelBaseName(type, 0, context);
		if (type == jiAnnotationItem.HIGHLIGHT)
		{
			String highlightLabel = jiMsg.strRes(jiMsgConstants.annTypeHyperlink,context);
			if (label.startsWith(highlightLabel))
				labelRoot = highlightLabel;
		}
		return labelRoot;
	}

	/**
	 * Suffixes are tried from 1 upward until none of the existing labels matches, comparing
	 * without case, so "Line1" blocks "line1". The returned label keeps the root's original case.
	 */
	private static final String getUniqueLabelFromBaseName(ji.annotate.api.jiAnnotations annots, String labelRoot, String context)
	{
		boolean ok		= false;
		int cur			= 1;
		String newLabel = labelRoot.toLowerCase();

		try
		{
			while (!ok)
			{
				boolean match	= false;
				newLabel		= labelRoot.toLowerCase() + cur;

				// Empty labels are skipped, so they never block a candidate.
				for (int lbl = 0, lblCnt = annots.getCount(); lbl < lblCnt && !match; lbl++)
				{
					ji.annotate.api.jiAnnotationItem annot = annots.getAnnotationAt(lbl);
					String annotLabel = annot.getLabel();

					if (!jiUtilSimple.isEmpty(annotLabel) && annotLabel.toLowerCase().equals(newLabel))
						match = true;
				}

				if (!match)
				{
					ok = true;
					newLabel = labelRoot + cur;
				}
				else
					cur++;
			}
		}
		catch (Exception e)
		{
			// On an exception the last candidate tried is returned, in lower case, and the trace
			// is logged only when tracing is on.
			if(jiLogManager.hasAnyTraceParametersSet()) {
      	jiLogManager.logText(context, "Problem occurred while generating unique annotation label");
      	jiLogManager.handleException(context, e);
  		}
		}

		return newLabel;
	}

	private static final String getLabelBaseName(int type, int subtype, String context)
	{
		// Unknown types return null, and the callers then return null rather than a label.
		String labelRoot = null;

		switch (type)
		{
			case jiAnnotationItem.RECTANGLE:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeRectangle,context);
					break;
			case jiAnnotationItem.OVAL:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeOval,context);
					break;
			case jiAnnotationItem.POLYGON:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypePolygon,context);
					break;
			case jiAnnotationItem.LINE:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeLine,context);
					break;
			case jiAnnotationItem.ARROW:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeArrow,context);
					break;
			case jiAnnotationItem.OPEN_POLYGON:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeOpenPolygon,context);
					break;
			case jiAnnotationItem.TEXT:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeText,context);
					break;
			case jiAnnotationItem.NOTE:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeNote,context);
					break;
			case jiAnnotationItem.STAMP:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeStamp,context);
					break;
			case jiAnnotationItem.FREEHAND:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeFreehand,context);
					break;
			case jiAnnotationItem.REDACT:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeRedact,context);
					break;
			case jiAnnotationItem.REDACTPOLY:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeRedactPolygon,context);
					break;
			case jiAnnotationItem.HIGHLIGHT:
					if (subtype == 1)
						labelRoot = jiMsg.strRes(jiMsgConstants.annTypeHyperlink,context);
					else
						labelRoot = jiMsg.strRes(jiMsgConstants.annTypeHighlight,context);

					break;
			case jiAnnotationItem.HIGHLIGHTPOLY:
					labelRoot = jiMsg.strRes(jiMsgConstants.annTypeHighlightPolygon,context);
					break;
			default:
					break;
		}
		return labelRoot;
	}

	/**
	 * Lightens the color by the given shade percentage and optionally inverts it.
	 */
	public static final Color translateColorShade(Color color, boolean isTransparent, int fillShade, boolean isXor)
	{
		Color c = color;

		if (c != null)
		{
			if (fillShade != 0 && !isTransparent && c != null)
			{
		  		// fillShade is a percentage of 255 added to every channel and capped at 255. For
		  		// example, 50 gives factor 127, so red 200 becomes 255.
		  		int factor	= fillShade * 255 / 100;
				int newRed	= Math.min(factor + c.getRed(), 255);
				int newGreen= Math.min(factor + c.getGreen(), 255);
				int newBlue	= Math.min(factor + c.getBlue(), 255);

				c = new Color(newRed, newGreen, newBlue);
			}

			// The inversion runs after any lightening, so it applies to the lightened color.
			if (isXor)
			{
				int red		= 255 - c.getRed();
				int green	= 255 - c.getGreen();
				int blue	= 255 - c.getBlue();

				c = new Color(red, green, blue);
			}
		}

		return c;
	}

}
