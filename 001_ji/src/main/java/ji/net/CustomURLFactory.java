package ji.net;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * A factory design pattern to allow the creation of links that refer to resources to be over-ridden depending on your environment.
 * 
 * This interface can be implemented and set as the default instance of URL creator to allow linked resources that are on your server to referr
 * to a different location - perhaps by encrypting the path and other information.
 */
public interface CustomURLFactory
{
	/** The redact link protocol. */
	public static final String REDACT_PROTOCOL = "daejaredact" ;
	
	/** The GALRANIXDownload link protocol. */
	public static final String DOWNLOAD_PROTOCOL = "daejadownload" ;

	/** The Getticketteddocument link protocol. */
	public static final String TICKETED_DOCUMENT_PROTOCOL = "daejagetticketteddocument";
	
	/**
	 * Builds a link for one of the protocols above from its parameters and attributes; throws
	 * MalformedURLException when the result cannot form a valid URL.
	 */
	URL createURL( final String protocol, final Map<String,Serializable> params, final Map<String,String> attrs ) throws MalformedURLException ;
	/**
	 * Same as the three-argument form, with an extra populateSession value whose handling is left
	 * to the implementation.
	 */
	URL createURL( final String protocol, final Map<String,Serializable> params, final Map<String,String> attrs, int populateSession ) throws MalformedURLException ;
}
