/*
 * Renders spreadsheet documents into bitmaps by building a spreadsheet renderer from per-document
 * configuration and filter preferences, then drawing through a banded plotter under a byte budget.
 * createRenderer resolves the view mode and hidden-cell options once. fillDibInternal resolves
 * gridline and recalculation options again on every fill, pushes them to the renderer and hands an
 * anonymous render callback to the plotter. getPageCount and getHeaderDimensions read counts and
 * sizes from the same renderer, choosing sheet or page measures by the filter's view mode. Each of
 * these casts the inherited renderer field to the spreadsheet renderer type, so they depend on
 * createRenderer having produced one.
 */
package ji.filter.office.asp.xslx;

import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import ji.document.jiDocumentConfig;
import ji.filter.external.jiFilterExternal;
import ji.filter.jiAbort;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiWorksheetFilter;
import ji.filter.office.DecoderForRenderOnly;
import ji.filter.office.jiOfficeDecoder;
import ji.filter.office.jiOfficeDecoderInterface;
import ji.filter.office.jiOfficeRenderer;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.v1event.jiStatusEvent;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Band decoder to render an Excel document. Encapsulates an Excel renderer,
 * providing the extra functionality needed to convert from its API to that of
 * jiFilter and a band-rendering wrapper to allow for large files to be
 * rendered within a memory limit.
 */
public class jiXlsxBandDecoder extends jiOfficeDecoder implements
        jiOfficeDecoderInterface {
    private static final String logPrefix = "[MSExcel] ";
    /**
     * Byte budget passed to the banded plotter on every fill; it is fixed at construction, so all
     * fills of this document use the same limit.
     */
    private final int memLimit;

    public jiXlsxBandDecoder(final String parentId, jiFilterContext capi,
            jiFilterXlsX filter, jiEmbeddedImageDecoder imageDecoder)
            throws Exception {
        super(parentId, capi, filter, imageDecoder);
        // The configured limit is in megabytes and is converted to bytes here, so a setting of 64
        // gives 64 * 1024 * 1024 = 67108864; a zero or negative result falls back to 32 * 1024 *
        // 1024 = 33554432.
        int mem = jiDocumentConfig.getInt(parentId,
                jiDocumentConfig.EXCEL_MEMORY_LIMIT) * 1024 * 1024;
        if (mem <= 0) {
            mem = 32 * 1024 * 1024;
        }
        memLimit = mem;
    }

    @Override
    protected jiOfficeRenderer createRenderer(final jiLogger logger,
            final StatusListener statusListener)
            throws Exception {
        final jiFilterXlsX f = (jiFilterXlsX) filter;
        // In multiple-files mode the view-mode setting is not read and page view is always used,
        // and the stored view-mode preference is left untouched.
        boolean multi = parent.isMultipleFilesMode();

        boolean sheetViewMode = false;
        // A view-mode setting of 0 defers to the view mode already stored in the filter
        // preferences; any other value decides it here, sheet view only for 1, and overwrites the
        // stored preference.
        if (!multi) {
            // Set up the view mode:
            if (jiDocumentConfig.isSet(parentId, jiConfig.EXCEL_VIEW_MODE, 0)) {
                sheetViewMode = f.getPrefs().getSheetViewMode();
            } else {
                // sheet : 1 else page
                sheetViewMode = jiDocumentConfig.isSet(parentId,
                        jiConfig.EXCEL_VIEW_MODE, 1);
                f.getPrefs().setSheetViewMode(sheetViewMode);
            }
        } else {
            sheetViewMode = false;
        }

        boolean hiddenCells = false;

        // With hidden-cell support off, the preference is forced off and the renderer gets false
        // whatever the hidden-cells setting says. With support on, a setting of 0 reuses the
        // stored preference, while any other value turns hidden cells on only for 2 and writes
        // that choice back.
        if (!jiDocumentConfig.isSet(parentId,
                jiDocumentConfig.EXCEL_HIDDEN_CELLS_SUPPORT)) {
            f.getPrefs().setShowHiddenCells(false);
        } else {
            // Set up the hidden cells:
            if (jiDocumentConfig.isSet(parentId,
                    jiConfig.EXCEL_HIDDEN_CELLS, 0)) {
                hiddenCells = f.getPrefs().getShowHiddenCells();
            } else {
                // on : 2 else off
                hiddenCells = jiDocumentConfig.isSet(parentId,
                        jiConfig.EXCEL_HIDDEN_CELLS, 2);
                f.getPrefs().setShowHiddenCells(hiddenCells);
            }
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {

            log("Excel options at document open:");
            log("Multiple files   : " + (multi ? "yes" : "no"));
            log("View mode        : " + (sheetViewMode ? "sheet" : "page"));
            log("Hidden cells     : " + (hiddenCells ? "on" : "off"));
            log("Band memory limit: " + memLimit);
        }

        // The renderer receives this decoder in two argument positions, the inherited image
        // decoder and font finder, the three options resolved above, and a fully qualified class
        // name as a string.
        final jiExcelRenderer renderer = new jiExcelRenderer(parentId,
        		imageDecoder, this, this,
                fontFinder, sheetViewMode, hiddenCells, multi,
                "com.galranix.asposecells.api.ExcelRendererV2");
        return renderer;
    }

    @Override
    public jiDIBWrite fillDibInternal(jiDIBWrite dib, final jiFilterHeader hdr,
            final jiAbort abort) throws Exception {
        // Gridline and recalculation options are resolved on each fill and written to both the
        // preferences and the renderer before any drawing starts.
        try {
            final jiExcelRenderer r = (jiExcelRenderer) officeRenderer;
            int st = 0;
            final boolean showGridlines;
            // Gridline setting 0 keeps the stored preference; 2 turns gridlines on and any other
            // value turns them off, and those two cases also overwrite the preference.
            if (jiDocumentConfig.isSet(
                    parentId, jiConfig.EXCEL_GRIDLINES, 0)) {
                st = ((jiFilterXlsX) filter).getPrefs().getShowGridlines() ? 1
                        : 0;
                showGridlines = st == 1;
            } else if (jiDocumentConfig.isSet(
                    parentId, jiConfig.EXCEL_GRIDLINES, 2)) {
                showGridlines = true;
                ((jiFilterXlsX) filter).getPrefs().setShowGridlines(
                        showGridlines);
            } else {
                showGridlines = false;
                ((jiFilterXlsX) filter).getPrefs().setShowGridlines(
                        showGridlines);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                log("Setting show gridlines: " + showGridlines);
            }
            r.setShowGridlines(showGridlines);

            int st2 = 0;
            final boolean forceRecalc;
            // Recalculation has no defer-to-preference case: it is on exactly when the setting is
            // present, and the preference is overwritten to match either way.
            if (jiDocumentConfig.isSet(
                    parentId, jiConfig.EXCEL_FORCE_RECALC)) {
                forceRecalc = true;
                ((jiFilterXlsX) filter).getPrefs().setForceRecalc(
                        forceRecalc);
            } else {
                forceRecalc = false;
                ((jiFilterXlsX) filter).getPrefs().setForceRecalc(
                        forceRecalc);
            }
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
                log("Setting force recalc: " + forceRecalc);
            }
            r.setForceRecalc(forceRecalc);

            final String which;
            if (((jiWorksheetFilter) filter).isSheetViewMode()) {
                which = jiMsg.strRes(jiMsgConstants.docSheet, parentId);
            } else {
                which = jiMsg.strRes(jiMsgConstants.docPage, parentId);
            }
            jiOfficeRenderer ren = null;

            // no thumbnail rendering in view mode 6
            final boolean thumb = hdr.thumbnail && hdr.viewMode != 6;

            // The horizontal resolution is truncated to an int once and captured by the callback
            // below, so 96.7 would be passed as 96 on every render call.
            final int res = (int) hdr.imageHeader
                    .getXResolution();
            // The plotter calls back into this adapter, which forwards the page number and clip
            // rectangle to the renderer together with the captured resolution and thumbnail flag.
            final DecoderForRenderOnly decoder = new DecoderForRenderOnly() {

                @Override
                public int render(final Graphics2D gr, final int pg,
                        final float scale, final Rectangle clip)
                        throws Exception {
                    return r.renderExcel(gr, pg, clip, res, thumb);
                }

            };

            // Drawing happens inside this call, using the printing flag and valid page from the
            // header and this decoder's fixed memory budget.
            jiFilterExternal.plotToDIB(parentId, abort, decoder, dib,
                    hdr.printing, hdr.imageHeader,
                    hdr.imageHeader.validPage, memLimit, this);

        } catch (final Exception ex) {
            // Failures are logged and not rethrown, so the caller still gets the same bitmap
            // object back, possibly only partly drawn.
            jiLogManager.handleException(parentId, ex);
        } finally {
            log("Finished Filling Dib");

            // Sitting in the finally block, this status event with code 10 reaches the header's
            // listener after every fill, whether drawing succeeded or failed.
            final jiStatusEvent status = new jiStatusEvent(this, 10);
            this.fireStatus(hdr.statusListener, status, hdr);
        }
        return dib;
    }

    @Override
    public int getPageCount() {
        final jiExcelRenderer rtService = (jiExcelRenderer) officeRenderer;
        try {
            // Returns 0 while no renderer has been created, and also when counting throws.
            if (rtService == null) {
                return 0;
            }
            // Sheet view reports the number of sheets; page view reports the renderer's page
            // count.
            if (((jiFilterXlsX) filter).isSheetViewMode()) {
                return rtService.getSheetCount();
            } else {
                return rtService.getPageCount();
            }
        } catch (final Exception e) {
            jiLogManager.handleException(parentId, e);
            return 0;
        }
    }

    /**
     * Final override that only delegates, so subclasses cannot change how resources are released.
     */
    @Override
    public final void releaseResources() {
        super.releaseResources();
    }

    /**
     * Final override that only delegates, so subclasses cannot change closing.
     */
    @Override
    public final void close(final jiImageHeader imageHeader) {
        super.close(imageHeader);
    }

    @Override
    public final String getLogPrefix() {
        return logPrefix;
    }

    /**
     * Overriding of getHeaderDimensions was required because we have to call
     * the getPage(Height|Width) methods, which are specific to this renderer
     * instance, so don't fit into the wrapper for the abstract rendering
     * interface.
     */
    @Override
    protected void getHeaderDimensions(final jiImageHeader header,
            final int pageNumber) {
        final jiExcelRenderer rtService = (jiExcelRenderer) officeRenderer;
        try {
            int w;
            int h;
            // Sheet dimensions are used only when the filter is in sheet view and the renderer has
            // not forced page mode; otherwise page dimensions are used. Casting truncates, so a
            // width of 841.9 becomes 841.
            if (((jiFilterXlsX) filter).isSheetViewMode()
                    && !rtService.isForcedPageMode()) {
                w = (int) rtService.getSheetWidth(pageNumber);
                h = (int) rtService.getSheetHeight(pageNumber);
            } else {
                w = (int) rtService.getPageWidth(pageNumber);
                h = (int) rtService.getPageHeight(pageNumber);
            }
            header.setOriginalSize(w, h);
            // The sheet size is stored on every call, even when the original size above came from
            // the page.
            header.origSheetWidth = (int) rtService.getSheetWidth(pageNumber);
            header.origSheetHeight = (int) rtService.getSheetHeight(pageNumber);
        } catch (final Exception e) {
            // On failure the exception is logged and the header keeps whatever values were set
            // before it was thrown.
            jiLogManager.handleException(parentId, e);
        }
    }
}
