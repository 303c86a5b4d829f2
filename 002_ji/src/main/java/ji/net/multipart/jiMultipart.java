package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A multipart element is either a layer in a set of nested multiparts or an attachment element, not both.
 * For example, E-mail messages contain nested multiparts with content and attached multiparts with attachments.
 * In HTTP and SMTP attachments are distinguished by a Content-Disposition header of "attachment".
 * All nested multiparts are distinguished by a Content-Type header of "multipart/...".
 */
public class jiMultipart implements Multipart
  {
  /***************************************************************************/
  private static final boolean DEBUG = false;

  /***************************************************************************/
  private Multipart parent;
  private final MultipartHeaders headers;
  private jiContentHandler content;
  private final List<Multipart> containedParts = new ArrayList();
  private final String parentId;

  /***************************************************************************/
  public jiMultipart(MultipartHeaders headers, String parentId)
    {
    this.headers = headers;
    this.parentId = parentId;
    }

  /***************************************************************************/
  @Override
  public String getParentId()
    {
    return parentId;
    }

  /***************************************************************************/
  @Override
  public void addMultipart(Multipart part)
    {
    // Adding a part also sets this part as its parent, keeping both links consistent.
    containedParts.add(part);
    part.setParent(this);
    }

  /***************************************************************************/
  @Override
  public void setParent(Multipart parent)
    {
    this.parent = parent;
    }

  /***************************************************************************/
  @Override
  public Multipart getParentMultipart()
    {
    return parent;
    }

  /***************************************************************************/
  @Override
  public void setContent(jiContentHandler content)
    {
    this.content = content;
    }

  /***************************************************************************/
  /**
   * Convenience function to get the content as a string, decoded with the
   * charset of the Content-Type header.
   *
   * @return the content as a string, or null if there is no content.
   */
  @Override
  public String getContentAsString()
    throws IOException
    {
    String result = null;

    if (content != null)
      {
      //
      //  Get the character encoding from the Content-Type header.
      //
      String charEncoding = headers.getAttribute("Content-Type", "charset");
      //
      //  If not found, default to UTF-8 and try to convert.  If that
      //  fails, just try UTF-8.
      //
      if (charEncoding == null)
        charEncoding = "UTF-8";

      // Unsupported charsets fall back to UTF-8 and then the platform default inside getContent.
      result = getContent(charEncoding);
      }
    return ( result );
    }

  /***************************************************************************/
  @Override
  public jiContentHandler getContent()
    {
    return ( content );
    }

  /***************************************************************************/
  @Override
  public boolean isAttachmentPresent()
    {
    // An attachment header counts only when content is present; without that header, any contained
    // part that has an attachment makes this true.
    boolean result = headers.isAttachment();
    //
    //  I have an attachment header, but do I have good content?
    //
    if (!result)
      {
      if (containedParts != null)
        {
        int i = 0;
        for (; !result && i < containedParts.size(); i++)
          {
          result = containedParts.get(i).isAttachmentPresent();
          if (result)
            break;
          }
        }
      }
    else
      result = result && content != null;

    return ( result );
    }

  /***************************************************************************/
  @Override
  public boolean isMultipart()
    {
    boolean result = false;
    MultipartHeader ctHeader = headers.getHeader("Content-Type");
    //
    //  See if this is a multipart element.
    //
    if (ctHeader == null)
      return ( result );
    String ctValue = ctHeader.getValue();
    if (ctValue == null)
      return ( result );

    // Any multipart type must carry a non-empty boundary; a missing or empty one throws instead of
    // returning false.
    if (ctValue.startsWith("multipart"))
      {
      result = true;
      String boundary = ctHeader.getAttribute("boundary");
      if (boundary == null)
        throw new IllegalStateException("Invalid multipart header:  missing boundary value.");
      else if (boundary.length() == 0)
        throw new IllegalStateException("Invalid multipart boundary:  boundary value empty.");
      }

    return ( result );
    }

  /***************************************************************************/
  @Override
  public boolean isInline()
    {
    boolean result = false;
    //
    //  See if it is inline text.
    //
    MultipartHeader dispHeader = headers.getHeader("Content-Disposition");
    //
    //  If no Content-Disposition, nothing to check.
    //
    if (dispHeader == null)
      return ( result );
    //
    //  If no Content-Disposition value present, do nothing.
    //
    String dispValue = dispHeader.getValue();
    if (dispValue == null)
      return ( result );

    if ("inline".equals(dispValue))
      result = true;

    return ( result );
    }

  /***************************************************************************/
  @Override
  public boolean isMultipartForm()
    {
    boolean result = false;
    //
    //  See if this is a multipart element.
    //
    MultipartHeader ctHeader = headers.getHeader("Content-Type");
    if (ctHeader == null)
      return ( result );

    String ctValue = ctHeader.getValue();
    if (ctValue == null)
      return ( result );

    if ("multipart/form-data".equals(ctValue))
      result = true;

    return ( result );

    }

  /***************************************************************************/
  @Override
  public boolean isFormData()
    {
    boolean result = false;
    //
    //  See if this is a form-data element.
    //
    MultipartHeader dispHeader = headers.getHeader("Content-Disposition");
    if (dispHeader == null) return ( result );

    String dispValue = dispHeader.getValue();
    if (dispValue == null)
      return ( result );

    if ("form-data".equals(dispValue))
      result = true;

    return ( result );
    }

  /***************************************************************************/
  /**
   * Convenience method to determine if this is an attachment element or not.
   *
   * @return true if the headers mark this part as an attachment.
   */
  @Override
  public boolean isAttachment()
    {
    return ( headers.isAttachment() );
    }

  /***************************************************************************/
  /**
   * Convenience method to determine if the specified attribute exists on the 
   * specified header.
   *
   * @param headerName
   * @param attributeName
   * @return true if the attribute is present.
   */
  @Override
  public boolean isAttributePresent(String headerName, String attributeName)
    {
    return ( headers.isAttributePresent(headerName, attributeName) );
    }

  /***************************************************************************/
  @Override
  public boolean isText()
    {
    boolean result = false;
    String ctValue = getContentType();
    if (ctValue == null)
      result = true;
    else if (ctValue.length() > 4)
      result = "text".equals(ctValue.substring(0, 4).toLowerCase(Locale.ENGLISH));
    
    return ( result );
    }
  
  /***************************************************************************/
  @Override
  public String getContentType()
    {
    String result = null;
    // The value comes from the Content-Type header, so isText tests the media type.
    MultipartHeader dispHeader = headers.getHeader("Content-Type");
    if (dispHeader != null)
      result = dispHeader.getValue();
    return ( result );
    }

  /***************************************************************************/
  @Override
  public String getBoundary()
    {
    return ( headers.getAttribute("Content-Type", "boundary") );
    }

  /***************************************************************************/
  @Override
  public String getFilename()
    {
    String fname = headers.getAttribute("Content-Disposition", "filename");
    if (fname == null)
      fname = "attachment";
    return ( fname );
    }

  /***************************************************************************/
  @Override
  public String getHeaderValue(String headerName)
    {
    return ( headers.getHeaderValue(headerName) );
    }

  /***************************************************************************/
  @Override
  public MultipartHeader getHeader(String name)
    {
    return ( headers.getHeader(name) );
    }

  /***************************************************************************/
  @Override
  public String getHeaderAttribute(String headerName, String attributeName)
    {
    return ( headers.getAttribute(headerName, attributeName) );
    }

  /***************************************************************************/
  @Override
  public MultipartHeaders getHeaders()
    {
    return ( headers );
    }

  /***************************************************************************/
  @Override
  public long getContentSize()
    throws IOException
    {
    long result = 0L;
    if (content != null)
      result = content.getSize();
    return ( result );
    }

  /***************************************************************************/
  @Override
  public InputStream getInputStream()
    throws IOException
    {
    InputStream result = null;
    if (content != null)
      result = content.getInputStream();
    return ( result );
    }

  /***************************************************************************/
  /**
   * Returns an array of attachment parts from this part's contained parts.
   * 
   * @return an array of parts or null if no contained parts or none are attachments.
   */
  @Override
  public Multipart[] getAttachments()
    {
    Multipart[] result = null;
    List<Multipart> attachmentList = new ArrayList();
    getAttachments(attachmentList);
    // Returns null rather than an empty array when nothing is found, so callers must check for
    // null.
    if (!attachmentList.isEmpty())
      {
      int size = attachmentList.size();
      result = new Multipart[size];
      for (int i = 0; i < size; i++)
        result[i] = attachmentList.get(i);
      }

    return ( result );
    }

  /***************************************************************************/
  @Override
  public List<Multipart> getParts()
    {
    // The live list is returned, so changes by callers alter this part's children.
    return ( containedParts );
    }

  /***************************************************************************/
  @Override
  public void streamContent(OutputStream out, String charEncoding)
    throws IOException
    {
    if (content != null)
      {
      content.stream(out);
      }
    }

  /***************************************************************************/
  @Override
  public void stream(OutputStream out, String charEncoding)
    throws IOException
    {
    //
    //  Headers
    //
    headers.stream(out);
    out.write(END_OF_LINE);
    //
    //  Content.
    //
    if (content != null)
      {
      //
      //  Output the boundary marker.
      //
      writeBoundary(out, false);
      //
      //  Write the content out.
      //
      streamContent(out, charEncoding);
      //
      //  Write end of line.
      //
      out.write(END_OF_LINE);
      }
    //
    //  Contained parts
    //
    if (containedParts != null && !containedParts.isEmpty())
      {
      Iterator iter = containedParts.iterator();
      Multipart mp = null;
      while (iter.hasNext())
        {
        writeBoundary(out, false);
        mp = (Multipart) iter.next();
        mp.stream(out, charEncoding);
        out.write(END_OF_LINE);
        }
      //
      //  Output the final boundary marker.
      //
      writeBoundary(out, true);
      out.write(END_OF_LINE);
      }
    }

  /***************************************************************************/
  @Override
  public void close()
    {
    if (content != null)
      {
      try
        {
        content.close();
        }
      catch (IOException ioe)
        {
        }
      }
    if (containedParts != null)
      {
      int size = containedParts.size();
      if (size != 0)
        {
        for (int i = 0; i < size; i++)
          {
          try
            {
            // Each child is closed separately so one failure does not stop the rest from closing.
            containedParts.get(i).close();
            }
          catch (Exception e)
            {
            e.printStackTrace();
            }
          }
        }
      containedParts.clear();
      }
    try
      {
      // The content handler is closed a second time here; this relies on close tolerating a repeat
      // call.
      if (content != null)
        content.close();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  /***************************************************************************/
  @Override
  public String toString()
    {
    return ( headers.toString() + content );
    }

  /***************************************************************************/
  private String getContent(String charEncoding)
    throws IOException
    {
    String result = null;
    try
      {
      result = new String(content.getBytes(), charEncoding);
      }
    catch (UnsupportedEncodingException usee)
      {
      //
      //  Try the default.
      //
      if ("UTF-8".equals(charEncoding))
        {
        result = new String(content.getBytes());
        }
      else //retry with UTF-8, recursively.
        result = getContent("UTF-8");
      }

    return result;
    }

  /***************************************************************************/
  private void getAttachments(List<Multipart> list)
    {
    // Only leaf parts can be collected; a part with children is never added itself, only its
    // descendants.
    if (!containedParts.isEmpty())
      {
      Multipart mp = null;
      for (Multipart smp : containedParts)
        {
        mp = smp;
        ((jiMultipart) mp).getAttachments(list);
        }
      }
    else if (isAttachmentPresent())
      list.add(this);
    }

  /***************************************************************************/
  private void writeBoundary(OutputStream out, boolean finalBoundary)
    throws UnsupportedEncodingException, IOException
    {
    if (getBoundary() != null)
      {
      // The boundary is written with a leading "--".
      out.write("--".getBytes("UTF-8"));
      out.write(getBoundary().getBytes("UTF-8"));

      if (finalBoundary)
        out.write("--".getBytes("UTF-8"));
      out.write(END_OF_LINE);
      }
    }

  /***************************************************************************/
  }
