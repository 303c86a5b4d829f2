/*
 * Holds the state shared by multipart exchanges over HTTP: a parent id, the HTTP headers, a
 * logger, a content handler factory and the base multipart. The file-based constructor turns the
 * file into a jiContentHandlerFactoryImpl, or into a null factory when no file is given, and then
 * delegates to the factory-based constructor. The multipart field starts null and is never
 * assigned here, so close only has an effect once that protected field has been set.
 */
package ji.net.multipart;

import java.io.File;

import ji.http.HTTPHeaders;
import ji.logging.jiLogger;

/**
 * Base for multipart communications:  holds the HTTP headers, the logger,
 * the content handler factory and the base multipart.
 */
public class jiMultipartComms
  {
  /***************************************************************************/
  //
  //  HTTP comms header for client provided services.
  //
  public static final String SERVICE_PROVIDED    = "X-Op-Serviced";
  //
  public static final String SERVICE_NAME        = "op";
  public static final String SERVICE_METHOD_SEP  = ".";

  /***************************************************************************/
  protected final String parentId;
  protected HTTPHeaders headers;
  protected jiLogger logger;
  protected jiContentHandlerFactory contentHandlerFactory;
  /**
   * The base multipart object.
   */
  protected Multipart multipart;

  /***************************************************************************/
  protected boolean trace;

  /***************************************************************************/
  public jiMultipartComms(String parentId, File oFile, HTTPHeaders headers, jiLogger logger)
    {
    // A null file gives a null factory rather than an error; the factory is stored exactly as
    // passed.
    this(parentId, (oFile == null) ? null : new jiContentHandlerFactoryImpl(oFile, parentId), headers, logger);
    }

  /***************************************************************************/
  public jiMultipartComms(String parentId, jiContentHandlerFactory factory,
                          HTTPHeaders headers, jiLogger logger)
    {
    this.parentId = parentId;
    // Starts empty, so close is a no-op until a base multipart is assigned.
    this.multipart = null;
    this.logger = logger;
    this.headers = headers;
    this.trace = false;
    this.contentHandlerFactory = factory;
    }

  /***************************************************************************/
  public void setHeaders(HTTPHeaders headers)
    {
    // Swaps in new headers; getHTTPHeader always reads whichever set is current.
    this.headers = headers;
    }

  /***************************************************************************/
  public String getHTTPHeader(String name)
    {
    String result = null;
    // With no headers set, the lookup returns null instead of failing.
    if (headers != null)
      result = headers.getHeaderValue(name);
    return ( result );
    }
  
  /***************************************************************************/
  public void setTrace(boolean trace)
    {
    this.trace = trace;
    }

  /***************************************************************************/
  /**
   * Close the resources opened in getting the response.
   */
  public void close()
    {
    // For a jiMultipart, this closes its content and every contained part, and then clears the
    // part list.
    if (multipart != null)
      multipart.close();
    }

  /***************************************************************************/
  }
