/*
 * Converts bytes to and from quoted-printable form by wrapping a target OutputStream. The static
 * factories build a jiQuotedPrintableOutputStream whose writes go to one codec: an encoder, a
 * decoder, or a Q decoder for header text. Each codec writes its output straight to the target
 * stream, and while the inherited suspended flag is set, bytes pass to the target unchanged.
 * encodeString, encodeStringLiternalCRLF and decodeString run a UTF-8 string through such a stream
 * into a byte array and read the result back as UTF-8.
 */
package ji.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class jiQuotedPrintable {

	private final static boolean DEBUG = false;
	
    private static final byte NL = '\n';
	private static final byte CR = (byte)'\r';
	private static final byte EQ = '=';
	private static final byte SP = ' ';
	
	public static final int ENCODE = 1;
	public static final int DECODE = 0;
    
    
    /***
     * The following methods are placed here for convenience
     */
    
    public static jiQuotedPrintableOutputStream 
    getQDecodeOutputStream(OutputStream out,  String charset) {
      // The last argument turns on header mode, so decoding goes through a QDecoder; no line
      // length applies when decoding.
      return 
      new jiQuotedPrintableOutputStream(out, charset, false, -1, true);
    }
    
    public static jiQuotedPrintableOutputStream 
    getDecodeOutputStream(OutputStream out, boolean htmlEncode) {
      return 
      new jiQuotedPrintableOutputStream(out, null, false, -1, false, htmlEncode);
    }
    
     public static jiQuotedPrintableOutputStream 
    getDecodeOutputStream(OutputStream out, boolean htmlEncode, String charset) {
      return 
      new jiQuotedPrintableOutputStream(out, charset, false, -1, false, htmlEncode);
    }
    
    public static jiQuotedPrintableOutputStream 
    getDecodeOutputStream(OutputStream out, String charset) {
      return 
      getFilteredOutputStream(out, charset, false, -1);
    }
    
    
    /**
     * A maxLineLength of -1 turns off soft line breaks; any other value caps each encoded line,
     * the trailing '=' of a soft break included.
     */
    public static jiQuotedPrintableOutputStream 
    getEncodeOutputStream(OutputStream out, int maxLineLength) {
      return 
      getFilteredOutputStream(out, null, true, maxLineLength);
    }
    
    
    private static jiQuotedPrintableOutputStream 
    getFilteredOutputStream(OutputStream out, String charset, boolean encode, int maxLineLength) {
       
      return
            new jiQuotedPrintableOutputStream(out, charset, encode, maxLineLength, false);
            
    }
    
    
    /**
     * The encoder writes to bs as each byte arrives, so the result is read without a flush. With
     * no line limit no soft breaks appear, but each LF still becomes CRLF and every CR is dropped,
     * so "a\r\nb" comes out as "a", CRLF, "b".
     */
    public static final String encodeString(String str) throws IOException {
        
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        OutputStream out = getEncodeOutputStream(bs, -1);
        
        out.write(str.getBytes("utf-8"));
        
        byte[] bytes = bs.toByteArray();
        
        return new String(bytes, "utf-8");
    }
    
    
    
    public static final String encodeStringLiternalCRLF(String str) throws IOException {

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        jiQuotedPrintableOutputStream out = getEncodeOutputStream(bs, -1);
        
        // With literal CRLF kept, CR and LF are written as =0D and =0A instead of becoming line
        // breaks.
        out.setKeepLiteralCRLF(true);
        
        out.write(str.getBytes("utf-8"));
        
        byte[] bytes = bs.toByteArray();
        
        return new String(bytes, "utf-8");
    }
    
    

    /**
     * Plain bytes pass through, and each =XX pair goes to the hex decoder with the UTF-8 charset
     * before the collected bytes are read back as UTF-8.
     */
    public static final String decodeString(String str) throws IOException {
        
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        
        OutputStream out = getDecodeOutputStream(bs, "utf-8");
        
        out.write(str.getBytes("utf-8"));
        
        byte[] bytes = bs.toByteArray();
        
        return new String(bytes, "utf-8");
    }
    
    

    private static class jiQuotedPrintableOutputStream
     extends
       jiSuspendableFilterOutputStream        
    {
       /**
        * Chooses the branch in write; decoder holds whichever codec was built, the encoder
        * included.
        */
       private boolean encode;
       private QuotedPrintableCodec decoder;
       private boolean keepLiteralCRLF = false;

       jiQuotedPrintableOutputStream(OutputStream stream,
                                String charset,
                                boolean aEncode,
                                int eoln,
                                boolean msgHeaderMode) {

           this(stream, charset, aEncode, eoln, msgHeaderMode, false);

       }

       /**
        * Encoding in header mode is rejected with IllegalArgumentException. Otherwise aEncode
        * picks the encoder, and for decoding msgHeaderMode picks QDecoder over
        * QuotedPrintableDecoder; eoln reaches only the encoder, and charset is handed only to the
        * decoders.
        */
       jiQuotedPrintableOutputStream(OutputStream stream,
                                String charset,
                                boolean aEncode,
                                int eoln,
                                boolean msgHeaderMode,
                                boolean htmlEncode) {
         super(stream);

         encode = aEncode;

         if (encode) {
           if (msgHeaderMode) {
               throw new IllegalArgumentException("Q encoding encoder not yet supported");
           }else {
             decoder = new QuotedPrintableEncoder(stream, eoln);
           }
         }else {
           if (msgHeaderMode) {
             decoder = new QDecoder(stream,
              charset); // the encoding
           }else {
             decoder = new QuotedPrintableDecoder(stream,
                               htmlEncode,
                               charset);
           }
         }

         // Starts unsuspended so bytes are converted from the first write.
         suspended = false;
       }

       public void setKeepLiteralCRLF(boolean b) {
           keepLiteralCRLF = b;

       }

       /**
        * When suspended, the bytes skip the codec and go to the wrapped stream as they are.
        */
       public void write(byte[] buff, int offset, int length) throws IOException {
         if (suspended){
           out.write(buff,offset,length);
         }else{
           if (encode){
             decoder.stream(buff, offset, length);
           }else{
             decoder.stream(buff, offset, length);

           }
         }

       }

       public void write(byte[] buff) throws IOException {
         write(buff, 0, buff.length);
       }

       public void write(int ac) throws IOException {

         if (suspended){
           super.write(ac);
         }else{
           if (encode){
             decoder.add(ac);
           }else{
              decoder.add(ac);
           }
         }
       }




  /**
   * Encodes one byte at a time, tracking the length of the current output line for soft breaks and
   * the last byte written, so that a tab or space before a line break can be protected.
   */
  private class QuotedPrintableEncoder
  implements
    QuotedPrintableCodec{
    
    @Override
    public void add(int ac) throws IOException{
      write(ac);
    }
    
    public void write(int c) throws IOException {
      
      // Narrowing to a signed byte makes every byte from 0x80 up negative, so it fails the
      // printable ranges and is written as an octet.
      byte jia = toSignedByte(c);
      
      // Printable characters other than '=', tab and space are written
      // as they are; everything else is written as an =XX octet.

      if (((jia >= 0x21) && (jia <= 0x3C)) ||
                       ((jia >= 0x3E) && (jia <= 0x7E)) ||
                       (jia == 0x09)                     ||
                       (jia == 0x20))
        {
          // With a limit of 76, the check fires once 75 characters are on the line, so the '=' of
          // the soft break becomes the 76th.
          if ((maxLineLength != -1) &&
              (outputLineLength >= maxLineLength - 1)) { 
            writeSoftLineBreak();
          }
          writeCharacter(jia);
        }
        
        else {
          
          // Without keepLiteralCRLF, a CR is dropped here; the line break is written when the LF
          // arrives.
          if (jiQuotedPrintableOutputStream.this.keepLiteralCRLF
          
          || jia != CR) {
          
            if (!(jiQuotedPrintableOutputStream.this.keepLiteralCRLF) && jia == NL) {
              // A tab or space right before the break would end the line, so a soft break goes
              // first: "a \n" becomes "a =", CRLF, then CRLF.
              if (this.lastWrittenCharacter == '\t' ||
                  this.lastWrittenCharacter == SP) {
                writeSoftLineBreak();
              }
              writeCRLF();
            }else {
              switch (jia) { 
              
                default : {  
          
                  // An octet takes three columns, hence the limit minus 3.
                  if ((maxLineLength != -1) &&
                                  (outputLineLength >= maxLineLength - 3)) { 
                    writeSoftLineBreak();
                  }
                
                  writeCharacters(createOctet(jia));
                  break;
                }  
              }
            }
          
          }
        }
      
    }   
    
    public void stream(byte[] bare, int offset, int length) throws IOException {
        for ( int i=offset; i<offset+length; i++ ){
          write( toUnsignedInt(bare[i]) );
        }
    }
    
    
    /**
     * 0xE9 gives 233; high nibble 14 maps to 'E' and low nibble 9 to '9', giving the bytes "=E9".
     */
    public byte[] createOctet(byte jia) {
      
      int ixe = toUnsignedInt(jia);
      
      byte[] octet = new byte[3];   
    
      octet[0] = EQ; 
      octet[1] = (byte)HEXCHARACTERS[(ixe & 0xF0) >> 4];
      octet[2] = (byte)HEXCHARACTERS[ixe & 0x0F];
      
      return octet;
     }
    
    public final char[] HEXCHARACTERS = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    
    private int maxLineLength     = 76;

    private int outputLineLength = 0;
    
    private OutputStream outputStream;
    
    private int lastWrittenCharacter;
    
    
    /**
     * eoln replaces the default of 76, so the -1 passed by the factories disables the line limit.
     */
    QuotedPrintableEncoder(OutputStream aOutputStream, int eoln) {    
         
        outputStream = aOutputStream;
        maxLineLength = eoln;        
    }
    
    public byte toSignedByte(int unsignedInt) {
      return (byte)unsignedInt;
    }
    
    public int toUnsignedInt(byte signedByte) {
      // Maps -1 to 255 and -128 to 128, leaving 0 to 127 unchanged.
      return (signedByte >= 0) ? signedByte : signedByte+256;
    }
    
    private void writeCharacter(byte character) throws IOException{
      outputStream.write(toUnsignedInt(character));
      lastWrittenCharacter = character;
      ++this.outputLineLength;
    }
    
    private void writeCharacters(byte character[]) throws IOException{
      
      for (int i = 0; i < character.length; i++) {
        outputStream.write( toUnsignedInt(character[i]) );
      }
      
      // Only the last byte of an octet is recorded, a hex digit, so an octet never counts as
      // trailing whitespace.
      lastWrittenCharacter = character[character.length - 1];
      outputLineLength += character.length;
    }
    
    private void writeSoftLineBreak() throws IOException{
      outputStream.write(EQ);
      writeCRLF();
    }
    
    private void writeCRLF() throws IOException{
      outputStream.write(CR);
      outputStream.write(NL);
      outputLineLength = 0;
      lastWrittenCharacter = NL;
    }
    
  }
  
  
  
  /**
   * Holds back bytes whose meaning depends on what follows. Spaces are dropped if a CR with no
   * pending '=' ends the line. An '=' and the bytes after it may be a soft break or an =XX
   * sequence. eqIndex, crIndex and nlIndex give the buffer positions of the last '=', CR and LF,
   * or -1, and reset clears them and empties the buffer.
   */
  private class QuotedPrintableDecoder
  implements
    QuotedPrintableCodec{
    
    private final int bufferSize = 999;
    private byte[] buffer;
    private int bufferIndex;
    private byte[] seqBuffer;
    private OutputStream outputStream;
    private int eqIndex;
    private int nlIndex;
    private int crIndex;
    private int codeBytesReq;
    private int seqBufferIdx;
    jiHexCharacterDecoder hexDecoder;
    private boolean htmlEncode;

    
    QuotedPrintableDecoder(OutputStream aOutputStream,
                     boolean htmlEncode,
                     String fromCharset) {
      outputStream = aOutputStream;
      bufferIndex = 0;
      buffer = new byte[bufferSize];
      seqBuffer = new byte[4];
      reset();
      this.htmlEncode = htmlEncode;
      hexDecoder = new jiHexCharacterDecoder(this.htmlEncode);
      // the converter
      hexDecoder.setInputCharset(fromCharset);

    }


    public void stream(byte[] bare, int offset, int length) throws IOException {
        for ( int i=offset; i<offset+length; i++ ){
          decode( bare[i] );
        }
    }
    

    public void add(int b)
        throws IOException
    {
        decode((byte)b);
    }
    

    private void decode(byte b)
        throws IOException
    {
        // A full buffer is drained by bufferOverflow before this byte is stored.
        if (bufferIndex == buffer.length) {
          bufferOverflow();
        }
        switch(b) {
        // A later '=' moves eqIndex forward while earlier buffered bytes stay in place.
        case '=':
            eqIndex = bufferIndex;
            buffer[bufferIndex++] = b;
            break;
        case CR:
            if (eqIndex == -1){
              write(b);
              reset();
            }else{
              crIndex = bufferIndex;
              buffer[bufferIndex++] = b;
            }
            break;
        case NL:
            if (eqIndex == -1){
              write(b);
            }else{
              nlIndex = bufferIndex;
              buffer[bufferIndex++] = b;
              checkSoftLineFeed();
            }
            break;
        case SP:
            buffer[bufferIndex++] = b;
            break;
        default:
            // Control bytes other than CR, LF and tab are dropped without output.
            if (b >= 0 && b < SP && b != '\t') {
              // skip bad byte
            } else if (eqIndex == -1) {
              // With no '=' pending, the held spaces are real content, so they are written ahead
              // of this byte.
              flushBuffer();
              write(b);
            } else if (eqIndex != -1) {
                // A CR or LF after '=' that did not form a soft break means the buffered text is
                // literal. It is written out, and this byte starts a fresh buffer.
                if ( crIndex != -1 || nlIndex != -1 ) {
                  flushBuffer();
                }
                buffer[bufferIndex++] = b;
                // We expect to see eqIndex to be bufferIndex-3
                if ( eqIndex == bufferIndex-3 ) {
                  decodeSequence();
                }
            }else if (bufferIndex == bufferSize){
              reset();
            }else{
              throw new IllegalStateException("Decoding Error: " +
                "bufferIndex="  + bufferIndex + "; " +
                "ctIndex="      + nlIndex   + "; " +
                "lfIndex="      + crIndex   + "; " +
                "byte="         + b
              );
            }
        }// end switch
        
    }    // end decode


    
    private void flushBuffer() throws IOException{
      for ( int i=0; i<bufferIndex; i++ ){
        write(buffer[i]);
      }
      reset();
    }
    
    private void write(byte b)throws IOException{
      outputStream.write(b);
    }
    
    
    private void checkSoftLineFeed() throws IOException{
      // For "=" CR LF, the '=' is at 0 and CR at 1, so the break is dropped with nothing written.
      // "= " CR LF does not match and stays buffered.
      if ( (eqIndex != -1) &&
           ( crIndex == eqIndex+1 || nlIndex == eqIndex+1 )
      ){
        // Every byte before "=" is written before a soft break.
        for ( int i=0; i<eqIndex; i++ ){ outputStream.write( buffer[i] ); }
        reset();
      }
    }
   
    private void decodeSequence() throws IOException{
      if ( (eqIndex != -1) && (eqIndex <= bufferIndex-3) ){
        
        int i = 0;
        if ( eqIndex != -1 && eqIndex < bufferIndex ){
          while ( i < eqIndex ){
            outputStream.write( buffer[i++] );
          }
        }
        // The two bytes after '=' go to hexDecoder; whatever bytes it returns are written, and
        // nothing is written when it returns null.
        byte[] hex = new byte[]{buffer[eqIndex+1], buffer[eqIndex+2]};
        byte[] charBytes = hexDecoder.decode(hex);
        // now output the byte after decoding the hex
        if ( charBytes != null ){
          outputStream.write(charBytes);
        }
        reset();
      }else{
        throw new IllegalStateException("Invalid decode state: " + this);
      }
    }
    
    /**
     * Leading spaces of a full buffer are dropped, or the first byte is written if there are none.
     * The rest is fed back through decode so its '=' and line-break positions are found again; a
     * buffer holding only spaces is simply emptied.
     */
    private void bufferOverflow() throws IOException{
      int i = 0;
      while(i < buffer.length && buffer[i] == SP) i++;
      // With no leading space to drop, the first byte is written as it is so the buffer shrinks.
      if ( i == 0 ){ write(buffer[i++]); }
      if ( i < buffer.length ){
        byte[] skipped = new byte[buffer.length-i];
        System.arraycopy(buffer,i,skipped,0,skipped.length);
        reset();
        for ( int j=0; j<skipped.length; j++ ) {
          decode(skipped[j]);
        }
      }else{
        reset();
      }
    }
    
    private void reset(){
      bufferIndex = 0;
      eqIndex = -1;
      nlIndex = -1;
      crIndex = -1;
    }
    
    public String toString(){
      StringBuffer b = new StringBuffer(getClass().getName());
      b.append(": ");
      b.append("bufferIndex=").append(bufferIndex).append("; ");
      b.append("nlIndex=").append(nlIndex).append("; ");
      b.append("crIndex=").append(crIndex).append("; ");
      b.append("eqIndex=").append(eqIndex).append("; ");
      b.append("buffer=[");
      for ( int i=0; i<buffer.length; i++ ) {
        if ( i == 0 ){
          b.append(buffer[i]);
        }else{
          b.append(", ").append(buffer[i]);
        }
      }
      b.append("]");
      return b.toString();
    }
    
  }
  
  
  /**
   * Quoted Printable decoder for Q encoding,
   * where an underscore stands for a space.
   */

  private class QDecoder
  extends
    QuotedPrintableDecoder {
    
    private static final byte UNDERSCORE = '_';
      /**
       * Constructor for QDecoder
       */
      QDecoder(OutputStream aOutputStream,
                      String fromCharset) {

          super(aOutputStream,
                false,  // no html encode               
                null);

      }
     
      public void add(int b)
        throws IOException
      {
        // The mapping happens before the base decoder sees the byte, so '_' is held like any other
        // space.
        if (b == UNDERSCORE){
          b = SP;
        }
        super.add(b);
      }



      public void stream(byte[] bare, int offset, int length) throws IOException {
        for ( int i=offset; i<offset+length; i++ ){
          // The caller's array is changed in place, each underscore replaced by a space, before
          // the base decoder reads it.
          if (bare[i] == UNDERSCORE){
            bare[i] = SP;
          }
         
        }
        super.stream(bare, offset, length);
      }

    
  }

  
  
}
/**
 * Shared entry points of the encoder and decoders: stream handles a slice of an array, and add
 * handles a single byte given as an int.
 */
private interface QuotedPrintableCodec{
    public void stream(byte[] bare, int offset, int length) throws IOException;
    public void add(int b) throws IOException;
}
}
