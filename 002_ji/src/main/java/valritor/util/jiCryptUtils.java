/*
 * Decodes a framed binary format: a variable-length header, then a payload that may be
 * gzip-compressed, scrambled or both, with an optional byte-sum checksum. There are three entry
 * points. The static uncrypt methods push a byte array through UncryptOutputStream into a buffer,
 * UncryptInputStream decodes as it is read, and UncryptPipeOutputStream copies a source into a
 * target stream. Each one feeds bytes to CryptHeader.storeHeaderByte until it reports the header
 * complete, then stacks checksum, gunzip and descramble filters as the header says. Descrambling
 * holds the entire payload in memory before any output appears.
 */
package valritor.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import valritor.logging.jiLogManager;
import valritor.zip.jiZip;

/**
 * <p>Title:  jiCryptUtils </p>
 *
 * <p>Description: Utility functions for decrypting data and proper streaming
 * of the data. Decryption can be done through filtered input and output streams. </p>
 *
 */
public class jiCryptUtils {
  public static final boolean v1Crypted = false;
  /**
   * A compile-time switch that decides whether UncryptOutputStream keeps its source name and
   * whether close verifies the checksum.
   */
  private static final boolean zippedResourcesEnabled = true;
    /**
     * Lookup table used by CryptDelegate; it stays null until the first descramble builds it
     * through initCryptCodes.
     */
    private static byte[] cryptCodes = null;

  /**
   * Fills entry i with 255 - i, the bitwise complement of the byte: entry 0x00 holds 0xFF and
   * entry 0x0F holds 0xF0. The table is built in a local array and assigned to the field only once
   * it is full.
   */
  private static final void initCryptCodes() {
    if (cryptCodes == null) {
      byte[] xCryptCodes = new byte[256];
      for (int i = 0; i < 256; i++) {
        xCryptCodes[i] = (byte) (255 - i);
      }
      cryptCodes = xCryptCodes;
    }
  }

  /**
   * Adds the bytes from index i to the end as signed values; for example {1, -1, 5} from index 0
   * gives 5.
   */
  private static final int getChecksum(int i, byte abyte0[]) {
    int j = 0;
    for (int k = i; k < abyte0.length; k++) {
      j += abyte0[k];
    }
    return j;
  }
  
  /**
   * With flag true an IOException from jiZip is rethrown. Any other failure, or any failure with
   * flag false, is printed, and the input comes back unchanged, so a caller can receive
   * still-compressed bytes.
   */
  private static final byte[] unGzip(byte[] bytes, boolean flag) throws IOException {
    try {
      return jiZip.unGzip(bytes, null);
    } catch (Exception ex) {
      if (flag && ex instanceof IOException)
        throw (IOException)ex;
      ex.printStackTrace();
    }
    return bytes;
  }

  /**
   * Passes a null name, so the .jar/.zip rule in UncryptOutputStream cannot apply; with isLicense
   * true the header is parsed as fixed format 2 (scrambled), and its format byte is not read from
   * the data.
   */
  public static final byte[] uncryptLicense(byte bytes[], jiResponse jiResponse, String s) throws jiDataCorruptedException {
    return uncrypt(bytes, null, true, jiResponse, s);
  }

  /**
   * The name s is used as both source and destination name. A name ending in .jar or .zip forces
   * format 1 with no compression; otherwise the format is read from the header.
   */
  public static final byte[] uncrypt(byte bytes[], String s, jiResponse jiResponse, String s1) throws jiDataCorruptedException {
    return uncrypt(bytes, s, false, jiResponse, s1);
  }

  /**
   * Null or empty input sets "nodata" on the response and returns null rather than throwing. Any
   * IOException from the stream, including a corrupt header or a checksum mismatch, is logged
   * under s1 and turned into jiDataCorruptedException.
   */
  private static final byte[] uncrypt(byte abyte0[], String s, boolean isLicense, jiResponse jiResponse, String s1) throws jiDataCorruptedException {
    if (abyte0 == null || abyte0.length == 0) {
      if (jiResponse != null)
        jiResponse.strDataError = "nodata";
      return null;
    }
    // 0x19000 is only the starting capacity; both the buffer and the decoding filters grow as
    // needed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(0x19000);
    UncryptOutputStream uncryptOutStream = new UncryptOutputStream(baos, s, s, 0x19000, isLicense);
    try {
      uncryptOutStream.write(abyte0);
      // Close must come before toByteArray: the descramble and ungzip filters emit their output
      // only on close, and the checksum is compared there.
      uncryptOutStream.close();
    } catch (IOException ioexception) {
      jiLogManager.logText(s1, ioexception.getMessage());
      throw new jiDataCorruptedException();
    }
    // If the data ended before the header was complete, width and height are still -1.
    if (jiResponse != null) {
      jiResponse.cryptW = uncryptOutStream.getWidth();
      jiResponse.cryptH = uncryptOutStream.getHeight();
    }
    return baos.toByteArray();
  }

  /**
   * Filtered Input-Stream for decrypting data while it is read.
   *
   */
  public static class UncryptInputStream extends FilterInputStream {
    /**
     * Created lazily on the first read, not in the constructor.
     */
    private CryptHeader ch;
    private boolean headerProcessed;
    private int initialBufferSize;
    /**
     * When true, the header is parsed as format 2, so no format byte is taken from the data.
     */
    private boolean prestartedWithNotDualByteFormat;
    /**
     * Kept apart from this.in because this.in is replaced by outer wrappers, and isValidChecksum
     * needs the sum of the raw payload bytes.
     */
    private ChecksumInputStream parentCIS;

    public UncryptInputStream(InputStream instr, boolean preStartedWithNotDualByteFormat, int initialBufferSize) {
      super(instr);
      this.ch = null;
      this.headerProcessed = false;
      this.prestartedWithNotDualByteFormat = preStartedWithNotDualByteFormat;
      this.initialBufferSize = initialBufferSize;
    }

    /**
     * Every read first passes through processHeader, so header bytes are consumed and never
     * returned to the caller.
     */
    public int read() throws IOException {
      processHeader();

      return this.in.read();
    }

    /**
     * Reads single bytes until storeHeaderByte reports completion or the source ends. It then
     * wraps this.in with the checksum filter innermost, gunzip next and descramble outermost, so
     * payload bytes are summed raw, then unzipped, then descrambled. If the source ends first,
     * headerProcessed stays false and each later call tries again against the exhausted source.
     */
    private boolean processHeader() throws IOException {
      if (!this.headerProcessed) {
        if (this.ch == null) {
          int fileFormat = -1;
          if (this.prestartedWithNotDualByteFormat) {
            fileFormat = 2;
          }
          this.ch = new CryptHeader(fileFormat, -1);
        }
        int n = 0;
        while (!this.headerProcessed && n != -1) {
          n = this.in.read();
          if (n != -1) {
            this.headerProcessed = this.ch.storeHeaderByte(n);
          }
        }
        if (this.headerProcessed) {
          // A checksum filter is installed only for a positive header checksum; a header value of
          // 0 or -1 means no check.
          if (this.ch.checksum > 0) {
            this.parentCIS = new ChecksumInputStream(this.in);
            this.in = this.parentCIS;
          }
          if (this.ch.isGzippedData()) {
            this.in = new GZIPInputStream(this.in);
          }
          if (this.ch.isCryptedData()) {
            this.in = new CryptInputStream(this.in, this.initialBufferSize);
          }
        }
      }
      return this.headerProcessed;
    }

    public int read(byte b[], int off, int len) throws IOException {
      processHeader();

      return this.in.read(b, off, len);
    }

    /**
     * this.in is by now the outermost wrapper, so closing it closes the whole chain down to the
     * source.
     */
    public void close() throws IOException {
      super.close();
    }

    /**
     * May consume the header from the source. filesize is -1 unless it was parsed from data, which
     * happens only when the format was not preset; the method also returns -1 when the source
     * ended before the header did.
     */
    public int getSourceFileSize() throws IOException {
      if (processHeader()) {
        return this.ch.filesize;
      } else {
        return -1;
      }
    }
    /**
     * Returns true when the header had no checksum or no filter was installed. Otherwise it
     * compares only the bytes read so far, so it is meaningful only after the stream has been read
     * to the end.
     */
    public boolean isValidChecksum() {
      if (this.ch.checksum == -1 || this.parentCIS == null)
        return true;
      return this.ch.checksum == this.parentCIS.checksum;
    }
  }

  /**
   * Filtered Output-Stream for decrypting data while it is written.
   *
   */
  public static class UncryptOutputStream extends FilterOutputStream {
    /**
     * Used only in the corruption message; it stays null when zippedResourcesEnabled is false.
     */
    private String srcFile;
    private int initialCryptBufferSize;
    private CryptHeader ch = null;
    /**
     * Its extension decides whether the header format is preset (see write).
     */
    private String destFile;
    private boolean headerFinished = false;
    private ChecksumOutputStream parentCOS = null;
    /**
     * Presets format 2 (scrambled) unless the destination is a .jar or .zip.
     */
    private boolean presetEncrypted;

    public UncryptOutputStream(OutputStream out, String srcFile, String destFile, int initialCryptBufferSize, boolean presetEncrypted) {
      super(out);
      if (jiCryptUtils.zippedResourcesEnabled) {
        this.srcFile = srcFile;
      }
      this.destFile = destFile;
      this.initialCryptBufferSize = initialCryptBufferSize;
      this.presetEncrypted = presetEncrypted;
    }

    public UncryptOutputStream(OutputStream out, String s, String s1, int intialCryptBufferSize) {
      this(out, s, s1, intialCryptBufferSize, false);
    }

    /**
     * Uses no preset format and a 1024-byte starting buffer.
     */
    public UncryptOutputStream(OutputStream out, String s, String s1) {
      this(out, s, s1, 1024);
    }

    /**
     * FilterOutputStream routes array writes through this method one byte at a time, so every byte
     * arrives here. Header bytes are consumed and not forwarded. After the header, super.write
     * sends each byte into the wrapper chain built below.
     */
    public void write(int iByte) throws IOException {
      if (this.ch == null) {
        int fileFormatID = -1;
        int compressionID = -1;
        // Format 1 has no scramble bit and compression 2 has no gzip bit, so such payloads pass
        // only through the checksum.
        if (this.destFile != null && (this.destFile.endsWith(".jar") || this.destFile.endsWith(".zip"))) {
          compressionID = 2;
          fileFormatID = 1;
        } else if (this.presetEncrypted) {
          fileFormatID = 2;
        }
        this.ch = new CryptHeader(fileFormatID, compressionID);
      }
      if (!this.headerFinished) {
        if (this.ch.storeHeaderByte(iByte)) {
          this.headerFinished = true;
          // The chain is built inside out. Ungzip sits next to the target, descramble above it and
          // checksum outermost, so bytes are summed, then descrambled, then gunzipped.
          if (this.ch.isGzippedData())
            this.out = new UngzipRawDataOutputStream(this.out, this.initialCryptBufferSize);
          if (this.ch.isCryptedData())
            this.out = new CryptRawDataOutputStream(this.out, this.initialCryptBufferSize);
          // The wrapper is added for any checksum other than -1, including 0, but close verifies
          // only positive values.
          if (this.ch.checksum != -1) {
            this.parentCOS = new ChecksumOutputStream(this.out);
            this.out = this.parentCOS;
          }
        }
      } else {
        super.write(iByte);
      }
    }

    /**
     * super.close flushes and closes the chain, which is when the descrambled and gunzipped data
     * reaches the target. A mismatch then throws with a format tag: bit 4 gives #1, else bit 2
     * gives #2, else bit 1 gives #3, else #4. For example, format 6 gives #1.
     */
    public void close() throws IOException {
      super.close();
      
      if (jiCryptUtils.zippedResourcesEnabled && this.parentCOS != null && this.headerFinished && this.ch.checksum > 0) {
        int checksum = this.parentCOS.getChecksum();
        if (this.ch.checksum != checksum) {
          String workingFormat = "#4";
          if ((ch.fileFormat & 4) == 4) {
            workingFormat = "#1";
          } else if ((ch.fileFormat & 2) == 2) {
            workingFormat = "#2";
          } else if ((ch.fileFormat & 1) == 1) {
            workingFormat = "#3";
          }
          throw new IOException(this.srcFile +
                                " is corrupted (" + workingFormat + "/" + this.ch.checksum + "/" + checksum + ").");
        }
      }
    }

    /**
     * Returns -1 until the header is complete.
     */
    public final int getWidth() {
      return this.ch.imageWidth;
    }

    public final int getHeight() {
      return this.ch.imageHeight;
    }
  }

  /**
   * Inner class to detect and read header from encrypted data. It helps in identifying what algorithm
   * to use to deconstruct the data - eg. identifies type of encryption, if gzip was used and if zip-file.
   *
   */
  private static class CryptHeader {
    /**
     * Stays -1 until the big-endian length in bytes 0-3 is read. The header is complete once that
     * many bytes are stored. The layout is: 4 filetype, 5 compression, 6-9 width, 10-13 height,
     * 14-17 checksum, 18-21 encoding length, then the encoding from byte 22.
     */
    int headerLen = -1;
    byte filetype;
    byte compression;
    int imageWidth;
    int imageHeight;
    /**
     * Signed byte sum of the payload that follows the header; it is -1 when the header is 17 bytes
     * or shorter.
     */
    int checksum;
    int encodingSize;
    String encoding;
    int filesize;

    int crypted;
    boolean fileFormatSetInConstructor;
    /**
     * Bit flags: 1, 2 (scrambled) and 4 (first 18 bytes stored as swapped nine-byte halves); 0
     * marks the legacy format and -1 means not yet known.
     */
    int fileFormat = -1;
    int currentPosInField = 0;
    /**
     * Four-byte scratch buffer reused by every getInt call.
     */
    byte[] currentFieldInt;
    int currentPosInHeader;
    /**
     * Allocated at minHeaderSize on the first byte, then resized to exactly headerLen.
     */
    byte[] headerData;
    /**
     * Makes sure the nine-byte swap runs only once.
     */
    boolean reverseTestCompleted;

    /**
     * Starting buffer size; when the format is read from data, the encoding must fit in it (see
     * the check on encodingSize).
     */
    final static int minHeaderSize = 0x40;

    int cryptFileFormatPos;

    byte[] currentFieldStr;
    int currentPosInStrBytes;

    /**
     * A value of -1 passed to the constructor means the value is read from the header bytes.
     */
    public static final int FILEFORMAT_RETRIEVEFROMFILE = -1;
    public static final int FILEFORMAT_UNKNOWN_V1FORMAT = 0;
    public static final int FILEFORMAT_V2FORMAT = 1;
    public static final int FILEFORMAT_CRYPTED = 2;
    public static final int FILEFORMAT_NINEBYTE_REVERSED = 4;

    public static final byte COMPRESSION_RETRIEVEFROMFILE = -1;
    public static final byte COMPRESSION_UNKNOWN_V1FORMAT = 0;
    public static final byte COMPRESSION_GZIPPED = 1;
    public static final byte COMPRESSION_NONE = 2;

    /**
     * A preset compression later takes precedence over header byte 5.
     */
    public CryptHeader(int fileFormatID, int compressionID) {
      this.filetype = (byte) 127;
      this.compression = (byte) -1;
      this.imageWidth = -1;
      this.imageHeight = -1;
      this.checksum = -1;
      this.encodingSize = -1;
      this.encoding = null;
      this.filesize = -1;
      this.crypted = -1;
      this.fileFormatSetInConstructor = false;

      this.currentFieldInt = new byte[4];

      this.currentPosInStrBytes = 0;
      this.reverseTestCompleted = false;

      this.cryptFileFormatPos = -1;

      this.currentFieldStr = null;
      this.currentPosInHeader = 0;

      if (fileFormatID != FILEFORMAT_RETRIEVEFROMFILE) {
        this.fileFormat = fileFormatID;
        this.fileFormatSetInConstructor = true;
      }
      if (compressionID != COMPRESSION_RETRIEVEFROMFILE) {
        this.compression = (byte) compressionID;
      }
    }

    public int getFileSize() {
      return this.filesize;
    }

    /**
     * Tests bit 2; format 6 gives true and format 4 gives false. A format still at -1 has all bits
     * set and also tests true.
     */
    public boolean isCryptedData() {
      return (this.fileFormat & FILEFORMAT_CRYPTED) == FILEFORMAT_CRYPTED;
    }

    /**
     * Tests bit 1 of compression, so 1 means gzipped and 2 does not; the legacy format 0 with
     * compression 0 also counts as gzipped.
     */
    public boolean isGzippedData() {
      return (this.compression & COMPRESSION_GZIPPED) == COMPRESSION_GZIPPED || (this.fileFormat == FILEFORMAT_UNKNOWN_V1FORMAT && this.compression ==
              COMPRESSION_UNKNOWN_V1FORMAT);
    }

    /**
     * Stores one byte and returns true exactly on the byte that completes the header. The length
     * can be handled only after the format is known, because reversed formats keep their length
     * field out of place until the swap.
     */
    boolean storeHeaderByte(int iByte) throws IOException {
      boolean completedHeader = false;

      if (this.headerData == null) {
        this.headerData = new byte[this.minHeaderSize];
      }
      this.headerData[this.currentPosInHeader] = (byte) iByte;

      if (this.fileFormat != -1) {
        boolean processLenField = false;
        // For reversed formats the length is read only after the swap and is then re-read on each
        // later byte.
        if (this.fileFormat == FILEFORMAT_UNKNOWN_V1FORMAT ||
            (this.fileFormat & FILEFORMAT_NINEBYTE_REVERSED) == FILEFORMAT_NINEBYTE_REVERSED) {
          // reversed headers can only be read after the first 18 bytes were swapped back
          if (isReversedHeader() && this.reverseTestCompleted) {
            processLenField = true;
          }
        } else {
          // For other formats the length is read once, when the fourth byte (index 3) arrives.
          if (this.headerLen == -1 && this.currentPosInHeader >= 3) {
            processLenField = true;
          }
        }
        if (processLenField) {
          this.headerLen = getInt(this.headerData, 0);
          // The header is rejected if its stated length is shorter than the bytes already stored
          // or shorter than 6.
          if (this.headerLen <= this.currentPosInHeader || this.headerLen < 6) {
            throw new IOException("Corrupt header");
          }
          // Resizes while keeping the stored bytes; for example, a length of 40 trims the 64-byte
          // buffer and a length of 100 enlarges it.
          if (this.headerLen != this.headerData.length) {
            int currentLength = Math.min(this.headerLen, this.headerData.length);
            byte[] newData = this.headerData;
            this.headerData = new byte[this.headerLen];
            System.arraycopy(newData, 0, this.headerData, 0, currentLength);
          }
        }
      }

      // Used only when the format comes from the data. It parses the encoding, the file size and
      // the format byte from index 21 on, one byte at a time.
      if (!this.fileFormatSetInConstructor &&
          (this.fileFormat == -1 && this.currentPosInHeader > 20)) {
        if (this.currentPosInHeader == 21) {
          // With the 64-byte buffer the encoding can be at most 64 - 27 = 37 bytes.
          this.encodingSize = getInt(this.headerData, 18);
          if (this.encodingSize > this.headerData.length - 27) {
            throw new IOException("Corrupt header");
          }
        } else if (this.encodingSize > 0 && this.encoding == null) {
          if (this.currentFieldStr == null) {
            this.currentFieldStr = new byte[this.encodingSize];
          }
          this.currentFieldStr[this.currentPosInStrBytes++] = (byte) iByte;
          if (this.currentPosInStrBytes == this.encodingSize) {
            this.encoding = new String(this.currentFieldStr);
            this.currentFieldStr = null;
          }
        } else if (this.encodingSize > -1 &&
                   this.currentPosInHeader == 25 + this.encodingSize) {
          this.filesize = getInt(this.headerData, 22 + this.encodingSize);

        } else if (this.encodingSize > -1 &&
                   this.currentPosInHeader == 26 + this.encodingSize &&
                   this.fileFormat == -1) {
          this.fileFormat = this.headerData[26 + this.encodingSize];
        }
      }
      // Runs from the 19th stored byte on, once the format is known to be reversed, restoring
      // bytes 0-17 to natural order before any of them are interpreted.
      if (this.currentPosInHeader > 17 && isReversedHeader() && !this.reverseTestCompleted) {
        reverseBytes(this.headerData);
        this.reverseTestCompleted = true;
      }
      this.currentPosInHeader++;

      if (this.headerLen > 0 && this.currentPosInHeader == this.headerData.length) {
        this.filetype = this.headerData[4];
        // A compression preset in the constructor takes precedence over header byte 5.
        if (this.compression == -1) {
          this.compression = this.headerData[5];
        }
        this.imageWidth = getInt(this.headerData, 6);
        this.imageHeight = getInt(this.headerData, 10);
        if (this.headerLen > 17) {
          this.checksum = getInt(this.headerData, 14);
          // The encoding is read here only if it was not already parsed byte by byte; it must fit
          // in headerLen - 22 bytes.
          if (this.encodingSize == -1) {
            this.encodingSize = getInt(this.headerData, 18);
            if (this.encodingSize > this.headerData.length - 22) {
              throw new IOException("Corrupt header");
            }
            if (this.encodingSize > 0) {
              this.currentFieldStr = new byte[this.encodingSize];
              for (int i = 0; i < this.encodingSize; i++) {
                this.currentFieldStr[i] = this.headerData[22 + i];
              }
              this.encoding = new String(this.currentFieldStr);
              this.currentFieldStr = null;
            }
          }
        }
        completedHeader = true;
      }
      return completedHeader;
    }

    private boolean isReversedHeader() {
      return (this.fileFormat != -1 &&
              (this.fileFormat == FILEFORMAT_UNKNOWN_V1FORMAT ||
               (this.fileFormat & FILEFORMAT_NINEBYTE_REVERSED) ==
               FILEFORMAT_NINEBYTE_REVERSED));
    }

    // swaps the first two nine-byte segments
    private void reverseBytes(byte[] data) {
      // Needs at least 18 bytes: a header ABCDEFGHI JKLMNOPQR becomes JKLMNOPQR ABCDEFGHI.
      int segment = 9;
      byte[] x = new byte[segment];
      byte[] y = new byte[segment];
      System.arraycopy(data, 0, x, 0, segment);
      System.arraycopy(data, segment, y, 0, segment);
      System.arraycopy(y, 0, data, 0, segment);
      System.arraycopy(x, 0, data, segment, segment);
    }

    /**
     * Returns -1 when fewer than 4 bytes remain from startPos, the same value a stored -1 would
     * give.
     */
    private int getInt(byte[] array, int startPos) {
      if (array.length >= startPos + 4) {
        this.currentFieldInt[0] = array[startPos];
        this.currentFieldInt[1] = array[startPos + 1];
        this.currentFieldInt[2] = array[startPos + 2];
        this.currentFieldInt[3] = array[startPos + 3];
        return getInt(this.currentFieldInt);
      } else {
        return -1;
      }
    }

    /**
     * Big-endian; for example {0, 0, 1, 2} gives 258.
     */
    private static final int getInt(byte[] array) {
      return ( (array[0] & 0xff) << 24) +
          ( (array[1] & 0xff) << 16) +
          ( (array[2] & 0xff) << 8) + (array[3] & 0xff);
    }

    private static final int getChecksum(int i, byte abyte0[]) {
      int j = 0;
      for (int k = i; k < abyte0.length; k++) {
        j += abyte0[k];
      }
      return j;
    }
  }

  /**
   * Decryption of encrypted data.
   *
   */
  private static class CryptInputStream extends FilterInputStream {
    private CryptDelegate del;
    private byte[] uncrypted;
    private int currentPos;
    private byte[] readingBuffer;

    protected CryptInputStream(InputStream in, int intialCryptBufferSize) {
      super(in);
      this.del = new CryptDelegate(intialCryptBufferSize);
      this.uncrypted = null;
      this.currentPos = 0;
      this.readingBuffer = new byte[intialCryptBufferSize];
    }

    /**
     * The argument checks come first, so len 0 returns 0 without touching the source. The first
     * real call drains the entire source into the delegate and descrambles it in one pass. Later
     * calls serve slices from that array and return -1 once it is used up.
     */
    public int read(byte[] buffer, int off, int len) throws IOException {
      if (buffer == null) {
        throw new NullPointerException();
      } else if (len < 0 || off < 0 || off + len > buffer.length) {
        throw new ArrayIndexOutOfBoundsException();

      } else if (len == 0) {
        return 0;
      }
      if (this.uncrypted == null) {
        int read;
        while ( (read = in.read(this.readingBuffer)) != -1) {
          this.del.write(this.readingBuffer, 0, read);
        }
        this.uncrypted = this.del.getUncryptedData();
      }
      if (this.currentPos >= this.uncrypted.length) {
        return -1;
      }

      int dataLen = len;
      if (this.uncrypted.length - this.currentPos < len) {
        dataLen = this.uncrypted.length - this.currentPos;
      }
      System.arraycopy(this.uncrypted, this.currentPos, buffer, off, dataLen);
      this.currentPos += dataLen;
      return dataLen;
    }

    /**
     * Drains the source byte by byte on first use, like the array read; & 0xff keeps the result in
     * the range 0-255.
     */
    public int read() throws IOException {
      if (this.uncrypted == null) {
        int read;
        while ( (read = in.read()) != -1) {
          this.del.write(read);
        }
        this.uncrypted = this.del.getUncryptedData();
      }
      if (this.currentPos >= this.uncrypted.length) {
        return -1;
      }
      return this.uncrypted[this.currentPos++] & 0xff;
    }
  }

  /**
   * Decryption of data written to it; the decrypted data is passed on when closed.
   *
   */
  private static class CryptRawDataOutputStream extends FilterOutputStream {
    /**
     * Collects everything written; nothing reaches out before close.
     */
    private CryptDelegate del;

    public CryptRawDataOutputStream(OutputStream outstr, int intialCryptBufferSize) {
      super(outstr);
      this.del = new CryptDelegate(intialCryptBufferSize);
    }

    public void write(int b) throws IOException {
      this.del.write(b);
    }

    public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException {
      this.del.write(b, 0, len);
    }

    /**
     * Descrambles the collected bytes, writes them in one call, then super.close flushes and
     * closes out.
     */
    public void close() throws IOException {
      byte[] uncrypted = this.del.getUncryptedData();
      out.write(uncrypted);
      super.close();
    }
  }

  /**
   * Filtered outputstream for ungzipping of data; the data is passed on when closed.
   *
   */
  private static class UngzipRawDataOutputStream extends FilterOutputStream {
    /**
     * Holds the still-compressed bytes until close.
     */
    ByteArrayOutputStream baos;
    public UngzipRawDataOutputStream(OutputStream outstr, int intialCryptBufferSize) {
      super(outstr);
      this.baos = new ByteArrayOutputStream(intialCryptBufferSize);
    }

    public void write(int b) throws IOException {
      this.baos.write(b);
    }

    public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
    }

    public void write(byte b[], int off, int len) throws IOException {
      this.baos.write(b, 0, len);
    }

    public void close() throws IOException {
      // With flag true an IOException is propagated; any other failure passes the compressed bytes
      // through unchanged.
      byte[] uncrypted = jiCryptUtils.unGzip(this.baos.toByteArray(), true);
      out.write(uncrypted);
      super.close();
    }
  }

  /**
   * Class for collecting and decrypting encrypted data.
   *
   */
  private static class CryptDelegate {
    private ByteArrayOutputStream baos;
    CryptDelegate(int intialCryptBufferSize) {
      this.baos = new ByteArrayOutputStream(intialCryptBufferSize);
    }

    private final void write(int b) {
      this.baos.write(b);
    }
    private final void write(byte b[], int off, int len) {
      this.baos.write(b, off, len);
    }
    private final byte[] getUncryptedData() {
      return getUncryptedData(this.baos.toByteArray(), 0);
    }
    /**
     * Two passes. The first pass turns a pair a, b into (a low nibble, b low nibble) and (a high
     * nibble, b high nibble): for example 0x12 0x34 becomes 0x24 0x13, and a final odd byte is
     * left alone. It rewrites darray in place, which here is a copy returned by toByteArray.
     */
    private static final byte[] getUncryptedData(byte[] darray, int startpos) {
      int len = 0;

      int n2 = 0;
      int n3 = 0;
      int n4 = 0;
      int n5 = 0;
      int n6 = 0;

      len = darray.length - startpos;

      byte[] uncryptedData = new byte[len];

      // swap nibbles within each pair of bytes
      for (int i = 0; i < len; i += 2) {
        if (i + 1 < len) {
          int n9 = darray[i + startpos] & 0xff;
          int n10 = darray[i + 1 + startpos] & 0xff;
          n3 = n9 & 0xf;
          n2 = (n9 & 0xf0) >>> 4;
          n5 = n10 & 0xf;
          n4 = (n10 & 0xf0) >>> 4;
          n6 = n5 + (n3 << 4);
          n5 = n4 + (n2 << 4);
          darray[i + startpos] = (byte) n6;
          darray[i + 1 + startpos] = (byte) n5;
        }
      }

      // map each byte through the code table and reverse the order
      initCryptCodes();
      // Continuing the example, the complements are 0xDB 0xEC, and written in reverse order they
      // give 0xEC 0xDB.
      for (int i = 0; i < len; i++) {
        uncryptedData[len - i - 1] = cryptCodes[darray[i + startpos] & 0xff];
      }
      return uncryptedData;
    }
  }

  /**
   * Class for piping decrypted data from an encrypted input stream to an output stream.
   *
   */
  public static class UncryptPipeOutputStream {
    private InputStream cryptedInputStream;
    private String destFile;
    /**
     * Parsed once by readHeader and shared by getStreamLength and pipe.
     */
    private CryptHeader ch;

    public UncryptPipeOutputStream(InputStream cryptedInputStream) {
      this.destFile = null;
      this.ch = null;
      this.cryptedInputStream = cryptedInputStream;
    }

    public UncryptPipeOutputStream(InputStream cryptedInputStream, String destFile) {
      this(cryptedInputStream);
      this.destFile = destFile;
    }

    /**
     * A name given to the constructor presets the format, and then filesize is never parsed; it is
     * only known when no destination name was given.
     */
    public int getStreamLength() throws IOException {
      readHeader();
      if (this.ch != null) {
        return this.ch.filesize;
      } else {
        return -1;
      }
    }

    /**
     * A .jar or .zip name means format 1 with no compression, any other name means format 4
     * (reversed) gzipped, and no name means both come from the data. It reads single bytes until
     * storeHeaderByte reports completion.
     */
    private void readHeader() throws IOException {
      if (this.ch == null) {
        int fileFormatID = -1;
        int compressionID = -1;

        if (this.destFile != null) {
          if (this.destFile.endsWith(".jar") || this.destFile.endsWith(".zip")) {
            compressionID = 2;
            fileFormatID = 1;
          } else {
            fileFormatID = 4;
            compressionID = 1;
          }
        }

        boolean refreshHead = false;
        this.ch = new CryptHeader(fileFormatID, compressionID);
        int n = 0;
        while (!refreshHead) {
          n = this.cryptedInputStream.read();
          refreshHead = this.ch.storeHeaderByte(n);
        }
      }
    }

    /**
     * Uses the same filter order as UncryptInputStream, but always installs the checksum filter.
     * It copies until a read returns 0 or less, then compares sums unless the header checksum is 0
     * or -1. It returns true or throws.
     */
    public boolean pipe(OutputStream targetStream, int initialCryptBufferSize) throws IOException {
      readHeader();

      ChecksumInputStream cis = new ChecksumInputStream(this.cryptedInputStream);
      InputStream in = cis;

      if (this.ch.isGzippedData()) {
        in = new GZIPInputStream(in);
      }
      if (this.ch.isCryptedData()) {
        in = new CryptInputStream(in, initialCryptBufferSize);
      }
      int read = 0;
      byte[] buffer = new byte[initialCryptBufferSize];
      while ( (read = in.read(buffer)) > 0) {
        targetStream.write(buffer, 0, read);
      }
      if (this.ch.checksum != 0 && this.ch.checksum != -1) {
        if (cis.getChecksum() != this.ch.checksum) {
          throw new IOException("Corrupt file");
        }
      }
      return true;
    }
  }

  /**
   * Input stream summing up the bytes read as a checksum.
   *
   */
  private static class ChecksumInputStream extends FilterInputStream {
    /**
     * An int sum of signed bytes that wraps on overflow, matching how the header value is
     * computed.
     */
    private int checksum;
    protected ChecksumInputStream(InputStream in) {
      super(in);
      this.checksum = 0;
    }
    public int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }
    /**
     * Adds only the bytes actually read, starting at offset; a byte 0xFF adds -1.
     */
    public int read(byte[] buffer, int offset, int len) throws IOException {
      int bytesRead = super.read(buffer, offset, len);
      for (int i = 0; i < bytesRead; i++) {
        this.checksum += buffer[i + offset];
      }
      return bytesRead;
    }

    public int read() throws IOException {
      int readByte = super.read();
      if (readByte != -1) {
        // The cast to byte makes 0xFF add -1, the same as the array path.
        this.checksum += (byte) readByte;
      }
      return readByte;
    }

    public final int getChecksum() {
      return this.checksum;
    }
  }

  /**
   * Output stream summing up the bytes written as a checksum.
   *
   */
  private static class ChecksumOutputStream extends FilterOutputStream {
    private int checksum;
    public ChecksumOutputStream(OutputStream out) {
      super(out);
      this.checksum = 0;
    }
    public void write(int iByte) throws IOException {
      // Adds the signed value, so 0xFF adds -1, consistent with ChecksumInputStream.
      this.checksum += (byte) iByte;
      super.write(iByte);
    }
    public void write(byte[] buffer) throws IOException {
      write(buffer, 0, buffer.length);
    }
    public void write(byte buffer[], int offset, int len) throws IOException {
      for (int i = 0; i < len; i++) {
        this.checksum += buffer[i + offset];
      }
      super.write(buffer, offset, len);
    }
    public final int getChecksum() {
      return this.checksum;
    }
  }

}
