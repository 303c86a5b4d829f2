package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.basicshapes.LineElement;
import com.renririx.ooxml.flowmodel.RunProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class TocEntryElement extends Element {
	
    private TextElement mainTextElement;
    private float yBaseLine;
    private RunProperties rProps;
    private int paragraphId;
    private float yOffset = 0;
    
    public TocEntryElement(Rectangle2D.Float rect, TextElement mainTextElement, float yBaseLine,
    		RunProperties rProps, int paragraphId){

        this.rect = rect;
        this.mainTextElement = mainTextElement;
        this.yBaseLine = yBaseLine;
        this.paragraphId = paragraphId;
        this.rProps = rProps;
    }

    /* Note: works on the assumption that mainTextElement.getRect().x
     * has been set 
     *
     */
    @Override
    public void render(Graphics2D gc, RenderingContext rc, Page p) {
        if (mainTextElement != null) {

            // if the mainTextElement.rect (left-down coord is not the same baseline as yBaseline, there's 
            // trouble here
            
            FieldCodeElement numbering = new FieldCodeElement(" TocNumbering", rect.x, yBaseLine, rProps, rc);
            // The paragraph id must be set before computeFieldValue so the field is resolved for
            // this entry.
            numbering.setParagraphId(paragraphId);
            numbering.computeFieldValue();
            float numberingWidth = numbering.getRect().width;
            float numberingOffset;

            // if we have a numbering element, the mainTextElement needs to indent a bit
            if (!numbering.getFieldValue().equals("???")) {
                // The text moves 3 units past the numbering; numberingOffset carries the same gap
                // into the leader start.
                mainTextElement.getRect().x = (float) numbering.getRect().getMaxX() + 3;
                numberingOffset = numberingWidth + 3;
            } else {
                numberingOffset = 0;
            }
            
            float mainTextElementWidth = mainTextElement.getRect().width;

            // page number is right-aligned below, so it starts at x = 0
            FieldCodeElement pageNumber = new FieldCodeElement(" TocPageNum", 0, yBaseLine, rProps, rc);
            
            pageNumber.setParagraphId(paragraphId);
            pageNumber.computeFieldValue();
            float pageNumberWidth = pageNumber.getRect().width;

            
            // The page number is right-aligned to the entry's right edge once its width is known.
            pageNumber.getRect().x = (float) rect.getMaxX() - pageNumberWidth;
           
            Paint leaderLinePaint = null;
            float leaderLineStrokeWidth = 1;
            
            // The leader runs along the baseline from 2 units past the text to 1 unit before the
            // page number.
            Point2D.Float startLeaderPt = new Point2D.Float( (float) mainTextElement.getRect().getMaxX() + 2, yBaseLine );
            Point2D.Float endLeaderPt = new Point2D.Float(pageNumber.getRect().x - 1, yBaseLine);

            Rectangle2D.Float lineRect = new Rectangle2D.Float(rect.x + numberingOffset + mainTextElementWidth + 3,yBaseLine,1,1);
            LineElement leaderLine = new LineElement(lineRect, Color.black, startLeaderPt,endLeaderPt, leaderLineStrokeWidth, 2);
           
            // now render!
            
            // numbering
            if (!numbering.getFieldValue().equals("???")) {
                // Offsets are added to each piece's rect at render time; the shared main text
                // rect is put back after it is drawn.
                numbering.getRect().y += yOffset;
                numbering.render(gc, rc, p);
            }
            
            //text
            float mainTextY = mainTextElement.getRect().y;
            mainTextElement.getRect().y += yOffset;
            mainTextElement.render(gc, rc, p);
            mainTextElement.getRect().y = mainTextY;

            //leaderLine
            leaderLine.offsetY(yOffset);
            leaderLine.render(gc, rc, p);
            
            //fixme - need to handle case where we have no page number
            // page number
            pageNumber.getRect().y += yOffset;
            pageNumber.render(gc, rc, p);

        } else {
            FieldCodeElement pageNumber = new FieldCodeElement(" TocPageNum", 0, yBaseLine, rProps, rc);
            pageNumber.setParagraphId(paragraphId);
            pageNumber.computeFieldValue();
   
            float pageNumberWidth = pageNumber.getRect().width;
            
            pageNumber.getRect().x = (float) rect.getMaxX() - pageNumberWidth;
            
            Paint leaderLinePaint = null;
            float leaderLineStrokeWidth = 1;
            
            // Without main text the leader starts at the left edge of the entry.
            Point2D.Float startLeaderPt = new Point2D.Float(rect.x, yBaseLine);
            Point2D.Float endLeaderPt = new Point2D.Float(pageNumber.getRect().x - 1, yBaseLine);
            
            Rectangle2D.Float lineRect = new Rectangle2D.Float(rect.x,yBaseLine,1,1);
            LineElement leaderLine = new LineElement(lineRect, Color.black, startLeaderPt,endLeaderPt, leaderLineStrokeWidth,2);

            leaderLine.offsetY(yOffset);
            leaderLine.render(gc, rc, p);
            
            //fixme - need to handle case where we have no page number
            pageNumber.getRect().y += yOffset;
            pageNumber.render(gc, rc, p);         	
        }
    }
    
    /** shift tocEntry by yOffset - for implementing pagination */
    public void setYOffset(float yOffset) {
    	// The offset takes effect at the next render, where it is added to each piece's y.
    	this.yOffset = yOffset; 
    }
}
