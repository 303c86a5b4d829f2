/*
 * Supplies the colours a viewer draws with, deriving most of them from one background colour and
 * falling back to the DefaultColorProvider's system colours when no background is chosen. The
 * background comes from an explicit system background, then a theme colour, then the provider's
 * control colour. Derived colours (active, dark and light shades, three gradient steps) are cached
 * in fields and rebuilt lazily. setBackground and reset clear those caches so the next getter
 * recomputes them from the current background.
 */
package ji.util;

import java.awt.Color;

import ji.document.jiDocumentConfig;

import valritor.logging.jiLogManager;

public class jiStandardViewerColors implements jiViewerColors
	{
	private static final int COLORCHANGE = 15;
	/**
	 * Source of the system UI colours used whenever no background has been set; required by the
	 * constructor.
	 */
	private final DefaultColorProvider dcp;
	/**
	 * Null means "derive from the background"; getActive fills it lazily, and setBackground and
	 * reset clear it again.
	 */
	private Color activeColor = null; // user may have active color, independent of systemBackground set
	/**
	 * Second active colour; when set it replaces the computed colours in both getActiveGradient
	 * and getDragbarGradient.
	 */
	private Color activeColor2 = null; 
	private Color activeDragColor = null;
	/**
	 * Cached derived shades; they are valid only while the matching regenerate flag is false, and
	 * stay null when no background is set.
	 */
	private Color darkShade = null;
	private Color gradientBottomColor = null;
	private Color gradientTopColor = null;
	private Color gradientVeryBottomColor = null;
	private Color lightShade = null;
	/**
	 * True forces checkDarkShade and checkLightShade to rebuild the cached shade on next use.
	 */
	private boolean regenerateDarkShade = true;
	private boolean regenerateLightShade = true;
	private Color systemBackground = null;
	/**
	 * Whether themeColor takes part in getBackground and counts for isBackgroundSet.
	 */
	private boolean useThemeSet = false;
	private boolean disableGradient = false;

	private Color themeColor;
	
	/**
	 * Clamps a channel into 0..255, so that adding or subtracting the gradient step never builds
	 * an invalid Color.
	 */
	private static int colorRGBClip (int val)
		{
		if (val < 0)
			return 0;
		if (val > 255)
			return 255;
		return val;
		}

	protected jiStandardViewerColors (DefaultColorProvider dcp)
		{
		this.dcp = dcp;
		}
	
	public Color getActive (String docID)
		{
		try
			{
			// The derived value is cached, so later background changes show only after
			// setBackground or reset clears it.
			if (activeColor == null) // if user has a set an active color, it is a separate one
				{ // otherwise, we derive it from the background color
				activeColor = getBackground ().darker();
				}
			}
		catch (Exception e)
			{
			// On failure the exception is logged for this document and whatever activeColor holds,
			// possibly null, is returned.
			jiLogManager.handleException (docID, e);
			}
		return (activeColor);
		}

	public Color getActiveDragbar (String docID)
		{
		return (getActiveDragbarInternal (docID));
		}

	public Color getActiveGradient (String docID)
		{
		// An explicit second active colour wins; otherwise the active colour is lifted three
		// brightness steps.
		if (activeColor2 != null)
			return (activeColor2);
		else
			return (getActive (docID).brighter ().brighter ().brighter ());
		}

	public Color getActiveLogoColor ()
		{
		return (slightlyBrighter (getBackground()));
		}
	
	public Color getAlternativeThumbBorder ()
		{
		return (dcp.getControlDkShadow ());
		}

	public Color getBackground ()
		{
		// The theme colour is used only when useThemeSet is true, and the provider's control
		// colour is the last fallback.
		if (systemBackground != null) // an explicitly set system background comes first, then the theme color
			return (systemBackground);
		else if (useThemeSet)
			return (themeColor);
		else
			return (dcp.getControl ());
		}

	@Override
	public Color getBarDarker (Color col)
		{
		return (col.darker().darker().darker());
		}

	public Color getBarPattern ()
		{
		return (getDarkShade (false));
		}

	public Color getBarPatternVersion (Color col)
		{
		checkLightShade ();
		// Without a set background there is no light shade, so the passed colour is brightened
		// instead: one brighter() step, then two 15% lifts.
		if (lightShade == null)
			return (slightlyBrighter (slightlyBrighter (col.brighter ())));
		else
			return (lightShade);
		}

	public Color getDarkBorder ()
		{
		return (getDarkShade (false));
		}

	public Color getDarkerBorder ()
		{
		return (getDarkShade (true));
		}

	public Color getDefaultDecodedText()
		{
		return (Color.black);
		}

	public Color getDefaultLabel ()
		{
		return (Color.white);
		}

	public Color getDialogBackground()
		{
		return (Color.white);
		}

	public Color getDialogBorder()
		{
		return (Color.black);
		}

	public Color getDialogText()
		{
		return (Color.black);
		}

	public Color getDisabledInput()
		{
		return (Color.GRAY);
		}

	public Color getDisplayedDocThumbBorder()
		{
		checkDarkShade ();
		// With a set background the border is the dark shade lifted by 15%; otherwise the system
		// control shadow.
		if (darkShade != null)
			return (slightlyBrighter (darkShade));
		else
			return (dcp.getControlShadow ());
		}

	public Color getDragbarGradient (String docID)
		{
		// Same override rule as getActiveGradient, but only one brighter step above the active
		// dragbar colour.
		if (activeColor2 != null)
			return (activeColor2);
		else
			return (getActiveDragbar (docID).brighter ());
		}

	public Color getExceptionalLabel ()
		{
		return (Color.blue);
		}

	public Color getExpandedFoldButtonShade2 ()
		{
		return (getDarkShade (false).brighter ());
		}

	public Color getFocusBarBorder ()
		{
		return (getBackground ().darker ());
		}

	public Color getFocusDrag ()
		{
		return (dcp.getControlText ());
		}

	public Color getFoldButtonShade1 ()
		{
		return (getDarkShade (false));
		}

	public Color getFoldButtonShade2 ()
		{
		return (getLightShade ());
		}

	public Color getGradientBottom (String docID)
		{
		// Each gradient getter builds all three gradient colours together the first time any of
		// them is null.
		if (gradientBottomColor == null)
			initGradientColors();
		return (gradientBottomColor);
		}

	public Color getGradientTop (String docID)
		{
		if (gradientTopColor == null)
			initGradientColors();
		return (gradientTopColor);
		}

	public Color getGradientVeryBottom (String docID)
		{
		if (gradientVeryBottomColor == null)
			initGradientColors();
		return (gradientVeryBottomColor);
		}

	public Color getInactiveDrag ()
		{
		return (getDarkShade (false));
		}

	public Color getLabelBorder ()
		{
		return (dcp.getControlShadow ());
		}

	public Color getLabelText ()
		{
		return (Color.black);
		}

	public Color getLightBorder ()
		{
		return (getLightShade ());
		}

	public Color getLogoBackground ()
		{
		return (getBackground ());
		}

	public Color getProgressBar()
		{
		return (dcp.getTextHighlight ());
		}

	public Color getScrollBarArrow()
		{
		return (dcp.getWindowText ());
		}

	public Color getScrollBarBackground()
		{
		return (dcp.getControl ());
		}

	public Color getScrollBarConnector()
		{
		return (getDarkShade (false));
		}

	public Color getScrollBarDark()
		{
		return (getDarkShade (false).darker ());
		}

	public Color getScrollBarDisabled ()
		{
		return (dcp.getControl ());
		}
	
	public Color getScrollBarDisabledArrow()
		{
		return (dcp.getControlShadow ());
		}

	public Color getScrollBarLight()
		{
		return (getLightShade ());
		}

	public Color getSelectedlLabel ()
		{
		return (Color.yellow);
		}

	public Color getShadow ()
		{
		return (getDarkShade (false).darker ().darker ());
		}

	public Color getShadow (Color col)
		{
		return (col.darker ().darker ());
		}

	public Color getStatusBar ()
		{
		return (getDarkShade (false));
		}

	public Color getText()
		{
		return (dcp.getWindowText ());
		}
	
	public Color getTextHighlight ()
		{
		return (dcp.getTextHighlight ());
		}

	public Color getTextHighlightText ()
		{
		return (dcp.getTextHighlightText ());
		}

	public Color getThumbBorder ()
		{
		return (dcp.getControlShadow ());
		}

	public Color getThumbsButtonBackground()
		{
		return (Color.black);
		}

	public Color getToolbarArrow (Color col)
		{
		return (Color.black);
		}

	public Color getButtonDown()
		{
		return null;
		}

	public Color getButtonGradientBottom()
		{
		return dcp.getControlHighlight();
		}

	public Color getButtonGradientTop()
		{
		return dcp.getControlLtHighlight();
		}
	
	public boolean isBackgroundSet ()
		{
		// True when either the theme colour is enabled or a system background is set, which is
		// what lets the shade checks derive their own shades.
		return (useThemeSet || systemBackground != null);
		}

	public boolean isGradientEnabled (String docID)
		{
		return (jiDocumentConfig.isSet (docID, jiDocumentConfig.GRADIENT_COLORS));
		}
	
	public boolean isUseGradient(String docID)
		{
		// Gradients are turned off by any one of three settings: the FILENET flag,
		// DISABLE_UI_GRADIENT, or a UI_THEME of exactly "classic". A null theme string is not
		// "classic".
		if (jiDocumentConfig.isSet(docID, jiDocumentConfig.FILENET))
			return false;
		else if (jiDocumentConfig.isSet(docID, jiDocumentConfig.DISABLE_UI_GRADIENT))
			return false;
		else if ("classic".equals(jiDocumentConfig.getStr(docID, jiDocumentConfig.UI_THEME)))
			return false;
		
		return true;
		}
	
	
	public void reset ()
		{
		// Clears the explicit background and active colours and marks both shades for rebuilding.
		// The drag bar colour and the theme settings are left as they are.
		systemBackground = null;
		activeColor = null;
		activeColor2 = null;
		gradientTopColor = null;
		gradientBottomColor = null;
		regenerateDarkShade = true;
		regenerateLightShade = true;
		}

	public void setActive (Color newActive)
		{
		if (newActive != null)
			{
			// The drag bar follows a new active colour only when it differs from the current one;
			// a null argument changes nothing.
			if (activeColor == null || !activeColor.equals (newActive))
				setActiveDragbar (newActive);
			activeColor = newActive;
			}
		}

	public void setActive (String strCol)
		{
		setActive (jiUtilSimple.getColor (strCol));
		}

	public void setActive2 (Color newActive2)
		{
		if (newActive2 != null)
			{
			activeColor2 = newActive2;
			}
		}

	public void setActive2 (String strCol)
		{
		setActive2 (jiUtilSimple.getColor (strCol));
		}

	public void setBackground (Color newCol)
		{
		boolean changed = true;
		
		// The background counts as unchanged only when old and new are both null, or both non-null
		// and equal.
		if (systemBackground == null && newCol == null)
			{
			changed = false;
			}
		else if (systemBackground != null && newCol != null)
			{
			if (systemBackground.equals (newCol))
				changed = false;
			}
		
		if (changed)
			{
			systemBackground = newCol;
			regenerateLightShade = true;
			regenerateDarkShade = true;
			}

		// On a change, both active colours are cleared so they are derived again, and the
		// gradients are rebuilt at once.
		if (changed)
			{
			activeColor = null;
			activeColor2 = null;
			initGradientColors ();
			}
		}

	public void setBackground (String strCol)
		{
		setBackground (jiUtilSimple.getColor (strCol));
		}

	private void checkDarkShade ()
		{
		// Rebuilds at most once per flag raise; with no background set darkShade becomes null, and
		// getDarkShade then falls back to system colours.
		if (regenerateDarkShade)
			{
			darkShade = null;
			if (isBackgroundSet ())
				darkShade = getBackground ().darker().darker ();
			regenerateDarkShade = false;
			}
		}

	private void checkLightShade ()
		{
		if (regenerateLightShade)
			{
			lightShade = null;
			if (isBackgroundSet ())
				lightShade = getBackground ().brighter ();
			regenerateLightShade = false;
			}
		}

	private Color getActiveDragbarInternal (String docID)
		{
		try
			{
			if (activeDragColor == null)
				{
				// Used until setActive supplies a different colour, which setActiveDragbar then
				// stores.
				activeDragColor = new Color (0, 149, 189); // a medium blue
				}
			}
		catch (Exception e)
			{
			jiLogManager.handleException (docID, e);
			}
		return (activeDragColor);
		}

	private Color getDarkShade (boolean forceDefaultUIColor)
		{
		checkDarkShade ();
		if (darkShade == null)
			{
			// The flag matters only without a set background: false gives the control shadow, true
			// the darker control shadow.
			if (!forceDefaultUIColor)
				return (dcp.getControlShadow ());
			else
				return (dcp.getControlDkShadow ());
			}
		else
			return (darkShade);
		}

	private Color getLightShade ()
		{
		checkLightShade ();
		if (lightShade == null)
			return (dcp.getControlLtHighlight ());
		else
			return (lightShade);
		}

	private void initGradientColors ()
		{
		Color tcol = getBackground();
		int red = tcol.getRed();
		int green = tcol.getGreen();
		int blue = tcol.getBlue();
		// A step of 12 per channel, e.g. background (200,200,200) gives top (212,212,212), bottom
		// (188,188,188) and very bottom (176,176,176). A channel of 250 gives 262 on top, clipped
		// to 255. When gradients are disabled all three equal the background.
		int change = isDisableGradient() ? 0 : 12;
		gradientTopColor = new Color (colorRGBClip (red + change), colorRGBClip (green + change), colorRGBClip (blue + change));
		gradientBottomColor = new Color (colorRGBClip (red - change), colorRGBClip (green - change), colorRGBClip (blue - change));
		gradientVeryBottomColor = new Color (colorRGBClip (red - change - change), colorRGBClip (green - change - change), colorRGBClip (blue - change - change));
		}

	private void setActiveDragbar (Color newActiveColor)
		{
		if (newActiveColor != null)
			activeDragColor = newActiveColor;
		}

	private Color slightlyBrighter (Color col)
		{
		int red = col.getRed();
		int green = col.getGreen();
		int blue = col.getBlue();
		// Raises each channel by 15% with integer division and caps it at 255, e.g. 200 becomes
		// 230 and 230 becomes 255 (264 capped).
		red = Math.min (red * 115 / 100, 0xFF);
		green = Math.min (green * 115 / 100, 0xFF);
		blue = Math.min (blue * 115 / 100, 0xFF);
		// Packs the channels into one opaque RGB int.
		return (new Color (0xFF000000 + (red << 16) + (green << 8) + blue));
		}
	
	public void setThemeColor(String inThemeColor, boolean inUseThemeSet)
		{
		// Stores the theme colour only; it takes effect through getBackground on the next lookups
		// that derive from it.
		useThemeSet = inUseThemeSet;
		themeColor = getColor(inThemeColor);
		}

	private Color getColor(String colorStr)
		{
		// Accepts either a comma-separated decimal triplet such as "12, 34, 56", whose parts are
		// trimmed, or a "#"-prefixed hex value. Anything else, including null or empty, yields
		// null.
		if (colorStr == null || colorStr.length() <= 0)
			{
			return null;
			}
		
		if (colorStr.contains(","))
			{
			// must be decimal triplet
			String[] parts = colorStr.split(",");
			return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
			}
		else if (colorStr.startsWith("#"))
			{
			// must be hex
			return new Color(Integer.parseInt(colorStr.replaceFirst("#", ""), 16));
			}
		
		return null;
		}

	public boolean isDisableGradient()
		{
		return disableGradient;
		}

	public void setDisableGradient(boolean disableGradient)
		{
		this.disableGradient = disableGradient;
		}

	}
