package ji.server.annotation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import ji.logging.TraceLogger;

/**
 * Basic implementation of the Annotation Handler.
 */
public class jiAnnotationHandler implements AnnotationHandler {

	   /**
	    * Message of the IOException raised when the parsed bytes yield no Annotations object.
	    */
	   private final static String NO_ANNOTATIONS = "NO ANNOTATIONS";
	 
	   /**
	    * When true, writable strings use the FileNet form and every annotation gets FileNet rights
	    * added before page output.
	    */
	   protected boolean filenet = false;
	     
	   protected TraceLogger logger;
	   
	  /**
	   * jiAnnotationHandler 
	   * @param logger
	   */
	   public jiAnnotationHandler(TraceLogger logger) {
		   this.logger = logger;
	   }

	   /**
	    * Creates a string representation of the annotations that is writable by
	    * the backend. 
	    * @param page -1 or 0 to indicate all pages, otherwise page #
	    * @param annotString Already constructed with any other info
	    * @param annots
	    * @throws UnsupportedEncodingException
	    */
	   protected void createAnnotString(int page, StringBuffer annotString, Annotations annots) throws UnsupportedEncodingException {

			// Every path appends something, so a null object, zero annotations or an empty
			// requested page still leaves "[EMPTY]" in the buffer.
			if (annots != null) {
				if (annots.getAnnotationCount() == 0) {
					logger.traceLog( () -> "No annotations found");
					annotString.append("[EMPTY]");				
				} else {
					StringBuffer sb = null;
					// Annotations not tied to a page (key -1) are written first, before any
					// page-specific ones.
					sb = annots.getWritableAnnotationsString(annots.getAnnotations(-1), filenet);
					if (sb != null)
						annotString.append(sb);
					// security properties are only updated for the FileNet backend
					if(filenet) {
						logger.traceLog( () -> "Updating security for FN backend");
						updateSecurityForFilenet(annots);
					}
					
					// ask for page-specific annotations too
					if (page <= 0) {
						// all pages
						int maxPage = annots.getMaxPage();
						// Pages are numbered from 1; if getMaxPage() returns 0 or less, only the
						// unpaged annotations are written.
						for (int i=1; i<=maxPage; i++) {
							sb = annots.getWritableAnnotationsString(annots.getAnnotations(i), filenet);
							if (sb != null)
								annotString.append(sb);
						}

					} else {	
						// specific page of interest
						
						sb = annots.getWritableAnnotationsString(annots.getAnnotations(page), filenet);
						// Only a single requested page reports "[EMPTY]" for null or empty output;
						// the all-pages loop silently skips such pages.
						if (sb == null)
						{
							logger.traceLog( () -> "No annotations on page " + page + " due to null"); 
							annotString.append("[EMPTY]");				
						}
						else if (sb.length() > 0)
						   annotString.append(sb);
						else
						{
							logger.traceLog( () -> "No annotations on page " + page); 
							annotString.append("[EMPTY]");				
						}
						
					}

				
				}
			} else {
				logger.traceLog( () -> "Null annotations object");
				annotString.append("[EMPTY]");
			}

	   }

	      /**
	       * Grants FileNet edit, edit-security and delete rights on every annotation
	       * by setting the corresponding properties to "1".
	       * 
	       * @param annots
	       */
		protected void updateSecurityForFilenet(Annotations annots)
		{
			// The properties are added to the annotation objects held in the list, so later writes
			// see them.
			List m = annots.getAnnotationList();
			Annotation annot = null;
			int j = m.size();
			for (int i = 0; i < j; i++)
			{
				annot = (Annotation) m.get(i);
				annot.add("FNEDIT", "1");
				annot.add("FNEDITSECURITY", "1");
				annot.add("FNDELETE", "1");
			}
		}


	   /**
	    * Throws an IOException
	    * 
	    * @param msg
	    * @param ex
	    * @throws IOException
	    */
	   protected void fail(String msg, Throwable ex) throws IOException {
		   // A null cause goes to the one-argument constructor, so no null cause is recorded.
		   if (ex == null)
			   throw new IOException(msg);
		   else 
		   throw new IOException(msg, ex);
	   }
	   
	 
		@Override
		public void saveAnnotations(boolean gzipped, InputStream inStream, OutputStream outStream, String codepage, String docId, boolean freeze) throws IOException {
			// Failures from fail() inside the inner catch are IOExceptions too, so they are caught
			// here and wrapped a second time.
			try {
				// read in file			
		        byte[] annotationData = getAnnotationDataFromStream(inStream, gzipped);
		        // Null or empty input is not an error: nothing is written to outStream and no
		        // exception is thrown.
		        if (annotationData != null && annotationData.length > 0) {
		        	// There is data to process
		        	try {
			        // get annotation object
			        Annotations annotations = AnnotationParser.getAnnotations(annotationData, codepage, logger);
			        
			        if (annotations != null) {
				        // get final output data and save
			        	annotations.saveAnnotations(outStream, inStream, codepage, docId, freeze, logger);
			        	logger.traceLog( () -> "Annotations successfully saved");
			        } else {
			        	logger.traceLog( () -> "Unable to create annotations from byte data");
			        	fail(NO_ANNOTATIONS, null);
			        }
		        	} catch (Exception e) {
		        		fail("Failure whilst parsing/saving annotations", e);
		        	}
		        	
		        } else {
		        	logger.traceLog( () -> "Empty annotation data");
		        	
		        }
			} catch (IOException ioex) {
				fail("IO failure saving annotations", ioex);
			}
		}
	
		/**
		 * Reads in the raw byte data of the annotations from the specified stream.
		 * 
		 * If necessary the bytes are decompressed before the data is returned.
		 * 
		 * @param inStream
		 * @param gzipped
		 * @return byte array containing all annotation data
		 * @throws IOException
		 */
		private byte[] getAnnotationDataFromStream(InputStream inStream, boolean gzipped) throws IOException {
		    if (inStream != null) {
		    	logger.traceLog( () -> "Retrieving annotation data from stream");
		    	
		    	if (gzipped) {
		    		logger.traceLog( () -> "Using gzipped stream");
		    		// Decompression wraps the caller's stream; the caller still owns and closes
		    		// it.
		    		inStream = new GZIPInputStream(inStream);		    		
		    	}
		    	// Get raw byte data
		    	ByteArrayOutputStream bais = new ByteArrayOutputStream();
			    // The whole stream is buffered in memory in 20 KB chunks, so memory use grows with
			    // the annotation size.
			    byte[] buffer = new byte[20480];
			    int len;
			    while ((len = inStream.read(buffer)) != -1) {
			        bais.write(buffer, 0, len);
			    }
			    byte[] data = bais.toByteArray();
		    	logger.traceLog( () -> "Finished reading a total of " + data.length + " bytes of annotation data");
			    return data;
		    } else {
		    	logger.traceLog( () -> "Null annotation stream");
		    }
		    // Only a null stream gives null; an empty stream gives a zero-length array.
		    return null;
		}
		
}
