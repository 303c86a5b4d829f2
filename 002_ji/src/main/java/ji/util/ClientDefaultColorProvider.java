/*
 * Implements the default color lookup with the platform's AWT system colors: each getter returns
 * the matching java.awt.SystemColor constant, so controls, text and highlights follow the desktop
 * color scheme instead of fixed RGB values.
 */
package ji.util;

import java.awt.Color;
import java.awt.SystemColor;

public class ClientDefaultColorProvider implements DefaultColorProvider
{

	@Override
	public Color getControlDkShadow()
	{
		return SystemColor.controlDkShadow;
	}

	@Override
	public Color getControl()
	{
		return SystemColor.control;
	}

	@Override
	public Color getControlShadow()
	{
		return SystemColor.controlShadow;
	}

	@Override
	public Color getControlText()
	{
		return SystemColor.controlText;
	}

	@Override
	public Color getTextHighlight()
	{
		return SystemColor.textHighlight;
	}

	@Override
	public Color getWindowText()
	{
		return SystemColor.windowText;
	}

	@Override
	public Color getTextHighlightText()
	{
		return SystemColor.textHighlightText;
	}

	/**
	 * The lighter highlight and the plain highlight are separate SystemColor entries for the edges
	 * of 3D controls.
	 */
	@Override
	public Color getControlLtHighlight()
	{
		return SystemColor.controlLtHighlight;
	}

	@Override
	public Color getControlHighlight()
	{
		return SystemColor.controlHighlight;
	}
}
