package ji.annotate;
import java.awt.Dimension;
import java.awt.Rectangle;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.image.jiImageHeader;
import ji.util.jiConfig;
import ji.util.jiUtil;
import valritor.logging.jiLogManager;

public class jiAnnotate 
{
	/**
	 * Inside moveSelectionPoint this field is hidden by the rotation parameter, so only the passed
	 * value is used there.
	 */
	private int rotation = 0;
	
	private final String parentId;
	private final jiAnnotateText textAnnotation;
	
	/**
	 * Move selection point
	 */
	public final void moveSelectionPoint(int i, int dx, int dy, 
										jiAnnotationItem ai,
										int rotation,
										int flip,
										jiImageHeader ish) 
	{
		// Returns before any change or update event while busy.
		if(isBusy())
			return;
		
		if(ai != null)
		{
			try
			{
				switch(i)
				{
					// Index 999 means scaling the whole annotation rather than dragging one
					// handle. Only for 999 are dx and dy first mapped from screen direction to
					// image direction: rotation 90 negates dy, 180 negates both, 270 negates dx,
					// then flip bit 1 negates dx and bit 2 negates dy. Handles 0 to 3 use the raw
					// deltas here, and some shapes remap them further down.
					case 999:
					{
						switch(rotation)
						{
							case 90:
								dy = -dy;
							break;
							case 180:
								dx = -dx;
								dy = -dy;
							break;
							case 270:
								dx = -dx;								
							break;
						}
						
						if((flip & 1) > 0)
							dx = -dx;
						if((flip & 2) > 0)
							dy = -dy;
					}
				}
				
				int selPoints = 0;
				switch(ai.getDrawType())
				{
					case 1:
					{
						// Handle 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
						// Each handle moves its own edges and the opposite edges stay fixed.
						jiRectangle r = ai.getRectangle();
						
						switch(i)
						{
							case 0:
								r.x += dx;
								r.width -= dx;
								r.y += dy;
								r.height -= dy;
								ai.setResized(true);
							break;
							
							case 1:
								r.width += dx;
								r.y += dy;
								r.height -= dy;
								ai.setResized(true);
							break;

							case 2:
								r.width += dx;
								r.height += dy;
								ai.setResized(true);
							break;

							case 3:
								r.x += dx;
								r.width -= dx;
								r.height += dy;
								ai.setResized(true);
							break;
							
							case 999:
							{
								boolean resize = true;
								// Scale the annotation
								setReferencePoly(ai);
								
								Rectangle r1 = ai.getReferencePoly().getBounds();
								Rectangle r2 = ai.getRectangle().getRect();
								
								// The half-size is integer-divided before the delta is added. For
								// example, r2.width 100, dx 10 and r1.width 80 give |50 + 10| / 40
								// = 1.5.
								double scaleX = Math.abs((r2.width/2 + dx))/((double)(r1.width/2));
								double scaleY = Math.abs((r2.height/2 + dy))/((double)(r1.height/2));
									
								if(resize)
									resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
							}
						}						
						// Cuts off the part left of 0 rather than moving the rectangle, so the
						// right edge stays where it was.
						if(r.x < 0)
						{
							r.width += r.x;
							r.x = 0;
						}
						if(r.y < 0)
						{
							r.height += r.y;
							r.y = 0;
						}
						// Clips the far edge to the rendered image. For example, renderWidth 500,
						// x 450 and width 80 give width 50.
						r.width = (r.x + r.width) > ish.renderWidth ? ish.renderWidth - r.x : r.width;
						r.height = (r.y + r.height) > ish.renderHeight ? ish.renderHeight - r.y : r.height;
						// Rectangles narrower or shorter than 20 are not written back, so the drag
						// has no effect.
						if(r.width >= 20 && r.height >= 20)
						{
							// For 999 the change is applied by resizeAnnotation, not by setting
							// the rectangle.
							if(i != 999)
							{
								ai.setRectangle(r.x, r.y, r.width, r.height);
								ai.setReferencePoly(null);
							}
						}		
					}					
					break;
					
					case 2:
					{
						jiPoint p = ai.getXY();
						long rw = ai.getRadiusW();
						long rh = ai.getRadiusH();
						
						// At 0 and 180 handle 0 is the top, 1 the right, 2 the left and 3 the
						// bottom radius. The 90 and 270 branch below maps the handles to the other
						// radius, and flip is not applied there.
						if(rotation == 0 || rotation == 180)
						{
							int moveX = rotation == 180 ? -dx : dx;
							int moveY = rotation == 180 ? -dy : dy;
							if((flip & 1) > 0)
							{
								moveX = -moveX;
							}
							if((flip & 2) > 0)
							{
								moveY = -moveY;
							}
							switch(i)
							{
								case 0:
									rh = (rh + (-moveY));
									ai.setResized(true);							
								break;
								case 1:
									rw = (rw + (moveX));
									ai.setResized(true);
								break;
								case 2:
									rw = (rw + (-moveX));
									ai.setResized(true);
								break;
								case 3:
									rh = (rh + (moveY));
									ai.setResized(true);
								break;
								case 999:
								{
									// 999 adds dx and dy, which were already remapped at the top,
									// not moveX and moveY.
									rw = (rw + (dx));
									rh = (rh + (dy));
									
									// Scale the annotation
									setReferencePoly(ai);
									jiPolygon polygon = ai.getReferencePoly();
									int[] xPoints = polygon.getXPoints();
									int[] yPoints = polygon.getYPoints();
									
									// The new radius is divided by point 1 of the reference
									// polygon to get the scale factor.
									double scaleX = rw / (double)xPoints[1];
									double scaleY = rh / (double)yPoints[1];
									
									resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
								}
							}
							
							if(rw >= 20 && rh >= 20)
							{
								if(i != 999)
								{
									// only applied while the ellipse stays inside the rendered image
									boolean fits = true;
									if(p.x - rw <= 0)
										fits = false;
									if(p.y - rh <= 0)
										fits = false;
									if(p.x + rw >= ish.renderWidth)
										fits = false;
									if(p.y + rh >= ish.renderHeight)
										fits = false;
									if(fits)
									{
										ai.setRadiusWH(rw, rh);
										ai.setXY(p.x, p.y);
										ai.setReferencePoly(null);
									}
								}
							}
						}
						else
						{
							// Only the 0 and 180 branch checks that the ellipse stays inside the
							// rendered image before committing.
							int moveX = rotation == 270 ? -dx : dx;
							int moveY = rotation == 270 ? -dy : dy;
							switch(i)
							{
								case 0:
									rw = (rw + (-moveX));
									ai.setResized(true);
								break;
								case 1:
									rh = (rh + (-moveY));
									ai.setResized(true);
								break;
								case 2:
									rh = (rh + (moveY));
									ai.setResized(true);
								break;
								case 3:
									rw = (rw + (moveX));
									ai.setResized(true);
								break;
								case 999:
								{
									rw = (rw + (dx));
									rh = (rh + (dy));
									
									// Scale the annotation
									setReferencePoly(ai);
									jiPolygon polygon = ai.getReferencePoly();
									int[] xPoints = polygon.getXPoints();
									int[] yPoints = polygon.getYPoints();
									
									double scaleX = rw / (double)xPoints[1];
									double scaleY = rh / (double)yPoints[1];
									
									resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
								}
							}
							if(rw >= 20 && rh >= 20)
							{
								if(i != 999)
								{
									ai.setRadiusWH(rw, rh);
									ai.setXY(p.x, p.y);
									ai.setReferencePoly(null);
								}
							}
						}
					}
					break;
					
					case 3:					
					case 6:
					if(i == 999)
					{
						jiPolygon po = ai.getPolygon();
						setReferencePoly(ai);
						jiPolygon ori = ai.getReferencePoly();
						
						Rectangle r1 = ori.getBounds();
						Rectangle r2 = po.getBounds();
						
						double scaleX = Math.abs((r2.width/2 + dx))/((double)(r1.width/2));
						double scaleY = Math.abs((r2.height/2 + dy))/((double)(r1.height/2));
							
						resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
					}
					else
					{
						jiPolygon po = ai.getPolygon();
						selPoints = po.getNumPoints();
						int[] xPoints = po.getXPoints();
						int[] yPoints = po.getYPoints();
						ai.setReferencePoly(null);
						// wrap the point index around the polygon
						if(i >= selPoints) i = 0;
						if(i < 0) i = selPoints - 1;
						// Edits the polygon's point arrays in place before a new polygon is built
						// from them.
						xPoints[i] += dx;
						yPoints[i] += dy;
						ai.setResized(true);
						ai.setNewPolygon(new jiPolygon(xPoints, yPoints, selPoints));
						ai.setReferencePoly(null);
					}
					
					// selPoints stays 0 for 999, so the angle tooltip is refreshed only when one
					// point of a three-point polygon is dragged.
					if(ai.isAngle())
					{
						if(selPoints == 3)
							ai.setAngleToolTip(ai.getAngleValue());
					}
					break;
					
					case 4:
					case 5:
					{
						jiPoint f = ai.getXY();
						jiPoint l = ai.getXY2();
						// Handle 0 moves the start point and handle 1 the end point. Handle 2
						// shares the scaling path with 999, but its dx and dy were not remapped at
						// the top.
						switch(i)
						{
							case 0:
								ai.setReferencePoly(null);
								f.x = f.x + dx;
								f.y = f.y + dy;
								ai.setResized(true);
							break;
							case 1:
								ai.setReferencePoly(null);
								l.x = l.x + dx;
								l.y = l.y + dy;
								ai.setResized(true);
							break;							
							case 2:
							case 999:
							{
								setReferencePoly(ai);
								jiPolygon polygon = ai.getReferencePoly();
								
								int[] xPoints = polygon.getXPoints();
								int[] yPoints = polygon.getYPoints();
								
								double scaleX = 1.0;
								double scaleY = 1.0;
								
								try
								{
									// ensure no divide by zeros
									if(xPoints[1] != xPoints[0])
										scaleX = (dx + (Math.abs(l.x - f.x)/(double)2))/(Math.abs(xPoints[1] - xPoints[0])/(double)2);

									if(yPoints[1] != yPoints[0])
										scaleY = (dy + (Math.abs(l.y - f.y)/(double)2))/(Math.abs(yPoints[1] - yPoints[0])/(double)2);
								}
								catch (Exception e)
								{
									jiLogManager.handleException(parentId, e);
								}
								resizeAnnotation(ai, scaleX, scaleY, ish, dx, dy);
							}
						}
						
						// A line only needs 20 pixels along one axis, so purely horizontal or
						// vertical lines can still be committed.
						if((Math.abs(l.x - f.x) >= 20) || (Math.abs(l.y - f.y) >= 20))
						{
							if(i != 999 && i != 2)
							{
								ai.setXY(f.x, f.y);
								ai.setXY2(l.x, l.y);
								ai.setReferencePoly(null);
							}
						}

						if(ai.isRuler())
							ai.setRulerToolTip(ai.getRulerValue());
					}
					break;
					
					case 7:
						// Text annotations apply their own limits against the rendered image size.
						if(textAnnotation != null) textAnnotation.moveSelectionPoint(ai, i, dx, dy, rotation, flip, ish.renderWidth, ish.renderHeight);
					break;

					case 9:
					{
						// Stamps that allow rubber-band resizing follow the text annotation rules,
						// not the stamp logic below.
						if((textAnnotation != null) && (ai.isAllowStampRubberband()))
						{
							textAnnotation.moveSelectionPoint(ai, i, dx, dy, rotation, flip, ish.renderWidth, ish.renderHeight);
						}
						else
						{
							jiRectangle r = ai.getRectangle();
							
							Dimension srcSize = ai.getSourceImageSize();
							int annotationRotation = ai.getRotation();
							// The view rotation combines display and annotation rotation. At 90 or
							// 270 a horizontal drag changes the stamp's height and a vertical drag
							// its width.
							int viewRotation = jiUtil.getValidRotation(ai.getDisplayRotation() + annotationRotation);
							
							// size before the move
							long width = r.width;
							long height = r.height;
							// Stamps use a 40-pixel minimum per side, other shapes use 20.
							int minSize = 40;
							switch(i)
							{
								case 0:
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.x += dx;
											r.height += dx;
											r.width += dy;
											r.y += dy;
										}
										else
										{
											r.y += dy;
											r.height += dy;
											r.width += dx;
											r.x += dx;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.y += dy;
											r.width -= dy;
											r.height += dx;
											r.x += dx;
										}
										else
										{
											r.y += dy;
											r.height -= dy;
											r.x += dx;
											r.width += dx;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.y += dy;
											r.x += dx;
											r.height -= dx;
										}
										else
										{															
											r.width -= dx;
											r.height += dy;
											r.x += dx;
											r.y += dy;
										}
									}
									else
									{
										r.x += dx;
										r.y += dy;
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.height -= dx;
										}
										else
										{
											r.width -= dx;
											r.height -= dy;
										}
									}
									
									if(ai.isKeepStampAspect())
									{
										// Only one side is taken from the drag and the other
										// follows the source image ratio. For example, a source of
										// 200x100 with a new width of 120 gives height 60.
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										// With MAINTAIN_IMAGE_STAMP_ASPECT set, the stamp is not
										// rescaled here; only the rectangle is updated at the end.
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
								
								break;
								
								case 1:
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.y += dy;
											r.width += dy;
											r.height -= dx;
										}
										else
										{
											r.y += dy;
											r.height += dy;
											r.width -= dx;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height += dx;
											r.x += dx;
										}
										else
										{
											r.x += dx;
											r.height += dy;
											r.width += dx;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.x += dx;
											r.height -= dx;
										}
										else
										{															
											r.x += dx;
											r.width -= dx;
											r.height -= dy;
										}
									}
									else
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.y += dy;
											r.height += dx;
										}
										else
										{															
											r.width += dx;
											r.y += dy;
											r.height -= dy;
										}
									}
									
									if(ai.isKeepStampAspect())
									{
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
									
								break;
								
								case 2:
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.height -= dx;
											r.width -= dy;
										}
										else
										{
											r.width -= dx;
											r.height -= dy;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height -= dx;
										}
										else
										{															
											r.width -= dx;
											r.height += dy;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width -= dy;
											r.height += dx;
										}
										else
										{															
											r.width += dx;
											r.height -= dy;
										}
									}
									else
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height += dx;
										}
										else
										{															
											r.width += dx;
											r.height += dy;
										}
									}
									
									if(ai.isKeepStampAspect())
									{
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}										
									
								break;
	
								
								case 3:
								{
									if(annotationRotation == 180)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.x += dx;
											r.height += dx;
											r.width -= dy;
										}
										else
										{
											r.height -= dy;
											r.width += dx;
											r.x += dx;
										}
									}
									else if(annotationRotation == 90)
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.height -= dx;
											r.width -= dy;
											r.y += dy;
										}
										else
										{
											r.width -= dx;
											r.height -= dy;
											r.y += dy;
										}
									}
									else if(annotationRotation == 270)
									{																			
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.height += dx;
											r.width += dy;
											r.y += dy;
										}
										else
										{															
											r.width += dx;
											r.height += dy;
											r.y += dy;
										}
									}
									else
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.x += dx;
											r.width += dy;
											r.height -= dx;
										}
										else
										{															
											r.x += dx;
											r.width -= dx;
											r.height += dy;
										}
									}
									if(ai.isKeepStampAspect())
									{
										if(width != r.width)
											r.height = (int)((double)r.width * srcSize.height / srcSize.width);
										else
											r.width = (int)((double)r.height * srcSize.width / srcSize.height);
									}
									
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										if(!jiConfig.isSet(ji.util.jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId))
											resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
								}
								break;
								
								case 999:
								{
									// With SIMPLE_SELECTIONPOINT_COORD_CALCULATION set, the deltas
									// are only swapped for 90 and 270 view rotations. Otherwise
									// each pair of annotation and view rotation shifts x or y so
									// the handle follows the pointer.
									if(!jiConfig.isSet(ji.util.jiConfig.SIMPLE_SELECTIONPOINT_COORD_CALCULATION, parentId))
									{
										if(viewRotation == 0) 
										{
											r.width += dx;
											r.height += dy;
										}
										else
										{
											switch(annotationRotation)
											{
											case 0:
												switch(viewRotation)
												{
												case 90:
													r.y -= dy;
													r.width += dx;
													r.height += dy;
													break;
												case 180:
													r.x -= dx;
													r.y -= dy;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.x -= dx;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											case 90:
												switch(viewRotation)
												{
												case 90:
													r.x += dx;
													r.width += dx;
													r.height += dy;
												break;
												case 180:
													r.x += dx;
													r.y -= dy;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.y -= dy;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											case 180:
												switch(viewRotation)
												{
												case 90:
													r.y += dy;
													r.width += dx;
													r.height += dy;
												break;
												case 180:
													r.x += dx;
													r.y += dy;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.x += dx;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											case 270:
												switch(viewRotation)
												{
												case 90:
													r.x -= dx;
													r.width += dx;
													r.height += dy;
												break;
												case 180:
													r.y += dy;
													r.x -= dx;
													r.width += dx;
													r.height += dy;
												break;
												case 270:
													r.y += dy;
													r.width += dx;
													r.height += dy;
												break;
												}
											break;
											}
										}
									}
									else
									{
										if((viewRotation == 90) || (viewRotation == 270))
										{
											r.width += dy;
											r.height += dx;
										}
										else
										{
											r.width += dx;
											r.height += dy;
										}
									}
									
									// keep the previous aspect ratio
									if(width != r.width)
										r.height = (int)((double)r.width * height / width);
									else
										r.width = (int)((double)r.height * width / height);
									if( (r.width >= minSize) && (r.height >= minSize))
									{
										ai.setResized(true);
										resizeAnnotation(ai, 1, 1, ish, 0, 0);
									}
								}
							}
							// Unlike the plain rectangle, a negative x or y is moved to 0 here
							// without shrinking width or height by the overhang.
							r.x = r.x < 0 ? 0 : r.x;
							r.y = r.y < 0 ? 0 : r.y;
							r.width = (r.x + r.width) > ish.renderWidth ? ish.renderWidth - r.x : r.width;
							r.height = (r.y + r.height) > ish.renderHeight ? ish.renderHeight - r.y : r.height;
							
							// In the 999 path isResized is only set when both sides reach minSize.
							// Items that are not resized never get the clamped rectangle written
							// back.
							if( (r.width >= minSize) && (r.height >= minSize) && ai.isResized())
							{
								ai.setRectangle(r.x, r.y, r.width, r.height);
								ai.setReferencePoly(null);
							}
						}
					}
					break;
				}
				// Runs after every draw type. Unknown draw types leave the item unchanged apart
				// from this.
				ai.resetBounding();
			}
			catch (Exception e)
			{
				jiLogManager.handleException(parentId, e);
			}
			// Fires even when the body threw and the exception was only logged, so listeners hear
			// of every call that gets past the busy check with a non-null item.
			fireAnnotationUpdated(ai);
		}
	}

}
