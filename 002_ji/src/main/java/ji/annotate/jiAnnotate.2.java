package ji.annotate;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiDimension;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocumentConfig;
import ji.editmode.EditMode;
import ji.graphic.jiGraphicsObject;
import ji.image.ColorInfo;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.net.jiNetCache;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * This is the annotation handler class.
 * Drawing, selection and resizing of annotations are done through this class.
 */
public class jiAnnotate{

	// final variables
	private final jiImageHandler myParent;
	private final boolean userAdmin;
	private final String userId;
	private final String parentId;
	private final int fnSystem;
	private final boolean allowHideNonEditableAnnots;

	private final jiAnnotateText textAnnotation;
	// end final variables
	
	// instance variables
	// standard annotate stuff
	private double scaleFactor;
	private double scaledScale;
	private int rotation;
	private jiRectangle visRect;
	private jiImageHeader ih;
	private int drawingAnnotation=-1;
	private long drawingAnnotationId=-1;
	/**
	 * The graphics object is given this same flag instance, so a change made by either side is
	 * seen by both.
	 */
	private final AtomicBoolean allowGraphics = new AtomicBoolean(true);
	/**
	 * This is static, so the aspect setting is shared by every annotation handler.
	 */
	private static boolean maintainAspect=true;
	private boolean thumbnail;
	private boolean itemWasUpdated;
	private boolean generatingPage;
	private boolean selectedResize;
	private boolean printing;
	private boolean clipCopy;
	
   private double printImageRatio=1;
   private long scrolledX;
   private long scrolledY;
   private int fadePercent;
   private boolean invert;
	private int flip;
	// end instance variables


	private final void drawAnnotation(jiImageHeader header, Graphics gr, jiAnnotationItem item, jiAnnotationParseHelper helper,
			int page, jiStatusListener p, jiNetCache listener, boolean selected,boolean showfocus, int action, 
			ColorInfo colorChange, boolean displayAll, int selectionStyle)
			throws Exception {
		// While burning, items whose source is 2 are never drawn.
		if (helper.isBurning() && item.getSource() == 2) {
			return;
		}
		jiGraphicsObject graph = new jiGraphicsObject(gr, myParent, allowGraphics,
				helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATIONS_RESTRICT_OFFSCREEN_XOR_IMAGESIZE),
				colorChange);
		boolean semiTrans = helper.isAnnotationSemiTransparent(item, printing);
		boolean forceTransparency = false;
		if (helper.getEditMode() == EditMode.REDACT || forceTransparency) {
			boolean editable = item.isCanEdit(userId, userAdmin);
			boolean showTransparent = true;
			// A non-editable item is shown transparent only when hiding non-editable annotations
			// is allowed.
			if (!editable && !isAllowHideAllAnnots()) {
				showTransparent = false;
			}
			if (showTransparent && (!item.getBurn() || forceTransparency)) {
				// The transparency type sits in bits 8 to 15 of the config value, so 0x0100 gives
				// 1 for plain transparency and 0x0000 gives 0 for hatched. Any other value leaves
				// the item opaque.
				int transpMode= (helper.getDocumentConfig().getInt(jiDocumentConfig.BURNMODE_BURNABLEANNOTATIONS_TRANSPARENCY_TYPE)&0xFF00)>>8;
				if (transpMode == 0){ // hatched transparency
					graph.setTransparency(true);
					graph.setHatchedTransparency(true,(int)scrolledX,(int)scrolledY);
				}else if (transpMode==1){
					graph.setTransparency(true);
				}
			}
		}

		// Printing skips all temporary annotations. Thumbnails keep only temporary annotations of
		// kind 1, and only when search results are set to show on thumbs.
		if (printing) {
			if (item.isTemporaryAnnotation()) {
				return; // now excluded
			}
		} else if (thumbnail) { // special checks
			boolean thumbalbe = item.isTemporaryAnnotation(1);
			if (item.isTemporaryAnnotation() && !thumbalbe) {
				return;
			} else if (helper != null) {
				if (thumbalbe && !helper.getDocumentConfig().isSet(jiDocumentConfig.SEARCH_RESULTS_VISIBLE_ON_THUMBS)) {
					return;
				}
			}
		}
		if (myParent != null) {
			if (myParent.getParentDocument() != null && myParent.getParentDocument().isClosing()) {
				return;
			}
		}

		// annotations without a page size cannot be sized on separate thumbnails
		if (thumbnail) {
			boolean separateThumbs = false;
			if (helper != null) {
				separateThumbs = helper.isSeparateThumbnails();
			}
			if (separateThumbs && item.getPageSize() == null) {
				return; // unconfigured annot
			}
		} else {
			item.setXYResolution(header.getXResolution(), header.getYResolution(), header.getImageType());

			// The first viewed image size is recorded once as the original page size, except on
			// FILENET configurations.
			if (!jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.FILENET)
					&& item.getOriginalPageSize() == null) {
				if (header != null && header.getImageDimensions() != null
						&& header.getImageDimensions().getSize() != null) {
					item.setOriginalPageSize(header.getImageDimensions().getSize());
				}
			}

			Dimension annotPageSize = item.getPageSize();
			Dimension renderSize = getRenderedPageSize();
			// An item with no page size adopts the current render size. Its position is re-scaled
			// only when that size differs from the image size, or when temporary coordinates need
			// converting.
			if (annotPageSize == null) {
				if (!item.coordinatesNeedConverting()) {
					Dimension page1Size = header.getImageDimensions().getSize();
					if (!page1Size.equals(renderSize)) {
						item.setPageSizeOnly(page1Size, page);
					}
					item.setPageSize(renderSize, header.getXResolution(), header.getYResolution(), header.getImageType());
					item.setPageSizeChanged(true);
					if (!page1Size.equals(renderSize)) {
						setScaledPosition(p, item, header, helper);
					}
				} else {
					item.convertTemporaryAnnotationCoordinates(renderSize, header.getXResolution(), header.getYResolution());
					setScaledPosition(p, item, header, helper);
				}
				itemWasUpdated=true;
			} else if (renderSize != null && !annotPageSize.equals(renderSize)) {
				item.setPageSize(renderSize, header.getXResolution(), header.getYResolution(), header.getImageType()); // set latest size viewed
				item.setPageSizeChanged(true);
				setScaledPosition(p, item, header, helper);
			}
		}
		// now proceed normally - with active size
		if (!graph.isImage()) {
			if (visRect != null) {
				graph.addClip(visRect.getRect());
			}
		}
		// Page is clamped to at least 1 before it is compared with the item's page number.
		page = Math.max(page, 1);
		// While the selected item is being dragged, it is drawn as its selection outline.
		if (item.isSelected() && helper.isDraggingSelectedAnnotation()) {
			selected = true;
		}
		if (!item.isEnabled() || !item.isAnnotationValid() || item.getPageNumber(page) != page
				|| !item.isViewable(printing, userId, userAdmin)) {
			// Visibility is cleared only while a page is being generated, not on thumbnails, and
			// never for draw types 16 and 17.
			if (item.getDrawType() != 16 && item.getDrawType() != 17
					&& generatingPage && !thumbnail) {
				item.setNowVisible(false);
			}
			// Every exit after this point marks the item drawn and clears its ignore-next-clip
			// flag.
			item.setDrawDone(true);
			item.setIgnoreNextClip(false);
			return; // this item is invalid, exit quickly...
		} else {
			item.setThumbnail(thumbnail);
			if (!selected) { // if not drawing selected, reset selection draw states
				item.setFocusShown(false);
				item.setSelectionDrawn(false);
			}
			switch (item.getDrawType()) {
				case 1:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						drawRectangle(header, graph, item, helper, p, semiTrans);
					}
					break;
				case 2:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						drawOval(header, graph, item, helper, p, true, semiTrans);
					}
					break;
				case 3:
				case 6: {
					// Type 8 polygons are drawn with no fade. The finally block puts the shared
					// fadePercent back even if drawing throws, so later items keep their fade.
					int fadeOver = fadePercent;
					if (item.getType() == 8) {
						fadePercent = 0;
					}
					try {
						if (selected) {
							drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
						} else {
							drawPolygon(header, graph, item, helper, p, semiTrans);
						}
					} finally {
						if (item.getType() == 8) {
							fadePercent = fadeOver;
						}
					}
				}
				break;
				case 4:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						drawLine(header, graph, item, helper, p, semiTrans);
					}
					break;
				case 5:
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
						if (semiTrans) {
							drawArrow(header, graph, item, helper, p, semiTrans);
						} else {
							drawLine(header, graph, item, helper, p, semiTrans);
						}
					}
					break;
				case 7:
				case 9: {
					if (selected) {
						drawBoundingRectAction(graph, item, helper.getComponent(), showfocus, p, selectionStyle);
					} else {
            // The border size is taken before drawing so a change made by the draw can be
            // detected. The item is then re-scaled and drawn a second time, and the flag is
            // cleared so this happens only once.
            jiDimension pbnd = item.getTextBorderDimension(); // for adjustments detection
						drawTextOrImageAnnotation(header, item, helper, page, p, listener, graph, semiTrans, displayAll, action);
            if (item.getDrawType()==7&&item.isAllowTextRubberbandHeightAdjust()){
              jiDimension bnd=item.getTextBorderDimension();
              if ((bnd.width!=pbnd.width)||(bnd.height!=pbnd.height)){
								setScaledPosition(p,item, header, helper);
								drawTextOrImageAnnotation(header, item, helper, page, p, listener, graph, semiTrans, displayAll, action);              	
              }
						  item.setAllowTextRubberbandHeightAdjust(false);
            }
					}
				}
			}
			// The moved flag is cleared only when clipping is allowed at the current rotation.
			if (item.isAllowClipping(rotation)) {
				item.setMoved(false);
			}
		}
		item.setDrawDone(true);
		item.setIgnoreNextClip(false);
	}
	
	
	private void drawTextOrImageAnnotation(jiImageHeader header, jiAnnotationItem item,
			jiAnnotationParseHelper helper, int page, jiStatusListener p, jiNetCache cache, jiGraphicsObject graph, boolean semiTrans,
			boolean displayAll, int action) throws Exception{
		if(textAnnotation!=null){
			textAnnotation.drawImage(header, graph, item, helper, p, cache, page, this, parentId, visRect, printing,
					this.flip, scaleFactor, scaledScale, drawingAnnotation, drawingAnnotationId, fnSystem, thumbnail,
					generatingPage, this.isHideAnnotations(),
					isAllowHideAllAnnots(),
					invert,printImageRatio,clipCopy, 
					rotation,semiTrans,displayAll,action);
		}
	}
	
	private boolean isAllowHideAllAnnots(){
		return this.allowHideNonEditableAnnots;
	}
	

   /**
    * Indication method for selection points.
    * Returns the selection mapping of the point hit at x,y, 999 for a resize
    * point, or -1 if none is hit.
    */
   public final int getSelectionPoint(int x, int y, jiAnnotationItem item) {
   	int i = -1;
   	selectedResize=false;
   	if (item != null) {
   		try {
   			// The first selection point containing x,y wins, and only that hit updates the item's
   			// selected area.
   			for (int ii = 0, mi = -1, np = item.getNumSelectionPoints(); ii < np; ii++) {
   				if (item.getSelectionPoint(ii).contains(x, y)) {
   					mi=item.getSelectionMapping(ii);
   					// A negative mapping, or mapping 2 on a line or arrow, means a resize handle
   					// and is reported as 999.
   					if (mi<0){
   						mi=999;
   						selectedResize=true;
   					}else if ((item.getDrawType()==5||item.getDrawType()==4)&&mi==2){
   						mi=999;
   						selectedResize=true;
   					}
   					// A resize hit on an item that is not a sizing rect counts as no hit.
   					// selectedResize is reset and -1 is returned.
   					if (selectedResize&&!item.isSizingRect()){
   						selectedResize=false;
   						return -1;
   					}				
   					item.setSelectedArea(ii);
   					return mi;
   				}
   			}
   		}catch(Exception mine){
   			jiLogManager.handleException(parentId,mine);
   		}
   	}
   	return i;
	}

	
	/**
	 * The reference polygon holds the shape as it was before the first resize and is set only
	 * while null. Every later resize scales from it, so repeated scales replace each other instead
	 * of compounding.
	 */
	private final void setReferencePoly(jiAnnotationItem item){
  	try{
  		if (item!=null){
  			switch (item.getDrawType()){
	  			case 1:
	  				if (item.getReferencePoly()==null){
			  			jiRectangle d=item.getRectangle();
			  			jiPolygon dd=new jiPolygon();
			  			// The corner order must stay upper left, upper right, lower right, lower
			  			// left. The resize code takes the width from points 1 minus 0 and the
			  			// height from points 3 minus 0.
			  			dd.addPoint((int)d.x,(int)d.y);//upper left
			  			dd.addPoint((int)(d.x+d.width),(int)d.y);//upper right
			  			dd.addPoint((int)(d.x+d.width),(int)(d.y+d.height));//lower right
			  			dd.addPoint((int)d.x,(int)(d.y+d.height));//lower left
			  			item.setReferencePoly(dd);
	  			}
	  			break;
	  			case 2:
	  				if (item.getReferencePoly()==null){
		  			  jiPolygon f=new jiPolygon();
		  			  jiPoint xy=item.getXY();
		  			  long ww,hh;
		  			  ww=item.getRadiusW();
		  	  	  hh=item.getRadiusH();
		  	   	  f.addPoint(xy);
		  	   	  // For ovals the second point holds the two radii, not a coordinate. The resize
		  	   	  // code reads the radii back from index 1.
		  	   	  f.addPoint((int)ww,(int)hh);
		  	   	  item.setReferencePoly(f);
	  				}
	  				break;
	  			case 3:
	  			case 6:	  			
	  					if (item.getReferencePoly()==null){
	  						item.setReferencePoly(item.getPolygon());
	  					}
	  					break;
	  			case 4:
	  			case 5:
	  				if (item.getReferencePoly()==null){
	  	  			jiPoint da=item.getXY();
	  	  	  	jiPoint db=item.getXY2();
	  			    jiPolygon ff=new jiPolygon();
	  		   	  ff.addPoint(da);
	  		   	  ff.addPoint(db);
	  		   	  item.setReferencePoly(ff);
	  				}
	  	   	  break;
	  			case 9:
	  				if (item.getReferencePoly()==null){
		  				double dsc=item.getLastDisplayScale();
		  				jiRectangle rxx=item.getRectangle();
		             jiRectangle trob=new jiRectangle(rxx.x,rxx.y,(int)(rxx.width*dsc),(int)(rxx.height*dsc));
		             if (!item.isAutoScaleImage()){
		            	  // When the stamp does not auto-scale, the reference is its on-screen
		            	  // bounds rather than its stored size times the last display scale.
		            	  trob=new jiRectangle(getItemScreenBounds(item,ih).getRect());
		             } 
		  					jiPolygon ddd=new jiPolygon();
		  					ddd.addPoint((int)trob.x,(int)trob.y);//upper left
		  					ddd.addPoint((int)(trob.x+trob.width),(int)trob.y);//upper right
		  					ddd.addPoint((int)(trob.x+trob.width),(int)(trob.y+trob.height));//lower right
		  					ddd.addPoint((int)trob.x,(int)(trob.y+trob.height));//lower left
		  					item.setReferencePoly(ddd);
	  				}
	  				break; 	   	  
  			}
  		}
  	}catch(Exception jio){
  		jiLogManager.handleException(parentId,jio);
  	}
  }

	
  /**
   * Resizes the object to a scale passed in by some external 
   * global resize object.
   *
   * @param item - the annotation to be adjusted.
   * @param scalex - the horizontal scale by which the object is to be adjusted.
   *  scale=1.0 leaves unchanged.
   * @param scaley - the vertical scale by which the object is to be adjusted.
   * @param header - the image header giving the rendered size.
   * @param startx - horizontal size change used for image stamps.
   * @param starty - vertical size change used for image stamps.
   */
  public final void resizeAnnotation(jiAnnotationItem item, double scalex,double scaley, jiImageHeader header, int startx, int starty){
    try{
      if (item!=null) {
    	  int rx=0,ry=0;
	  		if (item.getType()==9){
	  			// Type 9 always gets one averaged scale. With maintainAspect, lines and arrows are
	  			// averaged only when both axes changed, so (1.2, 0.8) becomes 1.0 on both. A
	  			// one-axis drag, such as (1.5, 1.0), stays independent.
	  			scalex=(scalex+scaley)/2.0;
	  			scaley=scalex;
	  		}else if (maintainAspect){
	  			if (item.getDrawType()==5||
	  					item.getDrawType()==4){
	  				if (scalex!=1.0 && scaley!=1.0){
	    				scalex=(scalex+scaley)/2.0;
	    				scaley=scalex;
	  				}
	  			}else{
	    			scalex=(scalex+scaley)/2.0;
	    			scaley=scalex;
	  			}
	  		}
    	  item.setResized(true);
		  	switch(item.getDrawType()){
		    case 1:{//rectangle resizing block...
		    	setReferencePoly(item);
		    	jiPolygon r4=item.getReferencePoly();
		    	jiRectangle provided=item.getRectangle();
		    	int[] xpoints=r4.getXPoints();
		    	int[] ypoints=r4.getYPoints();
		    	jiRectangle or=new jiRectangle(xpoints[0],ypoints[0],xpoints[1]-xpoints[0],ypoints[3]-ypoints[0]);//is original coordinate for rect
		    	jiRectangle bnd=new jiRectangle(provided); //copy of the bound before resizing
		    	provided.width=(long)(or.width*scalex);
		    	provided.height=(long)(or.height*scaley);
		    	// The rectangle is re-centred on its current bounds. With a reference width of
		    	// 100, a current width of 100 and a scale of 1.5, the width becomes 150 and x
		    	// moves left by 25.
		    	provided.x-=(provided.width-bnd.width)/2;
		    	provided.y-=(provided.height-bnd.height)/2;
		    	// A result under 20 on either side, or not strictly inside the rendered page, is
		    	// dropped without notice. The item keeps its old shape, although it is still
		    	// marked resized.
		    	if (provided.width>=20&&provided.height>=20){
		    		boolean goodbits=true;
		    		if (provided.x<=0){
		    			goodbits=false;
		    		}
		    		if (provided.y<=0){
		    			goodbits=false;
		    		}
		    		if (provided.x+provided.width>=header.renderWidth){
		    			goodbits=false;
		    		}
		    		if (provided.y+provided.height>=header.renderHeight){
		    			goodbits=false;
		    		}
		    		if (goodbits){
		    			if (item.getType()==9){
	                item.setScaleFactor(((double)provided.width/item.getSourceWidth()));
	             }
		    			item.setRectangle(provided.x,provided.y,provided.width,provided.height);
		    			item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
				    }
		    	}
		      break;
		    }
	    	case 2:{
		    	setReferencePoly(item);
			  	jiPolygon r4=item.getReferencePoly();
			  	jiPoint pnt=item.getXY();
			  	long pntH=item.getRadiusW();
			  	long pntV=item.getRadiusH(); 
			  	int[] ax=r4.getXPoints();
			  	int[] ay=r4.getYPoints();
			  	pntH=(long)(ax[1]*scalex);
			  	pntV=(long)(ay[1]*scaley);
			  	if (pntH>=20&&pntV>=20){
	           boolean goodbits=true;
	           if (pnt.x-pntH<=0){
	              goodbits=false;
	           }
	           if (pnt.y-pntV<=0){
	              goodbits=false;
	           }
	          if (pnt.x+pntH>=header.renderWidth){
	             goodbits=false;
	           }
	           if (pnt.y+pntV>=header.renderHeight){
	             goodbits=false;
	           }
	           if (goodbits){
	      			item.setRadiusWH(pntH,pntV);
	      			item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
	          }
	         }
		    	break;
		    }
	    	case 3:
	    	case 6:{
	    		setReferencePoly(item);
		    	jiPolygon r4=item.getReferencePoly();
		    	jiPolygon sized=item.getPolygon();
		    	int nPoints=sized.getNumPoints();
		    	int[] x=sized.getXPoints();
		    	int[] y=sized.getYPoints();
		    	int[] xx=r4.getXPoints();
		    	int[] yy=r4.getYPoints();
		    	Rectangle rc=r4.getBounds();
		    	// Each point is scaled about the centre of the reference bounds, so the shape
		    	// keeps that centre.
		    	rx=rc.x+(rc.width/2);
		    	ry=rc.y+(rc.height/2);
		    	for(int i=0;i<nPoints;i++){
		    		x[i]=rx+(int)((xx[i]-rx)*scalex);
		    		y[i]=ry+(int)((yy[i]-ry)*scaley);
		    	}
		    	jiPolygon p=new jiPolygon(x,y,nPoints);
		    	Rectangle r5=p.getBounds();
		    	if (r5.width>=20&&r5.height>=20){
	           boolean goodbits=true;
	           if (r5.x<=0){
	              goodbits=false;
	           }
	           if (r5.y<=0){
	              goodbits=false;
	           }
	          if (r5.x+r5.width>=header.renderWidth){
	             goodbits=false;
	           }
	           if (r5.y+r5.height>=header.renderHeight){
	             goodbits=false;
	           }
	           if (goodbits){
			    		item.setNewPolygon(p);
			    		item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
	           }
		    	}			  	
	    	}			  	
			  break;
		    case 5:
		    case 4:{
		    	setReferencePoly(item);
			  	jiPolygon r4=item.getReferencePoly();
			  	jiPoint pnt1=item.getXY();
			  	jiPoint pnt2X=item.getXY2();
			  	int[] ax=r4.getXPoints();
			  	int[] ay=r4.getYPoints();
		  		// Each endpoint is scaled about the reference midpoint and stays on its own side
		  		// of it. Unlike the other shapes, the size test passes when either axis spans 20
		  		// or more.
		  		int xC=(ax[0]+ax[1])/2;
		  		int yC=(ay[0]+ay[1])/2;
		  		long xx;
			  	xx=Math.abs((long)((xC-ax[0])*scalex));
			  	if (pnt1.x<=xC){
			  		pnt1.x=xC-xx;
			  	}else{
			  		pnt1.x=xC+xx;
			  	}
			  	xx=Math.abs((long)((yC-ay[0])*scaley));
			  	if (pnt1.y<=yC){
			  		pnt1.y=yC-xx;
			  	}else{
			  		pnt1.y=yC+xx;
			  	}
			  	xx=Math.abs((long)((ax[1]-xC)*scalex));
			  	if (pnt2X.x>=xC){
			  		pnt2X.x=xC+xx;
			  	}else{
			  		pnt2X.x=xC-xx;
			  	}
			  	xx=Math.abs((long)((ay[1]-yC)*scaley));
			  	if (pnt2X.y>=yC){
			  		pnt2X.y=yC+xx;
			  	}else{
			  		pnt2X.y=yC-xx;
			  	}
			  	if (Math.abs(pnt2X.x-pnt1.x)>=20||Math.abs(pnt2X.y-pnt1.y)>=20){
	           boolean goodbits=true;
	           if (pnt1.x<=0){
	              goodbits=false;
	           }
	           if (pnt1.y<=0){
	              goodbits=false;
	           }
	          if (pnt2X.x<=0){
	             goodbits=false;
	           }
	           if (pnt2X.y<=0){
	             goodbits=false;
	           }
	          if (pnt1.x>=header.renderWidth){
	             goodbits=false;
	           }
	           if (pnt1.y>=header.renderHeight){
	             goodbits=false;
	           }
	          if (pnt2X.x>=header.renderWidth){
	             goodbits=false;
	           }
	           if (pnt2X.y>=header.renderHeight){
	             goodbits=false;
	           }
	          if (goodbits){
				  	  item.setXY(pnt1.x,pnt1.y);
				    	item.setXY2(pnt2X.x,pnt2X.y);
				    	item.setReferenceSizeW(scalex);item.setReferenceSizeH(scaley);
	          }
			  	}
			   }
			  break;
			case 9:{
				setReferencePoly(item);
				if (!item.isAutoScaleImage()){
		  		item.reworkScaledImage();			  		
		  	}
				jiRectangle provided=item.getRectangle();
				if (provided.width>=20&&provided.height>=20){
  				Dimension dd=item.getSourceImageSize();
  				double dsc=item.getLastDisplayScale();
          // startx and starty are size changes scaled by the last display scale. The size test
          // uses the rectangle before they are added, and the new size is not checked against the
          // page.
          long ww=(long)(provided.width+startx*dsc);
          long hh=(long)(provided.height+starty*dsc);
          if (item.isKeepStampAspect()){
            // With aspect kept, the axis with the larger change leads. For a 200x100 source and a
            // width of 300, the height becomes 150.
            if (startx>starty){
            	hh=(int)((double)ww*(double)dd.height/(double)dd.width);
            }else{
            	ww=(int)((double)hh*(double)dd.width/(double)dd.height);
            }
          }
          item.setRectangle(provided.x,provided.y,ww,hh);
          // The scale factor takes the display scale back out, so it relates the stamp to its
          // source image size.
          double fsx=((double)ww/(double)dd.width)/dsc;
          double fsy=((double)hh/(double)dd.height)/dsc;
          item.setScaleFactor(fsx);
          item.setReferenceSizeW(fsx);item.setReferenceSizeH(fsy);
        }
			}			    	
		 }
      }
    }catch(Exception jio){
    	jiLogManager.handleException(parentId,jio);
    }
    // This fires even when the item is null, when nothing changed, or after a logged exception.
    fireAnnotationUpdated(item);
  }

}
