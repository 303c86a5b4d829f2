/*
 * Reads a diagram data part in two passes. Each pt becomes a DataPoint that is added to the
 * diagram, and its text paragraphs are collected. Each cxn becomes a Connection. Relationships are
 * read from the part's _rels file so points can resolve their references. getContents wraps the
 * collected paragraphs and is empty until parse has run.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.io.InputStream;
import java.util.ArrayList;

public class DiagramData
{
	protected Context context = null;
	protected SlideTemplate parentSlide = null;
	
	ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
	RelationshipManager rm;

	Diagram diagram;
	
	String dataPath;

	public DiagramData(Context context, String dPath, Diagram diag)
	{
		this.context = context;
		
		dataPath = dPath;
		diagram = diag;
	}
	
	public void parse()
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
		
		String relPath = "";
		
		// For example, "ppt/diagrams/data1.xml" gives "ppt/diagrams/_rels/data1.xml.rels"; a path
		// with no slash is placed under ppt/diagrams/_rels/.
		if(i>-1)
			relPath = dataPath.substring(0,i+1)+"_rels/"+dataPath.substring(i+1)+".rels";
		else
			relPath = "ppt/diagrams/_rels/"+dataPath+".rels";
		
		
		
		// Built before the points are read, because every DataPoint.parse receives it.
		rm = new RelationshipManager(context.getPackageReader(), relPath);

		
		XmlElement ptLst = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","ptLst");
		
		if(ptLst!=null)
		{
			XmlElement[] arrPt = ptLst.getChildren(null,"pt");
			
			for(int pCount=0; pCount<arrPt.length; pCount++)
			{
				XmlElement pElement = arrPt[pCount];
				DataPoint newDataPoint = new DataPoint();
				newDataPoint.parse(pElement, context, diagram, rm);
				TextBody pcurrTextBody = newDataPoint.getTextBody();
				// Paragraphs accumulate in point order; points without a text body add nothing but
				// are still added to the diagram.
				if(pcurrTextBody!=null)
					paragraphs.addAll(pcurrTextBody.getParagraphs());
				diagram.addDataPoint(newDataPoint);
			}
		}
		
		XmlElement xmlCxnLst = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram","cxnLst");
		
		if(xmlCxnLst!=null)
		{
			XmlElement cxnElement = xmlCxnLst.getChild(null,"cxn");
			
			while(cxnElement!=null)
			{
				Connection newCxn = new Connection(context);
				newCxn.parse(cxnElement);
				diagram.addConnections(newCxn);
				cxnElement = cxnElement.getSibling(null, "cxn");
			}
		}

	}

	public ArrayList<BlockContent> getContents()
	{
		ArrayList<BlockContent> contents = new ArrayList<BlockContent>();
		
		for (int pCount=0; pCount<paragraphs.size(); pCount++){
			// Each stored paragraph is cast to the dml Paragraph type, so any other kind throws
			// ClassCastException here.
			contents.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, (com.renririx.ooxml.dml.Paragraph) paragraphs.get(pCount)));
		}
		
		return contents;
	}
}
