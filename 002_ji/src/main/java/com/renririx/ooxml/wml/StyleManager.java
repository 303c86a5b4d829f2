/*
 * Loads the styles part of a WordprocessingML package and keeps paragraph, character and table
 * styles in maps keyed by style id, together with the document-wide default run and paragraph
 * properties. The constructor parses docDefaults first, sorts style elements by type and parses
 * each type in repeated passes. A style is stored only after the style it is based on, and the
 * base's properties are merged into it. The constructor then links paragraph styles into a tree
 * rooted at the default paragraph style through prepareTree. find and findAllChildrenName walk
 * that tree, so they see only linked styles and need a default paragraph style to start from.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.opc.PackageReader;
import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StyleManager {

    /**
     * Raw maps from the styleId attribute to the parsed style object; a later style with the same
     * id replaces the earlier entry.
     */
    protected HashMap characterStyles=new HashMap();
    protected HashMap paragraphStyles=new HashMap();
    protected HashMap tableStyles=new HashMap();


    protected CharacterStyle defaultCharacterStyle;
    protected ParagraphStyle defaultParagraphStyle;
    /**
     * Set once prepareTree has run, so later calls do not attach the same children a second time.
     */
    private boolean styleTreePrepared=false;
    /**
     * Holder for styles that prepareTree takes from its list and finds without a basedOn; it is
     * not linked under the default style, so a search starting from the default does not reach it.
     */
    protected ParagraphStyle nobaseParagraphStyle=new ParagraphStyle("nobase", null, null, "");
    protected TableStyle defaultTableStyle;

    /**
     * Filled in place by parseDocDefaults from the docDefaults element; the setters replace these
     * instances, dropping what was parsed.
     */
    protected WmlRunProperties docDefaultRunProperties=new WmlRunProperties();
    protected WmlParagraphProperties docDefaultParagraphProperties=new WmlParagraphProperties();

    /**
     * Part name of the styles part read from the package.
     */
    private static String path="word/styles.xml";

    private static final String  TAG_STYLE="style";
    private static final String TAG_BASED_ON="basedOn";

    private static final String ATTRIBUTE_STYLETYPE="type";
    private static final String ATTRIBUTE_STYLEID="styleId";
    private static final String ATTRIBUTE_VAL="val";
    private static final String ATTRIBUTE_DEFAULT="default";

    private static final String VAL_PARAGRAPGH_STYLE="paragraph";
    private static final String VAL_CHARACTER_STYLE="character";
    private static final String VAL_TABLE_STYLE="table";


    /**
     * Character and table styles count as default only when their default attribute is exactly
     * this string, while paragraph styles read it through getBooleanAttribute.
     */
    private static final String VAL_DEFAULT_TRUE="1";

    private static final String TAG_PARAGRAPH_PROPERTIES="pPr";
    private static final String TAG_RUN_PROPERTIES="rPr";

    private static final String TAG_DOC_DEFAULTS="docDefaults";
    private static final String TAG_DEFAULT_PARAGRAPH_PROPERTIES="pPrDefault";
    private static final String TAG_DEFAULT_RUN_PROPERTIES="rPrDefault";

    /**
     * Leaves every style map empty and the default styles null, as when the styles part cannot be
     * read.
     */
    public StyleManager(){

    }

    public StyleManager(PackageReader packageParser, ThemeManager themeManager, RenderingContext context){
        // Only the package, theme manager, document properties and rendering context go into the
        // context; the other slots are null while styles are parsed.
        WmlContext wmlContext=new WmlContext(packageParser, themeManager, null, null, null, null, null,
                new DocProperties(packageParser), context);

        InputStream is =packageParser.getInputStream(path);
        // A missing or unparseable styles part ends construction with no styles and no tree.
        if(is==null)
            return;
        XmlElement stylesEl=XmlElement.getRootElement(is);
        if(stylesEl==null)
            return;
        XmlElement docDef=stylesEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_DOC_DEFAULTS);

        parseDocDefaults(docDef, wmlContext);

        ArrayList paragraphStyleEls=new ArrayList();
        ArrayList characterStyleEls=new ArrayList();
        ArrayList tableStyleEls=new ArrayList();
        XmlElement[] sList=stylesEl.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_STYLE);
        // Each style element is tested against the three types; any other type value leaves it out
        // of all three lists.
        for(int i=0; i<sList.length; i++){
            if(sList[i].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLETYPE, true).equals(VAL_PARAGRAPGH_STYLE)){
                paragraphStyleEls.add(sList[i]);
            }
            if(sList[i].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLETYPE, true).equals(VAL_CHARACTER_STYLE)){
                characterStyleEls.add(sList[i]);
            }
            if(sList[i].getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLETYPE, true).equals(VAL_TABLE_STYLE)){
                tableStyleEls.add(sList[i]);
            }
        }

        // Styles whose base style is not parsed yet are retried until no further progress is made
        ArrayList list=paragraphStyleEls;
        ArrayList resultList;
        // E.g. A basedOn B, B basedOn C, C with no base, in that order: pass 1 stores C and
        // returns [A, B]; pass 2 stores B and returns [A]; pass 3 stores A and returns an empty
        // list. A style whose base never appears, or a cycle, gives the same size twice and is
        // dropped.
        do{
            resultList=parseParagraphStyles(list, wmlContext);
            if (resultList.size()==0)
                break;
            if (list.size()==resultList.size()){
                break;
            }
            list=resultList;
        }while (true);

        // Character and table styles follow the same retry scheme; a base is looked up only in the
        // map of the same type, so a style based on a style of another type is never stored.
        list=characterStyleEls;
        do{
            resultList=parseCharacterStyles(list, wmlContext);
            if(resultList.size()==0)
                break;
            if(list.size()==resultList.size())
                break;
            list=resultList;
        }while (true);

        list=tableStyleEls;
        do{
            resultList=parseTableStyles(list, wmlContext);
            if(resultList.size()==0)
                break;
            if(list.size()==resultList.size())
                break;
            list=resultList;
        }while (true);

        // prepareTree dereferences the default paragraph style, so without one no tree is built.
        if(defaultParagraphStyle!=null)
            prepareTree();

    }

    /**
     * Parses pPrDefault/pPr and rPrDefault/rPr into the existing default property objects; an
     * absent docDefaults or absent wrapper leaves them as constructed.
     */
    protected void parseDocDefaults(XmlElement docDefEl, WmlContext context){
        if (docDefEl==null)
            return;
        XmlElement docParaDef=docDefEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_DEFAULT_PARAGRAPH_PROPERTIES);
        if(docParaDef!=null){
            docDefaultParagraphProperties.parse(
                    docParaDef.
                    getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_PARAGRAPH_PROPERTIES), context);
        }

        XmlElement docRunDef=docDefEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_DEFAULT_RUN_PROPERTIES);
        if(docRunDef!=null){
            docDefaultRunProperties.parse(docRunDef.
                    getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_RUN_PROPERTIES), context);
        }
    }

    /**
     * Runs one pass over the list and returns, in their original order, the elements whose parse
     * returned false, which the constructor retries.
     */
    protected ArrayList parseParagraphStyles(ArrayList list, WmlContext context){
        ArrayList resultEls=new ArrayList();
        for(int i=0; i<list.size(); i++){
            XmlElement el=(XmlElement) list.get(i);
            if(!parseParagraphStyle(el, context))
                resultEls.add(el);
        }
        return resultEls;
    }

    protected ArrayList parseCharacterStyles(ArrayList list, WmlContext context){
        ArrayList resultEls = new ArrayList();
        for(int i=0; i<list.size(); i++){
            XmlElement el= (XmlElement) list.get(i);
            if(!parseCharacterStyle(el, context))
                resultEls.add(el);
        }
        return resultEls;
    }

    protected ArrayList parseTableStyles(ArrayList list, WmlContext context){
        ArrayList resultEls=new ArrayList();
        for(int i=0; i<list.size(); i++){
            XmlElement el= (XmlElement) list.get(i);
            if (!parseTableStyle(el, context))
                resultEls.add(el);
        }
        return resultEls;
    }

    /**
     * Returns false, storing nothing, when the base named by basedOn is not yet in the paragraph
     * map; the stored base already holds its own merged chain, so one copy brings every inherited
     * value into this style.
     */
    protected boolean parseParagraphStyle(XmlElement paragraphStyleEl, WmlContext context){
        if(paragraphStyleEl==null)
            return false;

        String name=paragraphStyleEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLEID, true);
        WmlParagraphProperties paragraphProperties=new WmlParagraphProperties();
        WmlRunProperties characterProperties=new WmlRunProperties();

        XmlElement pPr= paragraphStyleEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_PARAGRAPH_PROPERTIES);
        XmlElement rPr= paragraphStyleEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_RUN_PROPERTIES);
        // Own pPr and rPr are parsed before the base lookup, so this work is redone on each pass
        // that returns false for a missing base.
        paragraphProperties.parse(pPr, context);
        characterProperties.parse(rPr, context);
        String basedOn=null;
        XmlElement bysedEl= paragraphStyleEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_BASED_ON);
        if(bysedEl!=null){
            basedOn= bysedEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_VAL, true);
            ParagraphStyle baseStyle=this.getParagraphStyle(basedOn);
            if(baseStyle==null)
                return false;
            paragraphProperties.copyProperties(baseStyle.getParagraphProperties(), false); //basestyle properties does not override paragraph
            characterProperties.copyProperties(baseStyle.getCharacterProperties(), false); //properties which have been defined and will be added.
        }

        ParagraphStyle style=new ParagraphStyle(name, paragraphProperties, characterProperties, basedOn);
        // Each style marked default overwrites defaultParagraphStyle, so the last one parsed
        // across all passes wins.
        paragraphStyles.put(name, style);
        if(paragraphStyleEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",ATTRIBUTE_DEFAULT)){
            if(paragraphStyleEl.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_DEFAULT, true)){
                defaultParagraphStyle=style;
            }
        }
        return true;
    }

    protected boolean parseCharacterStyle(XmlElement characterStyleEl, WmlContext context){
        if (characterStyleEl==null)
            return false;

        String name=characterStyleEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLEID, true);
        WmlRunProperties characterProperties=new WmlRunProperties();
        XmlElement bysedEl=characterStyleEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_BASED_ON);
        if(bysedEl!=null){
            String basedOn= bysedEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_VAL, true);
            CharacterStyle baseStyle=this.getCharacterStyle(basedOn);
            if(baseStyle==null)
                return false;
            // Here the base is copied first with true and the style's own rPr parsed over it, the
            // reverse order of parseParagraphStyle.
            characterProperties.copyProperties(baseStyle.getCharacterProperties(), true);
        }
        characterProperties.parse(characterStyleEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_RUN_PROPERTIES), context);
        CharacterStyle style=new CharacterStyle(name, characterProperties, null);
        this.characterStyles.put(name, style);
        if(characterStyleEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",ATTRIBUTE_DEFAULT)){
            if(characterStyleEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_DEFAULT, true).equals(VAL_DEFAULT_TRUE))
                this.defaultCharacterStyle=style;
        }
        return true;
    }

    /**
     * Like parseCharacterStyle: the base table style is copied with true, then the whole style
     * element is handed to TableStyle.parse.
     */
    protected boolean parseTableStyle(XmlElement tableStyleEl, WmlContext context){
        if (tableStyleEl==null)
            return false;

        String name=tableStyleEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_STYLEID, true);

        TableStyle tableStyle=new TableStyle();
        XmlElement bysedEl=tableStyleEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", TAG_BASED_ON);
        if(bysedEl!=null){
            String basedOn= bysedEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_VAL, true);
            TableStyle baseStyle=this.getTableStyle(basedOn);
            if(baseStyle==null)
                return false;
            tableStyle.copyProperties(baseStyle, true);
        }

        tableStyle.parse(tableStyleEl, context);
        this.tableStyles.put(name, tableStyle);
        if(tableStyleEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",ATTRIBUTE_DEFAULT)){
            if(tableStyleEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", ATTRIBUTE_DEFAULT, true).equals(VAL_DEFAULT_TRUE))
                this.defaultTableStyle=tableStyle;
        }
        return true;
    }

    public ParagraphStyle getParagraphStyle(String name){
        return (ParagraphStyle) paragraphStyles.get(name);
    }

    public CharacterStyle getCharacterStyle(String name){
        return (CharacterStyle) characterStyles.get(name);
    }

    public TableStyle getTableStyle(String name){
        return (TableStyle) tableStyles.get(name);
    }

    /**
     * Prefers the declared default character style when isNull reports its properties are not
     * empty; otherwise builds a new CharacterStyle on each call from the default paragraph style's
     * name, run properties and basedOn; null when neither exists.
     */
    public CharacterStyle getDefaultCharacterStyle(){
        if (defaultCharacterStyle!=null && ! defaultCharacterStyle.getCharacterProperties().isNull())
            return defaultCharacterStyle;
        if (defaultParagraphStyle!=null && defaultParagraphStyle.getCharacterProperties()!=null)
            return new CharacterStyle(defaultParagraphStyle.getName(), defaultParagraphStyle.getCharacterProperties(), defaultParagraphStyle.getBasedOn());
        return null;
    }

    public ParagraphStyle getDefaultParagraphStyle(){
        return defaultParagraphStyle;
    }

    public WmlRunProperties getDocDefaultRunProperties() {
        return docDefaultRunProperties;
    }

    public WmlParagraphProperties getDocDefaultParagraphProperties() {
        return docDefaultParagraphProperties;
    }

    public HashMap getCharacterStyles() {
        return characterStyles;
    }

    public HashMap getParagraphStyles(){
        return this.paragraphStyles;
    }

    /**
     * Searches from the default paragraph style, so it sees only styles linked by prepareTree and
     * throws NullPointerException when there is no default paragraph style, since the root is
     * dereferenced.
     */
    public ParagraphStyle find(String name){
        return find(defaultParagraphStyle, name);
    }

    /**
     * Depth-first: checks the root, then each child by name, descending into a child's subtree
     * before moving to the next child; returns the first match in that order, or null.
     */
    public ParagraphStyle find(ParagraphStyle rootNode, String name){
        if (rootNode.getName().equals(name))
            return rootNode;
        for(int i=0; i<rootNode.getChildrenNumber(); i++){
            ParagraphStyle ps=rootNode.getChild(i);
            if (ps!=null && ps.getName().equals(name))
                return ps;
            else{
                if (ps.getChildrenNumber()>0){
                    ps=find(ps, name);
                    if(ps!=null)
                        return ps;
                }
            }
        }
        return null;
    }

    public ArrayList findAllChildrenName(String rootNodeName){
        return findAllChildrenName(defaultParagraphStyle, rootNodeName);
    }

    /**
     * A name not in the tree gives a null start node, which prepareFindAllChild turns into an
     * empty list.
     */
    public ArrayList findAllChildrenName(ParagraphStyle rootNode, String rootNodeName){
        ParagraphStyle pStyle=find(rootNode, rootNodeName);
        return findAllChildrenName(pStyle);
    }

    /**
     * Collects the names of every descendant of rootNode, not rootNode itself.
     */
    public ArrayList findAllChildrenName(ParagraphStyle rootNode){
        ArrayList nameList=new ArrayList();
        prepareFindAllChild(rootNode, nameList);
        return nameList;
    }

    /**
     * Pre-order: each child's name is added before the names of its own children, e.g. a tree
     * Normal > Heading1 > Heading2 started at Normal yields [Heading1, Heading2].
     */
    private void prepareFindAllChild(ParagraphStyle rootNode, ArrayList nameList){
        if (rootNode==null)
            return;
        if(nameList==null)
            nameList=new ArrayList();
        for(int i=0; i<rootNode.getChildrenNumber(); i++){
            ParagraphStyle ps=rootNode.getChild(i);
            if (ps!=null)
                nameList.add(ps.getName());
            if (ps.getChildrenNumber()>0){
                prepareFindAllChild(ps, nameList);
            }
        }
    }


    /**
     * Links paragraph styles into a tree through basedOn and returns its root, the default
     * paragraph style; later calls only return the root.
     */
    public ParagraphStyle prepareTree() {
        if(!styleTreePrepared) {
            // Works on a shallow copy, so removing styles as they are linked leaves
            // paragraphStyles intact; the default is removed first so it stays the root and is
            // never attached as a child.
            HashMap styleList = (HashMap) getParagraphStyles().clone();
            styleList.remove(defaultParagraphStyle.getName());
            Iterator keys = styleList.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                ParagraphStyle pStyle = (ParagraphStyle) styleList.remove(key);
                // A style already reachable from the root was linked while climbing an earlier
                // chain.
                if(find(key) != null)
                    continue;
                ParagraphStyle lastChild = pStyle;
                if (pStyle != null && (pStyle.getBasedOn() == null || pStyle.getBasedOn().length() == 0)) {
                    nobaseParagraphStyle.addChild(lastChild);
                }

                    // Climbs from pStyle through its bases, linking each pending base above
                    // lastChild, until it reaches a base already in the tree or one no longer
                    // pending. E.g. with Normal as default, Heading2 basedOn Heading1 basedOn
                    // Normal and Heading2 taken first: Heading1 gets Heading2, then Normal gets
                    // Heading1, giving Normal > Heading1 > Heading2.
                    while (pStyle != null && pStyle.getBasedOn() != null && pStyle.getBasedOn().length() > 0) {
                        styleList.remove(pStyle.getName());
                        ParagraphStyle parentStyle = find(pStyle.getBasedOn());
                        if (parentStyle != null) {
                            parentStyle.addChild(lastChild);
                            break;
                        }
                        ParagraphStyle child = (ParagraphStyle) styleList.get(pStyle.getBasedOn());
                        if (child != null) {
                            child.addChild(lastChild);
                            lastChild = child;
                        }

                        if (styleList.get(pStyle.getBasedOn()) != null) {
                            pStyle = (ParagraphStyle) styleList.get(pStyle.getBasedOn());
                        } else {
                            // When the base is not pending, the chain built so far goes under that
                            // base if it is found from the root, else under the default paragraph
                            // style.
                            parentStyle = find(pStyle.getBasedOn());
                            if (parentStyle != null)
                                parentStyle.addChild(lastChild);
                            else
                                defaultParagraphStyle.addChild(lastChild);
                            break;
                        }
                    }

                // The map was modified above, so iteration restarts on its current keys
                keys = styleList.keySet().iterator();
            }
            styleTreePrepared=true;
        }
        return defaultParagraphStyle;
    }


    /**
     * Replaces the instance parseDocDefaults filled, so values parsed from the styles part are no
     * longer returned.
     */
    public void setDocDefaultRunProperties(WmlRunProperties docDefaultRunProperties) {
        this.docDefaultRunProperties = docDefaultRunProperties;
    }

    public void setDocDefaultParagraphProperties(WmlParagraphProperties docDefaultParagraphProperties) {
        this.docDefaultParagraphProperties = docDefaultParagraphProperties;
    }

}
