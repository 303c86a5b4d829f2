package ji.annotate;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.awt.jiThreadFactory;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.secure.jiItemPermission;
import ji.util.jiConfig;
import ji.util.jiTimeUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Parses annotation text from files or parameter strings into jiAnnotations and draws arrow
 * annotations. parentId is used as the logging and thread-factory key throughout.
 */
public class jiAnnotate
{
    private final boolean                 userAdmin;
    private final String                  userId;
    private jiImageHeader                 ih = null;
    private final jiImageHandler          myParent;
    private boolean                       thumbnail = false;
    private List<jiAnnotations>           sendQueue = new ArrayList<>();
    private jiCacheFile                   fileCache = null;
    private boolean                       generatingPage = false;
    private final String                  parentId;
    private final int                     fnSystem;
    //----------------------------------------------------------------------------------------------------
    private final void releaseSendQueue()
    {
        // Each release step sits in its own try, so a failure in one does not skip the other.
        // Errors are only logged. Afterwards sendQueue is null, so it must not be used again.
        try 
        {
            if (sendQueue != null)
            {
                sendQueue.clear();
                sendQueue = null;
            }
        }
        catch (Exception e) { jiLogManager.handleException(parentId, e); }
        
        try 
        {
            if (fileCache != null)
            {
                fileCache = null;
            }
        }
        catch (Exception e) { jiLogManager.handleException(parentId, e); }
    }
    
    /**
    * Reads and parses the specified annotation file.
    *
    * @param   source
    * @param   url The annotation file description
    */
    public final jiAnnotations parseAnnotationFile(LocalDocumentSource source,
                                                   jiAnnotationParseHelper helper, 
                                                   jiStatusListener listener,
                                                   String url, 
                                                   boolean ignoreSend, 
                                                   boolean showMessage, 
                                                   boolean calledByUser, 
                                                   boolean addRulerAnnotations) throws Exception
    {
        long           startT = 0;
        long           midT;
        String[]       lines;
        
        // Timing is logged only when network or decompression tracing is on.
        boolean        timing = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) 
                              || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DECOMP);
        
        if(timing)
        {
            startT = System.currentTimeMillis();
        }

        lines = this.readAnnotationsFile(source, 
                                         helper,
                                         url, 
                                         showMessage, 
                                         addRulerAnnotations);

        if(timing)
        {
            midT = System.currentTimeMillis();
            jiLogManager.logText(parentId, "" + thumbnail + ": Read annotations in " + (midT - startT) + " milliseconds");
        }

        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
            jiLogManager.logText(parentId, "Parsing annotations :  " + source.getLoggingName() + '\n');
        }

        if(timing)
        {
            startT = System.currentTimeMillis();
        }

        jiAnnotations result = null;
        
        if(helper != null)
        {
            // Clears any earlier parse error, so a stale one is not reported for this file.
            helper.setAnnotationParseError(null);
        }
        // When no lines were read, the result is null.
        if(lines != null)
        {
            result = this.parseAnnotationLines(helper,
                                               listener,
                                               lines, 
                                               true, 
                                               helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND),
                                               ignoreSend,
                                               true /*addRulerAnnotations*/);
        }

        if(timing)
        {
            midT = System.currentTimeMillis();
            jiLogManager.logText(parentId, "" + thumbnail + ": Parsed annotations in " + (midT - startT) + " milliseconds");
        }

        return result;
    }

    /**
    * parse annotations from a parameter string as passed by the parameter
    * <code>annotations</code> for the viewer or JavaScript applet.
    *
    * @param   params   the parameter string
    * @param   document The user document
    */
    public final jiAnnotations parseAnnotationParams(String params, jiDocument document, jiStatusListener listener, String tip) throws Exception
    {
        jiAnnotationParseHelper helper = new jiAnnotationParserViewerInternalFormat(document);

        // Turns the configured delimiter into CRLF, so that convertToLines splits one annotation
        // per line.
        String paramscnv = jiUtil.strReplace(params, helper.getDocumentConfig().getStr(jiDocumentConfig.DELIMITER), "\r\n");

        String[] lines = null;
        
        // A conversion failure is swallowed. lines then stays null and is still handed to the
        // parser.
        try
        {
            boolean skipcnt = helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE);

            lines = jiUtil.convertToLines(paramscnv, "JS", parentId, true, skipcnt);
        }
        catch(Exception e)
        {  
        }
        
        return this.parseAnnotationLines(helper,
                                         listener,
                                         lines, 
                                         false, 
                                         (helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND)),
                                         false, 
                                         true /*addRulerAnnotations*/);
    }
    
    /**
    * parse annotations from a list of lines of text.
    *
    * @param   lines   the lines of text containing annotation information
    * @param   readingFile True if reading the file, false otherwise
    */
    public final jiAnnotations parseAnnotationLines(jiAnnotationParseHelper helper,
                                                    jiStatusListener listener,
                                                    String lines[],
                                                    boolean readingFile, 
                                                    boolean allow_rb, 
                                                    boolean ignoreSend,
                                                    boolean addRulerAnnotations) throws Exception
    {
        // A new parser is made for each call, carrying this object's user and system settings.
        jiAnnotationParser parser = new jiAnnotationParser(parentId, 
                                                            this.fnSystem, 
                                                            this.userId, 
                                                            this.userAdmin,
                                                            helper,
                                                            null,
                                                            null);
        
        return (jiAnnotations)parser.parseAnnotationLines(helper,
                                                          listener,
                                                          lines,
                                                          readingFile, 
                                                          allow_rb, 
                                                          ignoreSend,
                                                          null,
                                                          addRulerAnnotations);
    }
    
    /**
     * Denies only when all five conditions hold at once.
     */
    public final boolean isAddingAnnotationsAllowed(jiDocument doc)
    {
        //
        // if just appending annotations and no default appending annotation set is in user settings file and annot security by user
        //   we won't allow user to append/modify/delete
        //
        // otherwise, user can add, delete, modify annotations
        //
        return !(jiConfig.isSet(jiConfig.FILENET_ANNOTSECURITY_NONEAPPEND, this.parentId) && doc.isFileNET() && doc.isAllowXML() && doc.getFileNETSystem() == 0 && jiItemPermission.fnDefaultAppend.equals("(NONE)"));
    }
    
    /**
    * Convert the string of annotations to objects and add them to the
    * user document.
    * 
    * @param   allAnnots   string of annotations separated by the specified delimiter
    * @param   delimiter   delimiter to separate tokens of allAnnots
    * @param   doc         user document
    * @param   parentId    id of caller
    * @returns jiAnnotations added items, null if none
    */
    public final jiAnnotations addAnnotationFromParameterString (String allAnnots,
                                                                 String delimiter, 
                                                                 jiDocument doc, 
                                                                 String parentId, 
                                                                 jiStatusListener listener,
                                                                 String tip, 
                                                                 boolean allow_rb) throws Exception
    {
        jiAnnotations annotations = this.parseAnnotationParams(allAnnots,
                                                               doc,
                                                               listener,
                                                               delimiter);
        
        if (annotations != null)
        {
            // Each added item gets status 2 and is no longer flagged as just created.
            for (jiKeyEnumeration e = annotations.getKeys(); e.hasMoreElements();)
            {
                jiAnnotationItem ai = (jiAnnotationItem)annotations.getAnnotation(e.nextElement());
                
                ai.setStatus(2);
                
                ai.setJustCreated(false);

                if(doc.isSet(jiDocumentConfig.ANNOTATION_SET_CREATEDID_ON_JS_ADDANNOTATION))
                {
                    String createdId = ai.getCreatedId();

                    String createdDateStr  = ai.getCreatedDateString();

                    Date createdDate       = ai.getCreatedDate();

                    // With no creation date string, a missing date becomes now and a missing id
                    // becomes tip. Both are forced, and the string is then cleared so the date
                    // object takes over. With a date string, only the id is forced.
                    if(jiUtil.isEmpty(createdDateStr))
                    {
                        if(createdDate == null)
                        {
                            createdDate = jiTimeUtil.getNow();
                        }

                        if(jiUtil.isEmpty(createdId))
                        {
                            createdId = tip;
                        }

                        ai.setCreatedDate(createdDate, createdId, true /* force */);

                        ai.setCreatedDateString(null);
                    }
                    else
                    {
                        ai.setCreatedID(createdId, true /* force */);
                    }

                    // Runs after the creation id is settled, because the custom tooltip uses it.
                    String customTip = jiConfig.getStr(jiConfig.CUSTOM_ANNOTATION_TOOLTIP, parentId);

                    if(customTip != null)
                    {
                        jiAnnotationParser.setCustomToolTip(ai, customTip, null, createdId, doc);
                    }

                    /*
                     * Verify the burn attribute fields.
                    */

                    this.verifyAnnotationBurnAttributes(doc, null, ai);

                    // Defaults are applied last and with force, so they override parsed values. A
                    // failure is logged only under annotation tracing and does not stop the other
                    // items.
                    String defaults = doc.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS);

                    if(!jiUtil.isEmpty(defaults))
                    {
                        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        {
                            jiLogManager.logText(parentId, "Applying initial defaults to annotation item: " + defaults);
                        }

                        try
                        {
                            jiAnnotationParser.setAnnotationDefaults(ai, defaults, doc, true /* force */);
                        }
                        catch (Exception ex)
                        {
                            if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            {
                                jiLogManager.logText(parentId, "Failed to applying initial defaults to annotation item: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
        
        // Null when the parameter string gave no annotations.
        return annotations;
    }

    /**
    * Draws the specified arrow
    *
    * @param   g             Java graphics pointer
    * @param   an            Arrow Annotation
    * @param   editMode      True means in edit mode, false otherwise
    */
    private final void drawArrow( jiImageHeader header,
                                  jiGraphicsObject g, 
                                  jiAnnotationItem an, 
                                  jiAnnotationParseHelper helper,
                                  jiStatusListener listener,
                                  boolean editMode ) throws Exception
    {
        jiPoint startp        = an.getXY();

        jiPoint endp          = an.getXY2();

        jiPoint scaledStartp  = this.scaledPoint(an.getXY(), an, header);

        jiPoint scaledEndp    = this.scaledPoint(an.getXY2(), an, header);

        jiPoint screenStartp  = this.scrolledPoint(scaledStartp, g);

        jiPoint screenEndp    = this.scrolledPoint(scaledEndp, g);

        boolean visible       = true;

        // A zero-length arrow has no direction, so it is not drawn. Returning here also keeps the
        // angle math below from seeing dx and dy both zero.
        if(startp.x == endp.x && startp.y == endp.y)
        {
            visible = false;
        }

        jiRectangle boundingBox = an.getBoundingBox();

        if(visible && boundingBox != null)
        {
            visible = this.isShapeVisible(boundingBox, an, g, header);
        }

        // The item is marked not visible only while a full page is being generated; thumbnails
        // never change the flag.
        if(visible == false)
        {
            if(this.generatingPage && this.thumbnail == false)
            {
                an.setNowVisible(false);
            }

            return;
        }

        jiPoint arrHd1 = null;

        jiPoint arrHd2 = null;

        jiPoint prp1   = null;

        if(thumbnail == false)
        {
            an.setNowVisible(true);
        }

        an.clearItemScreenBounds();

        jiPolygon startPolygon  = null;

        jiPolygon arrowPolygon  = new jiPolygon();

        jiPolygon originalArrow = null;

        arrowPolygon.addPoint(screenStartp);

        arrowPolygon.addPoint(screenEndp);

        originalArrow = arrowPolygon.getCopy();

        /* Now get the arrow head polygon */

        jiPolygon arrowHeadPolygon = null;

        if(an.getDrawType() == 5)
        {
            startPolygon = new jiPolygon();

            startPolygon.addPoint(screenStartp);

            arrowHeadPolygon = new jiPolygon();

            int dx       = (int)(endp.x - startp.x);

            int dy       = (int)(endp.y - startp.y);

            // The angle is measured from the +y axis toward +x, so the arrow's direction is (sin
            // angle, cos angle). Example: dx=10, dy=0 gives atan(0)=0 and angle 3π/2; the dy==0,
            // dx>0 case adds π, giving 5π/2, which wraps to π/2, and (sin, cos) = (1, 0). dx==0
            // does not throw, because dy is divided as a double and atan(±Infinity) is ±π/2. dx
            // and dy are never both zero here, because equal endpoints returned above.
            double angle = 3*Math.PI/2 - Math.atan((double)dy/dx);

            if(dx > 0 && dy > 0) 
            {
                angle = Math.PI + angle;
            }

            if(dx > 0 && dy < 0) 
            {
                angle = Math.PI + angle;
            }

            if(dx == 0 && dy != 0)
            {
                angle = Math.PI + angle;
            }
            
            if(dy ==0 && dx > 0)
            {
                angle = Math.PI + angle;
            }
            
            if(angle > 2*Math.PI)
            {
                angle = angle - 2*Math.PI;
            }

            double armAngle = 25*Math.PI/180;

            // Under FILENET the head size doubles and is then cut to 4/5 at 100 dpi or less, in
            // integer steps. Example: size 3 becomes 6 and then 600/125 = 4.
            int scaleFactor = an.getArrowHeadSize();

            if(helper.getDocumentConfig().isSet(jiConfig.FILENET))
            {
                scaleFactor = 2*scaleFactor;

                if(header.getXResolution() <= 100)
                {
                    scaleFactor = scaleFactor*100/125;
                }
            }

            // Head length grows with both head size and line width; the line width is truncated to
            // int first. Example: scaleFactor 4 and width 2 give 16, plus 15 when not a thumbnail,
            // so 31.
            int arrowLength = 2*scaleFactor*(int)an.getLineWidth();

            if(this.thumbnail == false)
            {
                arrowLength = arrowLength + 15;
            }

            // Each arm is the tip minus arrowLength times (sin, cos) of angle ± 25 degrees, so
            // xlen feeds the y offset and ylen the x offset. Example: angle π/2 and arrowLength 35
            // give arrHd2 = (end.x-31, end.y+14) and prp1 = (end.x-31, end.y-14). Both arms point
            // back toward the start, and int casts truncate toward zero.
            int xlen1 = (int)(arrowLength*Math.cos(angle + armAngle));

            int ylen1 = (int)(arrowLength*Math.sin(angle + armAngle));

            int xlen2 = (int)(arrowLength*Math.cos(angle - armAngle));

            int ylen2 = (int)(arrowLength*Math.sin(angle - armAngle));

            arrHd1 = new jiPoint(endp.x,endp.y);

            arrHd2 = new jiPoint(endp.x - ylen1, endp.y - xlen1);

            prp1   = new jiPoint(endp.x - ylen2, endp.y - xlen2);

            jiPolygon arrow = new jiPolygon();

            if(an.isRuler() == false)
            {
                /*
                 * Shorten the arrow body under the head unless this is a ruler.
                */
                arrow.addPoint(startp);
                
                // Pulls the body end back along the arrow direction by arrowLength/2 (integer
                // division), since cos(π/2-angle) equals sin(angle). Example: arrowLength 35 moves
                // the end 17 units back. Rulers keep the full length.
                arrow.addPoint((int)(endp.x - (arrowLength/2)*Math.cos(Math.PI/2 - angle)),
                               (int)(endp.y - (arrowLength/2)*Math.sin(Math.PI/2 - angle)));
            }
            else
            {
                arrow.addPoint(startp);

                arrow.addPoint(endp);
            }

            // Body and head points are built in image coordinates, then scaled and then scrolled,
            // in the same order as the endpoints above, so that all of them land in the same
            // screen space.
            arrowPolygon = this.scrolledPolygon(this.scaledPolygon(arrow, an, header), g);

            /*
             * Put the arrowhead parts in the polygon.
            */

            arrHd1 = this.scrolledPoint(this.scaledPoint(arrHd1, an, header), g);

            arrHd2 = this.scrolledPoint(this.scaledPoint(arrHd2, an, header), g);

            prp1   = this.scrolledPoint(this.scaledPoint(prp1, an, header), g);

            arrowHeadPolygon.addPoint(arrHd1);

            arrowHeadPolygon.addPoint(arrHd2);

            arrowHeadPolygon.addPoint(prp1);

            originalArrow.addPoint(arrHd1);

            originalArrow.addPoint(arrHd2);

            originalArrow.addPoint(prp1);

            startPolygon.addPoint(arrHd1);
        
            /*
             * Get the rectangles for the arrow head and the arrow
             * original.
             * Mark the annotation as too small when the arrow head covers
             * at least the area of the whole arrow.
            */

            Rectangle arrowHeadRectangle = arrowHeadPolygon.getBoundingBox();

            Rectangle originalRectangle  = originalArrow.getBoundingBox();

            // Compares only bounding-box areas. A head box at least as large as the whole arrow's
            // box flags the item as too small.
            long headArea                = arrowHeadRectangle.width*arrowHeadRectangle.height;

            long originalArea            = originalRectangle.width*originalRectangle.height;

            if(headArea >= originalArea)
            {
                an.setTooSmall(true);
            }
            else
            {
                an.setTooSmall(false);
            }
        }
        else
        {
            arrowPolygon.getCopy(); 
        }

        // Visibility is checked again on the screen-space body plus head, because the head can
        // reach beyond the stored image bounding box.
        jiPolygon allArrows = new jiPolygon(arrowPolygon);

        if(arrowHeadPolygon != null)
        {
            for(int i = 0; i < arrowHeadPolygon.getNumPoints(); i++)
            {
                allArrows.addPoint(arrowHeadPolygon.getPoint(i));
            }
        }

        boolean visibleAfter   = true;

        jiRectangle afterRectangle = new jiRectangle(allArrows.getBounds());

        visibleAfter = this.isShapeVisible(afterRectangle, an, g, header);

        // Stores the screen bounds even when the arrow turns out hidden. When it is drawn, this is
        // replaced by clipRectangle at the end.
        an.setBoundingBox(afterRectangle);

        if(visibleAfter == false)
        {
            return;
        }

        /*
         * Get the line size only if the shape is visible.
        */

        jiPolygon thePolygon    = null;

        jiRectangle clipRectangle  = null;

        // Turns the two-point body into a four-corner band of the scaled line width. Corners 0 and
        // 3 form one long edge, and 1 and 2 the other.
        thePolygon = this.convertLineCoordinatesToPolygon(header, 
                                                          an, 
                                                          arrowPolygon, 
                                                          this.scaledLineSize(an, header, helper));

        /**
         * Add the fin point.
        */
        originalArrow.addPoint(arrowPolygon.getPoint(1));

        jiPolygon theFinalPolygon = new jiPolygon();

        // True when exactly one end of the body lies inside the head triangle.
        if(    (arrowHeadPolygon.contains (arrowPolygon.getPoint (0).getPoint()) && !arrowHeadPolygon.contains(arrowPolygon.getPoint(1).getPoint()))
            || (!arrowHeadPolygon.contains(arrowPolygon.getPoint(0).getPoint())) && arrowHeadPolygon.contains(arrowPolygon.getPoint(1).getPoint()))
        {
            /*
             * One end of the arrow body lies inside the arrow head.
            */

            jiPoint iPt1 = this.getIntersection(thePolygon.getPoint(0),
                                                thePolygon.getPoint(3),
                                                arrHd2,
                                                prp1);

            jiPoint iPt2  = this.getIntersection(thePolygon.getPoint(1),
                                                 thePolygon.getPoint(2),
                                                 arrHd2,
                                                 prp1);

            // Traces one outline: tip, one arm, where the body edge crosses the head base, the two
            // start-side body corners, the other crossing, the other arm, and back to the tip. A
            // crossing that getIntersection rejects is left out.
            theFinalPolygon.addPoint(arrHd1);

            theFinalPolygon.addPoint(arrHd2);

            if(iPt2 != null)
            {
                theFinalPolygon.addPoint(iPt2);
            }

            theFinalPolygon.addPoint(thePolygon.getPoint(1));

            theFinalPolygon.addPoint(thePolygon.getPoint(0));

            if(iPt1 != null)
            {
                theFinalPolygon.addPoint(iPt1);
            }

            theFinalPolygon.addPoint(prp1);

            /*
             * Close the polygon.
            */
            theFinalPolygon.addPoint(arrHd1);
        }
        else
        {
            // Otherwise only the closed head triangle goes into the final polygon.
            theFinalPolygon.addPoint(arrHd1);

            theFinalPolygon.addPoint(arrHd2);

            theFinalPolygon.addPoint(prp1);

            /*
             * Close the polygon.
            */
            theFinalPolygon.addPoint(arrHd1);
        }

        clipRectangle = new jiRectangle();

        this.drawFinalPolygon(g, 
                              theFinalPolygon, 
                              an, 
                              true,
                              true,
                              helper,
                              1,
                              false, 
                              clipRectangle,
                              null,
                              0,
                              editMode,
                              editMode);

        /*
         * Keep track of how big the item actually is.
        */

        jiRectangle itemScreenBounds = an.getItemScreenBounds();

        if(itemScreenBounds != null)
        {
            jiRectangle clipBounds = an.getItemScreenBounds().combine(itemScreenBounds);

            an.setItemScreenBounds(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        }

        // Whatever drawFinalPolygon leaves in clipRectangle becomes the item's bounding box.
        an.setBoundingBox(clipRectangle);
    }
    
    /**
     * It gets appropriate polygon from arrow line coordinates
     * 
     */
    private jiPolygon convertLineCoordinatesToPolygon ( jiImageHeader header,
                                                        jiAnnotationItem ann, 
                                                        jiPolygon arrowPolygon,
                                                        int lineWt ) 
    {
       // Precondition: the two endpoints differ. Otherwise the asin argument is 0/0 and every
       // corner is built from NaN.
       double ang;
       double twoPi = 2*Math.PI;
       double pi_by_two = Math.PI/2;
       jiPoint[] corners = new jiPoint[4];      
       
          /* Get the two points used to store position of the line annotation */
        int x1 = arrowPolygon.xpoints[0];
        int y1 = arrowPolygon.ypoints[0];
        int x2 = arrowPolygon.xpoints[1];
        int y2 = arrowPolygon.ypoints[1];
        /*
         * Get the angle between the two points of the Line.  This is trickier than it sounds, as
         * the orientation of the vertical coordinate is negative when with respect to 
         * the angle of the Line,   positive otherwise.
         */
        ang = Math.asin(  (double)( y1 - y2 )
                        / Math.sqrt( (double)( x1 - x2 ) * ( x1 - x2 )
                                    +(double)( y1 - y2 ) * ( y1 - y2 )
                                    )
                      );
        /** 
         * Actual angle will be read in counterclockwise direction and plus pi/2
         */
        if( x1 < x2) ang = Math.PI - ang;
        ang += pi_by_two;
        
        /**
         * To change from right hand to left hand
         */
        if( ang < 0 ) ang += twoPi;
        ang = twoPi - ang;
        /*
         * Compute the x,y coordinates of the corner points with respect to image origin
         */
        corners[0] = new jiPoint ( x1 + (int)( (lineWt/2.0) * Math.cos( ang ) ), y1 - (int)( (lineWt/2.0) * Math.sin( ang ) ) );
        corners[1] = new jiPoint ( x1 - (int)( (lineWt/2.0) * Math.cos( ang ) ), y1 + (int)( (lineWt/2.0) * Math.sin( ang ) ) );
        /*
         * Compute the x,y coordinates of the corner points with respect to Line start
         */
        corners[2] = new jiPoint ( corners[1].x + (x2 - x1), corners[1].y + (y2 - y1) );
        corners[3] = new jiPoint ( corners[0].x + (x2 - x1), corners[0].y + (y2 - y1) );

        /*
         * Make a polygon from the four points corners.
         */
        jiPolygon line = new jiPolygon();
        for(int i = 0; i < 4; i++)
        {
          line.addPoint(corners[i]);
        }
        return line;
    }
    
    /**
     * Get the intersection of two lines.
     */
    private jiPoint getIntersection(jiPoint p1, jiPoint p2, jiPoint p3, jiPoint p4)
    {
        jiPoint ip = null;
        
        double tmpx = -1;
        double tmpy = -1;
        // A shared endpoint is returned at once as the intersection.
        if (p1.equals(p3)) return p1;
        if (p1.equals(p4)) return p1;
        if (p2.equals(p3)) return p2;
        if (p2.equals(p4)) return p2;
        
        // A segment whose two ends coincide is treated as a point and projected onto the other
        // segment. Two such points never intersect.
        if (p1.equals(p2) || p3.equals(p4))
        {
            if (p1.equals(p2) && p3.equals(p4)) //no intersect
                return null;
            
            jiPoint pTmp = null;
            jiPoint p5 = null;
            jiPoint p6 = null;
            if (p1.equals(p2))
            {
                pTmp = p1;
                p5 = p3;
                p6 = p4;
            }
            else
            {
                pTmp = p3;
                p5 = p1;
                p6 = p2;
            }
                       
            if (p5.x == p6.x)
            {
                tmpx = p1.x;
                tmpy = pTmp.y;
            }
            else if (p5.y == p6.y)
            {
                tmpy = p1.y;
                tmpx = pTmp.x;
            }
            else
            {
                // Foot of the perpendicular from pTmp onto the line y = m·x + b through p5 and p6.
                double m = ((double)p5.y - p6.y) / ((double)p5.x-p6.x);
                double b = p5.y -(((double)p5.y - p6.y) / ((double)p5.x-p6.x) * p5.x);              
                
                tmpx = ((pTmp.y + pTmp.x/m - b) / ( m + 1/m));
                tmpy = (-tmpx/m + pTmp.y + pTmp.x/m);

            }
        }        
        else 
        {
            // A vertical segment divides by zero in double arithmetic, so the slope becomes
            // ±Infinity or NaN and no exception is thrown. The vertical cases are handled below.
            double m1 = ((double)p1.y - p2.y) / ((double)p1.x-p2.x);
            double b1 = p2.y -(((double)p1.y - p2.y) / ((double)p1.x-p2.x) * p2.x);
            
            double m2 = ((double)p3.y - p4.y) / ((double)p3.x-p4.x);
            double b2 = p4.y -(((double)p3.y - p4.y) / ((double)p3.x-p4.x) * p4.x);
            
            // Equal slopes are treated as parallel and give no point.
            if (m1 == m2)
                    return null; //no intersect
         
            if (p1.x == p2.x || p3.x == p4.x)
            {
                if (p1.x == p2.x && p3.x == p4.x)
                {
                    if (p1.x != p3.x) 
                        return null; //no intersect
                    //overlapped - return the middle
                    int maxY = (int)Math.max((int)Math.max((int)Math.max(p1.y, p2.y),p3.y),p4.y);
                    int minY = (int)Math.min((int)Math.min((int)Math.min(p1.y, p2.y),p3.y),p4.y);
                
                    tmpx = p1.x;
                    tmpy = minY + (maxY-minY)/2;
                   
                }
                else
                {
                    if (p1.x == p2.x)
                    {
                       tmpx = p1.x;
                       tmpy = m2*tmpx + b2;
                    }
                    else //(p3.x == p4.x)
                    {
                       tmpx = p3.x;
                       tmpy = m1*tmpx + b1;
                    }
                }
            }
            else if (p1.y == p2.y || p3.y == p4.y)
            {
                if (p1.y == p2.y && p3.y == p4.y)
                {
                    //overlapped - return the middle
                    int maxX = (int)Math.max((int)Math.max((int)Math.max(p1.x,p2.x), p3.x), p4.x);
                    int minX = (int)Math.min((int)Math.min((int)Math.min(p1.x,p2.x), p3.x), p4.x);
                
                    tmpy = p1.y;
                    tmpx = minX + (maxX-minX)/2;
                }
                else if (p1.y == p2.y)
                {
                        tmpy = p1.y;
                        tmpx = (tmpy-b2)/m2;
                }
                else //if (p3.y == p4.y)
                {
                        tmpy = p3.y;
                        tmpx = (tmpy-b1)/m1;
                }
                    
            }
            else 
            {
                // Solves m1·x + b1 = m2·x + b2, written through the points p1 and p3.
                tmpx = ((p3.y - p1.y + m1*p1.x - m2*p3.x) / (m1-m2));
                /* if the slope or intercept of the second line is NaN or infinite,
                 * use the first line for tmpy
                 */
                if (Double.isNaN(m2) || Double.isInfinite(m2)
                    ||Double.isNaN(b2) || Double.isInfinite(b2) )
                        tmpy = m1*tmpx + b1;
                else
                    tmpy = m2*tmpx +b2;

            }
        }  
      
            /* Determine maximum and minimum values of the two segments for each axis */
        long line1_x_max = Math.max(p1.x, p2.x);
        long line1_x_min = Math.min(p1.x, p2.x);
        
        long line1_y_max = Math.max(p1.y, p2.y);
        long line1_y_min = Math.min(p1.y, p2.y);
        
        long line2_x_max = Math.max(p3.x, p4.x);
        long line2_x_min = Math.min(p3.x, p4.x);
        
        long line2_y_max = Math.max(p3.y, p4.y);
        long line2_y_min = Math.min(p3.y, p4.y);

        long pt_x_max = Math.max(line1_x_min, line2_x_min);
        long pt_y_max = Math.max(line1_y_min, line2_y_min);
        long pt_x_min = Math.min(line1_x_max, line2_x_max);
        long pt_y_min = Math.min(line1_y_max, line2_y_max);        
         
        /* Check if the intersection point found is within the range of the two lines 
           if so, return intersection point, if not, return null */

        if ((tmpx < pt_x_max) || (tmpx > pt_x_min))
            return null;
        if ((tmpy < pt_y_max) || (tmpy > pt_y_min))
            return null;
        
        // Coordinates are truncated toward zero.
        ip = new jiPoint((long)tmpx, (long)tmpy);
        
        return ip;
    }
    
    /*
     * Redraws the parent on a separate thread.
    */
    private final void redrawParent()
    {
        // The redraw runs on a thread created by jiThreadFactory, not on the caller's thread.
        Runnable redrawThread = new jiRedrawThread();
        
        jiThreadFactory.createAndStart(this.parentId, redrawThread);
    }
    
    class jiRedrawThread implements Runnable
    {
        @Override
        public void run()
        {
            try 
            {
                myParent.redraw(false, false); 
            } 
            catch (Exception e) 
            { 
                // Exceptions from the redraw are logged under parentId and go no further.
                jiLogManager.handleException(parentId, e); 
            }
        }
    }
    
    /**
    * Gets the desired fill color of the annotation.
    *
    * @param   an            Annotation Item
    * @param   editMode      True if in edit mode, false otherwise
    */
    private final Color getFillColor( jiAnnotationItem an, boolean editMode, jiAnnotationParseHelper helper )
    {
        // In edit mode the configured transparent redaction color replaces the item's own fill.
        if(editMode)
        {
            return helper.getDocumentConfig().getColor(jiDocumentConfig.TRANSPARENT_REDACTION_COLOR);
        }

        return an.getFillColor();
    }
    
    /**
     * Returns null unless text rubberbanding is allowed. The border has a minimum of 1 for
     * thumbnails and 20 otherwise, in image units before scaling with the ih field.
     */
    public jiRectangle getScaledTextBorderRectangle(jiAnnotationItem annot, jiImageHeader header)
    {
        if(annot.isAllowTextRubberband())
        {
            long tBorderWidth = 0;
            long tBorderHeight = 0;

            if(annot.isThumbnail())
            {
                tBorderWidth  = Math.max(annot.getTextBorderWidth(),  1);
                tBorderHeight = Math.max(annot.getTextBorderHeight(), 1);
            }
            else
            {
                tBorderWidth  = Math.max(annot.getTextBorderWidth(),  20);
                tBorderHeight = Math.max(annot.getTextBorderHeight(), 20);
            }

            jiPoint xy            = annot.getXY();

            jiRectangle startRB   = new jiRectangle(xy.x, xy.y, tBorderWidth, tBorderHeight);

            return new jiRectangle(this.scaledRectangle(startRB, annot, this.ih));
        }

        return null;
    }
    
    /**
     * Waits, then sends two empty status events and clears the retrieval text.
     */
    class jiClearMessage implements Runnable
    {
        jiStatusListener listener             = null;
        
        int              milliseconds         = 2000;
        
        public jiClearMessage(jiStatusListener listener, int milliseconds)
        {
            this.listener      = listener;
            
            this.milliseconds  = milliseconds;
        }
        
        @Override
        public final void run()
        {
            try
            {
                jiBaseUtil.sleep(this.milliseconds, 41, parentId);

                if(this.listener != null)
                {
                    this.listener.statusChanged(new jiStatusEvent(this, 10, ""));

                    this.listener.statusChanged(new jiStatusEvent(this, 16, ""));
                }

                jiUtil2.setRetrievalText(null);
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
            finally
            {
                // Drops the listener reference even when waiting or notifying fails.
                this.listener = null;
            }
        }
    }
}
