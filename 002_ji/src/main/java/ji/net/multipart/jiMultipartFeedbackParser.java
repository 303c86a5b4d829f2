/*
 * Receives an HTTP response body and parses it as multipart through a jiMultipartParser. This
 * class acts as that parser's MultipartReceiver by supplying the content handler factory for each
 * part. handleContent hands the stored HTTP headers and the stream to readContent with readAll
 * set, so nested parts are read in full. getMultipart, isAttachmentPresent and close all work on
 * the parser's result, which stays null until handleContent has run. saveAttachment does nothing
 * here, and the private saveFile streams one part's content into a file.
 */
package ji.net.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import ji.document.jiDocument;
import ji.http.HTTPHeaders;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiOutputStreamWrapper;
import ji.net.jiFeedbackParser;
import ji.net.jiServerClient;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiMultipartFeedbackParser extends jiFeedbackParser implements MultipartReceiver
  {
  /***************************************************************************/
  private static final boolean DEBUG = false;

  /***************************************************************************/
  public static final String PARSED_BYTES = "X-Read-Bytes";

  /***************************************************************************/
  private HTTPHeaders httpHeaders;
  private long bytesRead;

  private boolean attachmentPresent;

  protected MultipartInlineContentHandler inlineHandler;
  private final jiContentHandlerFactory contentFactory;

  //
  //  Status listener.
  //
  protected jiStatusListener listener;
  protected jiMultipartParser parser;

  /***************************************************************************/
  public jiMultipartFeedbackParser(jiServerClient client, HTTPHeaders headers, jiContentHandlerFactory factory, jiStatusListener l, String parentId)
    {
    // The headers must be non-null, because their Content-Type is read before anything is stored.
    super(client, headers.getContentType(), parentId);
    this.contentFactory = factory;

    this.httpHeaders = headers;
    bytesRead = 0L;
    attachmentPresent = false;
    listener = l;
    // Passing this as the receiver makes the parser call getContentFactory for every handler it
    // opens, including the throwaway handlers used to skip to a boundary.
    this.parser = new jiMultipartParser(this, logger, parentId);
    }

  /***************************************************************************/
  public Multipart getMultipart()
    {
    return ( parser.getMultipart() );
    }

  /***************************************************************************/
  @Override
  public void handleContent(InputStream in)
    throws Exception
    {
    // If the HTTP headers carry a Content-Type with a boundary, they become the top-level part
    // headers; otherwise the parser reads the headers from the stream first.
    parser.readContent(httpHeaders, in, true);
    }

  /***************************************************************************/
  @Override
  public boolean isAttachmentPresent()
    {
    Multipart mpart = getMultipart();
    // Before handleContent has produced a multipart, no attachment can be reported.
    if (mpart == null)
      return ( false );
    return ( mpart.isAttachmentPresent() );
    }

  /***************************************************************************/
  /**
   * Does nothing here; subclasses may handle the attachment.
   */
  @Override
  public void saveAttachment()
    throws Exception
    {
    }
  /***************************************************************************/
  /**
   * Streams the content of the part into the given file.
   *
   * @param dir         the file to write to.
   * @param mpart       the part to write.
   * @param attachment  the document.
   * @param parentId    the parent id.
   * @return true if the content was written.
   */
  private boolean saveFile(File dir, Multipart mpart, jiDocument attachment, String parentId)
    throws Exception
    {
    boolean result = false;
    jiFile oFile = null;
    OutputStream out = null;
    try
      {
      oFile = jiFileFactory.get().createInstance(dir.getAbsolutePath(), true, true, 256, true, parentId, false);
      out = new jiOutputStreamWrapper(oFile);
      // Only the part's content is written; its headers are not.
      mpart.streamContent(out, parentId);
      out.flush();
      out.close();
      // Clearing both references marks success, so the finally block does not flush or close them
      // a second time.
      out = null;
      oFile = null;
      result = true;
      }
    catch (FileNotFoundException fnfe)
      {
      // Only a missing file is logged and turned into a false result; other exceptions propagate
      // after the finally block has cleaned up.
      jiLogManager.handleException(parentId, fnfe);
      }
    finally
      {
      // Errors during cleanup are swallowed so they cannot replace the original exception or
      // result.
      try
        {
        if (out != null)
          {
          out.flush();
          out.close();
          }
        if (oFile != null)
          oFile.close();
        }
      catch (Exception e)
        {
        } //ignore
      }
    return ( result );
    }

  /***************************************************************************/
  @Override
  public void close()
    {
    //
    //  Close the multipart.
    //
    Multipart mpart = getMultipart();
    if (mpart != null)
      mpart.close();
    // The parsed part tree is released before the superclass closes its own resources.
    super.close();
    }

  /***************************************************************************/
  @Override
  public jiContentHandlerFactory getContentFactory()
    {
    return ( contentFactory );
    }

  /***************************************************************************/
  }
