package ji.image;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.font.jiFontResource;
import ji.render.jiImage;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Annotation drawing in this panel goes through annotationProcessor and is serialized on the paint
 * lock.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener,
    jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,ImageGetter
{
   /**
    * The header informing the user about the properties of the image
    * handled by this jiImageHandler instance.
    */
   private jiImageHeader imageHeader;

   /**
    * Holds the bounds of the display area.
    */
   protected final Rectangle displayBounds = new Rectangle();

    private boolean printOrCopyVisibleArea;


   private jiAnnotationItem annotationInDraw = null;
   private final jiDocument parent;
   private boolean printing;
   private final boolean tempWorker;
   private boolean canRepaintImage;

   protected jiAnnotate annotationProcessor;

   private boolean clipCopy = false;

   /**
    * Serializes drawing of annotationInDraw through drawAnnotationInDrawSynch.
    */
   private final Object saveAnnotLock = new Object();

   private boolean annotationInDrawSynch = false;

   /**
    * Limits the resize delta of an annotation so that it stays inside the rendered image.
    * @param aAnnotation the annotation being resized
    * @param aNewSize the resize delta, adjusted in place
    */
   private void checkTextAnnotOutOfBound(jiAnnotationItem aAnnotation, Dimension aNewSize)
   {
      try
      {
         final int MARGIN = 2;
         jiRectangle lRect = aAnnotation.getRectangle();
         jiRectangle lRectItem = aAnnotation.getItemBounds();
         try
         {
            jiPolygon lRectPoly = aAnnotation.getPolygon();
            if (lRectPoly != null)
            {
               // When the annotation has a polygon, its bounds replace the rectangle. If reading
               // the polygon fails, the failure is logged and the rectangle is kept.
               lRect = new jiRectangle(lRectPoly.getBounds());
            }
         }
         catch( Exception e )
         {
            jiLogManager.handleException(parentId,e);
         }
         
         // lRectItem is read only when lRect has zero width and height. A null lRect skips all
         // clamping.
         if (lRect != null && (lRect.width > 0 || lRect.height > 0 || lRectItem.width > 0 || lRectItem.height > 0))
         {
            // Draw type 7, and type 9 when it is a text resource, take the text path. Other type 9
            // annotations take the stamp path, and everything else takes the plain bounds path.
            if (aAnnotation.getDrawType() == 7 || 
                (aAnnotation.getDrawType() == 9 && aAnnotation.isTextResource()))
            {
               boolean isRotated = aAnnotation.isFileNetTextAnnotationRotated();
                int lRotation = aAnnotation.getTextRotation();
               long lNewX = 0;
               long lNewY = 0;

               long lX = lRect.x;
               long lY = lRect.y;

               // The origin shift applies only with bounds checking enabled. Without it, lX and lY
               // remain the raw rectangle origin.
               if (jiConfig.isSet(jiConfig.TEXT_AND_STAMP_BOUNDS_CHECKING, parentId))
               {
                  // shift the origin according to the annotation rotation;
                  // the text height is estimated as 100/120 of the rectangle plus 5
                  switch (aAnnotation.getRotation())
                  {
                     case 90: 
	                     switch(getRotation())
	                     {
	                        case 90:
	                        case 270:
	                           if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
									        !aAnnotation.isAllowTextRubberband())
	                           {              
	                              // Estimated text extent is 100/120 of the rectangle side plus 5.
	                              // For a height of 60 that is 60/120*100 = 50, plus 5 = 55. The
	                              // shift stays 0 when resizing on rotated documents and text
	                              // rubberband are both allowed.
	                              lNewX = (long)(lRect.height/120.0*100.0)+5;
	                           }
	                           break;
	                        default:
									   if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
									        !aAnnotation.isAllowTextRubberband())
									   {									   
										   lNewX = (long)(lRect.width/120.0*100.0)+5;
									   }
	                           break;
	                     }                                         
                        lX -= lNewX;

                        break;
                     case 180: 
									switch(getRotation())
									{
										case 90:
										case 270:
			                     if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
										        !aAnnotation.isAllowTextRubberband())
			                     {                     
			                        lNewX = (long)(lRect.width/120.0*100.0) + 5;
			                        lNewY = lRect.width;
			                     }	
										   break;
										case 0:
										case 180:
		                     if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
										        !aAnnotation.isAllowTextRubberband())
			                     {
									         lNewX = (long)(lRect.width/120.0*100.0) + 5;
			                        lNewY = lRect.height;
			                     }	
		                        break;
		                     default:
        	                  // A document rotation other than 0, 90, 180 or 270 applies the shift
        	                  // unconditionally, bypassing the resize setting.
        	                  lNewX = (long)(lRect.width/120.0*100.0) + 5;
                	            lNewY = lRect.height;									   
									} 
                        lX -= lNewX;
                        lY -= lNewY;
                        
                        break;
                     case 270: 
                            switch(getRotation())
                            {
                                case 90:
                                    if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
                                            !aAnnotation.isAllowTextRubberband())
                                    {
                                        lNewY = (long)(lRect.width/120.0*100.0)+5;
                                    }
                                    break;
                                case 180:
                                    if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
									        !aAnnotation.isAllowTextRubberband())
                                    {
                                        lNewY = (long)(lRect.height/120.0*100.0)+5;
                                    }
                                    break;
                                case 270:
                                    if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
									        !aAnnotation.isAllowTextRubberband())
                                    {
                                        lNewY = (long)(lRect.width/120.0*100.0)+5;
                                    }
                                    break;
                                case 0:
                                    if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) ||
									        !aAnnotation.isAllowTextRubberband())
                                    {
                                        lNewY = (long)(lRect.height/120.0*100.0)+5;
                                    }
                                    break;
                                default:
                                    lNewY = (long)(lRect.height/120.0*100.0)+5;
                                    break;
                            }
                        lY -= lNewY;
                        
                        break;
                     default: break;
                  }
               }

               // This left and top clamp runs whether or not bounds checking is enabled. Where a
               // right or bottom clamp below also fires, the later one wins. For example, lX = 10
               // with a width delta of -20 gives -10 <= 2, so the delta becomes -8 and the edge
               // stops at x = 2.
               if (lX + aNewSize.width <= MARGIN)
               {
                  aNewSize.width = -(int)lX + MARGIN;
               }

               if (lY + aNewSize.height <= MARGIN)
               {
                  aNewSize.height = -(int)lY + MARGIN;
               }
               
               if( jiConfig.isSet(jiConfig.TEXT_AND_STAMP_BOUNDS_CHECKING,parentId))
               {
                  // The usable extent is the render size less MARGIN on the far side.
                  int lImageWidth = imageHeader.renderWidth - MARGIN;
                  int lImageHeight = imageHeader.renderHeight - MARGIN;

                  final jiFontResource font = (jiFontResource)aAnnotation.getFont(parent, aAnnotation.getFontType(), parent);
                  // This is the width of one "W" at the annotation's text scale. It is the room
                  // kept free for at least one character at the right edge.
                  int lFontWidth = (int)(font.getWidths(this, "W", false, this)*aAnnotation.getTextScale());

                  if (isRotated)
                  {
                     long lRight = 0;
                     long lBottom = 0;
                     long lLeft = 0;
                     long lTop = 0;
                     long lCompareL = 0;
                     long lCompareT = 0;
                     // These are estimated text extents. They are swapped below for document
                     // rotation 90 or 270, because the rectangle sides are then transposed.
                     long lRectangleX = (long)(lRect.width/120.0*100.0)+5;
                     long lRectangleY = (long)(lRect.height/120.0*100.0)+5;
                     
                     long lCopyRecX = lRectangleX;
                     long lCopyRecY = lRectangleY;
                     
                     switch (getRotation())
                     {
                        case 90:
                        case 270:
                        	lRectangleX = lCopyRecY;
                        	lRectangleY = lCopyRecX;
                           break;
                        default:
                           break;
                     }                     
                     
                     // The text rotation decides which edge gets the extra extent and which edge
                     // must keep one font width. For 90, the right edge gets lRectangleX and the
                     // top keeps lFontWidth.
                     switch (lRotation)
                     {
                        case 90: 
                           lRight = lRectangleX;
                           lCompareT = lFontWidth;
                           break;
                        case 180: 
                           lBottom = lRectangleY;
                           lCompareL = lFontWidth;
                           break;
                        case 270: 
                           lTop = lFontWidth;
                           lLeft = lRectangleX;
                           break;
                        default: break;
                     }

                     if (lY + lTop + aNewSize.height > lImageHeight)
                     {
                        aNewSize.height = (int)(lImageHeight - lY - lTop);
                     }

                     if (lY - lBottom + aNewSize.height < lCompareT)
                     {
                        aNewSize.height = (int)(lCompareT - lY + lBottom);
                     }

                     // The horizontal checks in this branch use the unshifted lRect.x, not lX.
                     if (lRect.x + lRight + aNewSize.width > lImageWidth)
                     {
                        aNewSize.width = (int)(lImageWidth - lRect.x - lRight);
                     }

                     if (lRect.x - lLeft + aNewSize.width < lCompareL)
                     {
                        aNewSize.width = (int)(lCompareL - lRect.x + lLeft);
                     }
                  }
                  else
                  {
                     // lChecked stays true only when no rotation-specific branch below has handled
                     // the width. It then lets the generic font-width clamp run.
                     boolean lChecked = true;
                     if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) &&
						           aAnnotation.isAllowTextRubberband())
						       {
								   if( aAnnotation.getRotation() == 90 )
								   {
									   if( aAnnotation.getFlip() == 3 )
									   {
										   if( lX + aNewSize.width + aAnnotation.getTextBorderWidth() > lImageWidth )
										   {
											   // Growth past the right edge is cancelled rather
											   // than shortened. The delta only goes negative when
											   // that is needed to keep the origin at 0 or more.
											   aNewSize.width = 0;
											   if( lX + aNewSize.width < 0 )
											   {
												   aNewSize.width = (int)-lX;
											   }
										   }
									   }
									   else
									   {
										   if( lX + aNewSize.width > lImageWidth  ) 
										   {
											   aNewSize.width = 0;									
											   if( lX + aNewSize.width < 0 )
											   {
												   aNewSize.width = (int)-lX;
											   }
										   }   

										   // This keeps the left edge, minus the text border
										   // width, at 0 or more. For example, lX 5, delta 0 and
										   // border 10 give -5, so the width delta becomes 5. A
										   // border as wide as the image gives 0.
										   if( lX + aNewSize.width - aAnnotation.getTextBorderWidth() < 0 )
										   {
											   if( aAnnotation.getTextBorderWidth() < lImageWidth )
											   {
												   // this is the width to take
												   aNewSize.width = (int)-(lX + aNewSize.width - aAnnotation.getTextBorderWidth());
	
											   }
											   else
												   aNewSize.width = 0;
										   }		   
									   }
									   lChecked = false;
								   }
								   else if( aAnnotation.getRotation() == 180 )
								   {
									   if( aAnnotation.getFlip() == 1 || 
										   aAnnotation.getFlip() == 2 || 
										   aAnnotation.getFlip() == 3 )
									   {
									     if( lX + aAnnotation.getTextRectangle().width + aNewSize.width > lImageWidth )
										   {
											   aNewSize.width = 0;
											   if( lX + aNewSize.width < 0 )
											   {
												   aNewSize.width = (int)-lX;
											   }
										   }	
									   }
									   else
									   {
										   if( lX + aNewSize.width > lImageWidth  ) 
										   {
											   aNewSize.width = 0;									
											   if( lX + aNewSize.width < 0 )
											   {
												   aNewSize.width = (int)-lX;
											   }
										   }   
										   
										   if( lX + aNewSize.width - aAnnotation.getTextBorderWidth() < 0 )
										   {
											   if( aAnnotation.getTextBorderWidth() < lImageWidth )
											   {
												   // this is the width to take
												   aNewSize.width = (int)-(lX + aNewSize.width - aAnnotation.getTextBorderWidth());
	
											   }
											   else
												   aNewSize.width = 0;
										   }	   
									   }
									   lChecked = false;
								   }
								   else if( aAnnotation.getRotation() == 270 )
								   {
                              if( lX + aNewSize.width < 0  )
								   	   {
								   	      aNewSize.width  = 0;
										      if( lX + aNewSize.width < 0 )
										      {
											      aNewSize.width = (int)-lX;
										      }
								   	   }
								   	   if( lX + aNewSize.width + aAnnotation.getTextBorderWidth() > lImageWidth )
	                              {
										   if( aAnnotation.getTextBorderWidth() < lImageWidth )
										   {
											   // this is the width to take
											   aNewSize.width = (int)(lImageWidth - (lX + aNewSize.width + aAnnotation.getTextBorderWidth()));
										   }
										   else
											   aNewSize.width = 0;
	                              }
	                              lChecked = false;
								   }
						       }	
						       // The generic clamp keeps room for one font width. For example,
						       // with lImageWidth 998, lX 900, lFontWidth 20 and delta 100, the
						       // sum 1020 exceeds 998, so the delta becomes 78. If that still puts
						       // the origin below 0, the delta pulls it back to 0.
						       if( lChecked )
	                        if( lX + aNewSize.width + lFontWidth > lImageWidth )
					            {
					               aNewSize.width = (int)(lImageWidth - lX - lFontWidth);
					               if( lX + aNewSize.width < 0 )
					               {
						               aNewSize.width = (int)-lX;
					               }
					            }
					         // for text annotation we must check not rectangle
								// size as follows but real rectangle where in future
								// text will be written
								long lRectHeight = 0;
								// With text rubberband the real border height is used. Otherwise
								// the height is estimated from the rectangle side that lies
								// vertically for the document rotation.
								if( aAnnotation.isAllowTextRubberband() )
								{
                           lRectHeight = aAnnotation.getTextBorderHeight();
								}
								else
								{
	   							   long lRectangleX = 0;
									   switch(getRotation())
	                           {
	                           	  case 90:
					                  case 270:
                                 lRectangleX = lRect.width;
              						 	  break;
					                  default:								   	  
							              lRectangleX = lRect.height;
              	                  break;
									}			      
				            	   lRectHeight = (long)(lRectangleX/120.0*100.0)+5;
						         }
					            lChecked = true;
						         if( jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) &&
						           		aAnnotation.isAllowTextRubberband() )
						         {
						         	// for the case of document is rotated, if the annotation is maximized we will 
						         	// keep it maximized, except if we pass any border...
						            // in this case we make the size as 0
						            if( (aAnnotation.getRotation() == 180 || aAnnotation.getRotation() == 270) && 
						                (getRotation() == 180 || getRotation() == 270 ||		
						                 getRotation() == 0 || getRotation() == 90 ) )
						            {   
							            if( aAnnotation.getFlip() == 2 || aAnnotation.getFlip() == 3 )
							            {
								            if( lY + lRectHeight + aNewSize.height > lImageHeight  )   
								            {
									            aNewSize.height  = 0;							
								            }
							            }
							            else
							            {
								            if( lY + aNewSize.height > lImageHeight  )   
								            {
									            aNewSize.height  = 0;							
								            }
								            if( lY + aNewSize.height - lRectHeight < 0  )
								            {
									            if( aAnnotation.getTextBorderHeight() < lImageHeight )
									            {
										            
										            // this is the height to take
									                    aNewSize.height  =  (int)-(lY + aNewSize.height - lRectHeight);
	
									            }
									            else
										            aNewSize.height  = 0;
									            						
								            }   					   				   			
							            }		
							            lChecked = false;
						            }   								   					      	
						         }
						         // This is the fallback bottom clamp, using the estimated or
						         // rubberband text height instead of the rectangle height.
						         if( lChecked )
					               // if text rubberband is not maximized, we check in any case that we still in rectangle
						            if( lY + lRectHeight + aNewSize.height > lImageHeight )  
									   {
										   aNewSize.height = (int)(lImageHeight - lY - lRectHeight);
									   }
							}

               }
            }
            else if (aAnnotation.getDrawType() == 9)
            {
               if (jiConfig.isSet(jiConfig.TEXT_AND_STAMP_BOUNDS_CHECKING, parentId))
               {
                  int lImageWidth = imageHeader.renderWidth - MARGIN;
                  int lImageHeight = imageHeader.renderHeight - MARGIN;

                  // A reworked stamp size is used at scale 1. Otherwise the source size is scaled
                  // by the annotation's scale factor.
                  Dimension lStampSize = aAnnotation.getReworkedImageSize();
                  double lScale = 1.0;
                  if (lStampSize == null)
                  {
                     lStampSize = aAnnotation.getSourceImageSize();
                     lScale = aAnnotation.getScaleFactor();
                  }

                  // stamp extent along the document axes
                  int lStampWidth;
                  int lStampHeight;
                  switch (getRotation())
                  {
                     case 90:
                     case 270:
                        lStampWidth = lStampSize.height;
                        lStampHeight = lStampSize.width;
                        break;
                     default:
                        lStampWidth = lStampSize.width;
                        lStampHeight = lStampSize.height;
                        break;
                  }

                  double lScaledWidth = lStampWidth * lScale;
                  double lScaledHeight = lStampHeight * lScale;

                  // top left corner of the stamp according to its rotation
                  long lX;
                  long lY;
                  // The rectangle point is a different corner depending on rotation. For 180 with
                  // rect.x 500 and a scaled width of 100, the left edge is 400.
                  switch (aAnnotation.getRotation())
                  {
                     case 90:
                        lX = lRect.x - (long)lScaledWidth;
                        lY = lRect.y;
                        break;
                     case 180:
                        lX = lRect.x - (long)lScaledWidth;
                        lY = lRect.y - (long)lScaledHeight;
                        break;
                     case 270:
                        lX = lRect.x;
                        lY = lRect.y - (long)lScaledHeight;
                        break;
                     default:
                        lX = lRect.x;
                        lY = lRect.y;
                        break;
                  }

                  // Unlike the text path, the stamp path clamps the right and bottom edges first
                  // and the left and top edges last, so the MARGIN floor wins when both apply.
                  if (lX + lScaledWidth + aNewSize.width > lImageWidth)
                  {
                     aNewSize.width = (int)(lImageWidth - lX - lScaledWidth);
                  }

                  if (lY + lScaledHeight + aNewSize.height > lImageHeight)
                  {
                     aNewSize.height = (int)(lImageHeight - lY - lScaledHeight);
                  }

                  if (lX + aNewSize.width <= MARGIN)
                  {
                     aNewSize.width = (int)(-lX + MARGIN);
                  }

                  if (lY + aNewSize.height <= MARGIN)
                  {
                     aNewSize.height = (int)(-lY + MARGIN);
                  }
               }
            }
            else
            {
               // A zero-width rectangle falls back to the item bounds. Here left and top are
               // clamped before right and bottom, so the right and bottom clamps win.
               jiRectangle lBounds = lRect;
               if (lRect.width == 0)
               {
                  lBounds = lRectItem;
               }

               if (lBounds.x + aNewSize.width <= MARGIN)
               {
                  aNewSize.width = (int)(-lBounds.x + MARGIN);
               }

               if (lBounds.y + aNewSize.height <= MARGIN)
               {
                  aNewSize.height = (int)(-lBounds.y + MARGIN);
               }

               int lImageWidth = imageHeader.renderWidth - MARGIN;
               int lImageHeight = imageHeader.renderHeight - MARGIN;

               if (lBounds.x + lBounds.width + aNewSize.width > lImageWidth)
               {
                  aNewSize.width = (int)(lImageWidth - lBounds.x - lBounds.width);
               }

               if (lBounds.y + lBounds.height + aNewSize.height > lImageHeight)
               {
                  aNewSize.height = (int)(lImageHeight - lBounds.y - lBounds.height);
               }
            }
         }
      }   
      catch( Exception e )
      {
         // Any failure is logged. aNewSize keeps whatever adjustments were already made in place.
         jiLogManager.handleException(parentId, e);
      }
   }

   private final void moveAnnotationPoint(jiAnnotationItem anAnnotationItem, int anId, int aDeltaX, int aDeltaY, jiImageHeader aDocument )
   {          
      if( anAnnotationItem != null && annotationProcessor != null && getAnnotations() != null )
      {   
         try
         {
            canRepaintImage = true;
            getDrawZoneGraphics();
        
            // On a flipped image the deltas are negated so that screen movement maps onto image
            // coordinates.
            if( isFullImageFlipHorizontal() )
            {
               aDeltaX = -aDeltaX;
            }
             
            if( isFullImageFlipVertical() )
            {
               aDeltaY = -aDeltaY;
            }
            
            // Both timestamps are cleared before the point moves.
            anAnnotationItem.clearLastKeyTime();
            anAnnotationItem.clearLastResizeTime();
            annotationProcessor.moveSelectionPoint(anId, aDeltaX, aDeltaY, anAnnotationItem, getFullImageRotation(), getFullImageFlip(), aDocument);                                                                  
         }
         catch( Exception e )
         {
            jiLogManager.handleException(parentId,e);
         }
      }

      // update the ruler angle tooltip
      updateRulerAngleTooltip(anAnnotationItem);
   }
   

   
   private final void drawAnnotationInDrawSynch()
   {
      // While the flag is set, further calls return without drawing. The finally block clears the
      // flag even if drawing throws.
      if( !annotationInDrawSynch )
      {
         try
         {   
            if( jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED) )
            {
               jiLogManager.logText(parentId, "IH: drawAnnotationInDrawSynch Synchronizing");
            }            
      
            synchronized(saveAnnotLock)
            {
               if( jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED) )
               {
                  jiLogManager.logText(parentId, "IH: drawAnnotationInDrawSynch Synchronized");
               }            
               annotationInDrawSynch = true;
   
               drawAnnotationInDraw();
               if( jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED) )
               {
                  jiLogManager.logText(parentId, "IH: drawAnnotationInDrawSynch End Synchronized");
               }            
               
            }   
         }
         finally
         {          
            annotationInDrawSynch = false;
         }
      }
   }

   private final void drawAnnotationInDraw()
   {
      //if there is an annotation in draw and the
      //manager is not busy draw it
      if (annotationInDraw != null)
      {               
         // Nothing is drawn while the annotation processor is busy.
         if (isAnnotationBusy())
            return;      

         // The scroll position is set first, so the annotation is drawn relative to the current
         // display origin.
         setAnnotScrollPosition();
         drawAnnotation(getDrawZoneGraphics(), annotationInDraw, true, false);
      }
   }      

   private final void drawAnnotation(Graphics aGraphics,
                                     jiAnnotationItem anAnnotationItem,
                                     boolean aSetBusy, 
                                     boolean aClearScreen)
   {
      drawAnnotation(aGraphics, anAnnotationItem, aSetBusy, aClearScreen, false, false, false, 0);
   }
   
    private final void setAnnotScrollPosition()
    {
        setAnnotScrollPosition(displayBounds.x,displayBounds.y);
    }




private final void setAnnotScrollPosition(int aX, int aY)
    {
        if (annotationProcessor != null)
        {
            annotationProcessor.setScrollPosition(aX, aY);
        }
    }

    private final boolean isAnnotationBusy()
    {
        // Without an annotation processor this reports not busy.
        if (annotationProcessor != null)
        {
            return annotationProcessor.isBusy();
        }
        return false;
    }

  private final void drawAnnotation(Graphics aGraphics, 
                                    jiAnnotationItem anAnnotationItem, 
                                    boolean aSetBusy, 
                                    boolean aClearScreen,
                                    boolean aRedraw,
                                    boolean aIgnoreAnnotationSetting, 
                                    boolean aToConvert,
                                    int aCallingFrom)
  {      
      // Drawing is serialized on the paint lock. When the target is a jiImage without an int
      // buffer, its pixel count is compared against a quarter of the band byte trigger, which
      // allows 4 bytes per pixel. For example, 2000x1500 = 3,000,000 pixels stands for 12,000,000
      // bytes.
      synchronized (getPaintLock())
      {      
          jiImage lImageToUse = null;

          if (aGraphics instanceof jiImage)
          {
              lImageToUse = (jiImage) aGraphics;
          }

          if (lImageToUse != null && lImageToUse.getInts() == null)
          {
              final long lImageMem = lImageToUse.getWidth() * lImageToUse.getHeight();
              
              if ( 
                 (lImageMem > getBandBytesTrigger(printing, clipCopy, tempWorker) / 4)  
                  && !jiUtil.getRamRendering(printing, parentId)
                  )
              {
                  // Conversion to 24 bit happens only for a large image, with RAM rendering off
                  // and no int lines yet. Every branch then draws the same way.
                  if (lImageToUse.getIntLines() == null)
                  {
                      lImageToUse.convertTo24bit();
                  }
                  drawAnnotationAction(aGraphics, anAnnotationItem, aSetBusy, aClearScreen, aRedraw, aIgnoreAnnotationSetting, aToConvert, aCallingFrom);
              }
              else
              {
                  drawAnnotationAction(aGraphics, anAnnotationItem, aSetBusy, aClearScreen, aRedraw, aIgnoreAnnotationSetting, aToConvert, aCallingFrom);
              }
          }
          else
          {
              drawAnnotationAction(aGraphics, anAnnotationItem, aSetBusy, aClearScreen, aRedraw, aIgnoreAnnotationSetting, aToConvert, aCallingFrom);
          }
      }      
  }

/**
 * Method setPrintOrCopyVisibleArea.
 */
@Override
public void setPrintOrCopyVisibleArea(boolean printOrCopyVisibleArea)
{
	this.printOrCopyVisibleArea = printOrCopyVisibleArea;
}

}
