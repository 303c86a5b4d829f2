/*
 * Renders thumbnails as a jiImageHandler that leans on a second handler, the main view, passed in
 * at construction. The two share one DIB cache, and most colour, background and transformation
 * queries are forwarded, so a thumbnail reports the same per-page rotation, brightness and
 * contrast as the main view. In two-page view mode setPage only records the page. getRenderedImage
 * then borrows the main view under its page-setting lock, renders that page at the thumbnail's
 * size and puts the main view back. Rendering hands the parent class a read-only copy of the
 * bitmap.
 */
package ji.image;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;

import ji.document.jiDocument;
import ji.graphic.jiBorder;
import ji.v1event.jiStatusListener;

public class ThumbsImageHandler extends jiImageHandler implements ThumbnailRenderer {

    /**
     * Main-view handler that supplies the DIB cache and answers forwarded queries; it must be
     * non-null at construction, since its dibCache is read there.
     */
    private jiImageHandler transformViewDelegate;
    private int mainImagePage;
    /**
     * Local view mode consulted by setPage and getRenderedImage; getViewMode does not return it
     * but reports the delegate's mode instead.
     */
    private int viewMode;

    public ThumbsImageHandler(jiDocument doc, jiStatusListener frame, boolean renderOnload, String userId,
         boolean network, final boolean closing, boolean skipFillDibs, jiImageHandler transformViewDelegate) {
        super(doc, frame, renderOnload, userId, network, closing, skipFillDibs);
        setScrollbars(false);
        setAllowNetAbort(false);
        setEnhance(true);
        setBorderStyle(jiBorder.SINGLE);
        setThumbnail(true);
        this.transformViewDelegate = transformViewDelegate;
        this.dibCache = transformViewDelegate.dibCache;
    }

    @Override
    public boolean hasBackgroundImage() {
        return transformViewDelegate.hasBackgroundImage();
    }

    @Override
    public int getBackgroundPage() {
        return transformViewDelegate.getBackgroundPage();
    }

    @Override
    public Object[] getBackgroundImages() {
        return transformViewDelegate.getBackgroundImages();
    }

    @Override
    protected Object getPageBackgroundImage(int thumbPage) {
        return transformViewDelegate.getPageBackgroundImage(thumbPage);
    }

    @Override
    public Color getOverrideImageForeColor() {
        return transformViewDelegate.getOverrideImageForeColor();
    }

    @Override
    public Color[] getOverrideImageForeColors() {
        return transformViewDelegate.getOverrideImageForeColors();
    }

    @Override
    public boolean isPageError() {
        return transformViewDelegate.isPageError();
    }

    @Override
    public boolean isAllowXML() {
        return transformViewDelegate.isAllowXML();
    }

    @Override
    public String getDescription() {
        return transformViewDelegate.getDescription();
    }

    @Override
    public jiTransformation getPageTransformation(int page) {
        return transformViewDelegate.getPageTransformation(page);
    }

    /**
     * Ratio of the last rendered width to the page's pixel width, for example 100 / 1000 = 0.1; a
     * header width of zero gives infinity or NaN under double division.
     */
    @Override
    protected double getScaleFactor() {
        return (double) lastRenderedBounds.width / (double) getImageHeader().getWidth();
    }

    @Override
    protected int getPageTransformationRotation(int currentPageNumForThumbs, boolean b) {
        return transformViewDelegate.getPageTransformationRotation(currentPageNumForThumbs, b);
    }

    /**
     * Reads the delegate's transformation for this handler's current page and returns -1 when that
     * page has none; getLuminance and getContrast follow the same pattern.
     */
    @Override
    public int getBrightness() {
        jiTransformation t = transformViewDelegate.getPageTransformation(getPage());

        if (t != null) {
            return t.brightness;
        }

        return -1;
    }

    @Override
    public int getLuminance() {
        jiTransformation t = transformViewDelegate.getPageTransformation(getPage());

        if (t != null) {
            return t.luminance;
        }

        return -1;
    }

    @Override
    public int getContrast() {
        jiTransformation t = transformViewDelegate.getPageTransformation(getPage());

        if (t != null) {
            return t.contrast;
        }

        return -1;
    }

    @Override
    public boolean isImageGrayscale() {
        return transformViewDelegate.isImageGrayscale();
    }

    @Override
    public int getFullImageRotation() {
        return transformViewDelegate.getFullImageRotationForPage(getPage());
    }

    @Override
    public int getFullImageFlip() {
        return transformViewDelegate.getFullImageFlipForPage(getPage());
    }

    @Override
    public int getRotation() {
        jiTransformation t = transformViewDelegate.getPageTransformation(getPage());

        if (t != null) {
            return t.rotation;
        }

        return 0;
    }

    @Override
    public void setViewMode(int paramViewMode) {
        viewMode = paramViewMode;
    }

    @Override
    public final void setPage(int requestedPageNum, int set) throws Exception {
        // In two-page mode nothing is loaded here; the page is only remembered for
        // getRenderedImage.
        if (viewMode == TWO_PAGE) {
            mainImagePage = requestedPageNum;
        } else {
            try {
                super.setPage(requestedPageNum, set);
            } finally {
                // The check runs in finally, so if super.setPage threw and left a different page
                // selected, this new Exception replaces the original one; if the page did change,
                // the original exception still propagates.
                if (super.getPage() != requestedPageNum) {
                    throw new Exception("Issue attempting to set page " + requestedPageNum);
                }
            }
        }
    }

    @Override
    protected jiImageHeader getImageHeaderForPageTransformation(int page) {
        return super.getImageHeader(page);
    }

    @Override
    public final Image getRenderedImage(boolean allowProgessive, boolean allowShowAnnoations) throws Exception {
        if (viewMode == TWO_PAGE) {
                // we need a lock

                transformViewDelegate.getSettingPageLock().lock();
                // Holding the delegate's page-setting lock keeps other callers from changing its
                // page while it is temporarily pointed at mainImagePage.
                try {
                    // Border style, page, scale and bounds are saved so the finally block can put
                    // the main view back as it was, even on failure.
                    int backup = transformViewDelegate.getBorderStyle();

                    int backupPage = transformViewDelegate.getPage();
                    int backupSet = transformViewDelegate.getScale();
                    Rectangle backupBounds = transformViewDelegate.getBounds();

                    try {
                        Rectangle b = getBounds();

                        // The delegate is drawn without a border, at origin 0,0 and at this
                        // thumbnail's width and height, so the returned image matches the
                        // thumbnail area.
                        transformViewDelegate.setBorderStyle(jiBorder.NONE);
                        transformViewDelegate.setBounds(0, 0, b.width, b.height);
                        transformViewDelegate.setPage(mainImagePage, 2);
                        // setPage can leave a different page selected without throwing, so the
                        // result is checked before rendering.
                        if (transformViewDelegate.getPage() != mainImagePage) {
                            throw new Exception("Issue attempting to set page " + mainImagePage);
                        }
                        return transformViewDelegate.getRenderedImage(allowProgessive, allowShowAnnoations, null, false, null);
                    } finally {
                        // Restores border, bounds and page, in that order, before the lock is
                        // released in the outer finally; the saved scale is passed back as
                        // setPage's second argument.
                        transformViewDelegate.setBorderStyle(backup);
                        transformViewDelegate.setBounds(backupBounds.x, backupBounds.y, backupBounds.width, backupBounds.height);
                        transformViewDelegate.setPage(backupPage, backupSet);
                    }
                } finally {
                    transformViewDelegate.getSettingPageLock().unlock();

                }

        }

        // Outside two-page mode the thumbnail renders its own page through the five-argument
        // overload, passing true where the delegate call passes false.
        return getRenderedImage(allowProgessive, allowShowAnnoations, null, true, null);
    }

    @Override
    public int getViewMode() {
        return transformViewDelegate.getViewMode();
    }

    /**
     * The parent receives a copy obtained from readOnlyCopy instead of byteLines itself, and that
     * copy is closed in finally whether rendering returns or throws.
     */
    @Override
    protected boolean renderImageNow(jiDIBRead byteLines, final Rectangle bounds, jiRamLineBytes pointArray, ColorModel colorModel, final Rectangle requestedBounds, ColorInfo parentColorInfo) throws Exception {
        // do not allow this to ever be modified;
        final jiDIBRead readOnlyByteLines = byteLines.readOnlyCopy();
        
        try {
            return super.renderImageNow(readOnlyByteLines, bounds, pointArray, colorModel, requestedBounds, parentColorInfo);
        } finally {
            readOnlyByteLines.close();
        }
    }

    /**
     * Same wrapping as the byte-line overload above, for the int-line rendering path.
     */
    @Override
    protected boolean renderImageNow(jiDIBRead byteLinesInt, Rectangle bounds, jiRamLineInts tempIntLines, ColorModel cm, Rectangle requestedBounds, ColorInfo parentColorInfo) throws Exception {

        // do not allow this to ever be modified;
        final jiDIBRead readOnlyByteLinesInt = byteLinesInt.readOnlyCopy();
        
        try {
            return super.renderImageNow(readOnlyByteLinesInt, bounds, tempIntLines, cm, requestedBounds, parentColorInfo);
        } finally {
            readOnlyByteLinesInt.close();
        }
    }

}
