package lorvarix.filter.email.eml;

import java.util.Locale;
import java.util.Vector;

import ji.io.jiFileRead;
import ji.logging.jiLogManagerProxy;
import ji.net.multipart.HeaderValidator;
import ji.net.multipart.MultipartHeader;
import ji.net.multipart.MultipartHeaders;
import ji.net.multipart.jiContentHeaderImpl;
import ji.net.multipart.jiContentHeadersImpl;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;

/**
 * One MIME part of an EML file, held as byte offsets into the shared jiFileRead; a multipart part
 * keeps its valid children in containedMessageParts.
 */
class jiEMLMessageData
{
    private static final boolean DEBUG = false;
    private String                  mimeType;
    private String                  description;
    private String                  contentName;
    private jiContentHeadersImpl headers;
    private long                    startIndex;
    private long                    endIndex;
    private String                  charset;
    private String                  boundary;
    private boolean                 messageContent;
    private boolean                 attachment;
    private boolean                 messageRelated;
    /**
     * 0 means no delimiter found yet, 1 the closing "--boundary--" delimiter, and 2 an ordinary
     * "--boundary" delimiter with more parts after it.
     */
    private int                     boundaryState;
    private Vector<jiEMLMessageData> containedMessageParts;
    private String                  filename;
    private String                  parentId;
    final String                    BOUNDARY_MARKER = "boundary=";
    private boolean                 inline;

    /**
     * Entry point for the top-level message: with no boundary, the part runs to the end of the
     * file.
     */
    jiEMLMessageData(boolean loadMessage,jiFileRead buffer ,jiEML parent,jiStatusListener statusListener,String parentId) throws Exception
    {
        this(loadMessage,buffer,null,parent,statusListener,parentId);
    }

    /**
     * If the header block is empty, fails to parse or lacks Content-Type, headers ends up null.
     * isValid() is then false and nothing is loaded.
     */
    private jiEMLMessageData(boolean loadMessage,jiFileRead buffer,String boundary,jiEML parent,jiStatusListener statusListener,String parentId) throws Exception
    {
        if (jiLogManager.isTrace(TraceParameter.TRACE_FILTER))
            jiLogManager.logText(parent.parentId,"Loading message data.");

        headers         = new jiContentHeadersImpl(new jiLogManagerProxy(parentId));
        this.boundary   = boundary;
        attachment      = false;
        messageContent  = false;
        messageRelated  = false;
        boundaryState   = 0;
        this.parentId   = parentId;

        boolean result = readHeaders(buffer);
        
        if (jiLogManager.isTrace(TraceParameter.TRACE_FILTER))
            jiLogManager.logText(parent.parentId,"Headers read");
                        
        if (headers.isEmpty() || !result)        
        {
            headers = null;
            return;
        }

        
        // The pointer now sits just past the blank line that ends the headers, so startIndex is
        // the first body byte.
        startIndex  = buffer.getFilePointer();

        
        MultipartHeader cth = headers.getHeader("Content-Type");
        if (cth==null)
        {
            headers.clear();
            headers = null;
            return;
        }
    
        mimeType    = cth.getValue();
        charset     = cth.getAttribute("charset");
        contentName = cth.getAttribute("name");

        if (loadMessage)
            loadMessage(parent,buffer,statusListener);
    }

    /**
     * This must only run after the constructor read valid headers, because mimeType and headers
     * are used without null checks.
     */
    void loadMessage(jiEML parent,jiFileRead buffer,jiStatusListener statusListener) throws Exception
    {
        MultipartHeader cth = headers.getHeader("Content-Type");
        // Rewind to the body start, since the constructor may have left the pointer elsewhere.
        buffer.seek(startIndex);

        jiEMLMessageData nestedMessage;

        if(mimeType.toLowerCase(Locale.ENGLISH).startsWith("multipart"))
        {
            String nestedBoundary   = cth.getAttribute("boundary");

            // the boundary may be null if this is a nested multipart header
            if (nestedBoundary!=null)
            {
                // Skip the preamble up to the first delimiter; the pointer is left on the first
                // child's header line.
                readToBoundary(nestedBoundary,buffer,statusListener);

                // just loaded multi-part headers.

                do
                {
                    if (jiLogManager.isTrace(TraceParameter.TRACE_FILTER))
                        jiLogManager.logText(parent.parentId,"Loading multi-part data.");
                        
                    // Each child reads its own headers, then its body up to the next
                    // nestedBoundary delimiter, and keeps the boundaryState it found. An invalid
                    // child never loads, so it is scanned to its delimiter below instead.
                    nestedMessage = new jiEMLMessageData(true,buffer,nestedBoundary,parent,statusListener,parentId);

                    if (containedMessageParts==null)
                        containedMessageParts = new Vector<jiEMLMessageData>();
                        
                    // if it is NOT valid, it won't be addded so all
                    // we have to do is read again if there
                    // are more boundaries.
                    if (nestedMessage.isValid())
                        containedMessageParts.addElement(nestedMessage);
                    else
                        nestedMessage.readToBoundary(nestedBoundary,buffer,statusListener);
                        
                    // another nested part to read ?
                }
                while (nestedMessage.boundaryState==2);
            }

        }
        // attachment
        else if ("message/rfc822".equalsIgnoreCase(mimeType))
        {
            // nested email.
            attachment  = true;
            
            // Read headers of nested email contained inside of this email.
            readHeaders(buffer);  
            
            // The nested email's headers were just added to this part's own headers, so Subject
            // comes from the merged set. For example, "Report" gives filename "Report.eml" and
            // contentName "Report".
            filename = headers.getHeaderValue("Subject");
            
            if (filename==null)
            {
                filename    = "email.eml";
                contentName = "attached email";
            }
            else
            {
                contentName = filename;
                filename += ".eml";
            }
        }
        else
        {
            // determine filename, content-name
            MultipartHeader cdh     = headers.getHeader("Content-Disposition");

            if (cdh!=null)
            {                
                attachment  = headers.isAttachment();
                filename    = cdh.getAttribute("filename");
            
                // Attempt to determine if the message part is an attachment or not.
                inline = cdh.isValue("inline")||(!attachment);
            }
            else
            {
                // Without Content-Disposition, a Content-ID alone marks the part as inline.
                if(headers.isHeaderPresent("Content-ID"))
                    inline = true;

                // try and get a filename
                filename = headers.getAttribute("Content-Type", "name");
            }
        }
        // last message part?
        readToBoundary(boundary,buffer,statusListener);
        
        // save some important headers
        description = headers.getHeaderValue("Content-Description");

        // set some flags.
        messageContent = (!attachment && (("text/html".equalsIgnoreCase(mimeType)||("text/plain".equalsIgnoreCase(mimeType)))));
        
        // Either Content-ID or Content-Location marks the part as related.
        if (headers.getHeader("Content-ID")==null)
            messageRelated = (headers.getHeader("Content-Location")!=null);
        else
            messageRelated = true;

        // attachment test.

        if (!messageContent||!messageRelated)
        {
            // A filename makes the part an attachment unless it is both text body content and
            // related; messageContent was fixed above and does not change here.
            if (filename!=null)
                attachment = true;
        }

        // Every loaded part is registered here, multipart containers included, with endIndex
        // already set by the readToBoundary call above.
        parent.addMessagePart(this);

        if (jiLogManager.isTrace(TraceParameter.TRACE_FILTER))
            jiLogManager.logText(parent.parentId,"Message data loaded: "+filename);

        // Progress is reported as a whole percent of the file, e.g. endIndex 500 in a 2000-byte
        // file reports "25".
        statusChanged(statusListener,new jiStatusEvent(this,jiStatusEvent.PROGRESS,String.valueOf((int)(((double)endIndex/(double)buffer.length())*100.0d))));
    }

    // packages members
    public MultipartHeaders getHeaders()
    {
        return headers;
    }

    protected boolean isMessageRelated()
    {
        return messageRelated;
    }

    /**
     * Scans forward for a line starting with "--" plus the boundary, sets boundaryState and
     * endIndex, and leaves the pointer on the line after the delimiter. A null boundary sets
     * endIndex to the file length and leaves the pointer where it is.
     */
    private void readToBoundary(String boundary,jiFileRead buffer,jiStatusListener statusListener) throws Exception
    {
        long streamPointer;
        boundaryState   = 0;
        if (boundary!=null)
        {
            // define boundary read buffer
            byte[] boundaryBytes    = boundary.getBytes();
            byte[] readBuffer       = new byte[2048];
            int read,count          = -1;
            int dashes              = 0;
            // streamPointer is always the file offset of readBuffer[0], so streamPointer+i stays
            // an absolute position even when a delimiter spans two reads.
            streamPointer=buffer.getFilePointer();

            while ((read=buffer.read(readBuffer))!=-1)
            {
                for (int i=0; i<read; )
                {
                    if (boundaryState!=0)
                    {
                        // endIndex is the offset of the delimiter's first '-'. Example: chunk at
                        // 1000, "--" at i 100-101 and a 10-byte boundary. State 2 stops at i=112,
                        // giving 1000+112-10-2=1100. State 1 has also consumed the trailing "--",
                        // so i=114 and 1000+114-10-4 is also 1100.
                        if (boundaryState==2)
                            endIndex = streamPointer+i-boundaryBytes.length-2;
                        else
                            endIndex = streamPointer+i-boundaryBytes.length-4;
                        // Set the buffer pointer after the
                        // next ascii LF char
                        while (((i<read)&&(readBuffer[i++]!=10)));

                        // Read re-position the buffer
                        // unless, this is the last pass
                        if (endIndex+1<buffer.length())
                        {
                            // Leave the pointer on the line after the delimiter so the next part
                            // reads its headers from there. At the end of the file the pointer is
                            // not moved back.
                            buffer.seek(streamPointer+i);
                        }
                        return;
                    }
                    else if (count!=-1)
                    {
                        if (count==boundaryBytes.length)
                        {
                            // Two dashes straight after the boundary make it the closing
                            // delimiter.
                            if (readBuffer[i]=='-')
                            {
                                if (++dashes==2)
                                {
                                    count=0;
                                    boundaryState=1;
                                }
                                i++;
                                continue;
                            }
                            else
                            {
                                // reset the boundary match count to 0
                                count=0;
                                // Set the boundary state to 'Current Boundary'
                                boundaryState=2;
                                // The byte is not consumed here; the next pass sees boundaryState
                                // set and finishes.
                                continue;
                            }
                        } // count==boundaryBytes.length
                        else
                        {
                            dashes=0;
                            while ((count<boundaryBytes.length)&&(i<read))
                            {
                                if (boundaryBytes[count]!=readBuffer[i])
                                {
                                    // On a mismatch i stays on that byte, and the next pass
                                    // rescans it with no match in progress.
                                    count = -1;
                                    break;
                                }
                                else
                                {
                                    count++;
                                    i++;
                                }
                            }
                        } // boundary if test
                    }
                    else // no boundary match in progress
                    {

                        // check 2 '-' chars
                        if (readBuffer[i]=='-')
                        {
                            // increment dash count and keep going
                            dashes++;
                            // Two dashes in a row start a boundary match; any other byte at this
                            // point skips the rest of the line.
                            i++;

                            // next - we found both opening dashes
                            if (dashes==2)
                                // proceed and check for boundary string
                                count=0;
                            else
                                continue;
                        }
                        else // dash not present, reset and exit loop
                        {
                            // move to a new line.
                            while (((i<read)&&(readBuffer[i++]!=10)));

                            dashes=0;
                            continue;
                        }
                    }

                } // for - next byte

                streamPointer=buffer.getFilePointer();
                // Progress is also reported after each 2048-byte read, as a percent of the file
                // length.
                statusChanged(statusListener,new jiStatusEvent(this,jiStatusEvent.PROGRESS,String.valueOf((int)(((double)streamPointer/(double)buffer.length())*100.0d))));
            } // boundary read

            // if the closing boundary was found at the end of the data then the end index is the
            // total buffer size less the boundary delimiter string.
            if ((boundaryState==1)&&(read==-1))
                endIndex = buffer.length()-boundaryBytes.length-8L;
        }
        else
            endIndex = buffer.length();


    }

    void setFilename(String value)
    {
        filename=value;
    }

    // return extracted filename.
    String getFilename()
    {
        return filename;
    }

    String getContentName()
    {
        return contentName;
    }

    // tests strictly for the passed mime type.
    boolean isMimeType(String expectedMimeType)
    {
        // This is an exact, case-sensitive match against the Content-Type value as read, and a
        // null argument throws.
        return expectedMimeType.equals(mimeType);
    }

    // basic validation test.
    // passed a content-header validator object will perform
    // validation rules.
    boolean isValid(HeaderValidator validator)
    {
        boolean result = false;

        // Without a validator, valid just means the header block parsed and had a Content-Type. A
        // validator is passed headers even when they are null.
        if (validator==null)
        {
            // check if the headers are present (must be to validate anyway)
            result=headers!=null;
        }
        // call the validator test
        else
            result = validator.validate(headers);

        return result;
    }

    boolean isValid()
    {
        return isValid(null);
    }

    boolean isHeaderPresent(String headerName)
    {
        if (headers==null)
            return false;
        else
            return headers.isHeaderPresent(headerName);
    }

    boolean isContentTransferEncoding(String expectedTransferEncoding)
    {
        // The match is case-insensitive and false when the header is absent. The argument must not
        // be null, and headers must be set.
        return expectedTransferEncoding.equalsIgnoreCase(headers.getHeaderValue("Content-Transfer-Encoding"));
    }

    boolean isAttachment()
    {
        return attachment;
    }

    boolean isNoBoundaryPresent()
    {
        // True for the top-level part, which is built without a boundary.
        return boundary==null;
    }

    boolean isMessageContent()
    {
        return messageContent;
    }

    String getHeader(String headerName)
    {
        if (headers==null)
            return null;
        else
            return headers.getHeaderValue(headerName);
    }

    String getCharset()
    {
        return charset;
    }

    void setCharset(String value)
    {
        charset = value;
    }

    long getStartIndex()
    {
        return startIndex;
    }

    long getEndIndex()
    {
        return endIndex;
    }

    // public members
    public String toString()
    {
        // Yields only the class name.
        StringBuffer buffer = new StringBuffer(this.getClass().getName());

        buffer = new StringBuffer(buffer.toString());

        return buffer.toString();
    }

    /**
    *Removes any tabs or spaces directly following
    *the first occurrence of the word
    */
    private String removeTabAndSpaceAfterWord(String source,String word)
    {
      // Only the first occurrence is changed, e.g. "boundary= \tabc" with word "boundary=" gives
      // "boundary=abc".
      if (jiUtil.isEmpty(word)||jiUtil.isEmpty(source))
        return source;

      String newSource = source;
      int index = newSource.indexOf(word);
      if (index!=-1)
      {
        int i = index+word.length();
        String subLeft = newSource.substring(0,i);
        while(i<newSource.length())
        {
          // Only space and tab are skipped; any other character ends the skip.
          String tempString = newSource.substring(i,i+1);
          if (tempString.equalsIgnoreCase(" ")||tempString.equalsIgnoreCase("\t"))
          {
              i++;
              continue;
          }
          else
            break;
        }
        return subLeft+newSource.substring(i);
      }
      return newSource;
    }

    // private method(s).
    private boolean readHeaders(jiFileRead buffer) throws Exception
    {
        boolean result      = true;
        // Line length limit passed to readLineASCII, capped at the file length for short files;
        // an empty file keeps the full limit, as a limit of 0 reads nothing and never meets the end.
        int     maxBuffer   = 8000;
        // Starting from "" rather than null sends the first real line through the else branch,
        // which parses nothing for the empty string and then stores the line.
        String linetoParse        = "";
        String readLine;
        boolean firstLine   = true;

        if (buffer.length()<maxBuffer && buffer.length()>0)
            maxBuffer = (int)buffer.length();

        // An invalid header sets result false and stops reading, and the constructor then treats
        // the whole part as invalid.
        while (((readLine=buffer.readLineASCII(maxBuffer))!=null)&&result)
        {
            // A line starting with space or tab folds into the previous header with one space;
            // folded lines before any header are dropped.
            if ((readLine.startsWith(" ")||(readLine.startsWith("\t"))))
            {
                if (!firstLine)
                {
                    // append the 'first line' with the extra data in the read buffer
                    linetoParse+=(" "+readLine.trim());
                    //if boundary is present as part of the next line
                    if (linetoParse.contains(BOUNDARY_MARKER))
                      linetoParse = removeTabAndSpaceAfterWord(linetoParse,BOUNDARY_MARKER);
                }
                readLine = null;
            }
            else if ("".equals(readLine))
            {
                // The blank line after the headers ends the block; blank lines before any header
                // are skipped.
                if (!firstLine)
                    break;
                else
                    readLine = null;

            } // blank
            else if (linetoParse==null)
            {
                linetoParse = readLine;
                readLine=null;
            } // header

            else
            {
                // next header found.
                // linetoParse will now be populated with the first header line, and also
                // possibly any trailing whitespace lines
                String toParse = linetoParse.trim();

                // no header
                if (toParse.length()>0)
                    result = parseHeader(toParse);

                linetoParse=null;
            } // new header

            if (readLine!=null)
            {
                linetoParse = readLine;
                firstLine   = false;
            }
        }

        // process the last header.
        if ((linetoParse!=null)&&result)
        {
            // This parses the header still pending when the loop ended, whether it stopped at the
            // blank line or at the end of the file.
            String toParse = linetoParse.trim();

            result = parseHeader(toParse);
        }

        return result;
    }

    private boolean parseHeader(String headerData)
    {
        boolean result = false;
        // create the header without crashing
        jiContentHeaderImpl header = new jiContentHeaderImpl(headerData, new jiLogManagerProxy(parentId));

        // Custom headers count as valid but are only logged, never stored, so lookups never find
        // them.
        if (header.isValid())
        {
            // valid header, extract the type,value pair
            result = true;

            if (header.isCustom())
            {
                if (jiLogManager.isTrace(TraceParameter.TRACE_FILTER)) 
                    jiLogManager.logText(parentId,"Custom Header: "+headerData);    
            }
            else
                headers.addHeader(header);
        }
        else
        {
            if (jiLogManager.isTrace(TraceParameter.TRACE_FILTER)) 
                jiLogManager.logText(parentId,"Invalid Header: "+headerData);      
        }

        return result;
    }

    public String getContentId()
    {
        String contentId = null;

        // Requires headers to be non-null, i.e. a valid part.
        if (headers.isHeaderPresent("Content-ID"))
        {
            contentId = headers.getHeaderValue("Content-ID");

            // The first and last characters are dropped, e.g. "<img1@site>" becomes "img1@site",
            // and the bare id is added back as the Content-ID header.
            if (contentId.startsWith("<"))
            {
                // strip off leading and trailing '<' & '>'
                contentId = contentId.substring(1, contentId.length() - 1);
                // and update header so that background anchors work
                headers.addHeader(new jiContentHeaderImpl("Content-ID", contentId));
            }
        }
        else if (headers.isHeaderPresent("Content-Location"))
            contentId = headers.getHeaderValue("Content-Location");

        return contentId;
    }
    
    public String getContentTransferEncoding()
    {
        return headers.getHeaderValue("Content-Transfer-Encoding");
    }

    // packages private method(s).
    private void statusChanged(jiStatusListener listener, jiStatusEvent event)
    {
        if (listener==null)
            return;

        listener.statusChanged(event);
    }

    // Returns 'true' if the data is inline.
    public boolean getInline()
    {
        return inline;
    }    
}
