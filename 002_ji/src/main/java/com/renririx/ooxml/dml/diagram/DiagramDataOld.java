/*
 * Reads only the text of a diagram data part. Each pt with a t child is parsed as a TextBody in
 * black Arial using the current slide's colour map. Paragraphs whose plain text is a single space
 * are dropped. The context must be a PmlContext with a current slide. getContents wraps the kept
 * paragraphs as paragraph blocks.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;

public class DiagramDataOld
{
	ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
	protected Context context = null;
	protected SlideTemplate parentSlide = null;
	
	
	public DiagramDataOld(Context context)
	{
		this.context = context;
		// The cast throws if the context is not a PmlContext, and the slide is captured once here,
		// so later slide changes are not seen.
		parentSlide = ((PmlContext) this.context).getCurrentSlide();
	}
	
	public void parse(String dataPath)
	{
		
		XmlElement xmlElement = null;
		
		InputStream stream = this.context.getPackageReader().getInputStream(dataPath);
		
		xmlElement = XmlElement.getRootElement(stream);

		if(xmlElement==null)
			return;
		
		int i = dataPath.lastIndexOf("/");
		
		String cPath="";
		
		cPath = dataPath.substring(i+1);
		
		context.getLogger().log(1,"Parseing Diagram Data to get data  :"+cPath+"    Started");
		
		XmlElement ptLst = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","ptLst");
		if(ptLst!=null)
		{
			XmlElement pElement = ptLst.getChild(null,"pt");
			
			while(pElement!=null)
			{
				XmlElement t = pElement.getChild(null,"t");
				if(t!=null)
				{
					// Needs parentSlide, so a context without a current slide fails here on the
					// first point with text.
					TextBody newText = new TextBody(null, null, parentSlide.getColorMap());
					newText.setFontStyle("Arial.ttf", Color.black);
					newText.parse(t,(PmlContext)context);
					
					for(int pCount=0; pCount<newText.getParagraphs().size(); pCount++)
					{
						Paragraph pPara = newText.getParagraphs().get(pCount);
						if(!pPara.getPlainTextOnly().equals(" "))
							paragraphs.add(pPara);
					}
				}
				pElement = pElement.getSibling(null,"pt");
			}
		}

	}
	
	public ArrayList<Paragraph> getParagraphs()
	{
		// Returns the field itself, so callers see and can change the same list.
		return paragraphs;
	}

	public ArrayList<BlockContent> getContents()
	{
		ArrayList<BlockContent> contents = new ArrayList<BlockContent>();
		
		for (int pCount=0; pCount<paragraphs.size(); pCount++){
			contents.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, paragraphs.get(pCount)));
		}
		
		return contents;
	}
}
