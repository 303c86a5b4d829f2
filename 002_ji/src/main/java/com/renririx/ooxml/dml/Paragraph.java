/*
 * Builds a DrawingML paragraph on top of the flow-model paragraph. The package-level constructor
 * clones any inherited paragraph properties without their numbering level, keeps the parent
 * TextBody, and parses the element into runs. Parsing reads pPr first, then walks the children by
 * local name. br becomes a line-break run, r a text run, fld a slide-number field or plain run,
 * and endParaRPr the end-of-paragraph properties. When the body's autofit value is 1, every run's
 * font size is scaled by the body's font scale. The parent TextBody must be non-null before parse
 * runs, because its list styles, fonts and body properties are read there.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

public class Paragraph extends com.renririx.ooxml.flowmodel.Paragraph {
		
	private TextBody textBody=null;
	private RunProperties endParagProps=null;
	
	public Paragraph() {
		super();
	}
	
	
	/**
	 * paragProps may be null, in which case props stays unset until parse creates it.
	 */
	Paragraph(XmlElement paragElm,Context refContext, TextBody parentTxtBody,ParagraphProperties paragProps,HashMap relations){
		if(paragProps!=null){
			props=(ParagraphProperties)paragProps.clone();
			((ParagraphProperties)props).setListNumberingLevel(null);// the numbering level is not inherited
		}
		textBody=parentTxtBody;
		parse(paragElm, refContext,relations);
	}
	
	private void parse(XmlElement paragElm, Context refContext,HashMap relations) {
		XmlElement[] runElms;
		com.renririx.ooxml.flowmodel.Run currRun;
		RunProperties defaultRunProps;
		XmlElement paragPropsElm;
		
		if(paragElm==null)return;
		paragPropsElm=paragElm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
		if(paragPropsElm!=null){
			// A fresh ParagraphProperties is created only when none was inherited, so pPr values
			// are layered over the inherited clone.
			if(props==null)props=new ParagraphProperties(0);
			((ParagraphProperties)props).parse(paragPropsElm, refContext,textBody.getListStyles(),relations);
		}
		
		runElms=paragElm.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
		if(runElms!=null){				
			// The default run properties are taken before props may be created below, so they are
			// null when nothing was inherited and there is no pPr.
			defaultRunProps=props==null?null:((ParagraphProperties)props).getDefaultRunProperties();
			if(props==null)props=new ParagraphProperties(0);
			for(int j=0;j<runElms.length;j++){
				// The name comparisons ignore case. endParaRPr is matched outside the if/else
				// chain, but no other branch matches that name.
				if(runElms[j].getLocalName().compareToIgnoreCase("endParaRPr")==0){
					//end of paragraph properties
					endParagProps=new RunProperties();
					endParagProps.parse(runElms[j],refContext,relations);
					if(textBody.getBodyProperties().getAutoFit()==1)
						endParagProps.scaleFontSize(textBody.getBodyProperties().getFontScale());
				}
				if(runElms[j].getLocalName().compareToIgnoreCase("br")==0){
					currRun=new Run();
					currRun.addContent(new RunContent(RunContent.TYPE_LINE_BREAK," "));						
					RunProperties rProps= new RunProperties();
					rProps.parse(runElms[j],refContext,relations);
					// Fills the break's run properties from the paragraph's default run
					// properties.
					rProps.copyProperties(defaultRunProps,false);
					if(textBody.getBodyProperties().getAutoFit()==1)
						rProps.scaleFontSize(textBody.getBodyProperties().getFontScale());
					currRun.setProps(rProps);
						runs.add(currRun);
				}
				else if(runElms[j].getLocalName().compareToIgnoreCase("r")==0){
					currRun=new Run(defaultRunProps,textBody.getFontName(),textBody.getFontColor());
					((Run)currRun).parse(runElms[j],refContext,relations);
					if(textBody.getBodyProperties().getAutoFit()==1)
						((RunProperties)currRun.getProps()).scaleFontSize(textBody.getBodyProperties().getFontScale());
					runs.add(currRun);
				}
				else if(runElms[j].getLocalName().compareToIgnoreCase("fld")==0){
					XmlElement textRPrElm;
					currRun=new Run(defaultRunProps,textBody.getFontName(),textBody.getFontColor());
					textRPrElm=null;
					// A slidenum field without an rPr child still adds a run, but that run has no
					// content.
					if(runElms[j].getAttribute(null,"type",true).equalsIgnoreCase("slidenum")){
						textRPrElm = runElms[j].getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "rPr");
						if(textRPrElm!=null){
							RunProperties rProps= new RunProperties(textRPrElm, refContext,relations);
							rProps.copyProperties(defaultRunProps,false);
							currRun.setProps(rProps);
							currRun.addContent(new RunContent(RunContent.TYPE_FIELD_CODE,"page"));
						}
					}
					else {
						((Run)currRun).parse(runElms[j],refContext,relations);
					}
					if(textBody.getBodyProperties().getAutoFit()==1)
						((RunProperties)currRun.getProps()).scaleFontSize(textBody.getBodyProperties().getFontScale());
					runs.add(currRun);
				}
			}
		}
	}
	
	/**
	 * Returns the list style's properties for the level, falling back to its default paragraph
	 * properties. Returns null when there is no text body or no list styles.
	 */
	public ParagraphProperties getLevelProperties(int level){
		if(textBody==null||textBody.getListStyles()==null)return null;
		if(textBody.getListStyles().getLevelProperties(level)!=null)
			return textBody.getListStyles().getLevelProperties(level);
		else
			return textBody.getListStyles().getDefaultParagraphProperties();
	}
	
	
	public RunProperties getEndPragProps(){
		return endParagProps;
	}
}
