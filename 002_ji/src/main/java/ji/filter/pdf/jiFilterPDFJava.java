/*
 * Recognises PDF files by looking for header and footer markers, and hands header parsing to a
 * decoder class that is loaded by name at run time. loadImageHeaderInternal creates that decoder
 * the first time it runs and keeps it in pdfDecoder for later calls. getDocumentAccessInfo reads
 * from the same field, so it gives a plain new DocumentAccessInfo until a header has been loaded
 * or when the decoder is not a SecureDocumentDecoder. Most other overrides do nothing, return null
 * or return their input unchanged.
 */
package ji.filter.pdf;

import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAbstractConfig;
import ji.filter.SecureDocumentDecoder;
import ji.filter.jiAbstractFilter;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterMessageProvider;
import ji.filter.jiWrappedFilter;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.logging.jiLogger;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiFilterPDFJava extends jiAbstractFilter implements jiWrappedFilter,SecureDocumentDecoder{

	// keep this name if refactor to new package
	private static final String pdfDecoderClassName = "ji.decoder.pdf.jiPdfBoxDecoder";
	/**
	 * Stays null until the first header load.
	 */
	jiPdfDecoderInterface pdfDecoder;
	
	public void close(jiImageHeader header, jiFilterContext filterContext) {
		// no state to close
	}

	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader theHeader)
			throws Exception {
		// returns the given buffer unchanged
		return dib;
	}

	public String getFilterName() {
		return "jiFilterPDFJava";
	}

	public String getUserVisibleFilterName(String imageType) {
		return "PDFJava";
	}

	@Override
	public int[] getPalette(jiFileRead fileReader, jiImageHeader header,String selectedLayers) throws Exception {
		return null;
	}


	public jiImageHeader loadImageHeaderInternal(jiFilterHeader header) throws Exception {
		// The decoder is loaded only on the first call, and this instance reuses it afterwards.
		if(pdfDecoder == null) pdfDecoder = (jiPdfDecoderInterface) jiUtil.loadExternalClass(pdfDecoderClassName, header.parentId);
		return pdfDecoder.processHeader(header, header.parentId,0.0);
	}

	public int isFileType(jiFileRead in,String parentId,String name, jiFilterContext filterContext,boolean include, String password,LocalDocumentSource docSource,jiStatusListener statusListener,boolean keepQuiet){
		return isPdfFile(in,filterContext.getParentId());
	}

	public static final int isPdfFile(jiFileRead in,String parentId) {
		boolean traceTest = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER_PDF_FILETEST);
		String M = "PDFFilter: "; // prefix for log messages

		// 6 = not tested, 2 = header without footer, 1 = header and footer, 0 = not a PDF
		int retCode = 6;
		try {
			in.seek(0);
						
			if (traceTest) { jiLogManager.logText(parentId,M + "Test for PDF File"); }
			
			// The read is capped at 1024 bytes, so a longer file is tested only on its first 1024
			// bytes for the header.
			int len = in.length() > 1024 ? 1024 : (int) in.length();
			byte[] buf = new byte[len];

			// Header - Check for %PDF- in first 1024 bytes
			len = in.read(buf);
			String test = (new String (buf, 0, len));
			int header = test.indexOf("%PDF-");
			
			if (header != -1) {
				if (traceTest) { jiLogManager.logText(parentId,M + "PDF Test Found Header"); }
				retCode = 2;

				// Footer - check for %%EOF in last 1024 bytes
				long fileSize = in.length();
				// The footer window is the last min(size, 1024) bytes. For a 5000-byte file this
				// reads bytes 3976 to 4999.
				len = (int) Math.min(fileSize,1024);
				// A file of 10 bytes or fewer is rejected even though its header was found. An
				// 8-byte file holding "%PDF-1.4" returns 0.
				if (len > 10) {
					in.seek (fileSize - len);
					len = in.read(buf);
					test = (new String (buf, 0, len));

					boolean footerFound = (test.indexOf("%%EOF") != -1);
					if(traceTest){	jiLogManager.logText(parentId, M + "PDF Test Footer Found: " + footerFound); }
					
					if (footerFound) {
						retCode = 1;
					} 
				} else {
					if (traceTest) { jiLogManager.logText(parentId,M + "PDF Test No Footer"); }
					retCode = 0;
				}
			} else {
				if (traceTest) { jiLogManager.logText(parentId,M + "PDF Test No Header found"); }
				retCode = 0;
			}
		} catch (Exception e) {
			// The code from before the exception is kept: 6 if it came before the header test, 2
			// if it came while reading the footer.
			jiLogManager.handleException(parentId,e);
		}

		if(traceTest){
			jiLogManager.logText(parentId,M + "PDF Test Analysis: " + retCode);
		}

		return retCode;
	}

	public final boolean isLicensed(String LicensePath) {
		return jiUtil2.isPDFLicAvailable(LicensePath);
	}

	public void setLogger(jiLogger logger) {
		// nothing to do
		
	}

	@Override
	public void setMessageProvider(jiFilterMessageProvider messageProvider) {
		// nothing to do
		
	}

	@Override
	public jiAbstractConfig.Config[] getFilterConfigParams() {
		return null;
	}

	@Override
	public DocumentAccessInfo getDocumentAccessInfo() {
		// An instanceof test on a null field is false, so a call before any header load returns an
		// empty DocumentAccessInfo.
		return pdfDecoder instanceof SecureDocumentDecoder ? ((SecureDocumentDecoder)pdfDecoder).getDocumentAccessInfo() : new DocumentAccessInfo();
	}
}
