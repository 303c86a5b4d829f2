package ji.annotate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.editmode.EditMode;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.render.jiImage;
import ji.v1event.jiDisplayEvent;
import valritor.logging.jiLogManager;

public class jiAnnotate {

	private static final int HOT_SPOT = 1;
	private static final int MIN_BOX = 6;

	private final boolean alwaysRoundDown;

	private final String parentId;

	private final boolean userAdmin;
	private final String userId;

	private double scaleFactor;
	private int rotation;
	private int flip;
	private jiImageHeader ih;

	private double scaledScale;
	private int scaledFlip, scaledRotation;
	private int scaledImageWidth, scaledImageHeight;
	private int oldScaledImageWidth, oldScaledImageHeight;
	private long scrolledX, scrolledY;
	private boolean thumbnail;

	private boolean useOldScale;
	private double oldScale;
	private jiRectangle subVisRect;

	private jiRectangle burnTileArea;

	private boolean printOrCopyVisible;
	private jiRectangle printOrCopyArea;

	private boolean printOrCopyVisibleArea;

	private boolean clipCopy;

	// Cache of selectable annotations keyed by z-order
	private Map<String, jiAnnotationItem> selectItems;
	private int maxSavedZOrder, minSavedZOrder;

	private final jiImageHandler myParent;

	public final jiAnnotationItem selectAnnotation(jiAnnotationItem annot, jiImageHeader imageHeader,
			int x, int y, jiAnnotations annotations, double scaleFactor, jiRectangle visibleRect,
			jiRectangle imageRect, int rotate, int flip, boolean includeRedactions,
			boolean includeAnnotations, int pageNumber, boolean type8only, boolean selectOnly,
			boolean openLinkOnly, jiDocument document) {
		jiAnnotationItem item = null;
		if(annotations != null) {
			try {
				int highestZOrder, lowestZOrder;
				// The cache is built only when it is null and is then reused whatever annotations,
				// pageNumber or type8only a later call passes. Call clearSelectItems whenever any
				// of these change, or stale items are hit-tested.
				if(selectItems == null) {
					selectItems = new HashMap<String, jiAnnotationItem>();
					annotations.checkZOrders();
					highestZOrder = 0;
					lowestZOrder = annotations.getCount();
					try {
						jiKeyEnumeration keys = annotations.getKeys();
						while(keys.hasMoreElements()) {
							item = (jiAnnotationItem) annotations.getAnnotation(keys.nextElement());
							if(item.getPageNumber(pageNumber) != pageNumber)
								continue;
							if(type8only) {
								if(item.getType() != 8)
									continue;
								if(isDisplayAnnotations(item))
									selectItems.put("" + item.getZOrder(), item);
								// Highest and lowest z-order follow every item on the page, shown
								// or not. With no items the range stays 0 down to getCount(), and
								// the loop below finds nothing in the cache.
								highestZOrder = Math.max(highestZOrder, item.getZOrder());
								lowestZOrder = Math.min(lowestZOrder, item.getZOrder());
							} else {
								if(isDisplayAnnotations(item))
									selectItems.put("" + item.getZOrder(), item);
								highestZOrder = Math.max(highestZOrder, item.getZOrder());
								lowestZOrder = Math.min(lowestZOrder, item.getZOrder());
							}
						}
					} catch (Exception theE) {
						jiLogManager.handleException(parentId, theE);
					}
					maxSavedZOrder = highestZOrder;
					minSavedZOrder = lowestZOrder;
				} else {
					highestZOrder = maxSavedZOrder;
					lowestZOrder = minSavedZOrder;
				}
				jiAnnotationItem oL = null;
				item = null;
				jiAnnotationItem saveItem = null;
				if(selectItems != null) {
					if(pageNumber < 1)
						pageNumber = Math.max(pageNumber, 1);
					this.ih = imageHeader;
					this.scaleFactor = scaleFactor;
					this.rotation = rotate;
					this.flip = flip;

					// Walk from the topmost z-order down to (and including) the lowest one
					lowestZOrder--;
					for(int i = highestZOrder; isValidAnnotationZOrderValue(i, lowestZOrder); i--) {
						boolean okToSelect = true;
						item = null;
						try {
							item = selectItems.get("" + i);
						} catch (Exception exx) {
							jiLogManager.handleException(parentId, exx);
						}
						if(item == null)
							continue;
						if(item.getType() >= 15)
							continue;
						if(item.getPageNumber(pageNumber) != pageNumber)
							continue;
						if(!includeRedactions) {
							if(isEditable(item, document))
								okToSelect = false;
						}
						if(!includeAnnotations) {
							if(!isEditable(item, document))
								okToSelect = false;
						}
						if(!document.isAnnotateEditAllowed())
							okToSelect = false;
						if((document.getEditMode() == EditMode.REDACT) && document.isShowBurnOnlyAnnots()) {
							if(!item.getBurn()) {
								okToSelect = false;
							}
						}

						if(okToSelect) {
							jiRectangle rect = getItemScreenBounds(item, false, true, imageHeader);
							if(rect != null) {
								// Enlarge the hit area so that small items can still be picked
								if(rect.width < MIN_BOX) {
									rect.x = rect.x - (MIN_BOX / 2);
									rect.width = rect.width + MIN_BOX;
								} else {
									rect.x = rect.x - 1;
									rect.width = rect.width + (2 * HOT_SPOT);
								}

								if(rect.height < MIN_BOX) {
									rect.y = rect.y - (MIN_BOX / 2);
									rect.height = rect.height + MIN_BOX;
								} else {
									rect.y = rect.y - 1;
									rect.height = rect.height + (2 * HOT_SPOT);
								}
								rect.x = rect.x - (1 * HOT_SPOT);
								rect.y = rect.y - (1 * HOT_SPOT);
								rect.width = rect.width + (1 * HOT_SPOT);
								rect.height = rect.height + (1 * HOT_SPOT);

								// Only width and height grow here, so the extra slack lies on the
								// right and bottom edges.
								if(rotate == 180) {
									rect.width = rect.width + 4;
									rect.height = rect.height + 4;
								}

								if(rect.contains(x, y)) {
									if(selectOnly) {
										myParent.fireDisplayUpdate(
												new jiDisplayEvent(myParent, 51,
														item.getSignature(document)));
										boolean didMove = false;
										try {
											jiKeyEnumeration keys = annotations.getKeys();
											long id = item.getId();
											jiRectangle innerOuter = item.getItemBounds();
											int hi = item.getZOrder();
											while(keys.hasMoreElements()) {
												jiAnnotationItem otherItem = (jiAnnotationItem) annotations
														.getAnnotation(keys.nextElement());
												if(otherItem.getId() == id)
													continue;
												if(hi <= otherItem.getZOrder()) {
													jiRectangle rect2 = otherItem.getItemBounds();
													if(rect2 != null) {
														jiRectangle rectIntersect = rect2.intersection(innerOuter);
														if(rectIntersect != null) {
															// A zero-width or zero-height intersection, where
															// edges only touch, also counts as an overlap.
															if(rectIntersect.width >= 0 && rectIntersect.height >= 0) {
																didMove = true;
																break;
															}
														}
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											// If the overlap scan fails, the item is treated as
											// overlapped so the update below can still fire.
											didMove = true;
										}
										// setHighestZOrder must stay first in this condition,
										// because short-circuiting would skip the reorder whenever
										// a later operand is false.
										if(annotations.setHighestZOrder(item, false, document) && !document.isFileNET()
												&& didMove)
											myParent.fireAnnotationUpdated(item);
									}
									oL = annotations.getAnnotation(item);
									// Without openLinkOnly the topmost hit decides the result. If
									// the user may not display it, null is returned and lower
									// items are not tried.
									if(!openLinkOnly) {
										saveItem = annotations.getAnnotation(item);
										if(saveItem != null) {
											if(saveItem.isCanDisplay(userId, userAdmin)) {
												return saveItem;
											}
											return null;
										}
										return null;
									}
									if(saveItem == null)
										saveItem = oL;
									// This guards the oL dereference below. In link mode a hit
									// without a hyperlink falls through to lower z-orders.
									if(saveItem == null)
										return null;
									if(oL.hasHyperlink()) {
										if(oL.isCanDisplay(userId, userAdmin)) {
											return oL;
										} else
											return null;
									} else
										continue;
								}
							}
						}
					}
				}
				return saveItem;
			} catch (Exception exx) {
				// Dropping the cache makes the next call rebuild it from the annotations.
				clearSelectItems();
				jiLogManager.handleException(parentId, exx);
			}
		}
		return null;
	}

	/**
	 * Strict comparison, so callers pass one below the lowest z-order they want visited.
	 */
	private boolean isValidAnnotationZOrderValue(int i, int lowestZOrder) {
		return i > lowestZOrder;
	}

	public final void clearSelectItems() {
		try {
			if(selectItems != null) {
				selectItems.clear();
				selectItems = null;
			}
		} catch (Exception theE) {
			jiLogManager.handleException(parentId, theE);
		}
	}

	public final jiRectangle getItemScreenBounds(jiAnnotationItem item, jiImageHeader imageHeader) {
		return getItemScreenBounds(item, false, true, imageHeader);
	}

	private final jiRectangle getItemScreenBounds(jiAnnotationItem item, boolean withBoundingBox, boolean justRect,
			jiImageHeader imageHeader) {
		jiRectangle biggie = null;
		// Types 9 and 7, and type 5 only when justRect, use the item's stored screen bounds. Empty
		// stored bounds fall back to computing them.
		if(item.getType() == 9 || item.getType() == 7 || item.getType() == 5) {
			if(item.getType() != 5 || justRect) {
				biggie = item.getItemScreenBounds();
				if(biggie != null)
					if(biggie.width <= 0 || biggie.height <= 0)
						biggie = null;
			}
		}
		if(biggie == null) {
			biggie = scrolledRectangle(scaledRectangle(item.getItemBounds(), item, imageHeader), (Graphics) null,
					item);
			// Forced to at least 1x1 so degenerate items still have an area to hit-test and
			// intersect.
			biggie.width = Math.max(biggie.width, 1L);
			biggie.height = Math.max(biggie.height, 1L);
		}
		if(withBoundingBox) {
			if(item.getType() != 9 && item.getType() != 7) {
				jiRectangle box = item.getBoundingBox();
				if(box != null && biggie != null) {
					int l = Math.min((int) box.x, (int) biggie.x);
					int t = Math.min((int) box.y, (int) biggie.y);
					int r = Math.max((int) (box.x + box.width), (int) (biggie.x + biggie.width));
					int b = Math.max((int) (box.y + box.height), (int) (biggie.y + biggie.height));
					biggie.x = l;
					biggie.y = t;
					biggie.width = r - l;
					biggie.height = b - t;
				}
			}
		}
		return biggie;
	}

	public final jiPoint scaledPoint(jiPoint pt, jiAnnotationItem annot,
			jiImageHeader imageHeader) {
		return scaledPoint(pt.x, pt.y, annot, imageHeader);
	}

	public final void saveScales(jiRectangle imageRectangle) {
		oldScale = scaledScale;
		oldScaledImageWidth = scaledImageWidth;
		oldScaledImageHeight = scaledImageHeight;
		subVisRect = new jiRectangle(imageRectangle);
	}

	public final void restoreScales() {
		scaledScale = oldScale;
		scaledImageWidth = oldScaledImageWidth;
		scaledImageHeight = oldScaledImageHeight;
		// Zeroing oldScale is what turns the saved-scale path in scaledPoint off again.
		oldScale = 0;
		oldScaledImageWidth = 0;
		oldScaledImageHeight = 0;
		subVisRect = null;
	}

	private final jiPoint scaledPoint(long x, long y, jiAnnotationItem item, jiImageHeader imageHeader) {
		long orgX = x;
		long orgY = y;

		long ocX = 0;
		long ocY = 0;
		// Thumbnails rescale from the item's page size to the image size
		if(thumbnail) {
			Dimension pageSize = null;
			if(item != null)
				pageSize = item.getPageSize();
			if(pageSize != null && imageHeader != null) {
				if(pageSize.width != imageHeader.getWidth()) {
					// Multiplying before the integer division keeps precision. Example: page width
					// 2550, image width 1275, x 1000 gives 500.
					orgX = orgX * imageHeader.getWidth() / pageSize.width;
				}
				if(pageSize.height != imageHeader.getHeight()) {
					orgY = orgY * imageHeader.getHeight() / pageSize.height;
				}
			}
		}

		// The saved-scale path runs only between saveScales and restoreScales, which zeroes
		// oldScale, and only while useOldScale is set. It always truncates.
		if(oldScale != 0 && useOldScale) {
			// Bit 0 mirrors horizontally and bit 1 vertically. Flips are applied before rotation.
			if((scaledFlip & 0x0001) > 0)
				orgX = oldScaledImageWidth - orgX;
			if((scaledFlip & 0x0002) > 0)
				orgY = oldScaledImageHeight - orgY;
			switch(scaledRotation) {
				case 90: {
					long tx = orgX;
					orgX = oldScaledImageHeight - orgY;
					orgY = tx;
					break;
				}

				case 180: {
					orgX = oldScaledImageWidth - orgX;
					orgY = oldScaledImageHeight - orgY;
					break;
				}

				case 270: {
					long ty = orgY;
					orgY = oldScaledImageWidth - orgX;
					orgX = ty;
					break;
				}
			}
			orgX = (long) (orgX * oldScale);
			orgY = (long) (orgY * oldScale);
		} else {
			if((scaledFlip & 0x0001) > 0)
				orgX = scaledImageWidth - orgX;
			if((scaledFlip & 0x0002) > 0)
				orgY = scaledImageHeight - orgY;
			switch(scaledRotation) {
				// 90 degrees maps (x, y) to (H - y, x). Example: H 1000 and point (100, 200) give
				// (800, 100).
				case 90: {
					long tx = orgX;
					orgX = scaledImageHeight - orgY;
					orgY = tx;
					break;
				}

				case 180: {
					orgX = scaledImageWidth - orgX;
					orgY = scaledImageHeight - orgY;
					break;
				}

				case 270: {
					long ty = orgY;
					orgY = scaledImageWidth - orgX;
					orgX = ty;
					break;
				}
			}
			if(alwaysRoundDown) {
				orgX = (long) (orgX * scaledScale);
				orgY = (long) (orgY * scaledScale);
			} else {
				// Rounding and truncation can differ by one pixel. Example: 5 at scale 0.5 gives 3
				// rounded and 2 truncated.
				orgX = Math.round(orgX * scaledScale);
				orgY = Math.round(orgY * scaledScale);
			}
		}
		return new jiPoint(orgX, orgY);
	}

	private final jiPolygon scaledPolygon(jiPolygon poli, jiAnnotationItem item, jiImageHeader imageHeader)
			throws Exception {
		jiPolygon scaledPoly = new jiPolygon();
		if(poli != null) {
			int count = poli.getNumPoints();
			for(int i = 0; i < count; i++) {
				jiPoint pt = poli.getPoint(i);
				pt = scaledPoint(pt, item, imageHeader);
				scaledPoly.addPoint(pt);
			}
		}
		return scaledPoly;
	}

	final jiRectangle scaledRectangle(jiRectangle r, jiAnnotationItem item, jiImageHeader imageHeader) {
		// All four corners are mapped because flips and rotations permute them. The bounds of the
		// polygon give the true top-left and size.
		jiPoint p1 = scaledPoint(r.x, r.y, item, imageHeader);
		jiPoint p2 = scaledPoint((r.x + r.width), r.y, item, imageHeader);
		jiPoint p3 = scaledPoint((r.x + r.width), (r.y + r.height), item, imageHeader);
		jiPoint p4 = scaledPoint(r.x, (r.y + r.height), item, imageHeader);
		jiPolygon myPoly = new jiPolygon();
		myPoly.addPoint(p1);
		myPoly.addPoint(p2);
		myPoly.addPoint(p3);
		myPoly.addPoint(p4);
		return new jiRectangle(myPoly.getBounds());
	}

	public final double scaleNonImagePageSize(jiAnnotationItem annot, jiImageHeader imageHeader,
			boolean returnTrue, jiAnnotationParseHelper myHelper) {
		double newScale = 1.0;
		if(thumbnail) {
			Dimension pageSize = null;
			if(annot != null)
				pageSize = annot.getPageSize();

			if(pageSize != null && imageHeader != null) {
				if(pageSize.width != imageHeader.getWidth()) {
					newScale = newScale * imageHeader.getWidth() / pageSize.width;
				} else if(pageSize.height != imageHeader.getHeight()) {
					newScale = newScale * imageHeader.getHeight() / pageSize.height;
				}
			}
		}
		return newScale;
	}

	protected final jiPoint scrolledPoint(jiPoint p, Graphics g, jiImage image) {
		if(image != null)
			return scrolledPoint(p, image);
		return scrolledPoint(p, g);
	}

	protected final jiPoint scrolledPoint(jiPoint p, jiGraphicsObject clc) {
		return scrolledPoint(p.x, p.y, clc.getGraphics());
	}

	protected final jiPoint scrolledPoint(jiPoint p, Graphics clc) {
		return scrolledPoint(p.x, p.y, clc);
	}

	public final void setPrintAreaAdjust(int x, int y) {
	}

	public final void setClipCopy(boolean v) {
		clipCopy = v;
	}

	private final jiPoint scrolledPoint(long x, long y, Graphics clc) {
		long scrollX = 0;
		long scrollY = 0;
		// A burn tile offset takes precedence over any image or stored scroll position. The tile
		// origin is negated so points become tile-relative.
		if(burnTileArea != null) {
			scrollX = (int) (-1 * burnTileArea.x);
			scrollY = (int) (-1 * burnTileArea.y);
		} else if(clc instanceof jiImage) {
			jiImage img = (jiImage) clc;

			scrollX = img.getX();
			scrollY = img.getY();
			if(printOrCopyVisible == true) {
				if(clipCopy == false) {
					// When printing or copying, non-negative offsets are replaced by -1.
					if(scrollX >= 0)
						scrollX = -1;
					if(scrollY >= 0)
						scrollY = -1;
					if(printOrCopyVisibleArea == true) {
						scrollX = myParent.getPAScrollX();
						scrollY = myParent.getPAScrollY();
					}
				} else {
					if(clipCopy == true) {
						if(printOrCopyVisibleArea == true) {
							if(printOrCopyArea != null) {
								scrollX = (int) printOrCopyArea.x;
								scrollY = (int) printOrCopyArea.y;
								scrollY += +myParent.getPAScrollY();
							} else {
								if(scrollX >= 0)
									scrollX = -1;
								if(scrollY >= 0)
									scrollY = -1;
							}
						} else {
							if(scrollX >= 0)
								scrollX = -1;
							if(scrollY >= 0)
								scrollY = -1;
						}
					} else {
						scrollX = (int) printOrCopyArea.x;
						scrollY = (int) printOrCopyArea.y;
						if(printOrCopyVisibleArea == true && myParent.isPrintVisHighRes()) {
							scrollX = myParent.getPAScrollX();
							scrollY = myParent.getPAScrollY();
						}
					}
				}
			}
		} else {
			scrollX = scrolledX;
			scrollY = scrolledY;
		}
		// Applied after the burn area offset has been considered
		if(thumbnail) {
			scrollX += 2;
			scrollY += 2;
		}
		return new jiPoint(x + scrollX, y + scrollY);
	}

	protected final jiRectangle scrolledRectangle(jiRectangle r, Graphics g, jiImage image,
			jiAnnotationItem item) {
		if(image != null)
			return scrolledRectangle(r, image, item);
		return scrolledRectangle(r, g, item);
	}

	protected final jiRectangle scrolledRectangle(jiRectangle rect, jiGraphicsObject clc, jiAnnotationItem item) {
		return scrolledRectangle(rect, clc.getGraphics(), item);
	}

}
