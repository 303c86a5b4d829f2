package ji.image;

import com.bridalix.image.PngEncoder;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import ji.annotate.AnnotationParserHelperImageHeaderDelegate;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiRectangle;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.jiFilterAnnotationsMigrateable;
import ji.filter.jiFilterFactory;
import ji.filter.jiFilterHeader;
import ji.filter.output.ImageGetter;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.util.PngEncoderUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel
	implements	jiStatusListener, AdjustmentListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

	private boolean testedAnnotations;
	private String filename;
	private final jiDocument parent;
	private boolean printObject;
	private Object[] currentPages;
	private final boolean tempWorker;
	protected jiAnnotate annotationProcessor;
	private jiAnnotations annotations;
	private int customPageCount;

    private void clearAnnotationsObject() {
		// Both resource sets are released before the reference is dropped, so a second call does
		// nothing.
		if (this.annotations != null) {
			this.annotations.releaseResources();
			this.annotations.releaseAnnotationWangResources();
			this.annotations = null;
		}
    }

	@Override
	public void initGUI() {}

	@Override
	public boolean isGradientHorizontal() {
		return true;
	}

	@Override
	public void checkAnnotationParsing(jiFilter filter, jiImageHeader ih, Object pdfLibContext, jiFileRead pdfFile, String formattedFilename,
									   LocalDocumentSource docSrc, jiStatusListener statusInterface, boolean image_info_cache_stage_done, jiDocument document,
									   String docPath, String iName, String compoundDocKey, boolean errorOnce,
									   int tileSize, int numCompatibilityTilesMax, int skew, boolean has_no_image_filter, int cmd,
									   java.awt.Dimension dim, boolean scale, boolean maintain_aspect_ratio, boolean delayedTileCheck,
									   Map<String, String> dataForImageHeaderSearch, boolean delayedFullExtract, boolean includeNonBitmapContent, boolean includeBitmapContent) throws Exception {


		// The filter must implement jiFilterAnnotationsMigrateable; any other filter fails here
		// with a ClassCastException before any page is read.
		jiFilterAnnotationsMigrateable filterAnnotations = (jiFilterAnnotationsMigrateable) filter;
		jiImageHeader[] pageHeaders = null;
		if (pageHeaders == null) {
			pageHeaders = this.getPageHeaders(ih, pdfLibContext, pdfFile, formattedFilename, docSrc, statusInterface, image_info_cache_stage_done,
					document, docPath, iName, compoundDocKey, errorOnce, tileSize, numCompatibilityTilesMax, has_no_image_filter, cmd,
					dim, scale, maintain_aspect_ratio, delayedTileCheck, dataForImageHeaderSearch, delayedFullExtract, includeNonBitmapContent, includeBitmapContent, filterAnnotations.getAnnotationsFilterId());
		}
		boolean show = false;
		boolean annotationsForm = true;
		// This must run before the loop, which parses into this.annotations for every page.
		this.initAnnotationProcessor(show, annotationsForm);

		AnnotationParserHelperImageHeaderDelegate pageWidthHeightDelegate = new AnnotationParserHelperImageHeaderDelegate(document, pageHeaders);
		int maxPage = pageHeaders.length;
		// Pages are 1-based and bounded by the header count, so a multi-file document parses only
		// page 1, and an empty header array parses nothing.
		for (int pageNum = 1; pageNum <= maxPage; pageNum++) {
			jiAnnotationParser.finishParse(this.annotations, pageNum, this, pageWidthHeightDelegate);

		}
	}

	@Override
	public jiImageHeader checkAnnotationsVersion(jiFilter filter, jiImageHeader ih, Object pdfLibContext, jiFileRead pdfFile, String formattedFilename,
												 LocalDocumentSource docSrc, jiStatusListener statusInterface, boolean image_info_cache_stage_done, jiDocument document,
												 String docPath, String iName, String compoundDocKey, boolean errorOnce,
												 int tileSize, int numCompatibilityTilesMax, int skew, boolean has_no_image_filter, int cmd,
												 java.awt.Dimension dim, boolean scale, boolean maintain_aspect_ratio, boolean delayedTileCheck,
												 Map<String, String> dataForImageHeaderSearch, boolean delayedFullExtract, boolean includeNonBitmapContent, boolean includeBitmapContent)
            throws Exception {
		// The header is returned unchanged; no version check is made here.
		return ih;
	}

	private String getFilterName(String filterId) {
		String out = null;
		// Any id that matches neither branch, including an unknown one, is reported as "Office
		// v1".
		if (filterId.equals(jiFilterFactory.getFilterId(23, this.parentId))) {
			out = "Universal Viewing v1";
		} else if (filterId.equals(jiFilterFactory.getFilterId(11, this.parentId))
				|| filterId.equals(jiFilterFactory.getFilterId(10, this.parentId))) {
			out = "eMail v1";
		} else {
			out = "Office v1";
		}
		return out;
	}

	/**
	 * A filter counts as licensed only when both its licence and its config flag are present. Ids
	 * 10, 11, 18, 19, 20 and 21 all share the email check, and any unlisted id gives false.
	 */
	private boolean isFilterLicensed(String filterId) {
		if (filterId.equals(jiFilterFactory.getFilterId(23, this.parentId))) {
			return jiUtil2.isUniversalViewingLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.UV_FILTER_ENABLED, parentId);
		}
		if (filterId.equals(jiFilterFactory.getFilterId(11, this.parentId))
				|| filterId.equals(jiFilterFactory.getFilterId(10, this.parentId))) {
			return jiUtil2.isEmailLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.EMAIL_FILTER_ENABLED, parentId);
		}
		if (filterId.equals(jiFilterFactory.getFilterId(20, this.parentId))
				|| filterId.equals(jiFilterFactory.getFilterId(18, this.parentId))) {
			return jiUtil2.isEmailLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.EMAIL_FILTER_ENABLED, parentId);
		}
		if (filterId.equals(jiFilterFactory.getFilterId(21, this.parentId))
				|| filterId.equals(jiFilterFactory.getFilterId(19, this.parentId))) {
			return jiUtil2.isEmailLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.EMAIL_FILTER_ENABLED, parentId);
		}
		if (filterId.equals(jiFilterFactory.getFilterId(13, this.parentId))) {
			return jiUtil2.isMSWordLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.SAN_DOCX_FILTER_ENABLED, parentId);
		}
		if (filterId.equals(jiFilterFactory.getFilterId(14, this.parentId))) {
			return jiUtil2.isMSPowerpointLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.SAN_PPTX_FILTER_ENABLED, parentId);
		}
		if (filterId.equals(jiFilterFactory.getFilterId(15, this.parentId))) {
			return jiUtil2.isMSExcelLicAvailable(this.parentId) && jiConfig.isSet(jiConfig.ASP_XLSX_FILTER_ENABLED, parentId);
		}
		return false;
	}

	private jiImageHeader[] getPageHeaders(jiImageHeader ih, Object pdfLibContext, jiFileRead pdfFile, String formattedFilename,
										   LocalDocumentSource docSrc, jiStatusListener statusInterface, boolean image_info_cache_stage_done, jiDocument document,
										   String docPath, String iName, String compoundDocKey, boolean errorOnce,
										   int tileSize, int numCompatibilityTilesMax, boolean has_no_image_filter, int cmd,
										   java.awt.Dimension dim, boolean scale, boolean maintain_aspect_ratio, boolean delayedTileCheck,
										   Map<String, String> dataForImageHeaderSearch, boolean delayedFullExtract, boolean includeNonBitmapContent, boolean includeBitmapContent, String currentFilterId) throws Exception {
		jiImageHeader[] ihArray = null;
		int pageCount = this.getNumPages(ih.fileFilter, ih, true, 0, true, true);
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(compoundDocKey, "Detected filter pages: " + pageCount + ", filter id: " + currentFilterId);
		}
		// A negative count throws NegativeArraySizeException, and zero yields an empty array.
		ihArray = new jiImageHeader[pageCount];

		if (pageCount == 1) {
			ihArray[0] = ih;
		} else {
			// Multi-file documents always get a one-element array holding only the given header,
			// even when pageCount is above 1.
			if (document.isMultipleFiles()) {
				ihArray = new jiImageHeader[1];
				ihArray[0] = ih;

				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
					jiLogManager.logText(compoundDocKey, "Page<n> page: " + ihArray[0].pageNumber);
				}
			} else {
				for (int pageCntr = 0 ; pageCntr < pageCount; pageCntr++) {
					// Filter page numbers are 1-based, so slot 0 holds page 1.
					jiFilterHeader filterHeader =
							new jiFilterHeader(pdfLibContext, pdfFile, formattedFilename, docSrc, statusInterface, (pageCntr + 1), docPath, iName,
									document, errorOnce, tileSize, numCompatibilityTilesMax, compoundDocKey, cmd, dim, scale, delayedTileCheck,
									jiConfig.isSet(jiConfig.ALLOW_NATIVE_PDF_ANNOTATION_RENDERING, compoundDocKey)
									, dataForImageHeaderSearch, delayedFullExtract, includeNonBitmapContent);
					ihArray[pageCntr] = ih.fileFilter.loadImageHeader(filterHeader, true);
				}
			}
		}
		return ihArray;
	}

	private void maintainInfoAnnotation(jiDocument document, int page, ji.annotate.api.jiAnnotations annots, String annotType, String annotText, ji.annotate.api.jiAnnotationItem item, String notifString, boolean shouldModify) {
		// The filename and tested flag are reset before the processor is reinitialised. When
		// shouldModify is false, only a trace line is written.
		if (shouldModify) {
			this.filename = notifString;
			this.testedAnnotations = false;
			this.initAnnotationProcessor(false);
			this.annotationProcessor.maintainInfoAnnotation(document, page, annots, annotType, annotText, this.isMultipleFiles());
		} else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(this.parentId, "[maintainInfoAnnotation] modifyNow not set - no action taken");
			}
		}

	}

	@Override
	public java.awt.Component asComponent() {
		return this;
	}

	/**
	 * @return Returns the printObject.
	 */
	public boolean isPrintObject() {
		return printObject;
	}

	@Override
	public void saveToImage(ImageOutputStreamGetter outStreamGetter, Rectangle burnTile, Color transparencyColor)
			throws Exception {
		this.initAnnotationProcessor();
		this.annotationProcessor.setBurnTile(new jiRectangle(burnTile));
		try {
			boolean allowJPEG = this.parent.isSet(jiDocumentConfig.ALLOW_JPEG_TILES);
			// Only the JPEG branch below needs 1024 or more colours, so the larger limit is used
			// only when JPEG tiles are allowed.
			ColorInfo colorInfo = new ColorInfo(allowJPEG ? 1024 : 256);
			ji.image.jiImageHandler ih = this;
			boolean throwError = true;
			boolean expandColorModel = true;
			Image im = ih.getRenderedImage(throwError, expandColorModel, burnTile, false, colorInfo);
			int colorCount = colorInfo.getColorCount();
			// A single-colour tile is always written as a small PNG, even when JPEG is allowed.
			if (colorCount == 1) {
				OutputStream out = outStreamGetter.get(ImageOutputStreamGetter.Type.PNG);	// force PNG
				if (out != null) {
					// Passing true makes the top 8 bits of the value the alpha channel.
					Color color = new Color(colorInfo.getColor(), true);
					jiUtil.writeSmallImage(1, 2, color, out);
				}
				return;
			}
			
			int type = PngEncoderUtil.getEncoderColorModel(outStreamGetter, transparencyColor, im, colorCount);
			
			// For this result the method returns without writing anything; the finally block still
			// clears the burn tile.
			if (type == -42) {
				return;
			}
			
			if (type == 2 && (colorCount >= 1024) && allowJPEG && im instanceof RenderedImage) {
				Iterator<ImageWriter> iterator = ImageIO.getImageWritersByFormatName("jpeg");
				if (iterator != null && iterator.hasNext()) {
					ImageWriter writer = iterator.next();
					if (writer != null) {	
						ImageWriteParam iwp = writer.getDefaultWriteParam();
						int percent = jiDocumentConfig.getInt(this.parentId, jiDocumentConfig.JPEG_COMPRESSION_PERCENT);
						// Percent maps to quality, for example 75 to 0.75. Values outside 1 to 100
						// keep the writer's default compression.
						if (percent >= 1 && percent <= 100) {
							iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
							iwp.setCompressionQuality(percent / 100f);
						}
						OutputStream out = outStreamGetter.get(ImageOutputStreamGetter.Type.JPEG);
						if (out != null) {
							ImageOutputStream ios = jiImageUtils.createImageOutputStream(out, true, new File(jiCacheFile.getCacheFile(this.parentId).getCachePath()));
							writer.setOutput(ios);
							IIOImage ii = new IIOImage((RenderedImage) im, null, null);
							writer.write(null, ii, iwp);
							writer.dispose();
							ios.close();
						}
						// Once a JPEG writer is found, the method returns even if no JPEG stream
						// was supplied. PNG is reached only when there is no writer or a condition
						// above fails.
						return;
					}
				}
			}
			
			// fall through
			
			PngEncoder encoder = new PngEncoder(type, 4);
			encoder.setTransparentColor(transparencyColor);
			// At most 255 colours switches the encoder to indexed mode.
			if (colorCount <= 255) {
				encoder.setIndexedColorMode(2);
			}
			OutputStream outStream = outStreamGetter.get(ImageOutputStreamGetter.Type.PNG);
			if (outStream != null) {
				encoder.encode(im, outStream);
			}
		} finally {
			// This runs on every exit path, including the early returns and exceptions, so no burn
			// tile stays set on the annotation processor.
			this.annotationProcessor.setBurnTile(null);
		}
	}

	public int[] allocateIntBuffer(int scarabWidth, int nilaWidth, int bandImageHeight) {
		return jiFileUtils.allocateIntBuffer(scarabWidth, nilaWidth, bandImageHeight);
	}

	private WeakReference<int[]> bandInts;

	/**
	 * The cached array is held only weakly and may be collected at any time. It is reused only
	 * while still reachable and at least h long; otherwise a new one replaces it.
	 */
	public int[] getCachedIntBuffer(int w, int h, int stackBandSize) {
		int[] out = null;

		if (this.bandInts != null) {
			out = this.bandInts.get();
			if (out != null && out.length >= h) {
				return out;
			}
		}
		out = jiFileUtils.allocateIntBuffer(w, h, stackBandSize);
		this.bandInts = new WeakReference<int[]>(out);
		return out;
	}

	private WeakReference<byte[]> bandBytes;

	public byte[] getCachedByteBuffer(int imageWidth, int stackBandSize, int support) {
		byte[] out = null;

		if (this.bandBytes != null) {
			out = this.bandBytes.get();
			// The cached array is reused only when it is at least stackBandSize long; otherwise a
			// new one is allocated and cached weakly.
			if (out != null && out.length >= stackBandSize) {
				return out;
			}
		}
		out = jiFileUtils.allocateByteBuffer(imageWidth, stackBandSize, support, this.parentId);
		this.bandBytes = new WeakReference<byte[]>(out);
		return out;
	}

	public long getBandBytesTrigger(boolean large, boolean isAnnotOrHighl, boolean propCache) {
		long triggerSize = jiUtil.getBandBytesTrigger(large, isAnnotOrHighl, propCache, this.parentId);
		// Embedded image documents replace the computed trigger with their configured maximum
		// buffer size.
		if (this.parent.isEmbeddedImageDocument()) {
			triggerSize = this.parent.getLong(jiDocumentConfig.EMBEDDEDIMAGE_MAXBUFFERSIZE);
		}
		return triggerSize;
	}

	public boolean isRTL() {
		return this.parent.isSet(jiDocumentConfig.RTL_GUI);
	}

	@Override
	public void setPageArray(Object[] pageNumbers) {
		this.currentPages = pageNumbers;
	}

	public boolean isTempWorker() {
		return tempWorker;
	}

	public int getCustomPageCount() {
		return customPageCount;
	}

}
