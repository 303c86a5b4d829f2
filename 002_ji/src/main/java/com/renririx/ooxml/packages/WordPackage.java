package com.renririx.ooxml.packages;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.common.BlockContentPipe;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.wml.Body;
import com.renririx.ooxml.wml.DocProperties;
import com.renririx.ooxml.wml.EndnoteManager;
import com.renririx.ooxml.wml.FirstPassInfo;
import com.renririx.ooxml.wml.FootnoteManager;
import com.renririx.ooxml.wml.HeaderFooterManager;
import com.renririx.ooxml.wml.ListManager;
import com.renririx.ooxml.wml.QuickParser;
import com.renririx.ooxml.wml.Settings;
import com.renririx.ooxml.wml.StyleManager;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.opc.RelationshipManager;
import com.renririx.util.DateUtils;
import com.renririx.util.Profiler;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.io.InputStream;

public class WordPackage extends OfficePackage {
    
	/**
	 * This field hides OfficePackage.rm, so the top level relationships stay in the superclass
	 * field and this one holds the document part relationships.
	 */
	protected RelationshipManager rm;
    protected StyleManager sm;
    protected ThemeManager tm;
    protected HeaderFooterManager hfm;
	protected ListManager lm;
	protected DocProperties dp;
	
	private Body body;
	
	/**
	 * Initialize package
	 * @param in stream of the zip container
	 * @param bca pipe receiving the block content
	 * @param ctx rendering context
	 * @return true if open was successful
	 */
	public boolean open(InputStream in, BlockContentPipe bca, RenderingContext ctx) {
		boolean res = super.open(in);
		if (!res) return res;
		// the parse result does not affect the outcome
		parse(bca, ctx);

		return true;
	}
	
	public Body getBody() {
		return body;
	}
	
	/**
	 * parse the document parts
	 * @return true if parse was successful
	 */
	private boolean parse(BlockContentPipe bca, RenderingContext ctx) {
		
		// get the theme 
		tm = new com.renririx.ooxml.pml.ThemeManager(pr, "word/theme/theme1.xml");
		
		// ready to load styles
		sm = new StyleManager(pr,tm,ctx);

        // load relationships
        rm = new RelationshipManager(pr,"word/_rels/document.xml.rels");
		
		// load list manager
		ListManager listManager = new ListManager(pr,sm);
		
        // load header/footers
		hfm = new HeaderFooterManager(pr,tm,sm,rm,listManager,ctx);
		
		dp = new DocProperties(pr);
		
		// set the document properties in the context
		if(dp != null) {
			ctx.addKeyWord("title", dp.getTitle());
			ctx.addKeyWord("subject", dp.getSubject());
			// Creation and modification times are formatted with the context's default date-time
			// format before being stored as keywords.
			ctx.addKeyWord("createdate", 
					DateUtils.formatW3CDTFDate(dp.getCreation_time(), ctx.getDefaultDateTimeFormat()));
			ctx.addKeyWord("company", dp.getCompany());
			ctx.addKeyWord("savedate", 
					DateUtils.formatW3CDTFDate(dp.getModification_time(), ctx.getDefaultDateTimeFormat()));
			ctx.addKeyWord("author", dp.getAuthor());
			ctx.addKeyWord("keywords", dp.getKeywords());
		}
        
        // load settings. settings has document wide properties
        Settings setts = new Settings(pr,ctx);
        
        // in case there are footnotes
        FootnoteManager fnm = new FootnoteManager(pr,tm, sm,setts,ctx);
        // Footnote and endnote managers go into the rendering context rather than the WmlContext.
        ctx.setFootnoteManager(fnm);
        
        // in case there are endnotes
        EndnoteManager enm = new EndnoteManager(pr,tm, sm,setts,ctx);
        ctx.setEndnoteManager(enm);
        
        // put the document wide footnote properties in the context
        ctx.setDocumentFootnoteProps(setts.getFootnoteProp());
        
        // create wml context
        WmlContext mlctx = new WmlContext(pr, tm, sm, rm, hfm, listManager, setts, dp, ctx);
		
		// get the first part .. main part
		String partName = getStartPart();

		// get the stream of the main part
		InputStream is = pr.getInputStream(partName);
		if (is == null) return false;

		Profiler prof = new Profiler();
		prof.start();
		
		// get the root element
		XmlElement root = XmlElement.getRootElement(is);
		if(root == null) {
			return false;
        }
        
        // get background
        XmlElement back = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "background");
        if(back != null) {
            // get the color attribute
            String backcol = back.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","color",true);
            if(backcol != null) {
                // "auto" is mapped to white; any other value is passed to ColorManager as a raw
                // hex string.
                if(backcol.equalsIgnoreCase("auto")) {
                    ctx.setDocBackgroundColor(new Color(255, 255, 255));
                } else { // hex string raw
                    ctx.setDocBackgroundColor(ColorManager.convertFromString(backcol));
                }
            }
        }
		
		// get the body element
		XmlElement belem = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "body");
		if (belem == null) {
			return false;
		}

		// The profiler is ended but its stats are never logged here.
		prof.end();

		// first pass at body
		QuickParser qic = new QuickParser(mlctx);
		// The quick first scan runs before the full body parse, and Body receives its result.
		FirstPassInfo fpi = qic.scanParagraphs(belem, mlctx);
		
		// parse the body
        body = new Body(belem,bca,mlctx,fpi);
		body.parse();
		
		return true;
	}
}
