package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ji.http.HTTPHeaders;
import ji.io.jiDevUtil;
import ji.io.jiPushbackInputStream;
import ji.logging.jiLogger;
import ji.util.jiStringUtil;

/**
 * The parser provides a replacement for java's Multipart classes.
 * It parses the incoming stream into its constituent parts and
 * the HTTP Headers objects in those parts, provides filename information
 * and gives access to the contents.
 */
public class jiMultipartParser
  {
  /***************************************************************************/
  private jiLogger logger;
  private Multipart multipart;
  private String parentId;
  private int pushBackSize;

  /***************************************************************************/
  protected static final boolean DEBUG = false;

  protected MultipartReceiver receiver;

  
  /***************************************************************************/
  public jiMultipartParser(MultipartReceiver receiver, jiLogger logger, String parentId)
    {
    this.receiver = receiver;
    this.pushBackSize = 1024 * 2;
    this.logger = logger;
    this.parentId = parentId;
    }

  /***************************************************************************/
  /**
   * Read the header and content of the stream without reading any of the attached streams.
   * 
   * @param headers  the headers of the object to read.
   * @param in the stream.
   */
  public Multipart readContent(HTTPHeaders headers, InputStream in)
    throws IOException, Exception
    {
    return ( readContent(headers, in, false) );
    }

  /***************************************************************************/
  /**
   * Read the header and content of the stream, reading or skipping any attached streams depending on readAll.
   * 
   * @param headers  the headers of the object to read.
   * @param in the stream.
   * @param readAll  read the attached streams (true) or skip them (false).
   */
  public Multipart readContent(HTTPHeaders headers, InputStream in, boolean readAll)
    throws IOException, Exception
    {
    // Pushback is needed so bytes after a boundary line can be returned to the stream for the next
    // part's headers.
    jiPushbackInputStream pis = new jiPushbackInputStream(in, null);
    multipart = createMultipart(pis, headers);

    if (readAll)
      readContent(multipart, pis);
    return ( multipart );
    }

  /***************************************************************************/
  public Multipart getMultipart()
    {
    return ( multipart );
    }

  /***************************************************************************/
  private Multipart readContent(Multipart mpart, jiPushbackInputStream pis)
    throws Exception
    {
    Multipart part = null;
    jiPushbackInputStream parsePis = pis;
    //
    //  A null top level is invalid input.
    //
    if (mpart == null)
      throw new IllegalStateException("Invalid input stream content.  ");
    if (mpart.isMultipart())
      {
      String boundary = mpart.getBoundary();
      //
      //  result:  1 = final boundary or end of stream, 2 = a boundary was just read.
      //
      int result = 0;
      /*
       * Read multipart and contents 
       */
      while (result != 1 && (result == 2 || readToBoundary(boundary, parsePis) != 1))
        {
        /*
         * Parse the headers of the content.
         */
        result = 0;
        part = createMultipart(parsePis, null);
        /*
         * Parse the contents of the multipart.
         */
        if (part.isMultipart())
          {
          // Nested multiparts consume through their own closing boundary; result stays 0, so the
          // outer loop calls readToBoundary to reach the next outer boundary.
          readContent(part, parsePis); //recursion.
          mpart.addMultipart(part);
          }
        else
          {
          try
            {
            result = persistContent(mpart, part, boundary, parsePis);
            }
          catch (MultipartException me)
            {
            throw new IllegalStateException("Input format invalid - content disposition size attribute: " + me.getMessage());
            }
          }
        //
        if (result != 0)
          mpart.addMultipart(part);
        } //while
      } //if is multipart
    //
    //  We have read through the end of either the sub or top level boundary.  Return.
    //
    return ( mpart );
    }

  /***************************************************************************/
  protected int persistContent(Multipart mpart, Multipart part, String boundary, jiPushbackInputStream pis)
    throws MultipartException, IOException
    {
    int result;
    long contentSize = -1L;
    // A size attribute on Content-Disposition is passed on; -1 means no declared size.
    if (part.getHeaders().isAttributePresent("Content-Disposition", "size"))
      contentSize = part.getHeaders().getLongAttribute("Content-Disposition", "size");
    String contentType = null;
    if (part.getHeaders().isHeaderPresent("Content-Type"))
      contentType = part.getHeaders().getHeader("Content-Type").getValue();
    part.setParent(mpart);
    //
    //  Get the content handler.
    //
    jiContentHandler handler = receiver.getContentFactory().addHandler(part, boundary);
    //
    //  Set the content type on the handler.
    //
    handler.setContentType(contentType);
    //
    //  Set a source filename on the content handler.
    //
    String fn = part.getFilename();
    if (fn != null && fn.length() > 0)
      handler.setSourceFilename(fn);
    result = addContent(handler, boundary, pis, contentSize);
    return result;
    }

  /***************************************************************************/
  /**
   * Reads and discards the stream up to the next multipart boundary.
   * 
   * @param boundary the boundary.
   * @param pis      the stream.
   */
  private int readToBoundary(String boundary, jiPushbackInputStream pis)
    throws IOException
    {
    int result = 0;
    jiContentHandler handler = null;
    //
    //  Read through the stream until you hit the end of content indicator.
    //
    handler = receiver.getContentFactory().addHandler(null, boundary);
    result = addContent(handler, boundary, pis, -1L);
    handler.close();

    return ( result );
    }

  /**************************************************************************/
  /**
   * Copies the stream content to the handler up to the next boundary.
   *
   * @return 0 while content remains, 1 at the final boundary or end of stream, 2 at a boundary.
   */
  protected int addContent(jiContentHandler handler, String boundary, jiPushbackInputStream pis, long size)
    throws IOException
    {
    int result = 0;
    final byte[] boundBytes;
    int len = -1;
    int start = 0;
    int ii = 0;

    int matchPos = -1;
    int dashCount = 0;
    //
    //  Holds a pending line break and leading dashes (\r\n--) until it is
    //  known whether they start a boundary.
    //
    int msgIdPos = 0;
    // Holds at most four bytes, the "\r\n--" that may start a boundary line, so they can be
    // released as content if no boundary follows.
    byte[] msgId = new byte[4];
    byte b;
    byte[] inBytes = new byte[pushBackSize];
    // The buffer size sets how much can be pushed back; an unread tail never exceeds one buffer,
    // which is 2048 bytes here.
    boundBytes = boundary.getBytes();
    // Only the boundary bytes are matched here; the leading "--" is held in msgId, so a value of
    // "abc" matches after "\r\n--abc".
    int endBoundarySize = boundBytes.length;
    final byte[] endBoundaryBuf = new byte[endBoundarySize];
    streamLoop: while ((len = pis.read(inBytes)) != -1)
      {
      //
      //  Header character position pointer
      //
      ii = 0;
      //
      //  Position in the buffer which is the beginning of content.
      //
      start = ii;
      readLoop: while (ii < len)
        {
        // Once a boundary has matched, the rest of its line is consumed and whatever follows the
        // newline is pushed back for the next part's headers.
        if (result != 0)
          {
          /*
           * swallow to the end of the boundary line
           */
          while (ii < len)
            {
            b = inBytes[ii++];
            if (b == '\n')
              {
              if (ii < len) // unread what follows and exit
                {
                // Pushing back leaves the stream positioned at the first byte after the boundary
                // line, which is where createMultipart reads the next headers.
                pis.unread(inBytes, ii, len - ii);
                }
              break streamLoop;
              }
            }
          continue readLoop;
          }

        if (matchPos != -1)
          {
          //
          //  Looking for pattern match
          //
          if (matchPos == endBoundarySize)
            {
            //
            //  Boundary matched; two dashes after it mark the final boundary.
            //
            if (inBytes[ii++] == '-')
              {
              if (++dashCount == 2)
                {
                dashCount = 0;
                matchPos = 0;
                result = 1;
                }
              }
            else
              {
              matchPos = 0;
              result = 2;
              }
            continue;
            }
          dashCount = 0;
          //
          //  proceed with boundary pattern.
          //
          matchLoop: while (matchPos < boundBytes.length && ii < len)
            {
            //
            //  continue reading for boundary
            //
            if (boundBytes[matchPos] == inBytes[ii])
              {
              endBoundaryBuf[matchPos] = inBytes[ii];
              matchPos++;
              ii++;
              }
            else
              {
              //
              //  Not a boundary, add the held bytes to the content handler.
              //
              if (msgIdPos != 0)
                handler.addContent(msgId, 0, msgIdPos);
              // On a mismatch the partially matched boundary bytes are content after all and are
              // written after the held prefix, keeping the original byte order.
              handler.addContent(endBoundaryBuf, 0, matchPos);
              start = ii;
              // Setting msgIdPos to -1 returns the parser to plain content scanning from the
              // mismatching byte.
              msgIdPos = -1;
              matchPos = -1;
              break matchLoop;
              }
            } //matchLoop
          continue;
          } //looking for pattern match
        if (msgIdPos != -1)
          {
          //
          //  Check to see if it is the start of a boundary.
          //
          msgId[msgIdPos++] = inBytes[ii++];
          boolean contentFound = false;
          boolean writeId = false;
          // The accepted held sequences are "\r", "\r\n", "\r\n-", "\r\n--", and "-" then "-" at
          // the very start; any other byte releases the held bytes as content.
          switch (msgId[msgIdPos - 1])
            {
            case (byte) '-':
              if (msgIdPos == 2)
                {
                // Two dashes at the start of the held bytes mean a boundary with no preceding line
                // break, as at the start of the body.
                if (msgId[0] == '-')
                  matchPos = 0; //This is the start of a boundary pattern.
                else
                  contentFound = true;
                }
              else if (msgIdPos == 4)
                matchPos = 0;

              break;
            case (byte) '\r':
              //  
              //  A further \r releases the held bytes and is held itself.
              //
              if (msgIdPos != 1)
                {
                // A second \r drops out of the held bytes, which are released, and then starts a
                // new held sequence, so "\r\r\n--" is still found.
                contentFound = true;
                msgIdPos--;
                writeId = true;
                }
              break;
            case (byte) '\n':
              //  
              //  \n is only held directly after \r.
              //
              if (msgIdPos != 2)
                contentFound = true;
              break;
            default:
              contentFound = true;
              break;
            } //switch
          //
          //  Still possibly a boundary, keep holding.
          //
          if (!contentFound)
            continue;
          //  
          handler.addContent(msgId, 0, msgIdPos);
          //
          start = ii;
          if (writeId)
            {
            //  
            //  Need to hold \r to check on \r\n\r\n \r
            //
            msgId[0] = '\r';
            msgIdPos = 1;
            }
          else
            msgIdPos = -1;
          //  
          } //>=0
        else
          {
          //
          //  This is where the content is detected and written to the content handler.
          //
          while (ii < len)
            {
            b = inBytes[ii++];
            // A \r may begin a boundary line, so it is left out of this write and held byte by
            // byte from then on.
            if (b == '\r')
              {
              msgIdPos = 0;
              // Stepping back lets the msgIdPos branch read the \r again as the first held byte.
              ii--; // remove it from this content
              break;
              }
            }
          //  
          //  Add the content
          //
          int contentLen = ii - start;
          if (contentLen > 0)
            {
            handler.addContent(inBytes, start, contentLen);

            start = ii;
            } //if cont
          } //msgIdPos = -1
        } //readLoop
      } //while (len = pis.read(inBytes))
    //  
    //  Close out the contents handler.
    //
    handler.endContent();
    //
    //  If the reads to EOF, then return that it is finished.
    //
    if (len == -1)
      {
      result = 1;
      }
    return ( result );
    }

  /***************************************************************************/
  protected Multipart createMultipart(InputStream is, HTTPHeaders headers)
    {
    Multipart mpart = null;
    MultipartHeaders mpHeaders = null;
    boolean readHeaders = true;
    //
    //  Read the headers. Headers need to be read if not supplied or not fully defined.
    //
    if (headers != null && headers.isHeaderPresent("Content-Type"))
      {
      mpHeaders = new jiContentHeadersImpl(logger);
      mpHeaders.addHeaders(headers);
      // Supplied headers are used alone only when Content-Type carries a boundary; otherwise the
      // part headers are read from the stream instead.
      readHeaders = !mpHeaders.isAttributePresent("Content-Type", "boundary");
      }
    if (readHeaders)
      {
      mpHeaders = readHeaders(is);
      }

    mpart = new jiMultipart(mpHeaders, parentId);
    return ( mpart );
    }

  /***************************************************************************/
  /**
   * Read the part headers from the stream.
   *
   * @param is the stream to read the header from.
   * @return  the headers as an aggregated object.
   */
  private final MultipartHeaders readHeaders(InputStream is)
    {
    String line;
    String header = null;
    MultipartHeaders headers = new jiContentHeadersImpl(logger);
    boolean headerFound = false;
    while (true)
      {
      line = readLine(is, true);
      //
      //  An empty line means the end of the stream.
      //
      if (jiStringUtil.isEmpty(line))
        break;
      //
      //  Check to see if we have the end of the header.  If we do, break loop.
      //
      if (jiStringUtil.noContent(line))
        {
        // Blank lines before the first header are skipped rather than taken as the end of the
        // headers.
        if (headerFound)
          break;
        else
          continue;
        }
      else
        headerFound = true;
      //
      //  Need to aggregate up multiple lines if needed.
      //
      if (header == null)
        {
        header = line;
        line = null;
        }
      else if (line.startsWith(" ") || line.startsWith("\t"))
        {
        //
        //  Aggregate up.
        //
        header += line;
        line = null;
        }
      else
        {
        //
        //  Process as it is at the start of the next header.
        //
        MultipartHeader mpHeader = new jiContentHeaderImpl(header, logger);
        // The finished header is stored; the current line, still non-null, becomes the next header
        // below.
        headers.addHeader(mpHeader);
        header = null;
        }
      //
      //  If there is a line left over to deal with.
      //
      if (line != null)
        header = line;
      //
      line = null;
      }
    //
    //  Stream could potentially contain no headers.  If so, header will be null.
    //
    if (header != null)
      {
      MultipartHeader mpHeader = new jiContentHeaderImpl(header, logger);
      headers.addHeader(mpHeader);
      }
    //
    return ( headers );
    }

  /***************************************************************************/
  /**
   * Read a line of text from the stream, looking for the end of line.
   *
   * @param is the stream to read the line from.
   * @param raw keep the line terminators (true) or drop them (false).
   *
   * @return the line of text found.
   */
  private final String readLine(InputStream is, boolean raw)
    {
    byte[] b = new byte[1];
    int len;
    ByteArrayOutputStream baos = null;
    String line = null;
    
    try
      {
      len = -1;
      if (raw)
        {
        while ((len = is.read(b)) != -1)
          {
          if (baos == null)
            baos = new ByteArrayOutputStream();
          baos.write(b[0]);
          if (b[0] == '\n')
            break;
          }
        }
      else
        {
        readLoop: while ((len = is.read(b)) != -1)
          {
          if (baos == null)
            baos = new ByteArrayOutputStream();
          switch (b[0])
            {
            default:
              //  
              //  Hold this character.
              //
              baos.write(b[0]);
              break;
            case '\r':
              break;
            case '\n':
              break readLoop;
              //
            }
          }
        }
      if (baos != null)
        {
        baos.flush();
        line = baos.toString();
        baos.close();
        // In non-raw mode a line with no characters becomes null, so an empty line and end of
        // stream both give null.
        if (!raw && line.length() == 0)
          line = null;
        }
      }
    catch (Exception e)
      {
      logger.log("ERROR", e);
      }

    return ( line );
    }

  /***************************************************************************/
  private jiPushbackInputStream echoContent(jiPushbackInputStream pis, Multipart mpart)
    throws IOException
    {
    System.out.println(
            "******************** WARNING DEBUG MODE ****************************\n"
            + "INPUT STREAM cached then read after completion. \n"
            + "********************************************************************");
    pis = new jiPushbackInputStream(jiDevUtil.echoToFile(pis, parentId), null);
    return ( pis );
    }

  /***************************************************************************/
  }
