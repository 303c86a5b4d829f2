package com.renririx.util.api;

import java.io.InputStream;

/**
 * Factory to construct off <code>ViewONEObjects</code>.
 * 
 *
 */
public interface ViewONEObjectFactory {

	/**
	 * Create a new instance of a {@link ResourceLocator}.
	 *
	 * @param urlString the urlString used to locate the encapsulated 
	 * resource.
	 *
	 * @return a new instance of a {@link ResourceLocator}.
	 */
	 public ResourceLocator	createResourceLocator( String urlString);

     /**
      * Creates a new instance of a {@link MultiFormatImageDecoder} that can create 
      * buffered images from the image data found in resourceLocator.
      * 
      * @return a new instance of a {@link MultiFormatImageDecoder}.
      */
	 public MultiFormatImageDecoder createMultiFormatImageDecoder( ResourceLocator resourceLocator);
 	    
     /**
      * Creates a new instance of a {@link MultiFormatImageDecoder} that can create 
      * buffered images from the stream of the given length and MIME type, found 
      * in inputStream.
      * @return a new instance of a {@link MultiFormatImageDecoder}.
      */
	 public MultiFormatImageDecoder createMultiFormatImageDecoder( InputStream inputStream,
    		                                                       int streamSize,
    		                                                       String mimeType);

     /**
      * Creates a new {@link DocInfoProvider}.
      * @return a new {@link DocInfoProvider}.
      */
     public DocInfoProvider createDocInfoProvider();
}
