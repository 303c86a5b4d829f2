package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
 * A null response builder.  This is useful in situations when you just want
 * the result from a service but there is no need to include the outgoing
 * message content.
 */
public class jiMultipartNullResponse extends jiMultipartResponse
  {
  /***************************************************************************/
  public jiMultipartNullResponse(String parentId, jiLogger logger, HttpServletResponse response)
    {
    // The null factory means this response never creates content handlers.
    super(parentId, (jiContentHandlerFactory) null, logger, response);
    }

  /***************************************************************************/
  @Override
  protected void setContentTypeHeaders()
    {
    }

  /***************************************************************************/
  @Override
  protected void addFormData(String headerName, String headerValue, String boundary, int postCount, int postMax, String characterEncoding)
    throws IOException
    {
    }

  /**
   * Sends the form to the client.
   * 
   * @param out    the output stream to write the content to.
   */
  @Override
  public void sendForm(OutputStream out)
    throws IOException
    {
    }

  /***************************************************************************/
  }
