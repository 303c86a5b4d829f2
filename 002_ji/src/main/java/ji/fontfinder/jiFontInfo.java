/*
 * Holds one configured font: a file name per style, each with an integer location that the font
 * finder turns into a directory, plus substitute names and a family-name flag.
 */
package ji.fontfinder;

public class jiFontInfo {
	protected String fontName;
	protected int normalLocation;
	protected String normal;
	protected int boldLocation;
	protected String bold;
	protected int italicLocation;
	protected String italic;
	protected int boldItalicLocation;
	protected String boldItalic;
	/**
	 * Comma-separated; the finder skips empty entries and falls back to Arial when none is found.
	 */
	protected String substitute;
	protected boolean familyFont; //font is addressed by family name
	
	public jiFontInfo() {
	}
	
	/**
	 * Leaves familyFont false.
	 */
	public jiFontInfo(String font, int normalLoc, String normal, int boldLoc, String bold, int italicLoc, String italic, int boldItalicLoc, String boldItalic, String substitute) {
		this.fontName = font;
		this.normalLocation = normalLoc;
		this.normal = normal;
		this.boldLocation = boldLoc;
		this.bold = bold;
		this.italicLocation = italicLoc;
		this.italic = italic;
		this.boldItalicLocation = boldItalicLoc;
		this.boldItalic = boldItalic;
		this.substitute = substitute;
	}
}
