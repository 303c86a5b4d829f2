/*
 * Holds one set of annotation item settings: public working fields that callers read and set
 * directly, and private def* fields that hold the values to restore. The constructor calls
 * useDefaults to load the working fields. getCopy builds a fresh instance and copies every public
 * field into it. equals compares every field one by one, including the private defaults. A group
 * of public static fields supplies the default font, which getAnnotFontType reads each time it
 * builds one.
 */
package ji.annotate;

import java.awt.Color;

import ji.font.jiFontListItem;

public class jiAnnotationItemDefaults {
	// defaults
	private String defPassModify		= null;
	private String defPassText			= null;
	private String defPassSecurity		= null;
	private Color defFillColor			= null;
	private Color defColor				= null;
	/**
	 * Runs per instance as a field initializer, before the constructor body, so it is already set
	 * when useDefaults copies it into fontType. It reads the static font fields at creation time,
	 * so later changes to those statics do not affect existing objects.
	 */
	private jiFontListItem defFontType	= getAnnotFontType();
	private String defOwner				= null;
	private int defRotation				= 0;
	private int defFontHeight			= -1;
	private int defBorder				= -1;
	private boolean defSecRead			= true;
	private boolean defSecModify		= true;
	private boolean defSecPrint			= true;
	private boolean defSecExecute		= true;
	private boolean defSecDelete		= true;
	private boolean defSecModifySecurity = true;
	/**
	 * Held as an int; useDefaults widens it into the double scale, giving 1.0.
	 */
	private int defScale				= 1;

	/**
	 * Working values that callers read and write directly; useDefaults overwrites all of them, so
	 * set them after construction or after any reset.
	 */
	public String passModify			= null;
	public String passText				= null;
	public String passSecurity			= null;
	public Color fillColor				= null;
	public Color color					= null;
	public jiFontListItem fontType		= null;
	public int rotation					= 0;
	public int fontHeight				= -1;
	public String owner					= null;
	public String aspectRatio			= null;
	public boolean ruler				= false;
	public boolean angle				= false;
	public boolean angleFlip			= false;
	public boolean secRead				= true;
	public boolean secModify			= true;
	public boolean secPrint				= true;
	public boolean secExecute			= true;
	public boolean secDelete			= true;
	public boolean secModifySecurity	= true;

	public String menuText				= null;
	public String menuValue				= null;
	public Color menuColor				= null;
	public String title					= null;
	public String label					= null;
	public String helpText				= null;
	public int border				= -1;
	public int type					= -1;
	public int linewidth				= -1;
	/** burn == null means not set */
	public Boolean burn				= null;

	/** burnable == null means not set */
	public Boolean burnable			= null;
	/** Scaling factor */
	public double scale				= 0d;
	
	/**
	 * Field initializers, including the default font item, run first; useDefaults then copies the
	 * defaults into the working fields.
	 */
	public jiAnnotationItemDefaults()
	{
		useDefaults();
	}
	/**
	 * Being final, this method cannot be overridden, so the constructor always runs this body.
	 * Fields with a def* counterpart take that value; fontType then refers to the same
	 * jiFontListItem object as defFontType.
	 */
	public final void useDefaults()
	{
		passModify = defPassModify;
		passText = defPassText;
		passSecurity = defPassSecurity;
		fillColor = defFillColor;
		color = defColor;
		fontType = defFontType;
		fontHeight = defFontHeight;
		rotation = defRotation;
		owner = defOwner;
		secRead = defSecRead;
		secModify = defSecModify;
		secPrint = defSecPrint;
		secExecute = defSecExecute;
		secDelete = defSecDelete;
		secModifySecurity = defSecModifySecurity;
		// These fields have no def* counterpart, so they are reset to fixed literals: null, false
		// or -1.
		aspectRatio = null;
		ruler = false;
		angle = false;
		angleFlip = false;
		menuText = null;
		menuValue = null;
		menuColor = null;
		title = null;
		label = null;
		helpText = null;
		border = defBorder;
		type = -1;

		// Restores the null "not set" state described on the field declarations.
		burn = null;
		burnable = null;
		
		linewidth = -1;
		// Widening assignment: the int default 1 becomes 1.0.
		scale	= defScale;
	}
	/**
	 * The new instance has already run useDefaults, so anything this method did not assign would
	 * keep its default. Every public field is assigned, but object fields such as colors and
	 * fontType are copied by reference, so both objects point to the same instances. The copy's
	 * private def* fields are its own initial values, including a separately created defFontType.
	 */
	public jiAnnotationItemDefaults getCopy()
	{
		jiAnnotationItemDefaults copy = new jiAnnotationItemDefaults();
		
		copy.passModify = this.passModify;
		copy.passText = this.passText;
		copy.passSecurity = this.passSecurity;
		copy.fillColor = this.fillColor;
		copy.color = this.color;
		copy.fontType = this.fontType;
		copy.rotation = this.rotation;
		copy.fontHeight = this.fontHeight;
		copy.owner = this.owner;
		copy.secRead = this.secRead;
		copy.secModify = this.secModify;
		copy.secPrint = this.secPrint;
		copy.secExecute = this.secExecute;
		copy.secDelete = this.secDelete;
		copy.secModifySecurity = this.secModifySecurity;
		copy.aspectRatio = this.aspectRatio;
		copy.ruler = this.ruler;
		copy.angle = this.angle;
		copy.angleFlip = this.angleFlip;
		copy.border = this.border;
		copy.type = this.type;
		// A null burn is skipped because the copy already holds null from useDefaults. Otherwise a
		// new Boolean with the same value is stored.
		if(burn != null)
			copy.burn = new Boolean(burn.booleanValue());
		if(burnable != null)
			copy.burnable = new Boolean(burnable.booleanValue());
		copy.linewidth = this.linewidth;
		copy.menuText = this.menuText;
		copy.menuValue = this.menuValue;
		copy.menuColor = this.menuColor;
		copy.title = this.title;
		copy.label = this.label;
		copy.helpText = this.helpText;
		copy.angle = this.angle;
		copy.scale	= this.scale;
		
		return copy;
	}
	/**
	 * The getClass check means a subclass instance never equals a base instance, even with
	 * identical fields. Reference fields are compared null-safely, and the private def* fields are
	 * included.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final jiAnnotationItemDefaults other = (jiAnnotationItemDefaults) obj;
		if (angle != other.angle)
			return false;
		if (angleFlip != other.angleFlip)
			return false;
		// Null-safe pattern used throughout: two nulls count as equal, and null against a non-null
		// value counts as different.
		if (aspectRatio == null) {
			if (other.aspectRatio != null)
				return false;
		} else if (!aspectRatio.equals(other.aspectRatio))
			return false;
		if (border != other.border)
			return false;
		if (burn == null) {
			if (other.burn != null)
				return false;
		} else if (!burn.equals(other.burn))
			return false;
		if (burnable == null) {
			if (other.burnable != null)
				return false;
		} else if (!burnable.equals(other.burnable))
			return false;
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		// Private defaults take part in equality. For defFontType, which each instance creates
		// separately, the result depends on how jiFontListItem.equals compares two distinct items.
		if (defBorder != other.defBorder)
			return false;
		if (defColor == null) {
			if (other.defColor != null)
				return false;
		} else if (!defColor.equals(other.defColor))
			return false;
		if (defFillColor == null) {
			if (other.defFillColor != null)
				return false;
		} else if (!defFillColor.equals(other.defFillColor))
			return false;
		if (defFontHeight != other.defFontHeight)
			return false;
		if (defFontType == null) {
			if (other.defFontType != null)
				return false;
		} else if (!defFontType.equals(other.defFontType))
			return false;
		if (defOwner == null) {
			if (other.defOwner != null)
				return false;
		} else if (!defOwner.equals(other.defOwner))
			return false;
		if (defPassModify == null) {
			if (other.defPassModify != null)
				return false;
		} else if (!defPassModify.equals(other.defPassModify))
			return false;
		if (defPassSecurity == null) {
			if (other.defPassSecurity != null)
				return false;
		} else if (!defPassSecurity.equals(other.defPassSecurity))
			return false;
		if (defPassText == null) {
			if (other.defPassText != null)
				return false;
		} else if (!defPassText.equals(other.defPassText))
			return false;
		if (defRotation != other.defRotation)
			return false;
		if (defScale != other.defScale)
			return false;
		if (defSecDelete != other.defSecDelete)
			return false;
		if (defSecExecute != other.defSecExecute)
			return false;
		if (defSecModify != other.defSecModify)
			return false;
		if (defSecModifySecurity != other.defSecModifySecurity)
			return false;
		if (defSecPrint != other.defSecPrint)
			return false;
		if (defSecRead != other.defSecRead)
			return false;
		if (fillColor == null) {
			if (other.fillColor != null)
				return false;
		} else if (!fillColor.equals(other.fillColor))
			return false;
		if (fontHeight != other.fontHeight)
			return false;
		if (fontType == null) {
			if (other.fontType != null)
				return false;
		} else if (!fontType.equals(other.fontType))
			return false;
		if (helpText == null) {
			if (other.helpText != null)
				return false;
		} else if (!helpText.equals(other.helpText))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (linewidth != other.linewidth)
			return false;
		if (menuColor == null) {
			if (other.menuColor != null)
				return false;
		} else if (!menuColor.equals(other.menuColor))
			return false;
		if (menuText == null) {
			if (other.menuText != null)
				return false;
		} else if (!menuText.equals(other.menuText))
			return false;
		if (menuValue == null) {
			if (other.menuValue != null)
				return false;
		} else if (!menuValue.equals(other.menuValue))
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		if (passModify == null) {
			if (other.passModify != null)
				return false;
		} else if (!passModify.equals(other.passModify))
			return false;
		if (passSecurity == null) {
			if (other.passSecurity != null)
				return false;
		} else if (!passSecurity.equals(other.passSecurity))
			return false;
		if (passText == null) {
			if (other.passText != null)
				return false;
		} else if (!passText.equals(other.passText))
			return false;
		if (rotation != other.rotation)
			return false;
		if (ruler != other.ruler)
			return false;
		// Comparing bit patterns makes NaN equal to NaN, while 0.0 and -0.0 compare unequal,
		// unlike ==.
		if (Double.doubleToLongBits(scale) != Double
				.doubleToLongBits(other.scale))
			return false;
		if (secDelete != other.secDelete)
			return false;
		if (secExecute != other.secExecute)
			return false;
		if (secModify != other.secModify)
			return false;
		if (secModifySecurity != other.secModifySecurity)
			return false;
		if (secPrint != other.secPrint)
			return false;
		if (secRead != other.secRead)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	/**
	 * These public statics are read on every getAnnotFontType call. Changing defaultFontSize84 to
	 * 72, for example, affects only objects created afterwards.
	 */
	private static String annotDefaultFontTypeArial	= "arial";
	public static int defaultFontSize84	= 84;
	public  static boolean annotDefaultFontBold		= true;
	public  static boolean annotDefaultFontItalic		= false;
	public  static boolean annotDefaultFontPlain		= false;
	
	/**
	 * Builds a new item on each call from the current statics, by default "arial", size 84, bold
	 * true, italic false, plain false.
	 */
	public static jiFontListItem getAnnotFontType()
	{
		return new jiFontListItem(annotDefaultFontTypeArial, defaultFontSize84, annotDefaultFontBold, annotDefaultFontItalic, annotDefaultFontPlain);
	}

}
