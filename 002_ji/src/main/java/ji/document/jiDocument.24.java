package ji.document;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.annotate.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.filter.jiFilterContext;
import ji.filter.search.jiSearchCallback;
import ji.graphic.jiUpdatePanel;
import ji.image.jiViewState;
import ji.logging.jiLogger;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiCleanUp;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiDocumentListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiJavaScriptListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiSearchListener;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;
import valritor.util.ProductBranding;

/**
 * Viewer panel that forwards settings and commands to its jiDocHandler, reports defaults when the
 * handler is null, and logs failures under parentId.
 */
public class jiDocument
	extends jiPanel
	implements ActionListener, jiPageListener, jiStatusListener,
	jiDisplayListener, jiClipListener, jiJavaScriptListener, jiCleanUp,
	ItemListener, jiDispatchListener, jiDocumentListener, jiUpdatePanel,
	jiJavaScriptFirer, jiSearchCallback, jiSearchListener, jiDocumentDS,
	jiFilterContext, jiLogger {

    /**
     * Many accessors tolerate a null handler, but the zoom, scroll, flip and color methods call it
     * directly and need it non-null.
     */
    protected final jiDocHandler document;

    // Document States
    
    private boolean zoomKeysEnabled = true;
    private boolean jbInitInProgress = false;
    private boolean disablePrefs = false;
    private boolean stopping = false;
    private boolean settingMagnifier = false;
    private boolean settingMagnifierValue = false;
    /**
     * Guards showStatus against re-entry.
     */
    private boolean processingE2 = false;
    private boolean started = false;
    private boolean magAvailable = true;
    private jiViewState states = null;
    private boolean canPrintMono = true;
    String parentId;
    private boolean appletStopped = false;
    private final AtomicBoolean showingRetrievalText = new AtomicBoolean(false);
    private boolean appletParamsProcessed = false;
    private boolean userAdmin;
    private String userId;
    private boolean closingAction = false;
    
	public final void setUserId(final String id) {
		// Stored locally before forwarding, so getUserId returns the value even if the handler
		// throws.
		this.userId = id;
		try {
			if (document != null) {
				document.setUserId(id);
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	@Override
	public final void setUserAdmin(boolean admin) {
		try {
			// Stored before forwarding, so isUserAdmin reflects it even if the handler throws.
			userAdmin = admin;
			if (document != null) {
				document.setUserAdmin(admin);
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
	@Override
	public final boolean isUserAdmin() {
		return userAdmin;
	}
	
	@Override
	public final String getUserId() {
		return this.userId;
	}
	
    /**
     * Sets the status text.
     * @param text String
     */
	public final void showStatus(final String text) {
		showStatus(new jiStatusEvent(this, 1, text));
	}
    
	public final void showStatus(final String text, final boolean statusbarOnly) {
		showStatus(new jiStatusEvent(this, 1, text, statusbarOnly));
	}
    
    public final String getDisplayVersion() {
    	return jiVersionUtils.getFullUserDisplayVersion(parentId, CommonUtil.isServer());
    }
    
    public final LocalDocumentSource getCacheFile() {
    	if (document != null) {
    	    return document.getCacheFile();
    	}
    	return null;
    }
    
    public final String getCompany(final boolean asCode) {
    	return ProductBranding.getCompany(parentId, asCode);
    }

    /**
     * Drops the event while another status event is being handled, so a status change that raises
     * more status events cannot recurse. Events are also dropped once stopping has begun or the
     * applet has stopped.
     */
    public final void showStatus(final jiStatusEvent event) {
	    if (processingE2 || stopping || appletStopped) {
	    	return;
	    }
    	// Reset in the finally block, so a failing handler does not block every later status
    	// event.
    	processingE2 = true;
        try {
            if (started && (document != null)) {
            	// Event id 4 is forwarded only as a retrieval percentage. This needs the retrieval
            	// text to be showing, the event must not be status-bar-only, and its text must
            	// parse to a positive number. Text "0" or non-numeric text is dropped.
            	if (event.getId() == 4) {
            		if (showingRetrievalText.get() && !event.isStatusBarOnly()) {
                		final String txt = event.getText();
                		if (jiUtil.parseInt(txt, 0) > 0) {
                			// Numeric retrieval progress is shown as a percentage.
                			setRetrievalTextPercent(new jiStatusEvent(this, 14, txt));
                		}
            		}
            	} else if (event.getId() == 14) {
        			setRetrievalTextPercent(event);
            	} else { 
                	document.setStatus(event);
            	}
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        } finally {
        	processingE2 = false;
        }
    }
    
    public final boolean isSuppressEmptyMessages() {
		return isSet(jiDocumentConfig.ANNOTATION_SUPPRESS_EMPTY_MESSAGE);
	}

    public final void setZoomRate(final double rate) {
        if (document != null) {
            document.setZoomRate(rate);
        }
    }

    public final double getZoomRate() {
        if (document != null) {
            return document.getZoomRate();
        }
        // Rate reported when no handler exists.
        return 25.0;
    }

    /**
     * The flag is raised before the change and cleared at the end of setDocMagnifier; the NoPrefs
     * path never raises it.
     */
    public final void setMagnifier(final boolean mag) {
    	settingMagnifier = true;
    	settingMagnifierValue = mag;
    	setDocMagnifier(mag);
    }
    
    public final void setMagnifierNoPrefs(final boolean mag) {
        setDocMagnifierNoPrefs(mag);
    }
    
    public final void setMagnifier(final boolean mag, final boolean show) {
    	setDocMagnifier(mag, show);
    }
    
    protected void setDocMagnifierNoPrefs(final boolean mag) {
    	try {
	        disablePrefs = true;
	        setDocMagnifier(mag);
    	} finally {
        	disablePrefs = false;
    	}
    }

    final void setDocMagnifier(final boolean mag) {
        if (document != null) {
            document.setMagnifier(mag, isSet(jiDocumentConfig.EXTERNAL_MAGNIFIER));
        }
        // Preferences are written only after applet parameters have been processed and outside
        // jbInit, so applying initial settings does not save them back as user choices. The
        // NoPrefs variants suppress saving through disablePrefs.
        if (getPrefs() != null && !disablePrefs && appletParamsProcessed && !jbInitInProgress) {
            getPrefs().setMagnifier(mag, true);
        }
        settingMagnifier = false;
    }
    
    void setDocMagnifierNoPrefs(final boolean mag, final boolean external) {
    	try {
	        disablePrefs = true;
	        setDocMagnifier(mag, external);
    	} finally {
        	disablePrefs = false;
    	}
    }
    
    private final void setDocMagnifier(final boolean mag, final boolean external) {
        if (document != null) {
            document.setMagnifier(mag, external);
        }
        // Unlike the one-argument form, this does not wait for applet parameters to be processed,
        // and it leaves settingMagnifier untouched.
        if (getPrefs() != null && !disablePrefs && !jbInitInProgress) {
        	getPrefs().setMagnifier(mag, external);
        }
    }

	public final void setPDFPixelDepth(final int depth) {
        try {
	        if (document != null) {
	        	document.setPDFPixelDepth(depth);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final int getPDFPixelDepth() {
        try {
	        if (document != null) {
	        	return document.getPDFPixelDepth();
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        // The default depth is used both when there is no handler and when the handler throws.
        return jiUtil.defaultPixelDepth;
    }

	public final void setPDFResolution(final int dpi) {
        if (document != null) {
        	document.setPDFResolution(dpi);
        }
    }

    public final int getPDFResolution() {
        if (document != null) {
        	return document.getPDFResolution();
        }
        return jiUtil.defaultResolution;
    }

    public final void setAutoLimitPDFResolution(final boolean limit) {
        if (document != null) {
			document.setAutoLimitPDFResolution(limit);
        }
    }

    public final boolean isAutoLimitPDFResolution() {
        if (document != null) {
			return document.isAutoLimitPDFResolution();
        }
        return jiUtil.defaultAutoLimitPDFMemory;
    }

    public final void setAutoLimitPDFMemoryValue(final int memory) {
        if (document != null) {
        	document.setAutoLimitPDFMemoryValue(memory);
        }
    }

    public final int getAutoLimitPDFMemoryValue() {
        if (document != null) {
            return document.getAutoLimitPDFMemoryValue();
        }
        return jiUtil.defaultAutoLimitPDFMemoryValue;
    }
    
    public final void setShowGridlines(final boolean enabled) {
        try {
	        if (document != null) {
	        	document.setShowGridlines(enabled);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void setSheetViewMode(final boolean enabled) {
        try {
	        if (document != null) {
	        	document.setSheetViewMode(enabled);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }
    
    public final void setShowHiddenCells(final boolean enabled) {
        try {
	        if (document != null) {
	        	document.setShowHiddenCells(enabled);
	        }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final boolean isShowGridlines() {
        try {
	        // Without a handler, gridlines and sheet view report true and hidden cells report
	        // false.
	        if (document == null) {
				return true;
	        }
	        return document.isShowGridlines();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return true;
    }
    
    public final boolean isForcedPageMode() {
    	try {
	        if (document == null) {
				return false;
	        }
	        return document.isForcedPageMode();
    	} catch (final Exception e) {
    	}
        return false;
    }

    public final boolean isSheetViewMode() {
        try {
	        if (document == null) {
				return true;
	        }
	        return document.isSheetViewMode();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return true;
    }

    public final boolean isShowHiddenCells() {
        try {
	        if (document == null) {
				return false;
	        }
	        return document.isShowHiddenCells();
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        } 
        return false;
    }
    
    private final void	switchExcelViewMode(final boolean showthumbs, final boolean sheetModeOverride) {
    	if (isWorksheetDocument()) { 
	        try {
	            if (document != null) {
	            	// sheetModeOverride selects sheet-mode annotations even when sheet view mode
	            	// is off. Only worksheet documents are affected.
	            	if (isSheetViewMode() || sheetModeOverride) {
	                	document.switchToSheetModeAnnotations();
	            	} else {
	            		document.switchToPageModeAnnotations();
	            	}
	            	if (showthumbs) {
	            		updateAllThumbnails();
	            	}
	            }
		    } catch (final Exception e) {
		        jiLogManager.handleException(parentId, e);
		    } 
    	}
    }
    
    private final void updateAllThumbnails() {
        if (document != null) {
        	document.updateAllThumbnails();
        } 
    }
    
    public final void switchToSheetModeAnnotations() {
        try {
            if (document != null) {
            	document.switchToSheetModeAnnotations();
            }
	    } catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
	    } 
    }
    
    public final void switchToPageModeAnnotations() {
        try {
            if (document != null) {
            	document.switchToPageModeAnnotations();
            }
	    } catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
	    } 
    }
    
    private final void switchHiddenCellMode() {
    	if (isWorksheetDocument()) {
	        try {
	            if (document != null) {
	            	if (isShowHiddenCells()) {
	            		document.showHiddenCells();
	            	} else {
	            		document.hideHiddenCells();
	            	}
		            // Thumbnails are always refreshed here, unlike switchExcelViewMode where
		            // showthumbs decides.
		            updateAllThumbnails();
	            }
		    } catch (final Exception e) {
		        jiLogManager.handleException(parentId, e);
		    } 
    	}
    }

	public final void adjustAnnotationsForHiddenCells(final jiAnnotations annotations, final boolean locked) {
        try {
            if (document != null) {
            	document.adjustAnnotationsForHiddenCells(annotations, locked);
            }
	    } catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
	    } 
	}

    /**
     * While setMagnifier is in progress this returns the requested value, not the handler's, so
     * code called back during document.setMagnifier sees the new state. setDocMagnifier clears the
     * flag when it finishes.
     */
    public final boolean isMagnifier() {
    	if (settingMagnifier) {
    		return settingMagnifierValue;
    	} 
    	if (document != null) {
    	    return document.isMagnifier();
    	}
        return false;
    }

    public final void setMagFactor(final int factor) {
    	setDocMagFactor(factor);
    }
    
    final void setDocMagFactor(final int factor) {
        if (document != null) {
            document.setMagFactor(factor, this);
        }
    }
    
    public final int getMagFactor() {
    	if (document != null) {
            return document.getMagFactor();
    	}
    	return 0;
    }
    
    public final void setMagBounds(final Rectangle bounds) {
        // Null bounds are ignored.
        if (document != null && bounds != null) {
        	document.setMagBounds(bounds, this);
        }
    }
    
    public final Rectangle getMagBounds() {
    	if (document != null) {
            return document.getMagBounds(this);
    	}
    	// A new empty rectangle is returned on each call when there is no handler.
    	return new Rectangle(0,0,0,0);
    }
    
    /**
     * Overrides the current service transformation.
     * @param transformation
     */
	public final void setServiceTransformation(final String transformation) {
        if (document != null) {
            document.setServiceTransformation(transformation);
	    }
	}
	
	public final String getTransformationHistory() {
        if (document != null) {
		    return document.getTransformationHistory();
        }
        // Empty history when no handler exists.
        return "";
	}

	public final void setZoomKeys(final boolean b) {
        try {
        	this.zoomKeysEnabled = b;
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final boolean isZoomKeys() {
        return zoomKeysEnabled;
    }

    private final void setZoom(final double level) {
        document.setZoom(level);
    }
    
	public final void setZoomAndScale(final double level) {
        setZoomAndScaleAction(level);
	}
	
	final void setZoomAndScaleAction(final double level) {
        // The scale is set before the zoom level. This method and setZoom require document to be
        // non-null.
        document.setScale(3);
        document.setZoom(level);
	}
    
    public final double getZoom() {
    	// Outside views 5 and 6 a saved view state supplies the zoom instead of the handler. When
    	// no state is saved, or in views 5 and 6, document must be non-null.
    	if (states != null) {
	    	if (states.view == 5 || states.view == 6) {
	        	return document.getZoom();
	    	} 
	    	return states.zoom;
		}
    	return document.getZoom();
    }
    
    public final void setHScroll(final int value) {
        // Scroll percentage keeping is switched on before the new value is applied.
        setKeepScrollPercent(true);
        document.setHScroll(value);
    }
    
    public final int getHScroll() {
        return document.getHScroll();
    }
    
    private final double getHScrollAbs() {
    	// Same rule as getZoom: the saved state's percentage wins except in views 5 and 6.
    	if (states != null) {
	    	if (states.view == 5 || states.view == 6) {
	        	return document.getHScrollAbs();
	    	} 
	    	return states.xPercent;
		}
        return document.getHScrollAbs();
    }
    
    public final void setVScroll(final int value) {
        setKeepScrollPercent(true);
        document.setVScroll(value);
    }

    public final int getVScroll() {
        return document.getVScroll();
    }
    
    private final double getVScrollAbs() {
    	if (states != null) {
	    	if (states.view == 5 || states.view == 6) {
	        	return document.getVScrollAbs();
	    	} 
	    	return states.yPercent;
		}
        return document.getVScrollAbs();
    }
    
    public final void zoomImageArea(final int x, final int y, final int width, final int height) {
        zoomArea(x, y, width, height, false, 0);
    }
    
    public final void zoomArea(final int x, final int y, final int width, final int height, final boolean exit, final int saveZoom) {
        // The draw-actual-image flag is cleared even in views 5 and 6, where no zoom follows.
        document.setDrawActualImage(false);
    	if (getView() != 5 && getView() != 6) {
    		zoomDocArea(x, y, width, height, exit, saveZoom);
    	} 
    }

    public final void zoomIn() {
        zoomDocIn(false, false);
    }
    
    private final void docThumbsSmaller() {
    	try {
	    	final Dimension currentSize = getThumbnailSize();
	        currentSize.width -= jiUtil2.thumbnailSizeWidthStep;
	        currentSize.height -= jiUtil2.thumbnailSizeHeightStep;
	        // Both dimensions must stay above 10 after the step, otherwise the size is left
	        // unchanged. For example, a width that would drop to exactly 10 is refused.
	        if (currentSize.width > 10 && currentSize.height > 10) {
		        setThumbnailSize(currentSize);
	        	// Re-applies the current view mode so the new thumbnail size takes effect.
	        	document.setViewMode(document.getViewMode(), true);
	        }
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }
    
    private final void docThumbsLarger() {
    	try {
    		final Dimension currentSize = getThumbnailSize();
    		// No upper bound is applied when enlarging.
    		setThumbnailSize(new Dimension(currentSize.width + jiUtil2.thumbnailSizeWidthStep, currentSize.height + jiUtil2.thumbnailSizeHeightStep));
    		document.setViewMode(document.getViewMode(), true); 
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }
    
    /**
     * Zooms the document in, or enlarges the thumbnails or the magnifier,
     * depending on the view and the configuration.
     * @param evenIfMagnify boolean
     * @param checkForThumbs boolean If true, every view other than page and
     * text view is treated like the thumbnail view.
     */
    final void zoomDocIn(final boolean evenIfMagnify, final boolean checkForThumbs) {
    	zoomDocIn(evenIfMagnify, checkForThumbs, magAvailable);
    }
    
    /**
     * Thumbnail mode enlarges the thumbnails. Otherwise evenIfMagnify chooses between magnifier
     * and document, and DEFAULT_ZOOM_DOC reverses the choice. When it is unset, an active
     * magnifier grows unless evenIfMagnify is true. When it is set, the document zooms unless
     * evenIfMagnify is true and the magnifier is active. Views 5 and 6 never zoom the document.
     */
    private final void zoomDocIn(final boolean evenIfMagnify, final boolean checkForThumbs, final boolean allowMagnifier) {
        final int viewMode = getView();
        boolean thumbMode = (viewMode == 5);
        if (checkForThumbs) {
        	// With checkForThumbs, any view except 0 and 6 counts as thumbnail mode; without it
        	// only view 5 does.
        	thumbMode = (viewMode != 0 && viewMode != 6);
        }
        if (thumbMode) {
        	docThumbsLarger();
        } else if (!jiConfig.isSet(jiConfig.DEFAULT_ZOOM_DOC, parentId)) {
	        // This path calls document.isMagnifier() and requires document to be non-null.
	        if (document.isMagnifier() && allowMagnifier) {
	        	if (document != null) {	
	        		if (evenIfMagnify) {
	        			if (viewMode != 5 && viewMode != 6) {
	        				document.zoomIn();
	        			}
	        		} else {
	        			document.increaseMagnifierSize();
	        		}
		        }
	        } else {
	    		if (viewMode != 5 && viewMode != 6) {
	    			document.zoomIn();
	    		}
	        }
        } else if (!evenIfMagnify) {
    			if (viewMode != 5 && viewMode != 6) {
	        			document.zoomIn();
    			}    		
        } else if (document.isMagnifier() && allowMagnifier) {
        	if (document != null) {
        		document.increaseMagnifierSize();
	        }
        } else {
    			if (viewMode != 5 && viewMode != 6) {
    				document.zoomIn();
    			}
        }   
    }
    
    final void zoomDocArea(final int x, final int y, final int width, final int height, final boolean exit, final int saveZoom) {
        waitForWorker();
        document.zoomImageArea(new Rectangle(x, y, width, height), exit, saveZoom);
    }

    public final void zoom100() {
        zoom100Action();
    }
    
    final void zoom100Action() {
        if (document != null) {
        	document.zoom100();
        }
    }
    
    public final void zoomOut() {
        zoomDocOut(false, false);
    }
    
    final void zoomDocOut(final boolean evenIfMagnify, final boolean checkForThumbs) {
    	zoomDocOut(evenIfMagnify, checkForThumbs, magAvailable);
    }

    /**
     * Mirrors zoomDocIn, except that with DEFAULT_ZOOM_DOC unset and evenIfMagnify true the
     * document always zooms out, even with the magnifier on.
     */
    private final void zoomDocOut(final boolean evenIfMagnify, final boolean checkForThumbs, final boolean allowMagnifier) {
        final int viewMode = getView();
        boolean thumbMode = (viewMode == 5);
        if (checkForThumbs) {
        	thumbMode = (viewMode != 0 && viewMode != 6);
        }
        if (thumbMode) {
        	docThumbsSmaller();
        } else if (!jiConfig.isSet(jiConfig.DEFAULT_ZOOM_DOC, parentId)) {
        	if (!evenIfMagnify) {
    	        if (document.isMagnifier() && allowMagnifier) {
    	        	if (document != null) {		            
    	        		document.decreaseMagnifierSize();
    		        } 
    	        } else {
    	    		if (viewMode != 5 && viewMode != 6) {
    	    			document.zoomOut();
    	    		}
    	        }		
		    } else if (viewMode != 5 && viewMode != 6) {
	        	   document.zoomOut();
		    }
        } else if (!evenIfMagnify) {
    			if (viewMode != 5 && viewMode != 6) {
	        			document.zoomOut();
    			}
        } else if (document.isMagnifier() && allowMagnifier) {
        	if (document != null) {	 
        		document.decreaseMagnifierSize();
	        }
        } else {
	            if (viewMode != 5 && viewMode != 6) {
		            document.zoomOut();
	            }    		
        }
    }

    public final void setFlip(final int direction) {
    	setDocFlip(direction);
    }
    
    final void setDocFlip(final int direction) {
    	// While a closing action runs, the flip is applied directly on the calling thread;
    	// otherwise it goes through setFlipInThread.
    	if (!closingAction) {
	    	setFlipInThread(direction);
    	} else {
	    	setFlipAction(direction);
    	}
    }
    
    final void setDocFlipRelative(final int direction) {
    	if (!closingAction) {
    		setFlipRelativeInThread(direction);
    	} else {
    		setFlipRelativeAction(direction);
    	}
    }
    
    public final void flipHorizontally() {
    	try {
	    	// With integrated user transforms an absolute flip value is set; otherwise a relative
	    	// flip is applied to the current one.
	    	if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, this.parentId)) {
	    	    final int flipValue = document.getFlip();
	    		// Bit 1 is the horizontal flip and bit 2 the vertical one; toggling one keeps the
	    		// other. Example: a flip value of 3 becomes 3 & 2 = 2, and a value of 2 becomes 2
	    		// | 1 = 3.
	    		if ((flipValue & 1) > 0) {
	    			setFlip(flipValue & 2);
	    		} else { 
	    			setFlip(flipValue | 1);
	    		}		
	    	} else {
	    		setDocFlipRelative(1);
	    	}	
    	} catch (final Exception e) {
    		jiLogManager.handleException(this.parentId, e);
    	}
    }
    
    public final void flipVertically() {
    	try {
	    	if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, this.parentId)) {	
		    	final int flipValue = document.getFlip();
		    	if ((flipValue & 2) > 0) {
		    		setFlip(flipValue & 1);
		    	} else { 
		    		setFlip(flipValue | 2);
		    	}
	    	} else {
	    		setDocFlipRelative(2);
	    	}
    	} catch (final Exception e) {
    		jiLogManager.handleException(this.parentId, e);
    	}
    }
    
	private final void setFlipAction(final int direction) {
		document.setFlip(direction);
		setDefaultValues();
	}
	
	private final void setFlipRelativeAction(final int direction) {
		document.flipRelative(direction);
		setDefaultValues();
	}

    @Override
    public final int getFlip() {
        // A saved view state overrides the handler's flip, except in views 5 and 6 or when the
        // saved flip is -1.
        if (states != null && states.view != 5 && states.view != 6 && states.flip != -1) {
        	return states.flip;
		}
		return document.getFlip();
    }
    
    public final Color getImageBackColor() {
    	return document.getImageBackColor();
    }
    
    public final Color getImageForeColor() {
    	return document.getImageForeColor();
    }
    
    public final void setImageBackColor(final Color color) {
    	// A null color is ignored, and the handler is only updated when the color actually
    	// differs.
    	if (color != null) { 
	    	try {
		    	final Color bg = document.getImageBackColor();
		    	if (bg == null) {
		    		document.setImageBackColor(color);
		    	} else if (!bg.equals(color)) {
		    		document.setImageBackColor(color);
		    	}
	    	} catch (final Exception e) {
	    		jiLogManager.handleException(parentId, e);
	    	}
    	}
    }

    public final boolean isBackgroundImageEnabled() {
    	try {
	        if (document == null) {
				return true;
	        }
	        return document.isBackgroundImageEnabled();
        } catch (final Exception e) {
        }
        return true;
    }

    public final void setBackgroundImageEnabled(final boolean show) {
        setBackgroundImageEnabledAction(show);
    }
    
    /**
     * Enables or disables the background image and regenerates the image
     * when the setting changes.
     */
	public final void setBackgroundImageEnabledAction(final boolean show) {
        try {
	        if (document != null) {

		        // The rendered image is flushed and regenerated only when the setting changes, so
		        // repeating the current value does no work.
		        final boolean showCurr = document.isBackgroundImageEnabled();
		        if (showCurr != show) {
			        document.setBackgroundImageEnabled(show);
			        document.flushRenderedImage();
			        document.generate();
		        }
	        }
		} catch (final Exception e) {
	        jiLogManager.handleException(parentId, e);
		} 
	}

    public final void regenerateImage() {
        regenerateImageAction();
    }
    
	final void regenerateImageAction() {
        if (document != null) {
        	document.regenerateImage();
        }
	}
        
    public final void setImageForeColor(final Color color) {
    	try {
	    	// A null color is passed on to the handler, unlike in setImageBackColor.
	    	final Color fg = document.getImageForeColor();
	    	if (fg == null) {
	    		document.setImageForeColor(color);
	    	} else if (!fg.equals(color)) {
	    		document.setImageForeColor(color);
	    	}
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }
    
    public final void setImageGrayscale(final boolean enabled) {
    	try {
    		document.setImageGrayscale(enabled);
    	} catch (final Exception e) {
    		jiLogManager.handleException(parentId, e);
    	}
    }
    
    public final boolean isImageGrayscale() {
    	try {
    		return document.isImageGrayscale();
    	} catch (final Exception e) {
    		return false;
    	}
    }
    
	@Override
	public final boolean isPrintMono() {
		// When canPrintMono is false this reports false regardless of the handler.
		if (document != null && canPrintMono) {
			return document.isPrintMono();
		} 
		return false;
	}

	public final void setPrintMonoDefault(final boolean mono) {
		setPrintMono(mono);
		// The default is marked as verified in the preferences after it is applied; getPrefs()
		// must be non-null here.
		getPrefs().setPrintMonoVerified(true);
	}
}
