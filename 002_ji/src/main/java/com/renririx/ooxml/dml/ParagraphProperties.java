/*
 * Turns a DrawingML paragraph-properties element into the flow-model paragraph fields plus bullet
 * and list-numbering state. parse starts from the level properties supplied by a StyleManager. It
 * then lets the element's attributes and its spacing, tab and default-run children override them,
 * and ends with readNumberingProperties, which fills a ListNumberingLevel from the bullet children
 * and uses setTextAndFormat for auto-numbered lists. Lengths arrive in EMU (12700 per point) or in
 * hundredths of a point and are stored as whole points. copyProperties merges another instance
 * under an overwrite flag, and clone copies the default run properties so the copy can change them
 * on its own.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.ListNumberingLevel;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * this class contains paragraph properties
 * 
 */
public class ParagraphProperties extends com.renririx.ooxml.flowmodel.ParagraphProperties
{
    /** default tab size */
    private int defTabSize = 0;
    /**
     * True unless buNone was read or a false value was copied in; a bullet character, auto-number
     * or image bullet child sets it back to true.
     */
    private boolean allowBullet = true;
    /**
     * Bullet size as a whole percent of the text size, from buSzPct divided by 1000, so 75000
     * gives 75; 0 means not set, and copyProperties treats it as missing.
     */
    private float bulletSizePercentage = 0f;
    /**
     * These three flags are set by buSzTx, buFontTx and buClrTx. copyProperties only ever copies a
     * true value across, so it never turns them back to false.
     */
    private boolean bulletFollowSize = false;
    private boolean bulletFollowFont = false;
    private boolean bulletFollowColor = false;

    
    /**
     * Null until a defRPr child is parsed or another instance's default run properties are copied
     * in; a copied value is always a new object, not the source's.
     */
    private RunProperties defRunProperties = null;
    
    /* list numbering level for ParagraphProperties*/
    private ListNumberingLevel listNumberingLevel = null;

   /** constructor */
    public ParagraphProperties(int numberingLevel)
    {
        // Sets the inherited numberingLevel; parse replaces it when the element has an lvl
        // attribute, and uses it to pick the style level.
        this.numberingLevel = numberingLevel;
    }
    /**
     * parse properties of paragraph
     * @param element element contains properties
     * @param context PmlContext or WmlContext
     * @param styleManager contains list properties 
     * @param styles 
     */
    public void parse (XmlElement element,Context context, StyleManager styleManager,HashMap styles)
    {
        String val;
        XmlElement xmlElement;
        // A null element only logs, when a context exists, and leaves every field as it was.
        if (element == null)
        {
            if (context !=  null)
                context.getLogger().log(1, "dml.StyleManager parse(XmlElement,Context): xmlElement is null");
            return;
        }
        if(element.hasAttribute(null, "lvl")){
            numberingLevel = element.getIntAttribute(null, "lvl", 0);
        }
        // get default list properties
        if (styleManager != null )
        {
            // The style level index is the paragraph level plus one, so lvl 0 reads entry 1. The
            // lvl attribute must be read first because it decides which level is copied.
            ParagraphProperties listProperties = styleManager.getLevelProperties(numberingLevel+1); // +1 becouse 0 is default properties
            // Copied with overwrite true, so the style level replaces current values; everything
            // the element states afterwards then overrides the style, giving the element
            // precedence over the style.
            copyProperties(listProperties, true);
        }
        // align
        if (element.hasAttribute(null, "algn"))
        {
            val = element.getAttribute(null, "algn", false);
            // Any value other than ctr, r or just, including l, maps to 0.
            if (val.equalsIgnoreCase("ctr"))
                align = 1;
            else if (val.equalsIgnoreCase("r"))
                align = 2;
            else if (val.equalsIgnoreCase("just"))
                align = 3;
            else  // default
                align = 0;
        }
        // default tab Size
        if (element.hasAttribute(null, "defTabSz"))
            defTabSize = element.getIntAttribute(null, "defTabSz",0)/12700;
        // first line indentation
        if (element.hasAttribute(null, "indent"))
        {
            // result in points
            indentationFirstLine = element.getIntAttribute(null, "indent",0)/12700;
        }
        // left indentation
        if (element.hasAttribute(null, "marL"))
        {
            // result in points
            indentationLeft = element.getIntAttribute(null, "marL",0)/12700;
        }
        // Indents are whole points after integer division by 12700. For example, marL 228600 gives
        // 18 and indent -342900 gives -27; their sum, -9, would put the first line left of the
        // margin, so both are reset to 0.
        if ((indentationLeft+indentationFirstLine) < 0)
        {
            indentationLeft = 0;
            indentationFirstLine = 0;
        }
        // right indentation
        if (element.hasAttribute(null, "marR"))
        {
            // result in points
            indentationRight = element.getIntAttribute(null, "marR",0)/12700;
        }
        // right-to-left
        if (element.hasAttribute(null, "rtl"))
        {
            val = element.getAttribute(null, "rtl",false);
            // Only the exact strings 0 or false turn bidi off; any other text, such as 1 or true,
            // turns it on.
            if (val.equals("0") || val.equals("false"))
                bidi = 0;
            else
                bidi = 1;
        }
        // line spacing
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lnSpc");
        if (xmlElement != null)
            parseLineSpacing(xmlElement);
        else
        {
            // Without lnSpc the line spacing is reset to single, even if the style level copied in
            // above gave another value.
            multipliedLeading = 1.0f;  // default value for space between lines is single
            lineRule = 0;
            spacingLine  = -1f;
        }
        // space after
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spcAft");
        // parseSpacing returns -1 for percentage spacing, so an spcPct child replaces an inherited
        // value with -1.
        if (xmlElement != null)
            spacingAfter = parseSpacing(xmlElement);
        // space before
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spcBef");
        if (xmlElement != null)
            spacingBefore  = parseSpacing(xmlElement);
        // tab stops
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tabLst");
        if (xmlElement != null)
        {
            // Only direct tab children of tabLst are read.
            XmlElement tabs[] = xmlElement.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "tab");
            TabStop tb;
            // An empty tabLst keeps the inherited stops, creating an empty list if there were
            // none. A tabLst with tab children starts a fresh list, so inherited stops are
            // dropped.
            if (this.tabs == null)
                this.tabs = new ArrayList();
            if (tabs.length > 0)  // don't inherit tab stops
                this.tabs = new ArrayList();
            for (int i=0; i < tabs.length;i++)
            {
                // Each stop receives defTabSize, which has already been converted to points above.
                tb = new TabStop(tabs[i],defTabSize);
                this.tabs.add(tb);
            }
        }
        // default run properties
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        if (xmlElement != null)
        {
            // Existing default run properties, possibly copied from the style, are reused and
            // parsed into instead of being replaced.
            if (defRunProperties == null)
                defRunProperties = new RunProperties();
            defRunProperties.parse(xmlElement, context,styles);
        }
        // Runs last so bullet parsing sees any listNumberingLevel that copyProperties brought in
        // from the style.
        readNumberingProperties(element, context);
    }
    /**
     * parse line spacing properties
     * @param element 
     */
    private void parseLineSpacing(XmlElement element)
    {
        XmlElement xmlElement;

        if (element == null)
            return;
        // line spacing is provided in points
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spcPts");
        // spcPts takes precedence over spcPct. Its val is in hundredths of a point, so 1800 gives
        // 18 points with lineRule 1, and multipliedLeading -1 marks the unused form.
        if (xmlElement != null)
        {
            spacingLine  = xmlElement.getIntAttribute(null, "val",0)/100;
            lineRule = 1;
            multipliedLeading = -1f;
            return;
        }
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spcPct");
        if (xmlElement != null)
        {
            // val is in thousandths of a percent, so 150000 gives 1.5 times the line height, with
            // spacingLine -1 as the unused value.
            multipliedLeading = xmlElement.getIntAttribute(null, "val",0)/100000f;
            lineRule = 0;  // auto
            spacingLine  = -1f;
            // If lnSpc has neither child, the previous line spacing values stay unchanged.
            return;
        }
    }
    /**
     * parse line space
     * @param element 
     */
    private int parseSpacing(XmlElement element)
    {
        // -1 is the result for a null element, for percentage spacing, and for an element with
        // neither child.
        int spacing=-1;
        XmlElement xmlElement;

        if (element == null)
            return spacing;
        // line spacing is provided in points
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spcPts");
        // Hundredths of a point are truncated to whole points, so 600 gives 6; a missing val gives
        // 0.
        if (xmlElement != null)
            return xmlElement.getIntAttribute(null, "val",0)/100;
        xmlElement = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "spcPct");
        if (xmlElement != null)
        {
            // spacing in percent is read but not applied
            spacing = xmlElement.getIntAttribute(null, "val",0)/1000;
            return -1;
        }
        return spacing;
    }
    /**
     * get default run properties
     * @return  default run properties of this paragpah ( can be null )
     */
    public RunProperties getDefaultRunProperties()
    {
        // Returns the stored instance, not a copy, so changes made through it alter this
        // paragraph.
        return this.defRunProperties;
    }
    /**
     * copy properties from other ParagraphProperties
     * @param pProperties properties to copy
     * @param overwrite 
     */
    public void copyProperties(ParagraphProperties pProperties, boolean overwrite)
    {
        // A null source changes nothing. With overwrite true, any value the source has set
        // replaces this one; with false, it only fills values still unset here (null, 0 or false).
        // allowBullet is the exception: with overwrite it is copied even when false, and without
        // overwrite only false becomes true.
        if (pProperties == null)
            return;
        // The base class merges the flow-model fields under the same flag before the DrawingML
        // fields are merged here.
        super.copyProperties(pProperties, overwrite);
        // default run properties
        if (pProperties.getDefaultRunProperties() != null && (overwrite == true || defRunProperties == null))
        {
            // A new RunProperties is filled from the source, so the two instances never share one
            // object.
            defRunProperties = new RunProperties();
            defRunProperties.copyProperties(pProperties.getDefaultRunProperties(), true);
        }
        // default tab size
        if (pProperties.defTabSize  != 0 && (overwrite == true || defTabSize == 0))
            defTabSize  = pProperties.defTabSize;
            // allow Bullet
        if (overwrite == true || (pProperties.allowBullet && allowBullet == false))
            allowBullet  = pProperties.allowBullet;
            // Bullet size percentage
        if (pProperties.bulletSizePercentage != 0  && (overwrite == true || bulletSizePercentage == 0))
            bulletSizePercentage  = pProperties.bulletSizePercentage;
        // Bullet follow size
        if (pProperties.bulletFollowSize  && (overwrite == true || bulletFollowSize == false))
            bulletFollowSize  = pProperties.bulletFollowSize;
        // bullet follow font
        if (pProperties.bulletFollowFont  && (overwrite == true || bulletFollowFont == false))
            bulletFollowFont  = pProperties.bulletFollowFont;
        // bullet follow color
        if (pProperties.bulletFollowColor  && (overwrite == true || bulletFollowColor == false))
            bulletFollowColor  = pProperties.bulletFollowColor;
        // listNumbering Level
        if (pProperties.listNumberingLevel  != null && (overwrite == true || listNumberingLevel == null))
        {
            // The level is rebuilt from the source with the same overwrite flag rather than
            // shared.
            listNumberingLevel = new ListNumberingLevel();
            listNumberingLevel.CopyNumberingLevel(pProperties.listNumberingLevel, overwrite);
        }
    }
    
    /**
     * Fills listNumberingLevel from the bullet children of the element. buNone wins over all other
     * bullet children. Otherwise bullet work runs only when a bullet character, auto-number or
     * image bullet is present, or when a level was already inherited.
     */
    private void readNumberingProperties(XmlElement inElement, Context context)
    {
        XmlElement xmlElement;
        
        // Empty defaults; when buFont has no typeface the run font names are left untouched.
        String bulletChar = "";
        String bulletFont = "";
        if(inElement ==  null)
        {
            if(context != null)
            {
                context.getLogger().log(1, "ParagraphProperties readNumberingProperties(XmlElement , Context) xmlelement is null");
            }
            return;
        }   
    if((inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buNone"))!= null)
    {
        this.setAllowBullet(false);
     }
    else if(((inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buChar"))!= null) || (inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buAutoNum") !=null) || (inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buBlip") !=null) || (listNumberingLevel != null))
    {
        // Created only when absent, so an inherited level is updated in place instead of being
        // replaced.
        if (listNumberingLevel ==  null)
            listNumberingLevel = new ListNumberingLevel();
        // lvl is also written to the level's own paragraph properties so that both values agree.
        if(inElement.hasAttribute(null, "lvl"))
        {
            listNumberingLevel.setNumberingLevel(inElement.getIntAttribute(null, "lvl", 0));
            listNumberingLevel.getParagraphProperties().setNumberingLevel(listNumberingLevel.getNumberingLevel());
        }
        xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buFont");
        if (xmlElement != null)
        {
            if(xmlElement.hasAttribute(null, "typeface"))
            {
                // Theme font references such as +mj-lt are looked up in the theme manager; any
                // other typeface name is used as given.
                bulletFont = xmlElement.getAttribute(null, "typeface", false);
                // resolve theme font references
                if(bulletFont.compareToIgnoreCase("+mj-lt") == 0){
                    bulletFont = context.getThemeManager().getFont("majorAscii");
                }
                else if(bulletFont.compareToIgnoreCase("+mn-lt") == 0){
                    bulletFont = context.getThemeManager().getFont("minorAscii");
                }
                else if(bulletFont.compareToIgnoreCase("+mj-ea") == 0){
                    bulletFont = context.getThemeManager().getFont("majorEast");
                }
                else if(bulletFont.compareToIgnoreCase("+mn-ea") == 0){
                    bulletFont = context.getThemeManager().getFont("minorEast");
                }
                else if(bulletFont.compareToIgnoreCase("+mj-cs") == 0){
                    bulletFont = context.getThemeManager().getFont("majorComplex");
                }
                else if(bulletFont.compareToIgnoreCase("+mn-cs") == 0){
                    bulletFont = context.getThemeManager().getFont("minorComplex");
                }
                // The single bullet font is set for all four script slots.
                listNumberingLevel.getRunProperties().setAsciiFontName(bulletFont);
                listNumberingLevel.getRunProperties().setComplexScriptFontName(bulletFont);
                listNumberingLevel.getRunProperties().setEastAsianFontName(bulletFont);
                listNumberingLevel.getRunProperties().setHighAnsiFontName(bulletFont);
            }
        }
        else{
        
            // buFontTx is only checked when buFont is absent.
            if((xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buFontTx")) != null)
           bulletFollowFont = true;
        }
        xmlElement=inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buClr");
        if(xmlElement != null){
            // A temporary ShapeProperties is used only to parse the color inside buClr.
            ShapeProperties shapeProperties = new ShapeProperties(context, 1, null);
            listNumberingLevel.getRunProperties().setColor((shapeProperties.parseSolidColor(xmlElement)));
        }
        else{
            if((xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buClrTx")) != null)
                bulletFollowColor = true;
        }
        xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buSzPts");
        if (xmlElement != null)
        {
            // val is in hundredths of a point, so 1800 gives 18; a missing val gives -1, which
            // integer-divides to 0.
            int fontSize = xmlElement.getIntAttribute(null, "val", -1);
            listNumberingLevel.getRunProperties().setFontSize(fontSize/100);
        }
        else
        {
            // Size sources are tried in the order buSzPts, buSzPct, buSzTx, and only the first one
            // present is read.
            xmlElement =  inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buSzPct");
            if (xmlElement != null)
                bulletSizePercentage = xmlElement.getIntAttribute(null, "val", 0)/1000;
            else
            {
                
                if((xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buSzTx"))!= null)
                 bulletFollowSize = true;
            }
        }
        xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buChar");
        if(xmlElement != null){
            this.setAllowBullet(true);
            if(xmlElement.hasAttribute(null, "char"))
            {
                bulletChar = xmlElement.getAttribute(null, "char", false);
                listNumberingLevel.setNumberingLevelText(bulletChar);
                // The high-ANSI font is set to the ASCII font, which is the buFont typeface when
                // one was given, so the bullet character is drawn in that font.
                listNumberingLevel.getRunProperties().setHighAnsiFontName(listNumberingLevel.getRunProperties().getAsciiFontName());
            }
            // Character bullets use format code 3 whether or not a char attribute was present.
            listNumberingLevel.setNumberingFormat(3);
        }
        else{
            if((xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buAutoNum"))!= null){
                this.setAllowBullet(true);
                // startAt defaults to 1 when absent.
                int startAt = xmlElement.getIntAttribute(null, "startAt", 1);
                listNumberingLevel.setStartingNumber(startAt);
                if(!xmlElement.hasAttribute(null, "type"))
                {
                    context.getLogger().log(1, "ParagraphProperties autonumbering doesn't contain attribute \"type\" ");
                }
                else
                    setTextAndFormat((xmlElement.getAttribute(null, "type", false)),listNumberingLevel);
            }
            else{
                // When only an inherited level exists and the element has no bullet child of its
                // own, none of these branches change allowBullet.
                if((xmlElement = inElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "buBlip"))!= null)
                    this.setAllowBullet(true);  // image bullets are not rendered as images
            }
        }
    }
}
    /**
     * Maps a buAutoNum type to a level text and a format code. The text is a percent sign, the
     * one-based level and a suffix: level 0 with arabicPeriod gives "%1." and format 2, and level
     * 1 with romanUcParenR gives "%2)" and format 7. Period and ParenR variants of one family
     * share a format code; both Minus types use the - suffix and differ only in code.
     */
    private void setTextAndFormat(String type, ListNumberingLevel in)
    {
        // A null type leaves the level unchanged.
        if(type == null)
            return;
        if(type.equals("arabicPeriod")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+".");
            in.setNumberingFormat(2);
        }
        else if(type.equals("arabicParenR")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+")");
            in.setNumberingFormat(2);
        }
        else if(type.equals("alphaUcPeriod")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+".");
            in.setNumberingFormat(5);
        }
        else if(type.equals("alphaUcParenR")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+")");
            in.setNumberingFormat(5);
        }
        else if(type.equals("alphaLcPeriod")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+".");
            in.setNumberingFormat(4);
        }
        else if(type.equals("alphaLcParenR")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+")");
            in.setNumberingFormat(4);
        }
        else if(type.equals("romanLcPeriod")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+".");
            in.setNumberingFormat(6);
        }
        else if(type.equals("romanLcParenR")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+")");
            in.setNumberingFormat(6);
        }
        else if(type.equals("romanUcPeriod")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+".");
            in.setNumberingFormat(7);
        }
        else if(type.equals("romanUcParenR")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+")");
            in.setNumberingFormat(7);
        }
        else if(type.equals("arabic1Minus")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+"-");
            in.setNumberingFormat(11);
        }
        else if(type.equals("arabic2Minus")){
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+"-");
            in.setNumberingFormat(12);
        }
        else{
            // Unknown types still produce a level: format 1 and a text with a NotSupport suffix,
            // such as "%1 NotSupport".
            in.setNumberingLevelText("%"+(in.getNumberingLevel()+1)+" NotSupport");
            in.setNumberingFormat(1);
        }
    }
  /** this function clone ParagraphProerties object*/
    @Override
    public Object clone() 
    {
	ParagraphProperties paragraphpProperties = null;
        try
        {
            // Only defRunProperties is re-created below; listNumberingLevel is not, so the
            // original and the copy refer to the same level.
            paragraphpProperties = (ParagraphProperties)super.clone();
           
            // default run properties
            if (defRunProperties != null)
            {
                paragraphpProperties.defRunProperties  = new RunProperties();
                paragraphpProperties.defRunProperties.copyProperties(this.defRunProperties, true);
            }
        }
        catch( Exception e ) { }
	// Returns null if super.clone threw, since the exception is swallowed.
	return paragraphpProperties;
    }


    /**
     * @return the listNumberingLevel
     */
    public ListNumberingLevel getListNumberingLevel() {
        return listNumberingLevel;
    }

    /**
     * @param listNumberingLevel the listNumberingLevel to set
     */
    public void setListNumberingLevel(ListNumberingLevel listNumberingLevel) {
        // Stores the given level itself, not a copy.
        this.listNumberingLevel = listNumberingLevel;
    }
    /**
     * @return the allowBullet
     */
    public boolean isAllowBullet() {
        return allowBullet;
    }
    /**
     * @param allowBullet the allowBullet to set
     */
    public void setAllowBullet(boolean allowBullet) {
        this.allowBullet = allowBullet;
    }
    /**
     * @return the bulletSizePercentage
     */
    public float getBulletSizePercentage() {
        return bulletSizePercentage;
    }
    /**
     * @param bulletSizePercentage the bulletSizePercentage to set
     */
    public void setBulletSizePercentage(float bulletSizePercentage) {
        this.bulletSizePercentage = bulletSizePercentage;
    }
    /**
     * @return the bulletFollowSize
     */
    public boolean isBulletFollowSize() {
        return bulletFollowSize;
    }
    /**
     * @param bulletFollowSize the bulletFollowSize to set
     */
    public void setBulletFollowSize(boolean bulletFollowSize) {
        this.bulletFollowSize = bulletFollowSize;
    }
    /**
     * @return the bulletFollowFont
     */
    public boolean isBulletFollowFont() {
        return bulletFollowFont;
    }
    /**
     * @param bulletFollowFont the bulletFollowFont to set
     */
    public void setBulletFollowFont(boolean bulletFollowFont) {
        this.bulletFollowFont = bulletFollowFont;
    }
    /**
     * @return the bulletFollowColor
     */
    public boolean isBulletFollowColor() {
        return bulletFollowColor;
    }
    /**
     * @param bulletFollowColor the bulletFollowColor to set
     */
    public void setBulletFollowColor(boolean bulletFollowColor) {
        this.bulletFollowColor = bulletFollowColor;
    }

}
