/*
 * Converts a document to a PDF with one embedded raster image per page. Each page is rendered at
 * zoom 1 through the jiToolkit, wrapped as a PDF image and scaled to a page size derived from that
 * page's pixel size and resolution. Progress is reported per page, and any failure while adding
 * pages is logged and rethrown as an IOException after the document is closed.
 */
package ji.filter.output;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.bridalix.image.PngEncoder;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ji.document.DocumentProgressListener;
import ji.filter.jiFilter;
import ji.graphic.jiGraphicsUtils;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.toolkit.jiToolkit;

public class PDFCreatorForImage extends AbstractPDFCreator {

	private final jiToolkit docToConvert;

	private final jiFilter filter;

	/** Number of dpi for PDF documents */
	private static final double PDF_DPI = 72;

	public PDFCreatorForImage(jiFilter filter, jiLogger logger, jiToolkit docToConvert,
			DocumentProgressListener progressListener) {
		super(logger, progressListener);

		this.docToConvert = docToConvert;
		this.filter = filter;
	}

	public void convertImage(OutputStream outputStream) throws IOException {

		log("Converting " + docToConvert.getId() + ", filterName="+filter.getFilterName());

		Document document = new Document();
		if (document != null) {
			PdfWriter pdfWriter = null;
		
			try {
				pdfWriter = PdfWriter.getInstance(document, outputStream);
				// A compression level of 0 stores the page content uncompressed.
				pdfWriter.setCompressionLevel(0);
				// Keeps the images in the order they are added instead of letting the writer
				// reorder them around page breaks.
				pdfWriter.setStrictImageSequence(true);
			} catch (DocumentException de) {
				String msg = "Unable to create a PDFWriter when converting document to PDF";
				log(msg, de);
				// Writer creation fails before the document is opened, so there is nothing to
				// close here.
				throw new IOException(msg, de);
			}
		
			boolean usePNG = false;
	
			document.open();

			if (document.isOpen()) {

				try {

					// Zero margins let the image placed at (0, 0) fill the page.
					document.setMargins(0, 0, 0, 0);

					int numPages = docToConvert.getNumPages(true);
					progressListener.setNumPages(numPages);
					for (int pageNum = 1; pageNum <= numPages; pageNum++) {

						// Zoom and page are set before each render because getRenderedImage
						// renders the toolkit's current page at its current scale.
						docToConvert.setZoomAndScale(1);
						docToConvert.setPage(pageNum);

						com.lowagie.text.Image imgToInclude = null;
						
						java.awt.Image origImage = null;
						try {
							origImage = docToConvert.getRenderedImage(true);
							
							if (usePNG) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								PngEncoder pengen = new PngEncoder(2);
																
								pengen.encode(origImage, baos);
								
								imgToInclude = com.lowagie.text.Image.getInstance(baos.toByteArray());
							} else {
							
								imgToInclude = com.lowagie.text.Image.getInstance(origImage, null);
							}
								
						} finally {
							// The AWT image is released even if wrapping it fails. The PDF image
							// was created from it just before.
							jiGraphicsUtils.releaseImage(origImage);
						}
						imgToInclude.setAbsolutePosition(0, 0);

						Rectangle pageSize = getPageSize(pageNum);
						
						// Scaling to fit keeps the aspect ratio within the page size that
						// getPageSize computes.
						imgToInclude.scaleToFit(pageSize.getWidth(), pageSize.getHeight());
						document.setPageSize(pageSize);

						document.newPage();
						document.add(imgToInclude);

						progressListener.setProgress(pageNum);
					}

				} catch (Exception e) {

					String msg = "Error converting document to PDF";
					log(msg, e);
					
					throw new IOException(msg, e);
				} finally {
					// The document is closed on both success and failure, which finishes the PDF
					// on the output stream.
					document.close();
				}
			}
		}
	}

	/**
	 * Converts pixel size to points at 72 per inch. A 2550 by 3300 pixel page at 300 dpi gives a
	 * factor of 72/300 = 0.24, so the page is 612 by 792 points. When only one resolution is
	 * positive it is used for both axes. When neither is, IllegalStateException is thrown, and
	 * convertImage turns it into an IOException.
	 */
	private Rectangle getPageSize(int pageNum) throws IllegalStateException {
		jiImageHeaderInterface imgHeader = docToConvert.getImageHeader(pageNum,
				true);

		float width = imgHeader.getWidth();
		float height = imgHeader.getHeight();
		double xResolution = imgHeader.getXResolution();
		double yResolution = imgHeader.getYResolution();

		float xPdfSize;
		float yPdfSize;

		if (xResolution <= 0 && yResolution <= 0) {
			throw new IllegalStateException();
		} else if (xResolution <= 0) {
			yPdfSize = (float) (PDF_DPI / yResolution);
			xPdfSize = yPdfSize;
		} else if (yResolution <= 0) {
			xPdfSize = (float) (PDF_DPI / xResolution);
			yPdfSize = xPdfSize;
		} else {
			yPdfSize = (float) (PDF_DPI / yResolution);
			xPdfSize = (float) (PDF_DPI / xResolution);
		}

		return new Rectangle(width * xPdfSize, height * yPdfSize);
	}

}
