/*
 * Reads the placement, size, wrapping and content of a drawing's wordprocessingDrawing element
 * into position fields inherited from GraphicObjectProperties. The constructor reads the element's
 * attributes first and then its children, because the simplePos attribute decides whether the
 * simplePos child or positionH and positionV supply the location. Lengths are divided by 12700 as
 * they are read, so 914400 becomes 72. Content inside graphicData is recognised as a picture,
 * chart, locked canvas, word shape, word group or canvas. Each kind is parsed into its own field,
 * and drawingType records which kind was found.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.dml.chart.ChartBuilder;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.xml.XmlElement;

public class DrawingProperties extends GraphicObjectProperties{
	
	
	
	
	public static final int DRAWING_TYPE_PICT = 1;
	public static final int DRAWING_TYPE_CHART = 2;
	public static final int DRAWING_TYPE_LOCKED_CANVAS = 3;
	public static final int DRAWING_TYPE_WORD_SHAPE = 4;
	public static final int DRAWING_TYPE_WORD_SHAPE_GROUP = 5;

	private boolean simplePos=false;
	/**
	 * -1 means there was no behindDoc attribute, 0 means false and 1 means true. The constructor
	 * changes layerType only for 0 or 1.
	 */
	private int behindDoc=-1;
	// DrawingProperties contains image rl
	private BlipFill blipFill=null;

	
	/**
	 * Package-private, unlike the other content fields; it is set only for chart drawings.
	 */
	Chart chart;
	private Group group;
	private WordShape wordShape=null;
	private WordGroup wordGroup=null;
	/**
	 * Stays 0 when graphicData has none of the recognised children. Otherwise it holds the last
	 * recognised kind in parseChildTags order.
	 */
	private int drawingType;
	private boolean isHidden=false;

	/**
	 * Attributes must be read before children, because parseChildTags tests simplePos, which
	 * parsePositionAttributes sets. The layer is chosen afterwards because the wrap child elements
	 * set wrapType. For wrapType 1, behindDoc 0 puts the drawing in front of text and 1 puts it
	 * behind, while an absent behindDoc leaves layerType unchanged.
	 */
	public DrawingProperties(XmlElement dataTag,WmlContext wmlContext) {
		parsePositionAttributes(dataTag,wmlContext);
		parseChildTags(dataTag,wmlContext);
		//set image z-index
		if(wrapType==1 && behindDoc==0){
			layerType=LAYER_TYPE_FRONT_TEXT;
		}else if(wrapType==1 && behindDoc==1){
			layerType=LAYER_TYPE_BEHIND_TEXT;
		}
	}

	public DrawingProperties() {
		// empty constructor
	}

	public void parsePositionAttributes(XmlElement dataTag,Context context) {
        
		// Each distance is converted only if its attribute exists, so absent ones keep their
		// inherited values. For example, distT=114300 gives distanceTop 9.0.
		if (dataTag.hasAttribute(null,"distT")){
			distanceTop=dataTag.getFloatAttribute(null, "distT", -1)/12700.0F;
		}
		if (dataTag.hasAttribute(null,"distB")){
			distanceBottom=dataTag.getFloatAttribute(null, "distB", -1)/12700.0F;
		}
		if (dataTag.hasAttribute(null,"distL")){
			distanceLeft=dataTag.getFloatAttribute(null, "distL", -1)/12700.0F;
		}
		if (dataTag.hasAttribute(null,"distR")){
			distanceRight=dataTag.getFloatAttribute(null, "distR", -1)/12700.0F;
		}
		if (dataTag.hasAttribute(null,"simplePos")){
			simplePos=dataTag.getBooleanAttribute(null, "simplePos",false);
		}
		if (dataTag.hasAttribute(null,"behindDoc")){
			if(dataTag.getBooleanAttribute(null, "behindDoc",true)){
				behindDoc=1;
			}else{
				behindDoc=0;
			}
		}
		if (dataTag.hasAttribute(null,"relativeHeight")){
			// relativeHeight is stored as it is, without the 12700 scaling used for lengths.
			zIndex=dataTag.getIntAttribute(null, "relativeHeight",-1);
		}
	}
        
        
	/**
	 * Reads the hidden flag, position, extent, wrap type and content. A value absent from the XML
	 * keeps its prior or inherited value.
	 */
	private void parseChildTags(XmlElement dataPropertiesTag,WmlContext wmlContext) {
		XmlElement docPr=dataPropertiesTag.getChild(null, "docPr");
		if(docPr!=null){
			isHidden=docPr.getBooleanAttribute(null, "hidden", false);
			}
		// With simplePos set, the x and y of the simplePos child become left and top directly, and
		// positionH and positionV are ignored.
		if(simplePos){
			XmlElement simplePosTag=dataPropertiesTag.getChild(null, "simplePos");
			if(simplePosTag!=null){
				left=simplePosTag.getFloatAttribute(null, "x", -1)/12700.0F;
				top=simplePosTag.getFloatAttribute(null, "y", -1)/12700.0F;
			}
		}else{
			//horizontal position related to left
			XmlElement posHTag=dataPropertiesTag.getChild(null, "positionH");
			if(posHTag!=null){
				String relativeFrom=posHTag.getAttribute(null, "relativeFrom",false);
				// Unrecognised relativeFrom values leave hAlignRel unchanged.
				if(relativeFrom!=null){
					if(relativeFrom.equals("margin")){
						hAlignRel=H_REL_MARGIN;
					}else if(relativeFrom.equals("page")){
						hAlignRel=H_REL_PAGE;
					}else if(relativeFrom.equals("column")){
						hAlignRel=H_REL_COLUMN;
					}else if(relativeFrom.equals("character")){
						hAlignRel=H_REL_CHARACTER;
					}else if(relativeFrom.equals("leftMargin")){
						hAlignRel=H_REL_LEFTMARGIN;
					}else if(relativeFrom.equals("rightMargin")){
						hAlignRel=H_REL_RIGHTMARGIN;
					}else if(relativeFrom.equals("insideMargin")){
						hAlignRel=H_REL_INSIDEMARGIN;
					}else if(relativeFrom.equals("outsideMargin")){
						hAlignRel=H_REL_OUTSIDEMARGIN;
					}		
					
				}
				XmlElement alignment=posHTag.getChild(null, "align");
				// An align child sets hAlign but leaves left and xOffset untouched; only without
				// align does posOffset give an absolute position. An align value outside the
				// listed ones leaves hAlign unchanged.
				if(alignment!=null){
					String align=alignment.getText(false);
					if(align.equals("none")){
						hAlign=H_ALIGN_ABS;
					}else if(align.equals("left")){
						hAlign=H_ALIGN_LEFT;
					}else if(align.equals("center")){
						hAlign=H_ALIGN_CENTER;
					}else if(align.equals("right")){
						hAlign=H_ALIGN_RIGHT;
					}else if(align.equals("inside")){
						hAlign=H_ALIGN_INSIDE;
						}else if(align.equals("outside")){
							hAlign=H_ALIGN_OUTSIDE;
						}
				}else{
					hAlign=H_ALIGN_ABS;
					XmlElement posOffset=posHTag.getChild(null, "posOffset");
					if(posOffset!=null){
						// Non-numeric posOffset text makes Float.parseFloat throw a
						// NumberFormatException out of the constructor. For example, 635000 gives
						// 50.0.
						xOffset=(Float.parseFloat(posOffset.getText(false))/12700.0F);
						left=xOffset;
					}
				}
			}
			//vertical position related to top
			XmlElement posVTag=dataPropertiesTag.getChild(null, "positionV");
			if(posVTag!=null){
				String relativeFrom=posVTag.getAttribute(null, "relativeFrom",false);
				if(relativeFrom!=null){
					if(relativeFrom.equals("margin")){
						vAlignRel=V_REL_MARGIN;
					}else if(relativeFrom.equals("page")){
						vAlignRel=V_REL_PAGE;
						}else if(relativeFrom.equals("line")){
							vAlignRel=V_REL_LINE;
						}else if(relativeFrom.equals("topMargin")){
							vAlignRel=V_REL_TOPMARGIN;
						}else if(relativeFrom.equals("bottomMargin")){
							vAlignRel=V_REL_BOTTOMMARGIN;
						}else if(relativeFrom.equals("insideMargin")){
							vAlignRel=V_REL_INSIDEMARGIN;
						}else if(relativeFrom.equals("outsideMargin")){
							vAlignRel=V_REL_OUTSIDEMARGIN;
						}else if(relativeFrom.equals("paragraph")){
							vAlignRel=V_REL_PARAGRAPH;
						}
				}
				XmlElement alignV=posVTag.getChild(null, "align");
				// Follows the same rule as the horizontal case: align sets only vAlign, while
				// posOffset sets yOffset and top.
				if(alignV!=null){
					String align=alignV.getText(false);
					if(align.equals("top")){
						vAlign=V_ALIGN_TOP;
					}else if(align.equals("bottom")){
						vAlign=V_ALIGN_BOTTOM;
					}else if(align.equals("center")){
						vAlign=V_ALIGN_CENTER;
					}else if(align.equals("inside")){
						vAlign=V_ALIGN_INSIDE;
					}else if(align.equals("outside")){
						vAlign=V_ALIGN_OUTSIDE;
					}else if(align.equals("none")){
						vAlign=V_ALIGN_ABS;
					}
				}else{
					vAlign=V_ALIGN_ABS;
					XmlElement posOffset=posVTag.getChild(null, "posOffset");
					if(posOffset!=null){
						yOffset=(Float.parseFloat(posOffset.getText(false))/12700.0F);
						top=yOffset;
					}
				}
			}
		}
		//get size
		XmlElement extentTag=dataPropertiesTag.getChild(null, "extent");
		// cx and cy set width and height with the same division, so cx=1270000 gives a width of
		// 100.
		if(extentTag!=null){
			width=extentTag.getFloatAttribute(null, "cx",-1 )/12700.0F;
			height=extentTag.getFloatAttribute(null, "cy", -1)/12700.0F;
		}
		//check wrap type
		if(dataPropertiesTag.getChild(null,"wrapNone")!=null){
			wrapType=WRAP_TYPE_NONE;
		}
		if(dataPropertiesTag.getChild(null,"wrapSquare")!=null){
			wrapType=WRAP_TYPE_SQUARE;
		}
		if(dataPropertiesTag.getChild(null,"wrapThrough")!=null){
			wrapType=WRAP_TYPE_THROUGH;
		}
		if(dataPropertiesTag.getChild(null,"wrapTight")!=null){
			wrapType=WRAP_TYPE_TIGHT;
		}
		if(dataPropertiesTag.getChild(null,"wrapTopAndBottom")!=null){
			wrapType=WRAP_TYPE_TOP_BOTTOM;
		}		
		
		XmlElement graphic=dataPropertiesTag.getChild(null, "graphic");
		// Every content child is tested. If graphicData holds more than one, each matched field is
		// filled and drawingType ends at the last matched kind.
		if(graphic!=null){
			XmlElement dataTag=graphic.getChild(null, "graphicData");
			if(dataTag!=null){
				XmlElement picTag=dataTag.getChild("http://schemas.openxmlformats.org/drawingml/2006/picture", "pic");
				if(picTag!=null){
					drawingType=DRAWING_TYPE_PICT;
					XmlElement blipFillTag=picTag.getChild(null, "blipFill");
					if(blipFillTag!=null){
						blipFill=new BlipFill(blipFillTag,wmlContext.getRelationshipManager(), wmlContext.getPr());
					}
				}
				XmlElement chartTag=dataTag.getChild(null, "chart");
				if(chartTag!=null){
					drawingType=DRAWING_TYPE_CHART;
					// The r:id is resolved through the relationship manager to a target file,
					// which ChartBuilder parses with the same context.
					String rIdAttr=chartTag.getAttribute(null, "r:id", true);
					String chartFileName=wmlContext.getRelationshipManager().getRelationship(rIdAttr).getTarget();
					ChartBuilder cb=new ChartBuilder();
					chart=cb.parse(chartFileName,wmlContext);
				}
				XmlElement lockedCanvasTag=dataTag.getChild(null, "lockedCanvas");
				// Locked canvases are handled only for WML contexts. The in-canvas flag and the
				// parent properties are set on the context before the Group is built, and the flag
				// is cleared afterwards.
				if(lockedCanvasTag!=null && wmlContext.getType()==Context.TYPE_WML){
					wmlContext.setInLockecdCanvas(true);
					drawingType=DRAWING_TYPE_LOCKED_CANVAS;
					wmlContext.setParentDrawinProps(this);
					group=new Group(lockedCanvasTag, wmlContext);
					wmlContext.setInLockecdCanvas(false);
				}
				XmlElement wordShapeTag=dataTag.getChild(null, "wsp");
				if(wordShapeTag!=null){
					drawingType=DRAWING_TYPE_WORD_SHAPE;
					wordShape=new WordShape(wordShapeTag,wmlContext,false);
				}
				XmlElement wordGroupTag=dataTag.getChild(null, "wgp");
				if(wordGroupTag!=null){
					drawingType=DRAWING_TYPE_WORD_SHAPE_GROUP;
					wordGroup=new WordGroup(wordGroupTag,wmlContext);
				}
				XmlElement wordCanvasTag=dataTag.getChild(null, "wpc");
				// A canvas uses the same wordGroup field and drawing type as wgp, and it also
				// receives new ShapeProperties built from the context.
				if(wordCanvasTag!=null){
					drawingType=DRAWING_TYPE_WORD_SHAPE_GROUP;
					wordGroup=new WordGroup(wordCanvasTag,wmlContext);
                    wordGroup.setShapeProperties(new ShapeProperties(wmlContext, 10));
				}
			}
		}
	}

    /**
     * @param drawingType the drawingType to set
     */
    public void setDrawingType(int drawingType) {
        this.drawingType = drawingType;
    }

    /**
     * @return the behindDoc
     */
    public int getBehindDoc() {
        return behindDoc;
    }

    /**
     * @param behindDoc the behindDoc to set
     */
    public void setBehindDoc(int behindDoc) {
        // Setting behindDoc after construction does not recompute layerType, which the constructor
        // derives only once.
        this.behindDoc = behindDoc;
    }
	
	/**
	 * This method is an accessor for transparent access to the ResourceInfo object inside BlipFill
	 * @return ResourceInfo object if BlipFill is available, otherwise null
	 */
	public ResourceInfo getRl(){
		if(blipFill==null) return null;
		return blipFill.getRl();
	}

	/**
	 * This method is an mutator for transparent access to the ResourceInfo object inside BlipFill
	 */
	public void setRl(ResourceInfo rl){
		if(blipFill==null) return;
		blipFill.setRl(rl);
	}

	/**
	 * @return the blipFill
	 */
	public BlipFill getBlipFill() {
		return blipFill;
	}

	/**
	 * @param blipFill the blipFill to set
	 */
	public void setBlipFill(BlipFill blipFill) {
		this.blipFill = blipFill;
	}

	/**
	 * @return the drawingType
	 */
	public int getDrawingType() {
		return drawingType;
	}

    /**
     * @return the chart
     */
    public Chart getChart() {
        return chart;
    }

    /**
     * @return the group
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * @return the wordShape
     */
    public WordShape getWordShape() {
        return wordShape;
    }

    /**
     * @return the wordGroup
     */
    public WordGroup getWordGroup() {
        return wordGroup;
    }

    /**
     * @return the isHidden
     */
    public boolean isHidden() {
        return isHidden;
    }

    
	

}
