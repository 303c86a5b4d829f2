package com.lowagie.text.pdf;

import java.awt.Color;
import java.awt.Font;

/**
 * for every text run (a set of chars written with same attributes such as color, font)
 * one of this object is created. it is used as semi-object in array.
 */
public class ZTextRunAttributes {
	/**
	 * Attributes shared by one run of characters; length counts the chars in the run.
	 */
	protected Font font;
	protected Color color;
	protected Color backColor;
	protected boolean underline = false;
	protected boolean rtl = false;
	/**
	 * Number of characters this run covers.
	 */
	protected int length = 0;
	protected boolean superscript = false;
}
