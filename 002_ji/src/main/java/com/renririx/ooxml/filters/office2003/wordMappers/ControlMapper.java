package com.renririx.ooxml.filters.office2003.wordMappers;

/**
 * The Class ControlMapper.
 */
public class ControlMapper {

	/** The Constant CONTROL_CheckBox. */
	public static final int CONTROL_CheckBox = 1;

	/** The Constant CONTROL_TextBox. */
	public static final int CONTROL_TextBox = 2;

	/** The Constant CONTROL_CommandButton. */
	public static final int CONTROL_CommandButton = 3;

	/** The Constant CONTROL_OptionButton. */
	public static final int CONTROL_OptionButton = 4;

	/** The Constant CONTROL_ListBox. */
	public static final int CONTROL_ListBox = 5;

	/** The Constant CONTROL_ComboBox. */
	public static final int CONTROL_ComboBox = 6;

	/** The Constant CONTROL_SpinButton. */
	public static final int CONTROL_SpinButton = 7;

	/** The Constant CONTROL_ToggleButton. */
	public static final int CONTROL_ToggleButton = 8;

	/** The Constant CONTROL_ScrollBar. */
	public static final int CONTROL_ScrollBar = 9;

	/** The Constant CONTROL_Image. */
	public static final int CONTROL_Image = 10;

}
