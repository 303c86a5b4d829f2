/*
 * Carries the state shared while one Word document is parsed. The constructor takes in the style,
 * relationship, header/footer and list managers, the document properties, and the odd/even page
 * flag from the settings. Parsing code also sets and reads mutable state through it: the current
 * note id, the last parsed paragraph, a locked-canvas flag and the parent drawing properties. Of
 * the managers, only the style manager can be replaced after construction.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.DrawingProperties;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.opc.PackageReader;
import com.renririx.opc.RelationshipManager;

public class WmlContext extends Context {
	private StyleManager styleManager;

	private final RelationshipManager relationshipManager;

	private final HeaderFooterManager headerFooterManager;

	private final ListManager listManager;

	/**
	 * Made once per context, so every caller of getComplexFieldState shares and changes the same
	 * object.
	 */
	private final ComplexFieldState complexFieldState = new ComplexFieldState();

	private final DocProperties dp;

	private String noteId = null;

	private WmlParagraph lastParsedParagraph;

	private boolean diffrentOddEvenFlag = false;

	private boolean inLockecdCanvas = false;

	private DrawingProperties parentDrawinProps = null;

	private boolean useFallBackOption = false;

	public WmlContext(PackageReader pr, ThemeManager theme, StyleManager styleManager,
			RelationshipManager relationshipManager, HeaderFooterManager hfm, ListManager listManager, Settings settings,
			DocProperties dp, RenderingContext rc) {
		super(rc);
		// packageReader, themeManager and type are fields inherited from Context.
		this.packageReader = pr;
		this.themeManager = theme;
		this.styleManager = styleManager;
		this.relationshipManager = relationshipManager;
		this.headerFooterManager = hfm;
		this.listManager = listManager;
		this.dp = dp;
		this.type = TYPE_WML; // Word
		
		// Without settings, the document is treated as having the same headers and footers on odd
		// and even pages.
		if (settings != null) {
			this.diffrentOddEvenFlag = settings.GetOddEvenFlag();
		}
		else {
			this.diffrentOddEvenFlag = false;
		}
	}

	public StyleManager getStyleManager() {
		return this.styleManager;
	}

	public RelationshipManager getRelationshipManager() {
		return this.relationshipManager;
	}
	public HeaderFooterManager getHeaderFooterManager()
	{
		return this.headerFooterManager;
	}
	/**
	 * Returns the same reader that the inherited getPackageReader returns.
	 */
	public PackageReader getPr()
	{
		return getPackageReader();
	}

	public ListManager getListManager() {
		return this.listManager;
	}

	public ComplexFieldState getComplexFieldState() {
		return this.complexFieldState;
	}

	public boolean isDiffrentOddEvenFlag() {
		return diffrentOddEvenFlag;
	}

	public DocProperties getDocumentProperties() {
		return this.dp;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	/**
	 * Replaces the manager that getStyleManager returns from now on. The other managers are final
	 * and fixed at construction.
	 */
	public void setStyleManager(StyleManager styleManager) {
		this.styleManager = styleManager;
	}

	public WmlParagraph getLastParsedParagraph() {
		return lastParsedParagraph;
	}

	/**
	 * Set by parsing code so that later elements can reach the paragraph read just before them.
	 */
	public void setLastParsedParagraph(WmlParagraph lastParsedParagraph) {
		this.lastParsedParagraph = lastParsedParagraph;
	}

	public boolean isInLockecdCanvas() {
		return inLockecdCanvas;
	}

	public void setInLockecdCanvas(boolean inLockecdCanvas) {
		this.inLockecdCanvas = inLockecdCanvas;
	}

	public DrawingProperties getParentDrawinProps() {
		return parentDrawinProps;
	}

	public void setParentDrawinProps(DrawingProperties parentDrawinProps) {
		this.parentDrawinProps = parentDrawinProps;
	}

	public boolean useFallBackOption() {
		return this.useFallBackOption;
	}

}
