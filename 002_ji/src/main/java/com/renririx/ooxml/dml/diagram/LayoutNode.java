/*
 * Turns one layout-node XML element into processed nodes of a diagram and fills text for leaf
 * nodes. parse reads the name and style label and passes the element's children to
 * DiagramParserHelper.parseChilds. It then links a new ProcessedNode under the given parent, or,
 * when there is no parent, registers a fresh node as the diagram's root. Presentation and
 * shape-algorithm nodes are attached only when a matching presentation point exists, and they are
 * then built by buildLeafNode. Under a text algorithm, buildLeafNode gathers text from data points
 * chosen by the presentation axis, restyles it through appendChildText and modifyParagraphs, and
 * sets insets from the node's margin constraints.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.BodyProperties;
import com.renririx.ooxml.dml.Run;
import com.renririx.ooxml.dml.RunProperties;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutNode{
	protected Context context = null;
	XmlElement layoutNodeElement;
	String name;
	Algorithm algorithm;
	/**
	 * Lists of constraints keyed by a string; getConstraints hands out this map itself, and
	 * setConstraints replaces it.
	 */
	HashMap<String,ArrayList<Constraint>> constraints = new HashMap<String,ArrayList<Constraint>>();
	String shapeType;
	int shapeRotation;
	private boolean hideGeometry = false;
	private HashMap<String,Float>shapeAdjLst = new HashMap<String,Float>();
	private int zOrderOffset = 0;
	
	boolean isPresentation = false;
	
	/**
	 * A value of -1 or null means the field is not set. presPointType is passed to
	 * getDestPointsBySrcPoint when destination points are collected, and presStart and presCount
	 * pick the window read by the "ch desOrSelf" axis.
	 */
	int presPointType = -1;
	String presNodeAxis = null;
	int presStart = -1;
	int presCount = -1;
	String styleLabel = null;
	
	DiagramParserHelper helper;
	Diagram diagram;
	LayoutNode parentLayoutNode;
	int pointType = 1;//by default value.
	private int definedMaxChilds = -1;
	
	ProcessedNode currentProcessedNode = null;
	ProcessedNode parentProcessedNode = null;

	DataPoint currentDataPoint = null;
	
	ArrayList<Constraint> nodeConstraints = new ArrayList<Constraint>();
	
	public LayoutNode(XmlElement layoutNodeElement,LayoutNode parentLayoutNode,Diagram diagram,Context context,DataPoint ppt)
	{
		this.parentLayoutNode = parentLayoutNode;
		this.diagram = diagram;
		this.context = context;
		this.currentDataPoint = ppt;
		this.layoutNodeElement = layoutNodeElement;
		helper = new DiagramParserHelper(context);
	}//constructor
	
	/**
	 * The name and style label are read before the children are parsed, so they are already set
	 * when parseChilds runs. For a non-root call, parseChilds must leave algorithm non-null,
	 * because its type is read straight afterwards.
	 */
	public void parse(ProcessedNode parentProcNode)
	{
		name = layoutNodeElement.getAttribute(null, "name",true);
		styleLabel = layoutNodeElement.getAttribute(null, "styleLbl",true);
		int index = 1;
		ProcessedNode currentProcNode = new ProcessedNode(context);
		currentProcNode.setLayoutNode(this);
		
		// On the root call, a separate node is registered as the diagram root, and that node is
		// the one handed to parseChilds.
		if(parentProcNode == null)
		{	
			ProcessedNode procNode = new ProcessedNode(context);
			diagram.setRootNode(procNode);
			procNode.setLayoutNode(this);
			helper.parseChilds(layoutNodeElement,index,currentDataPoint,this,procNode,diagram);
			
		}
		else
		{
			helper.parseChilds(layoutNodeElement,index,currentDataPoint,this,currentProcNode,diagram);
			// Ordinary nodes always join the parent. Presentation nodes and shape-algorithm nodes
			// join it only if the diagram has a presentation point for this data point's model ID
			// and this layout name; otherwise the subtree parsed into currentProcNode is not
			// attached. currentDataPoint must be non-null on this path.
			if(!isPresentation && algorithm.getType() != Algorithm.SP_ALG)
			{
				parentProcNode.addChildNode(currentProcNode);
				currentProcNode.setParentNode(parentProcNode);
			}
			else
			{
				
				DataPoint presPoint = diagram.getPresPointForAsscPoint(currentDataPoint.getModelID(), name);
				if(presPoint != null)
				{
					parentProcNode.addChildNode(currentProcNode);
					currentProcNode.setParentNode(parentProcNode);
					buildLeafNode(presPoint, this, currentProcNode, presPointType);
				}
			}
		}
	}
	
	/**
	 * Returns the nodes whose name equals this layout node's name, in their input order; an empty
	 * input gives an empty list.
	 */
	public ArrayList<ProcessedNode> getProcessedNodes(ArrayList<ProcessedNode> nodes)
	{
		ArrayList<ProcessedNode> procNodes = new ArrayList<ProcessedNode>();
		for(int index = 0; index < nodes.size(); index++)
		{
			ProcessedNode procNode = nodes.get(index);
			if(procNode.getName().equals(name))
			{
				procNodes.add(procNode);
			}
		}
		
		return procNodes;
	}
	
	public void setShapeAdjLst(HashMap<String,Float> adjLst)
	{
		this.shapeAdjLst = adjLst;
	}	
	
	/**
	 * Only the text part depends on the algorithm. For a non-text algorithm the node just gets the
	 * presentation style index and count, the fill style if there is one, and the style label
	 * name.
	 */
	public void buildLeafNode(DataPoint par,LayoutNode laytNode, ProcessedNode procNode, int presPointType)
	{
		TextBody childTxtBody = null;
		int direction = diagram.getDirection();
		TextAlgorithm txtAlgo = null;
		
		TextBody textBody = new TextBody();
		TextBody allChildTextBody = new TextBody();
		
		HashMap map  = new HashMap<String,Constraint>();
		
		boolean hasFonts = false;
		String id = par.getAssocPointID();
		
		procNode.setPresStyleIndex(par.getPresStyleIndex());
		procNode.setPresStyleCount(par.getPresStyleCount());
		
		String styleLabel = laytNode.getStyleLabel();
		
		// A missing or empty label on the layout node falls back to the presentation point's
		// style, and the name chosen here is also what setStyleLabelName stores at the end.
		if(styleLabel == null || styleLabel.equals(""))
		{
			styleLabel = par.getPresStyle();
		}
				
		StyleLabel sLabel = diagram.getStyleLabel(styleLabel);
		// This is the prefix of the margin constraint keys; for a layout node named tx, the left
		// margin is looked up as "self,tx,lMarg".
		String textNodePrefix = "self"+","+laytNode.getName();
		
		// The empty map made above is replaced by the processed node's own constraints, which the
		// margin lookups below read.
		map = procNode.getConstraints();
		
		if(par.getFillStyle() != null)
		{
			procNode.setFillStyle(par.getFillStyle());
		}
		
		if(laytNode.getAlgorithm().getType() == Algorithm.TXT_ALG)
		{
			txtAlgo = (TextAlgorithm)laytNode.getAlgorithm();
			
			// getPresNodeAxis must be non-null here, since equals is called on it. An axis that
			// matches none of the four strings leaves textBody as the empty body created above.
			if(laytNode.getPresNodeAxis().equals("self"))
			{
				DataPoint pt = diagram.getDataPointByModelId(id);
				textBody = pt.getTextBody();
			}
			else if(laytNode.getPresNodeAxis().equals("des"))
			{
				// Destination points are appended with isDest false, so bullets appear only when
				// the text algorithm's bullet level is 1.
				hasFonts = true;
				ArrayList<DataPoint> children = diagram.getDestPointsBySrcPoint(id,presPointType);
				
				for(int index = 0; index < children.size(); index++)
				{
					DataPoint child = children.get(index);
					String childId = child.getModelID();
					DataPoint dataPoint = diagram.getDataPointByModelId(childId);
					childTxtBody = dataPoint.getTextBody();
					boolean isAppended = false;
					appendChildText(textBody,childTxtBody,txtAlgo,procNode.getPrimFontSz(),isAppended);
				}
			}
			else if(laytNode.getPresNodeAxis().equals("desOrSelf"))
			{
				// The node's own text comes first, restyled with the style label font. Each
				// destination's text is then appended, with bullets at bullet level 2, and the
				// child paragraphs are also gathered into allChildTextBody.
				DataPoint pt = diagram.getDataPointByModelId(id);
				textBody = pt.getTextBody();
				textBody.modifyRunsProps(sLabel.getFontName(), sLabel.getFontColor());
				
				ArrayList<DataPoint> children = diagram.getDestPointsBySrcPoint(id,presPointType);
				
				for(int index = 0; index < children.size(); index++)
				{
					DataPoint child =children.get(index);
					String childId = child.getModelID();
					
					DataPoint dataPoint = diagram.getDataPointByModelId(childId);
					childTxtBody = dataPoint.getTextBody();
					
					boolean isAppended = true;
					appendChildText(textBody,childTxtBody,txtAlgo,procNode.getPrimFontSz(),isAppended);
					
					allChildTextBody.addParagraphs(childTxtBody.getParagraphs());
					procNode.setChildTextBody(allChildTextBody);
				}
				
				// hasFonts turns true only if at least one child paragraph was gathered.
				if(allChildTextBody.getParagraphs().size() > 0)
				{
					hasFonts = true;
				}
			}
			else if(laytNode.getPresNodeAxis().equals("ch desOrSelf"))
			{
				ArrayList<DataPoint> children = diagram.getDestPointsBySrcPoint(id,presPointType);
				// Unlike desOrSelf, this axis uses no own text: only the selected window of
				// destination points adds paragraphs. The last child in the window that has a fill
				// style sets the node's fill.
				textBody.setFontStyle(sLabel.getFontName(), sLabel.getFontColor());
				
				// presStart is 1-based and presCount is a count. For example, start 2 and count 3
				// read children at indexes 1, 2 and 3. The defaults of -1 would give index -2, and
				// a range past children.size() stops at the last child.
				int ind, start = laytNode.getPresStart() - 1;
				int noOfPoints = laytNode.getPresCount();
				int end = Math.min(start + noOfPoints, children.size());
				
				for(ind = start; ind < end; ind++)
				{
					DataPoint child = children.get(ind);
					String childId = child.getModelID();
					if(child.getFillStyle() != null)
					{
						procNode.setFillStyle(child.getFillStyle());
					}
					
					DataPoint dataPoint = diagram.getDataPointByModelId(childId);
					childTxtBody = dataPoint.getTextBody();
					
					// Each child's font replaces the one before it, so the body ends with the font
					// of the last child in the window.
					textBody.setFontStyle(childTxtBody.getFontName(),childTxtBody.getFontColor());
					textBody.addParagraphs(childTxtBody.getParagraphs());
				}
				
				printTextBody(textBody);
				if(allChildTextBody.getParagraphs().size() > 0)
				{
					hasFonts = true;
				}
			}
			
			// The style label font and color are applied again here, after the axis branch, for
			// every axis.
			textBody.modifyRunsProps(sLabel.getFontName(), sLabel.getFontColor());
			procNode.setTextBody(textBody);
			int align_val = 0;
			// hasFonts tells getTextAlign whether destination text was gathered. It is always true
			// for des, and true for desOrSelf only when there are child paragraphs.
			if(hasFonts)
			{
				align_val = txtAlgo.getTextAlign(true, direction);
			}
			else
			{
				align_val = txtAlgo.getTextAlign(false, direction);
			}
			
			// This runs after appendChildText, so its zero indents and fixed size of 65 replace
			// the bullet indentation and the scaled run sizes set there.
			modifyParagraphs(textBody,align_val,65);
			
			BodyProperties bodyProps = textBody.getBodyProperties();
			
			Constraint leftCons = null,rightCons = null,topCons = null,bottomCons = null;			
			float tMargin = 0, bMargin = 0, lMargin = 0, rMargin = 0;
			ArrayList<Constraint> cons = null;
			
			// Each margin takes the factor of the first constraint stored under its key; a missing
			// key leaves that margin at 0.
			cons = (ArrayList<Constraint>)map.get(textNodePrefix+",lMarg");
			if(cons != null)
			{
				leftCons = cons.get(0);
			}

			if(leftCons != null)
			{
				lMargin = leftCons.getFactor();
			}
			
			cons = (ArrayList<Constraint>)map.get(textNodePrefix+",rMarg");
			if(cons != null)
			{
				rightCons = cons.get(0);
			}

			if(rightCons != null)
			{
				rMargin = rightCons.getFactor();
			}
			
			cons = (ArrayList<Constraint>)map.get(textNodePrefix+",tMarg");
			if(cons != null)
			{
				topCons = cons.get(0);
			}
			if(topCons != null)
			{
				tMargin = topCons.getFactor();
			}
			
			cons = (ArrayList<Constraint>)map.get(textNodePrefix+",bMarg");
			if(cons != null)
			{
				bottomCons = cons.get(0);
			}
			if(bottomCons != null)
			{
				bMargin = bottomCons.getFactor();
			}
			
			// The insets take the raw factors, along with the text algorithm's vertical anchor and
			// auto-fit mode 1.
			bodyProps.setTopInset(tMargin);
			bodyProps.setLeftInset(lMargin);
			bodyProps.setRightInset(rMargin);
			bodyProps.setBottomInset(bMargin);
			bodyProps.setvAlign(txtAlgo.getTxtAnchorVer());
			bodyProps.setAutoFit(1);
		}
		
		procNode.setStyleLabelName(styleLabel);
	}
	
	/**
	 * The caller picks the bullet rule: isDest true adds bullets at bullet level 2, and false adds
	 * them at bullet level 1. The child's paragraphs are edited and then added to textBody.
	 */
	private void appendChildText(TextBody textBody,TextBody childTextBody,TextAlgorithm txtAlgo,int fontSz, boolean isDest)
	{
		boolean addBullets = false;
		float justRatio = 0.7f;
		
		if(isDest)
		{
			if(txtAlgo.getBulletLevel() == 2)
			{
				addBullets = true;
			}
		}
		else
		{
			if(txtAlgo.getBulletLevel() == 1)
			{
				addBullets = true;
			}
		}
		
		int pInd;
		ArrayList<Paragraph> paragraphs = childTextBody.getParagraphs();		
		for(pInd = 0; pInd < paragraphs.size(); pInd++)
		{
			Paragraph paragraph = paragraphs.get(pInd);
			ParagraphProperties paragraphProps = paragraph.getProps();
			
			// Every paragraph gets contextual spacing, but only the first gets the bullet and the
			// hanging indent.
			paragraphProps.setContextualSpacing(1);
			if(addBullets && pInd == 0)//first paragraph only
			{
				// This sets a hanging indent: the text starts 36 in from the left, while the first
				// line, which holds the bullet, starts back at the margin.
				int len = 36;
				paragraphProps.setIndentationLeft(len);
				paragraphProps.setIndentationFirstLine(len * -1);
				paragraphProps.setSpacingBefore(0.0f);
				paragraphProps.setSpacingAfter(0.0f);
				paragraphProps.setLineRule(0);
				paragraphProps.setMultipliedLeading(0.9f);
				paragraphProps.setSpacingLine(-1.0f);
				
				char listBullet = 0;
				// The bullet character is U+2022, set in Arial at the primary font size passed in
				// as fontSz.
				listBullet = 0x2022;
				char[] bulletSymbol = new char[1];
				bulletSymbol[0] = listBullet;
				String bulletText = new String(bulletSymbol);
				
				Run bulletRun = new Run();
				RunContent bulletContent = new RunContent(RunContent.TYPE_TEXT_STRING,bulletText);
				bulletRun.addContent(bulletContent);
				
				RunProperties bulletRunProps = new RunProperties();
				bulletRunProps.setAsciiFontName("Arial");
				bulletRunProps.setFontSize(fontSz);						
				bulletRun.setProps(bulletRunProps);
				
				// The bullet run goes first, followed by the paragraph's existing runs, so the
				// bullet leads the paragraph.
				ArrayList runs = new ArrayList();
				runs.add(bulletRun);
				runs.addAll(paragraph.getRuns());
				
				paragraph.setRuns(runs);
				
				int rInd;
				// All runs, the bullet included, take the body's font color and have their size
				// scaled by justRatio and truncated: size 20 becomes 14, and size 15 becomes 10.
				for(rInd = 0; rInd < paragraph.getRuns().size(); rInd++)
				{
					Run r = (Run)paragraph.getRuns().get(rInd);
					RunProperties rProps = (RunProperties)r.getProps();
					rProps.setColor(textBody.getFontColor());
					rProps.setFontSize((int)(rProps.getFontSize() * justRatio));
				}
			}
		}
		textBody.addParagraphs(childTextBody.getParagraphs());
	}
	
	/**
	 * Alignment values 0, 1 and 2 pass through unchanged, and any other value becomes -1. Every
	 * paragraph loses its indents, and every run gets fontSize.
	 */
	private void modifyParagraphs(TextBody textBody,int align,int fontSize)
	{
		int pInd, rInd;
		ArrayList<Paragraph> paragraphs = textBody.getParagraphs();
		int al = -1;
		if(align == 0)
		{
			al = 0;
		}
		else if(align == 1)
		{
			al = 1;
		}
		else if(align == 2)
		{
			al = 2;
		}
		
		for(pInd = 0; pInd < paragraphs.size(); pInd++)
		{
			Paragraph p = paragraphs.get(pInd);
			ParagraphProperties pProps = p.getProps();
			pProps.setAlign(al);
			pProps.setIndentationLeft(0);
			pProps.setIndentationRight(0);
			pProps.setIndentationFirstLine(0);
			
			ArrayList runs = p.getRuns();
			for(rInd = 0; rInd < runs.size(); rInd++)
			{
				Run r = (Run)runs.get(rInd);
				RunProperties rProps = (RunProperties)r.getProps();
				rProps.setFontSize(fontSize);
			}
		}
	}
	
	/**
	 * Logs the plain text of each paragraph at level 1, one entry per paragraph.
	 */
	public void printTextBody(TextBody textBody)
	{
		int pInd;
		ArrayList<Paragraph> paragraphs = textBody.getParagraphs();
		for(pInd = 0; pInd < paragraphs.size(); pInd++ )
		{
			Paragraph p = paragraphs.get(pInd);
			context.getLogger().log(1,"paragraph="+p.getPlainTextOnly());
		}
	}
	
	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPresPointType(int presPointType)
	{
		this.presPointType = presPointType;
	}

	public String getStyleLabel() {
		return styleLabel;
	}

	public void setStyleLabel(String styleLabel) {
		this.styleLabel = styleLabel;
	}

	
	public String getPresNodeAxis() {
		return presNodeAxis;
	}

	public void setPresNodeAxis(String presNodeAxis)
	{
		this.presNodeAxis = presNodeAxis;
	}

	public boolean isPresentation() {
		return isPresentation;
	}

	public void setPresentation(boolean isPresentation) 
	{
		this.isPresentation = isPresentation;
	}

	public String getShapeType() 
	{
		return shapeType;
	}

	public void setShapeType(String shapeName) 
	{
		this.shapeType = shapeName;
	}
	public Diagram getDiagram() 
	{
		return diagram;
	}

	public void setDiagram(Diagram diagram) 
	{
		this.diagram = diagram;
	}

	public int getShapeRotation() {
		return shapeRotation;
	}

	public void setShapeRotation(int shapeRotation)
	{
		this.shapeRotation = shapeRotation;
	}

	public int getDefinedMaxChilds() {
		return definedMaxChilds;
	}

	public void setDefinedMaxChilds(int maxDefinedChilds) {
		this.definedMaxChilds = maxDefinedChilds;
	}

	public HashMap<String, ArrayList<Constraint>> getConstraints() {
		return constraints;
	}

	public void setConstraints(HashMap<String, ArrayList<Constraint>> conMap) {
		this.constraints = conMap;
	}

	public int getPointType() {
		return pointType;
	}

	public void setPointType(int pointType) {
		this.pointType = pointType;
	}

	public int getPresStart() {
		return presStart;
	}

	public int getPresCount() {
		return presCount;
	}
	
	public HashMap<String, Float> getShapeAdjLst() {
		return shapeAdjLst;
	}

	public void setHideGeometry(boolean hideGeometry) {
		this.hideGeometry = hideGeometry;
	}

	public boolean isHideGeometry() {
		return hideGeometry;
	}

	public void setPresStart(int presStart) {
		this.presStart = presStart;
	}

	public void setPresCount(int presCount) {
		this.presCount = presCount;
	}

	public ArrayList<Constraint> getNodeConstraints() {
		return nodeConstraints;
	}

	public void addNodeConstraint(Constraint nodeConstraint) {
		nodeConstraints.add(nodeConstraint);
	}

	public int getZOrderOffset() {
		return zOrderOffset;
	}

	public void setZOrderOffset(int orderOffset) {
		zOrderOffset = orderOffset;
	}
}//class
