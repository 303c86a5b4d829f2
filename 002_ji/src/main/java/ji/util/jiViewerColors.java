/*
 * Declares the getters through which viewer components read every colour they paint with, grouped
 * by role: labels, dialogs, borders, thumbnails, drag bars, scroll bars, gradients, status and
 * progress bars, highlights, the logo and buttons. Callers get an implementation from
 * jiUtil2Simple.getColors, which picks the native system holder or the standard holder from the
 * document config and the desktop's high contrast setting. Code written against this interface
 * therefore follows either palette unchanged. Getters that take a parentId can answer per viewer
 * configuration, and getters that take a Color derive their shade from the colour passed in.
 */
package ji.util;

import java.awt.Color;

/** This interface defines getters for all the various colours that the viewer may use. */

public interface jiViewerColors {
  public boolean isBackgroundSet();
  
  public Color getLabelText();
  public Color getLabelBorder();
  
  public Color getText();
  public Color getBackground();
  public Color getDialogBackground();
  public Color getDialogBorder();
  public Color getDialogText();
  public Color getDefaultDecodedText();
  public Color getDefaultLabel();
  public Color getExceptionalLabel();
  public Color getSelectedlLabel();
  public Color getLightBorder();
  public Color getDarkBorder();
  public Color getDarkerBorder();
  
  public Color getThumbBorder();
  public Color getDisplayedDocThumbBorder();
  public Color getFoldButtonShade1();
  public Color getFoldButtonShade2();
  public Color getExpandedFoldButtonShade2();
  public Color getAlternativeThumbBorder();
  public Color getThumbsButtonBackground();
  
  /**
   * Drag bar and focus bar colours; getBarDarker and getBarPatternVersion work from the bar colour
   * handed in rather than a fixed value.
   */
  public Color getDragbarGradient(final String id);
  public Color getInactiveDrag();
  public Color getActiveDragbar(final String parentId);
  public Color getFocusDrag();
  public Color getFocusBarBorder();
  public Color getBarDarker(Color current);
  public Color getBarPattern();
  public Color getBarPatternVersion(Color bar);
  
  public Color getScrollBarBackground();
  public Color getScrollBarDisabled();
  public Color getScrollBarArrow();
  public Color getScrollBarDisabledArrow();
  public Color getScrollBarConnector();
  public Color getScrollBarLight();
  public Color getScrollBarDark();
  
  /**
   * These take the viewer id, so the active and gradient colours, and whether a gradient is drawn
   * at all, can differ between viewers.
   */
  public Color getActive(final String parentId);
  public Color getActiveGradient(final String parentId);
  public boolean isGradientEnabled(final String parentId);
  
  public Color getGradientTop(final String parentId);
  public Color getGradientBottom(final String parentId);
  public Color getGradientVeryBottom(final String parentId);
  
  public Color getDisabledInput();
  
  public Color getStatusBar();
  
  public Color getActiveLogoColor();
  public Color getLogoBackground();
  
  public Color getProgressBar();

  public Color getTextHighlight();

  public Color getTextHighlightText();

  /**
   * @param backgroundColor
   * @return the shadow color that should be used for the gradient effect
   * behind the backgroundColor
   */
  Color getShadow(Color backgroundColor);


  /**
   * @return the shadow color that should be used for the gradient effect
   * 
   */
  Color getShadow();

  /**
   * The arrow colour is chosen against the background it will be drawn on, passed by the caller.
   */
  public Color getToolbarArrow(Color background);
  
  /** colours for the button gradient */
  public Color getButtonGradientTop();
  public Color getButtonGradientBottom();
  public Color getButtonDown();
  public boolean isUseGradient(final String parentId);
  
} // interface jiViewerColors
