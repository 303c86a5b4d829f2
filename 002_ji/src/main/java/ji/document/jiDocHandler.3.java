package ji.document;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.filter.jiFilter;
import ji.image.MergeScale;
import ji.image.jiTransformation;
import ji.image.jiViewState;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;
import ji.v1base.jiPanel;
import ji.v1event.jiClipListener;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayListener;
import ji.v1event.jiNavigationListener;
import ji.v1event.jiPageListener;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Panel that fronts the full-page image handler for one document. Nearly every call is forwarded
 * to fullPage. Where a method catches exceptions, they are logged under parentId instead of being
 * thrown, so the caller gets no error signal, and getters fall back to false.
 */
public class jiDocHandler extends jiPanel
        implements
            jiStatusListener, jiPageListener, jiDisplayListener, jiClipListener, ActionListener,
            jiDispatchListener, jiNavigationListener {

    public jiFilter fileFilter;
    private int page;
    final ji.image.api.jiImageHandler fullPage;
    /**
     * -1 means no view mode has been recorded yet. setShowAnnots and setShowBurnOnlyAnnots skip
     * regeneration while this is 5 or 6.
     */
    private int viewMode = -1;
    /**
     * Remembered scale, -1 when none. setScale stores only 0, 1 or 2 here, zoomIn stores anything
     * but 3, and zoom100 resets it to -1.
     */
    private int lastScale = -1;
    private boolean appStarted;
    jiDocument parent;
    private boolean booStates;
    private String annotationLabel;
    public String parentId;
    boolean showPrintStatus = true;

    /**
     * Sets the flip.
     *
     * @param flip the flip.
     */
    public final void setFlip(final int flip) {
        try {
            // Only flip values 0 to 3 are accepted. Anything else is ignored without logging.
            if (flip >= 0 && flip <= 3) {
                fullPage.setFlip(flip, false);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Flip relative.
     *
     * @param flip the flip, relative to the present.
     */
    public final void flipRelative(final int flip) {
        try {
            // The range check is the same as setFlip. The local page is the handler's current
            // page, which shadows the field of the same name.
            if (flip >= 0 && flip <= 3) {
                int page = fullPage.getPage();
                fullPage.flipRelative(page, flip);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Flip relative all.
     *
     * @param flip the flip.
     * @param fileNetPages the file net pages.
     */
    public final void flipRelativeAll(final int flip, final boolean[] fileNetPages) {
        try {
            // Unlike flipRelative, no range check is made here. The flip value goes to fullPage as
            // given.
            fullPage.flipRelativeAll(false, flip, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Gets the flip.
     *
     * @return the flip.
     */
    public final int getFlip() {
        return fullPage.getFlip();
    }

    /**
     * Gets the full page file filter.
     *
     * @return the full page file filter.
     */
    public final jiFilter getFullPageFileFilter() {
        return fullPage.getFilter();
    }

    /**
     * @return the full image rotation of the full page.
     */
    public final int getFullPageFullImageRotation() {
        return fullPage.getFullImageRotation();
    }

    /**
     * @return the full image flip of the full page.
     */
    public final int getFullPageFullImageFlip() {
        return fullPage.getFullImageFlip();
    }

    /**
     * @param page the page.
     * @param userId the user id.
     * @return the jiAnnotationItem
     */
    public final jiAnnotationItem getFullPageRotationAnnotation(
        final int page,
        final boolean userId) {
        return fullPage
            .getFileNetPageRotationAnnotation(page, userId);
    }

    /**
     * @param keyevent the keyevent.
     * @return true, if checks if is process annotation key.
     */
    public boolean isProcessAnnotationKey(final KeyEvent keyevent) {
        try {
            // If the check throws, the exception is logged and the key is reported as not
            // processed.
            return fullPage.isProcessAnnotationKey(keyevent);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Move to a particular annotation.
     *
     * @param label the annotation label
     */
    public final void moveToAnnotation(final String label) {
        // Only records the label. Nothing is moved or selected by this call.
        annotationLabel = label;
    }

    /**
     * Clear annotation label.
     */
    public final void clearAnnotationLabel() {
        // Resets the label stored by moveToAnnotation to null.
        annotationLabel = null;
    }

    /**
     * Set the selection state
     * 
     * @param enabled
     */
    public final void setSelectEnabled(boolean enabled) {
        try {
            fullPage.setSelectEnabled(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Gets the number for annotations.
     * 
     * @param ipagenbr
     * @param iconfType conf. flag
     */
    public final int getNumAnnotations(int ipagenbr, int iconfType) {
        // iconfType is passed through unchanged as a filter on the count.
        return fullPage.getNumAnnotations(ipagenbr, iconfType);
    }

    /**
     * Save tif annotations.
     *
     * @param jianns the annotations
     * @return the string
     */
    public final String saveTifAnnotations(jiAnnotations jianns) {
        // There is no catch here, so an exception from fileFilter reaches the caller. fileFilter
        // must be set before this call. The return value is always "ok" once saving returns.
        fileFilter.saveAnnotations(jianns, getImageHeader());
        return "ok";
    }

    /**
     * Get the annotation on label.
     *
     * @param label the l
     * @return the annotation on label
     */
    public final jiAnnotationItem getAnnotationOnLabel(String label) {
        return fullPage.getAnnotationOnLabel(label);
    }

    /**
     * @return the selected annotations.
     */
    public final String getSelectedAnnotations() {
        return fullPage.getSelectedAnnotations();
    }

    /**
     * Select annotation on label.
     *
     * @param label the label
     * @return true, if successful
     */
    public final boolean selectAnnotation(final String label) {
        return fullPage.selectAnnotation(label);
    }

    /**
     * Sets the annotation encoding.
     *
     * @param encoding the new annotation encoding.
     */
    public final void setAnnotationEncoding(final String encoding) {
        fullPage.setAnnotationEncoding(encoding);
    }

    /**
     * Sets the annotation editor.
     *
     * @param flag the new annotation editor.
     */
    public final void setAnnotationEditor(final boolean flag) {
        try {
            fullPage.setAnnotationEditor(flag);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Clear the image in the document
     */
    public final void clearImage() {
        try {
            fullPage.clearImage();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Set the clip copy area action.
     *
     * @param enabled true or false.
     */
    public final void setClipCopyArea(boolean enabled){
        try {
            fullPage.setClipCopyArea(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Set the clip copy text area action.
     *
     * @param enabled true or false.
     */
    public final void setClipCopyTextArea(boolean enabled){
        try {
            fullPage.setClipCopyTextArea(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Set the clip copy text lines action.
     *
     * @param enabled true or false.
     */
    public final void setClipCopyTextLines(boolean enabled){
        try {
            fullPage.setClipCopyTextLines(enabled);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param flag the flag.
     */
    public final void setSustainAnnotation(final boolean flag) {
        try {
            fullPage.setSustainAnnotation(flag);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @return true, if checks if is sustain annotation.
     */
    public final boolean isSustainAnnotation() {
        try {
            return fullPage.isSustainAnnotation();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * @return true, if checks if is selecting annotation.
     */
    public final boolean isSelectingAnnotation() {
        try {
            return fullPage.isSelectingAnnotation();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Selection annotation has been completed.
     */
    public final void endAnnotationSelection() {
        try {
            fullPage.endAnnotationSelection();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @return true, if checks if is annotation editor.
     */
    public final boolean isAnnotationEditor() {
        try {
            return fullPage.isAnnotationEditor();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Checks for some annotations on page.
     *
     * @param page the number of page
     * @return true, if the page has at least one annotation.
     */
    public final boolean hasSomeAnnotationsOnPage(int page) {
        try {
            return fullPage.hasSomeAnnotationsOnPage(page);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
        return false;
    }

    /**
     * Checks for some annotations on document.
     *
     * @param iconfType <code>true</code> to check each page in turn.
     * @return true, if successful
     */
    public final boolean hasSomeAnnotations(boolean iconfType) {
        boolean has = false;
        if (iconfType) {
            try {
                // Checks pages 1 to getNumPages() in turn and stops at the first page with an
                // annotation. If an exception occurs mid-way, it is logged and the result found so
                // far is returned.
                for (int i = 0; i < getNumPages() && !has; i++) {
                    has = fullPage.hasSomeAnnotationsOnPage(i + 1);
                }
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
            return has;
        }
        // On this path an exception is swallowed without logging and the result is false.
        try {
            return fullPage.hasSomeAnnotations();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * @param g the g.
     */
    @Override
    public final void update(final Graphics g) {
        // Repaint requests are sent straight to paintComponent.
        paintComponent(g);
    }

    /**
     * Checks if is the thumbnail generated.
     * 
     * @param page the page
     * @return true, if is thumbnail generated
     */
    public final boolean isThumbnailGenerated(final int page) {
        // Always false, whatever the page.
        return false;
    }

    /**
     * Refresh the thumbnail when a transformation is changed.
     * 
     * @param page the page
     * @param flag
     */
    public final void updateThumbnail(final int page, boolean flag) {
        reworkThumbnail(page, flag);
    }

    /**
     * Refresh the thumbnails when transformations are changed.
     * 
     * @param iterator the iterator
     * @param flag
     */
    public final void updateThumbnails(final Iterator<Integer> iterator, boolean flag) {
        reworkThumbnails(iterator, flag);
    }

    /**
     * Set the image to grayscale.
     *
     * @param flag true to grayscale.
     */
    public final void setImageGrayscale(boolean flag) {
        // After the mode changes, the cached thumbnails are cleared so they are rebuilt in the new
        // mode, and the page is then regenerated. A failure in any step is logged, and later steps
        // are skipped.
        try {
            fullPage.setImageGrayscale(flag);
            clearThumbs();
            generate();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Checks if is the image grayscale.
     *
     * @return true, if is image grayscale.
     */
    public final boolean isImageGrayscale() {
        return fullPage.isImageGrayscale();
    }

    /**
     * Get the background color.
     *
     * @return the background color.
     */
    public final Color getImageBackColor() {
        return fullPage.getImageBackColor();
    }

    /**
     * Set the background color.
     */
    public final void setImageBackColor(Color color) {
        try {
            // Thumbnails are cleared before the color changes. generate() then redraws with the
            // new background.
            clearThumbs();
            fullPage.setImageBackColor(color);
            generate();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Get the foreground color.
     *
     * @return the foreground color.
     */
    public final Color getImageForeColor() {
        return fullPage.getImageForeColor();
    }

    /**
     * Set the foreground color.
     */
    public final void setImageForeColor(Color color) {
        try {
            // Same order as setImageBackColor: clear the thumbnails, set the foreground, then
            // regenerate.
            clearThumbs();
            fullPage.setImageForeColor(color);
            generate();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Check if the Back/Foreground image is enabled.
     *
     * @return <code>true</code> if back/foreground image is enabled, otherwise <code>false</code>.
     */
    public final boolean isBackgroundImageEnabled() {
        return fullPage.isBackgroundImageEnabled();
    }

    /**
     * Enable or disable the back/foreground image.
     */
    public final void setBackgroundImageEnabled(boolean enabled) {
        fullPage.setBackgroundImageEnabled(enabled);
    }

    /**
     * Sets the merge option.
     *
     * @param mergeScale the new merge option.
     */
    public final void setMergeOption(MergeScale mergeScale) {
        fullPage.setMergeOption(mergeScale);
    }

    /**
     * @return the merge option.
     */
    public final MergeScale getMergeOption() {
        return fullPage.getMergeOption();
    }

    /**
     * Sets the annotate edit allowed.
     *
     * @param flag the f.
     */
    public final void setAnnotateEditAllowed(boolean flag) {
        fullPage.setAnnotateEditAllowed(flag);
    }

    /**
     * @return true, if checks if is annotate edit allowed.
     */
    public final boolean isAnnotateEditAllowed() {
        return fullPage.isAnnotateEditAllowed();
    }

    /**
     * Sets the user id.
     *
     * @param userId the new user id.
     */
    public final void setUserId(final String userId) {
        try {
            fullPage.setUserId(userId);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets the user admin.
     *
     * @param flag the new user admin.
     */
    public final void setUserAdmin(final boolean flag) {
        try {
            fullPage.setUserAdmin(flag);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param flag the flag.
     */
    public final void setPrintMono(final boolean flag) {
        fullPage.setPrintMono(flag);
    }

    /**
     * @param flag the flag.
     */
    public final void setPrintOriginalSize(final boolean flag) {
        fullPage.setPrintOriginalSize(flag);
    }

    /**
     * @return true, if checks if is prints the original size.
     */
    public final boolean isPrintOriginalSize() {
        return fullPage.isPrintOriginalSize();
    }

    /**
     * @return true, if checks if is prints the mono.
     */
    public final boolean isPrintMono() {
        return fullPage.isPrintMono();
    }

    public final void clearTemporaryLabel() {
        fullPage.clearTemporaryLabel();
    }

    /**
     * @param flag the flag.
     */
    public final void setAnnotationsChanged(final boolean flag) {
        fullPage.setAnnotationsChanged(flag);
    }

    /**
     * Checks if is the filenet page rotation annotations updated.
     *
     * @return true, if is filenet page rotation annotations updated.
     */
    public final boolean isFilenetPageRotationAnnotationsUpdated() {
        return fullPage.isFilenetPageRotationAnnotationsUpdated();
    }

    /**
     * @return true, if checks if is annotations updated.
     */
    public final boolean isAnnotationsUpdated() {
        return fullPage.isAnnotationsUpdated();
    }

    /**
     * Checks for annotations out of image bounds.
     *
     * @return true, if successful
     */
    public final boolean hasAnnotationsOutOfBounds() {
        return fullPage.hasAnnotationsOutOfBounds();
    }

    /**
     * Sets the show annots.
     *
     * @param flag the new show annots.
     */
    public final void setShowAnnots(boolean flag) {
        // Does nothing when the flag is unchanged. Otherwise the page is regenerated only outside
        // view modes 5 and 6, and only if annotations exist, since hiding or showing none changes
        // nothing.
        if (fullPage.isShowAnnots() != flag) {
            fullPage.setShowAnnots(flag);
            if (viewMode != 5 && viewMode != 6 && fullPage.hasSomeAnnotations()) {
                generate();
            }
        }
    }

    /**
     * Sets the show burn only annotations.
     *
     * @param flag the flag.
     */
    public final void setShowBurnOnlyAnnots(boolean flag) {
        // Same rule as setShowAnnots: act only on a change, and regenerate only outside view modes
        // 5 and 6 and only when annotations exist.
        if (fullPage.isShowBurnOnlyAnnots() != flag) {
            fullPage.setShowBurnOnlyAnnots(flag);
            if (viewMode != 5 && viewMode != 6 && fullPage.hasSomeAnnotations()) {
                generate();
            }
        }
    }

    /**
     * @param page the page.
     */
    public final void saveAnnotationsForPage(final int page) {
        fullPage.saveAnnotationsForPage(page);
    }

    /**
     * @param x the x.
     * @param y the y.
     */
    public final void scrollImage(final int x, final int y) {
        try {
            // The offsets are negated, so scrolling by (10, 0) moves the image by (-10, 0). The
            // true flag is passed on to moveImage.
            fullPage.moveImage(-x, -y, true);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param zoom the zoom.
     */
    public final void zoomImage(final double zoom) {
        try {
            fullPage.setZoom(zoom);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param p the p.
     */
    public final void updateMagnifier(final Point p) {
        try {
            // The mouse is marked inside before the magnifier update, so the magnifier is treated
            // as over the image.
            fullPage.setMouseInside(true);
            fullPage.updateMagnifier(p);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param x the x.
     * @param y the y.
     * @param width the width
     * @param height the height
     */
    public final void setZoomAreaRect(final int x, final int y, final int width, final int height) {
        try {
            fullPage.setZoomAreaRect(x, y, width, height);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param flag1 the flag1.
     * @param flag2 the flag2
     * @param hasMouseMoved
     */
    public final void zoomAreaAction(final boolean flag1, final boolean flag2, boolean hasMouseMoved) {
        try {
            fullPage.zoomAreaAction(flag1, flag2, hasMouseMoved);
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @return true, if checks if is dragging selected annotation.
     */
    public final boolean isDraggingSelectedAnnotation() {
        return fullPage.isDraggingSelectedAnnotation();
    }

    /**
     * Sets the rotation, clockwise.
     *
     * @param angle the rotation.
     */
    public final void setRotation(final int angle) {
        try {
            // The angle is normalized first. Any result outside 0..270 is silently ignored, with
            // no transform and no regeneration.
            int rotation = jiUtilSimple.normalizeRotation(angle);
            if (rotation >= 0 && rotation <= 270) {
                fullPage.setRotation(rotation, false);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Returns the rotation transformation value.
     * @param indexPage page index(1..N)
     */
    public final int getRotationTransformation(final int indexPage) {
        // indexPage is 1-based, from 1 to N.
        return fullPage.getRotationTransformation(indexPage);
    }

    /**
     * Returns the flip transformation value.
     * @param indexPage page index(1..N)
     */
    public final int getFlipTransformation(final int indexPage) {
        // indexPage is 1-based, from 1 to N.
        return fullPage.getFlipTransformation(indexPage);
    }

    /**
     * Sets the rotation for given pages.
     * @param rotateTransformations rotations array
     */
    public final void setRotationForPages(final int[] rotateTransformations) {
        try {
            // Array index i sets page i + 1, so pages are 1-based. Entries that normalize outside
            // 0..270 are skipped without stopping the loop.
            for (int i = 0; i < rotateTransformations.length; i++) {
                int rotation = jiUtilSimple.normalizeRotation(rotateTransformations[i]);
                if (rotation >= 0 && rotation <= 270) {
                    fullPage.setRotationForPage(rotation, i + 1, false);
                }
            }
            // One regeneration covers all the pages, run after the loop rather than once per page.
            // An empty array still triggers it.
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }


    /**
     * Sets the rotation, clockwise, for all insert pages.
     *
     * @param angle the rotation.
     */
    public final void setRotationAll(final int angle, final boolean[] fileNetPages) {
        try {
            // Out-of-range angles are ignored as in setRotation. The fileNetPages selection is
            // passed through unchanged.
            int rotation = jiUtilSimple.normalizeRotation(angle);
            if (rotation >= 0 && rotation <= 270) {
                fullPage.setRotationAll(rotation, false, fileNetPages);
                generateAfterTransform();
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void setFlipVerticallyAll(final boolean[] fileNetPages) {
        try {
            fullPage.setFlipVerticallyAll(false, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void setFlipHorizontallyAll(final boolean[] fileNetPages) {
        try {
            fullPage.setFlipHorizontallyAll(false, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void endScroll() {
        try {
            fullPage.repaintAfterLast();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    public final void startScroll() {
        try {
            fullPage.startScrollLink();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param page the page.
     * @return the jiTransformation
     */
    public final jiTransformation getFullPagePageTransformation(final int page) {
        return fullPage.getPageTransformation(page);
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void setInvertAll(final boolean[] fileNetPages) {
        try {
            fullPage.setInvertAll(false, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Gets the rotation.
     *
     * @return the rotation.
     */
    public final int getRotation() {
        return fullPage.getRotation();
    }

    /**
     * Generate using the current transformations, after a change in transformation has been made.
     */
    private final void generateAfterTransform() {
        // Transforms are always applied to fullPage, but the page is regenerated only once the app
        // has started, the document is open and the parent exists and is not closing. Otherwise
        // the new transform is kept without redrawing, so callers can set transforms during
        // start-up or shutdown safely.
        if (appStarted && isOpened() && parent != null && !parent.isClosing()
                && !parent.isClosingAction()) {
            try {
                generateFullPage();
            } catch (Exception e) {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void rotateClockwiseAll(final boolean[] fileNetPages) {
        // With integrated user transforms, the next absolute angle is derived from the current
        // rotation. For example, 270 turned clockwise becomes setRotationAll(0). The current
        // page's rotation decides the angle used for every selected page. A rotation outside 0,
        // 90, 180 and 270 falls to default and nothing changes.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotationAll(90, fileNetPages);
                    break;
                case 90:
                    setRotationAll(180, fileNetPages);
                    break;
                case 180:
                    setRotationAll(270, fileNetPages);
                    break;
                case 270:
                    setRotationAll(0, fileNetPages);
                    break;
                default:
                    break;
            }
        } else {
            // Without integrated transforms, each page is turned by 90 from its own present
            // rotation.
            rotateRelativeAll(90, fileNetPages);
        }
    }

    /**
     * Rotate clockwise.
     */
    public final void rotateClockwise() {
        // Same mapping as rotateClockwiseAll, but for the current page only. For example, 90
        // becomes 180. An unexpected current angle leaves the page untouched.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotation(90);
                    break;
                case 90:
                    setRotation(180);
                    break;
                case 180:
                    setRotation(270);
                    break;
                case 270:
                    setRotation(0);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelative(90);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void rotate180All(final boolean[] fileNetPages) {
        // A half turn from the current page's rotation, for example 90 to 270, is applied
        // absolutely to all selected pages. An unlisted angle does nothing.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotationAll(180, fileNetPages);
                    break;
                case 90:
                    setRotationAll(270, fileNetPages);
                    break;
                case 180:
                    setRotationAll(0, fileNetPages);
                    break;
                case 270:
                    setRotationAll(90, fileNetPages);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelativeAll(180, fileNetPages);
        }
    }

    /**
     * @param fileNetPages the file net pages.
     */
    public final void rotateAnticlockwiseAll(final boolean[] fileNetPages) {
        // A quarter turn back, for example 0 to 270. The result is applied absolutely to all
        // selected pages, based on the current page's rotation.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotationAll(270, fileNetPages);
                    break;
                case 90:
                    setRotationAll(0, fileNetPages);
                    break;
                case 180:
                    setRotationAll(90, fileNetPages);
                    break;
                case 270:
                    setRotationAll(180, fileNetPages);
                    break;
                default:
                    break;
            }
        } else {
            // -90 is a relative quarter turn anticlockwise for each page.
            rotateRelativeAll(-90, fileNetPages);
        }
    }

    /**
     * Rotate anticlockwise.
     */
    public final void rotateAnticlockwise() {
        // Anticlockwise mapping for the current page, for example 90 to 0. An unlisted current
        // angle does nothing.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotation(270);
                    break;
                case 90:
                    setRotation(0);
                    break;
                case 180:
                    setRotation(90);
                    break;
                case 270:
                    setRotation(180);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelative(-90);
        }
    }

    /**
     * Rotate180.
     */
    public final void rotate180() {
        // A half turn for the current page, for example 180 to 0. An unlisted current angle does
        // nothing.
        if (jiConfig.isSet(jiConfig.INTEGRATED_USER_TRANSFORMS, parentId)) {
            switch (getRotation()) {
                case 0:
                    setRotation(180);
                    break;
                case 90:
                    setRotation(270);
                    break;
                case 180:
                    setRotation(0);
                    break;
                case 270:
                    setRotation(90);
                    break;
                default:
                    break;
            }
        } else {
            rotateRelative(180);
        }
    }

    /**
     * Sets the rotation, relative to the present.
     *
     * @param angle the rotation, relative to the present.
     */
    private final void rotateRelative(final int angle) {
        try {
            // The relative turn applies only to the handler's current page.
            int page = fullPage.getPage();
            fullPage.rotateRelative(page, angle);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * @param angle the rotation, relative to the present.
     * @param fileNetPages the file net pages.
     */
    private final void rotateRelativeAll(final int angle, final boolean[] fileNetPages) {
        try {
            // The relative turn applies to the pages selected by fileNetPages, each from its own
            // rotation.
            fullPage.rotateRelativeAll(false, angle, fileNetPages);
            generateAfterTransform();
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets whether the enhancing tools are visible.
     *
     * @param visible the new enhance tools visible.
     */
    public void setEnhanceToolsVisible(boolean visible) {
        fullPage.setEnhanceToolsVisible(visible);
    }

    /**
     * Sets whether print status should be displayed or not.
     * Default is <code>true</code>.
     *
     * @param show
     */
    public final void setShowPrintStatus(boolean show) {
        this.showPrintStatus = show;
    }

    /**
     * Sets whether the annotator tools are visible.
     *
     * @param visible the new annot tools visible.
     */
    public void setAnnotToolsVisible(boolean visible) {
        fullPage.setAnnotToolsVisible(visible);
    }

    /**
     * is showing annotations.
     *
     * @return true if showing, false otherwise.
     */
    public final boolean isShowAnnots() {
        return fullPage.isShowAnnots();
    }

    /**
     * Checks if is showing burn only annotations.
     *
     * @return true, if if is showing burn only annotations.
     */
    public final boolean isShowBurnOnlyAnnots() {
        return fullPage.isShowBurnOnlyAnnots();
    }

    /**
     * is annotator tools visible.
     *
     * @return true, if is annot tools visible
     */
    public boolean isAnnotToolsVisible() {
        return fullPage.isAnnotToolsVisible();
    }

    /**
     * Update annotation burn mode.
     */
    public final void updateAnnotationBurnMode() {
        fullPage.updateAnnotationBurnMode();
    }

    /**
     * Sets whether the image tools are visible.
     *
     * @param visible the new image tools visible.
     */
    public void setImageToolsVisible(boolean visible) {
        fullPage.setImageToolsVisible(visible);
    }

    /**
     * Return whether the image tools are visible.
     *
     * @return true, if is image tools visible
     */
    public boolean isImageToolsVisible() {
        return fullPage.isImageToolsVisible();
    }

    /**
     * Sets whether the page handling extras are around the image pane.
     *
     * @param visible the new page buttons.
     */
    public void setPageButtons(boolean visible) {
        fullPage.setPageScrollVisible(visible);
    }

    /**
     * Return page buttons status.
     *
     * @return true, if page buttons are visible, false otherwise
     */
    public boolean isPageButtons() {
        return fullPage.isPageScrollVisible();
    }

    /**
     * Sets the zoom to a rate, relative to the original.
     *
     * @param rate the zoom rate, relative to the original.
     */
    public final void setZoomRate(double rate) {
        fullPage.setZoomRate(rate);
    }

    /**
     * Gets the zoom rate.
     *
     * @return the zoom rate.
     */
    public final double getZoomRate() {
        return fullPage.getZoomRate();
    }


    /**
     * Sets the scale.
     *
     * @param scale the new scale.
     */
    public final void setScale(int scale) {
        try {
            // Accepted scales are 0 to 3 and 10. Other values are dropped silently.
            if ((scale >= 0 && scale <= 3) || scale == 10) {
                // Scales 3 and 10 are applied but not remembered in lastScale.
                if (scale == 1 || scale == 0 || scale == 2) {
                    lastScale = scale;
                }
                fullPage.setScale(scale);
            }
        } catch (Exception e) {
            jiLogManager.handleException(parentId, e);
        }
    }

    /**
     * Sets the current view state of the document.
     *
     * @param states the new states.
     */
    public final void setStates(jiViewState states) {
        setStates(states, false);
    }

    /**
     * Sets the current view state of the document.
     *
     * @param states the new states.
     * @param ignoreAnnotation true, if states should not look for annotations
     */
    public final void setStates(jiViewState states, boolean ignoreAnnotation) {
        // booStates records whether a non-null state was last given. The state, even if null, is
        // still passed to fullPage.
        if (states == null) {
            booStates = false;
        } else {
            booStates = true;
        }
        // With ignoreAnnotation true, the states are applied without looking for annotations.
        fullPage.setStates(states, ignoreAnnotation);

    }

    /**
     * @return the states.
     */
    public final jiViewState getStates() {
        return fullPage.getStates();
    }

    /**
     * Undo the last transformation.
     */
    public final void undo() {
        fullPage.undo();
        getViewMode();
    }

    /**
     * Sets the service transformation.
     *
     * @param service the service string describing transformations and parameters.
     */
    public final void setServiceTransformation(String service) {
        fullPage.setServiceTransformation(service);
    }

    /**
     * @return the transformation history.
     */
    public final String getTransformationHistory() {
        return fullPage.getTransformationHistory();
    }

    /**
     * @return the undo help.
     */
    public final String getUndoHelp() {
        return fullPage.getUndoHelp();
    }

    /**
     * @return true, if checks if is undo.
     */
    public final boolean isUndo() {
        return fullPage.isUndo();
    }

    /**
     * Zoom to the area given by the rectangle.
     *
     * @param rectangle the rectangle
     * @param flag the flag
     * @param option the option
     */
    public final void zoomImageArea(Rectangle rectangle, boolean flag, int option) {
        fullPage.zoomImageArea(rectangle, flag, option);
    }


    /**
     * Zoom in.
     */
    public final void zoomIn() {
        // The scale in force before zooming is remembered unless it is 3.
        if (getScale() != 3) {
            lastScale = getScale();
        }

        // A redraw happens only when fullPage reports that the zoom changed.
        if (fullPage.zoomIn()) {
            generateFullPage();
        }
    }

    /**
     * Zoom to 100%.
     */
    public final void zoom100() {
        if (getScale() != 3) {
            lastScale = getScale();
        }
        // zoom100 always leaves lastScale at -1, whatever the current scale.
        lastScale = -1;
        fullPage.zoom100();
    }
}
