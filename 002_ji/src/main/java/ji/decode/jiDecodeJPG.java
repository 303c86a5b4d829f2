/*
 * Reads the marker segments at the start of a JPEG file into a jiImageHeader: page count, size,
 * bit depth, resolution, a format string and a map of descriptive properties. parseJpegHeader
 * calls parseJpegHeaderAction, which walks the 0xFF-prefixed markers. It hands each segment to
 * readSOF, readAPP0, readAPP14 or readCOM, or skips it by its length. Every reader gets the
 * big-endian length through readShort and moves the shared jiFileRead forward. If the first walk
 * finds no width, the walk is repeated from the saved start position. Afterwards a configured
 * aspect limit may make the X and Y resolutions equal.
 */
package ji.decode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ji.document.jiDocumentConfig;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.util.jiConfig;

import valritor.logging.jiLogManager;

public class jiDecodeJPG 
{
  public static final String SAMPLE_FACTOR = "C0 Sample Factor";
  private static final double CM_INCH = 2.54;

  // JPEG Markers
  public static final int SOI   = 0xd8;
  public static final int EOI   = 0xd9;
  public static final int APP0  = 0xe0;
  public static final int APP14 = 0xee;
  public static final int COM   = 0xfe;
  public static final int SOF   = 0xc0;
  public static final int SOF1  = 0xc1;
  public static final int SOF2  = 0xc2;
  public static final int SOF3  = 0xc3;
  public static final int SOF5  = 0xc5;
  public static final int SOF6  = 0xc6;
  public static final int SOF7  = 0xc7;
  public static final int SOF9  = 0xc9;
  public static final int SOF10 = 0xca;
  public static final int SOF11 = 0xcb;
  public static final int SOF13 = 0xcd;
  public static final int SOF14 = 0xce;
  public static final int SOF15 = 0xcf;
  public static final int RST0  = 0xd0;
  public static final int RST1  = 0xd1;
  public static final int RST2  = 0xd2;
  public static final int RST3  = 0xd3;
  public static final int RST4  = 0xd4;
  public static final int RST5  = 0xd5;
  public static final int RST6  = 0xd6;
  public static final int RST7  = 0xd7;
  public static final int DHT   = 0xc4;
  public static final int JPG   = 0xc8;
  public static final int DAC   = 0xcc;
  public static final int SOS   = 0xda;
  public static final int DQT   = 0xdb;
  public static final int DNL   = 0xdc;
  public static final int DRI   = 0xdd;
  public static final int DHP   = 0xde;
  public static final int EXP   = 0xdf;
  public static final int JPG0  = 0xf0;
  public static final int JPG13 = 0xfd;
  public static final int PAD   = 0xff;

  //string constants for marker names
  private static final String markerNames[] = new String[0xff];
  static
  {
    for(int i = 0 ; i < markerNames.length ; i++)
      markerNames[i] = "RESERVED";
    markerNames[SOI ]   = "SOI";
    markerNames[EOI ]   = "EOI";
    markerNames[APP0 ]  = "APP0";
    markerNames[COM ]   = "COM";
    markerNames[SOF ]   = "SOF0";
    markerNames[SOF1 ]  = "SOF1";
    markerNames[RST0 ]  = "RST0";
    markerNames[RST1 ]  = "RST1";
    markerNames[DHT ]   = "DHT";
    markerNames[JPG ]   = "JPG";
    markerNames[DAC ]   = "DAC";
    markerNames[SOS ]   = "SOS";
    markerNames[DQT ]   = "DQT";
    markerNames[DNL ]   = "DNL";
    markerNames[DRI ]   = "DRI";
    markerNames[DHP ]   = "DHP";
    markerNames[EXP ]   = "EXP";
    markerNames[JPG0]   = "JPG0";
    markerNames[JPG13]  = "JPG13";
  }
  
  /**
   * The retry changes only bWithSize. That makes readCOM read two more bytes for each comment
   * segment, which shifts where the walk resumes after each COM.
   */
  public static jiImageHeader parseJpegHeader(jiFileRead f, jiImageHeader ih, String session,boolean assume) throws Exception
  {	

	// Saved so that the retry can rewind to the same byte and read the markers again from the
	// start.
	long lStartPos=f.getFilePointer();
	
	jiImageHeader ji=parseJpegHeaderAction(f, ih, session, assume,false);

	// Try with size specified
	if(ih.getWidth()<=0)
	{
		f.seek(lStartPos);
		ji=parseJpegHeaderAction(f, ih, session, assume,true);
	}


	// A value of zero or less turns off the aspect adjustment below.
	int iXRatio=jiDocumentConfig.getInt(session,jiDocumentConfig.JPEG_ALLOWABLE_XYRATIO);
	if(iXRatio>0)
	{
		// The original values are kept before either resolution can be overwritten, and the trace
		// messages below print them.
		ji.xOrigResolution=ji.getXResolution();
		ji.yOrigResolution=ji.getYResolution();
		
		// Pixels divided by resolution give the printed size, scaled by 1000. For example, 3000 px
		// wide at 100 DPI gives 30000, and 500 px high at 100 DPI gives 5000, a ratio of 6.
		long lHeight=(long)((ji.getHeight()*1000)/ji.getYResolution());
		long lWidth= (long)((ji.getWidth()*1000)/ji.getXResolution());
		double dRatio=(double)lWidth/(double)lHeight;
		
		// With iXRatio 3, the ratio 6 above exceeds it, so Y takes X's resolution. The else branch
		// applies when the ratio is below 1/iXRatio (under about 0.333 for 3), and then X takes
		// Y's resolution.
		if(dRatio>iXRatio)
		{
			ji.setYResolution(ji.getXResolution());
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
				jiLogManager.logText(session,"JPEG Y Resolution altered from "+ji.yOrigResolution+" to "+ji.getYResolution());
		}
		else if((dRatio*iXRatio)<1)
		{
			ji.setXResolution(ji.getYResolution());
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
				jiLogManager.logText(session,"JPEG X Resolution altered from "+ji.xOrigResolution+" to "+ji.getXResolution());
		}
	}	

	return ji;
  }
  
  /**
   * Fills ih in place and returns it. The loop runs only while the byte read before each marker
   * code is 0xFF, so a non-0xFF byte, end of file or a pointer back at 0 ends the walk.
   */
  private static jiImageHeader parseJpegHeaderAction(jiFileRead f, jiImageHeader ih, String session,boolean assume, boolean bWithSize) throws Exception
  {
    int marker, segmentLength = 0;
    boolean jfif = false;
    
    if (ih.properties == null)
      ih.properties = new HashMap();
  
    // jpegs only have 1 page
    ih.setNumPages(1);
    ih.pageNumber = 1;
    
    // The two SOI bytes are consumed without being checked.
    f.read(new byte[2]);                       /* SOI */
    marker = (f.read() & 0xFF);

    while(marker == PAD && !f.eof())
    {
      int jm = (f.read() & 0xFF);
      String jpegMarker = null;
      
      switch(jm)
      {
        case SOF:
        case SOF1:
        case SOF2:
        case SOF3:
        case SOF5:
        case SOF6:
        case SOF7:
          // Only these seven SOF codes supply size and depth. readSOF consumes the whole segment,
          // length included, so no skip follows it.
          readSOF(f, ih, jm, session);        /* SOF */
          
          break;
          
        case APP0:
          // With simple detection, any APP0 counts as JFIF even when readAPP0 returns false.
          // Otherwise only a segment that passed the JFIF check counts.
          if(jiConfig.isSet(jiConfig.SIMPLE_JPEG_FIF_DETECTION,session))
          {
            readAPP0(f, ih, session);         /* APP0 - result ignored*/
            jfif = true;
          }
          else
          {
            if (readAPP0(f, ih, session))     /* APP0 */
              jfif = true;
          }
          break;
          
        case APP14:
            ih = readAPP14(f, ih);                   /* APP14 */
            break;
            
        case COM:
          // A later COM segment replaces an earlier comment stored under the same key.
          ih.properties.put("Comment", readCOM(f, bWithSize));  /* COM */
          break;

        // These codes carry no length field, so nothing more is read before the next marker byte.
        case RST0: case RST1:
        case RST2: case RST3: case RST4:
        case RST5: case RST6: case RST7:
        case PAD:
          break;
          
        //Patented  Ignore these types of file/scan
        case SOF9:
          // Each case in the fall-through chain sets jpegMarker only if it is still null, so the
          // logged name is the case entered first. For example, a jump to SOF11 starts with null
          // and logs "SOF11".
          jpegMarker = "SOF9";
        case SOF10:
          if(jpegMarker == null)
            jpegMarker = "SOF10";
        case SOF11:
          if(jpegMarker == null)
            jpegMarker = "SOF11";
        case SOF13:
          if(jpegMarker == null)
            jpegMarker = "SOF13";
        case SOF14:
          if(jpegMarker == null)
            jpegMarker = "SOF14";
        case SOF15:
          if(jpegMarker == null)
            jpegMarker = "SOF15";
          
          jiLogManager.logText(session, jpegMarker + " is not read in due to patented technology");
          break;
        
        case DHT:                         /* DHT - Huffman Table */
          //do nothing - no further info needed
        case SOS:                         /* SOS */
        case DQT:
        case DNL:
        case DRI:
        case DAC:                         //DAC - unimplemented
        case DHP:
        case EOI:
        case EXP:
        case JPG:
        default:
          // The length counts its own two bytes, so length - 2 body bytes are skipped, and
          // Math.max stops a length below 2 from giving a negative skip. For SOS only the scan
          // header is skipped, so the next byte read is scan data, and the loop ends unless that
          // byte is 0xFF.
          segmentLength = readShort(f);
          f.skip(Math.max(segmentLength - 2, 0)); 
          
          break;
      }
      
      marker = (f.read() & 0xFF);

      // Stop when the file pointer is back at the start, to avoid an infinite loop
      if (f.getFilePointer() == 0)
      {
        jiLogManager.logText(session, "Missing JPEG header!");
        break;
      }
    }
    
    // If no JFIF segment was found the image is still read, but it is
    // marked as Non JFIF Compliant.
    if(!jfif)
    {
      // Applies whenever no APP0 was counted as JFIF, and replaces any format set earlier.
      ih.format = "Non JFIF Compliant JPEG";
      ih.properties.put("Format", ih.format+"");
    }
    
    // Default JPEG resolution to 100 if not set by any previous method.
    if (ih.getXResolution() == 1.0)
    {
      // A resolution of exactly 1.0 is taken as not set by any segment, so it becomes 100 and the
      // property records that the value was assumed.
      ih.setXResolution(100);
      ih.properties.put("xResolution", "100.0 DPI (assumed)");
    }
    if (ih.getYResolution() == 1.0)
    {
      ih.setYResolution(100);
      ih.properties.put("yResolution", "100.0 DPI (assumed)");
    }

    if (ih.format == null)
    {
      // Reached when format is still null: for example, simple detection marked an APP0 as JFIF
      // but its identifier check failed, so readJFIFSegmentProperties never ran.
      ih.format = "Non-JFIF compliant JPEG";
      putProperty(ih.properties, "Format", ih.format);
    }
    
    return ih;
  }
  
  /**
   * Reads the whole APP14 body. It sets isInverted only when the body starts with the five bytes
   * of "Adobe", and sets isYCCK when body byte 11 is 1 or 2. Shorter bodies leave both flags
   * unchanged.
   */
  private static jiImageHeader readAPP14(jiFileRead f, jiImageHeader ih) throws Exception
  {
    int segmentLength;
    byte[] data = null;
    
    segmentLength = readShort(f);
    // Math.max stops a stated length below 2 from giving a negative array size.
    data = new byte[Math.max(segmentLength-2, 0)];
    f.read(data);
    
    // Check for the "Adobe" marker and set the inverted flag appropriately    
    if (data.length >= 5 && data[0]==0x41 && data[1]==0x64  && data[2]==0x6f  && data[3]==0x62  && data[4]==0x65)
    {
      ih.isInverted = true;
      
      if (data.length >= 12 && ((((int)data[11]&0xff) == 2) || (((int)data[11]&0xff) == 1)))
      {
        ih.isYCCK = true;
      }
    }
    
    return ih;
  }

  /**
   * Stores value under key or, if key is taken, under the first free one of "key 1", "key 2" and
   * so on. For example, with "APP0" and "APP0 1" present, the value goes to "APP0 2", so repeated
   * segments keep separate entries.
   */
  private static final void putUniqueProperty(Map m, String key, Object value)
  {
    if (!m.containsKey(key))
      putProperty(m, key, value);
    else
    {
      boolean execute = false;
      int keyCount = 1;
      String newKey = null;
      
      while (!execute)
      {
        newKey = key + " " + keyCount++;
        if (!m.containsKey(newKey))
        {
          putProperty(m, newKey, value);
          execute = true;
        }
      }
    }
  }
  
  private static final void putProperty(Map m, String key, Object value)
  {
    m.put(key, value);
  }
  
  /**
   * Adds a leading zero to a single hex digit, so 5 gives "0x05". Integer.toHexString receives the
   * byte sign-extended, so a byte of 0x9a gives "0xffffff9a".
   */
  private static String getHexString(byte b)
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append("0x");
    
    //pad with leading zeros if required
    String num = Integer.toHexString(b);
    if(num.length() == 1)
      sb.append("0");
    
    sb.append(num);
    
    return(sb.toString());
  }

  /**
   * Returns true only after a body starting with "JFIF" and a zero byte has gone through
   * readJFIFSegmentProperties. In the default mode, other APP0 bodies are recorded as properties
   * and return false, and lengths below 2 throw. In simple mode, any length below 16 throws, and
   * other identifiers return false with no property.
   */
  private static boolean readAPP0(jiFileRead f, jiImageHeader ih, String session) throws Exception
  {
    int segmentLength;
    byte[] data = null;
    StringBuffer sb = null;
    
    segmentLength = readShort(f);
    
    if(!jiConfig.isSet(jiConfig.SIMPLE_JPEG_FIF_DETECTION,session))
    {
      if(segmentLength < 2)
        throw new IOException("Invalid JFIF APP0 Marker Segment");
        
      if(segmentLength == 2)
      {
        putUniqueProperty(ih.properties, "APP0", "Empty Segment Marker");
        return false;
      }
      
      data = new byte[segmentLength-2];;
      f.read(data);
      
      // A length below 7 means a body under 5 bytes, and the || short-circuits, so data[0] to
      // data[4] are never read past the end.
      if(segmentLength < 7 || data[0] != 'J' || data[1] != 'F' || data[2] != 'I' || data[3] != 'F' || data[4] != '\0')
      {
        //if we do not have a valid JFIF, check to see if it is a JFIF Extension.
        if(segmentLength > 8 && data[0] == 'J' && data[1] == 'F' && data[2] == 'X' && data[3] == 'X' && data[4] == '\0')
        {
          putUniqueProperty(ih.properties, "JFIF Extension",  getHexString(data[5]) + " (ignored)");
        }
        else
        {
          //this is likely an application marker that we cannot read, but store in the properties
          //under the "Application Extension" key
          sb = new StringBuffer();
          // Shows at most 50 body bytes: printable characters as they are, other control bytes as
          // " 0x..", and zero bytes dropped.
          for(int i = 0 ; i < data.length && i < 50 ; i++)
          {
            char c = (char)data[i];
            if(!Character.isISOControl(c))
              sb.append(c);
            else
              if(data[i] != '\0')
              {
                sb.append(" ");
                sb.append(getHexString(data[i]));
              }
          }
            
          if(data.length > 50)
            sb.append(" ...");
            
          putUniqueProperty(ih.properties, "Application Extension",  sb.toString() + " (ignored)");
        }
        
        return false;
      }
      else
      {
        // A length of 16 leaves a 14-byte body, which covers bytes 5 to 11 read by
        // readJFIFSegmentProperties.
        if (segmentLength<16)
          throw new IOException("Invalid JFIF Marker Segment");
      }
    }
    else
    {
      //for Simple JPEGFif Detection, only the JFIF identifier is checked
      if(segmentLength<16)
        throw new IOException("Invalid JFIF Marker Segment");
        
      data = new byte[segmentLength-2];;
      f.read(data);  
    
      if(data[0] != 'J' || data[1] != 'F' || data[2] != 'I' || data[3] != 'F' || data[4] != '\0')
        return false;
    }      
      
    
    //we have the version number, check to see if valid :-
    readJFIFSegmentProperties(ih, data, session);

    return true;
  }
  
  /**
   * Builds the format string from body bytes 5 and 6, then takes the unit code from byte 7 and
   * big-endian densities from bytes 8-9 and 10-11 to set both resolutions.
   */
  private static void readJFIFSegmentProperties (jiImageHeader ih, byte [] data, String session)
  {
    if (data[5] != 1)
    {
      if (data[5] == 2 && data[6] == 1)    //valid exception version number that is found in some images
        ih.format = "Invalid JFIF Version 2.1 (Should be 1.2)";
      else
        ih.format = "Invalid JFIF Version " + data[5] + "." + data[6];      
    }
    else
      ih.format = "JFIF Compliant JPEG v1." + data[6];
      
    putProperty(ih.properties, "Format", ih.format+"");
    
    //calculate the density
    int hres = ((((int) data[8]) & 0xFF) << 8) | (((int) data[9]) & 0xFF);
    int vres = ((((int) data[10]) & 0xFF) << 8) | (((int) data[11]) & 0xFF);
    
    if(hres <= 0)
      hres = 100;
    if(vres <= 0)
      vres = 100;
    
    //convert to DPI
    switch(data[7])
    {
      // Unit code 0 is handled like DPI, so the raw densities are used unchanged.
      case 0:   //no units
      case 1:   //DPI
        ih.setXResolution(hres);
        ih.setYResolution(vres);
        putProperty(ih.properties, "xResolution", ih.getXResolution() + " DPI");
        putProperty(ih.properties, "yResolution", ih.getYResolution() + " DPI");
        break;
      
      case 2:   //DPCM
        // For units in dots per cm, 2.54 converts to DPI. For example, 118 dpcm becomes about 300
        // DPI.
        ih.setXResolution(hres * CM_INCH);
        ih.setYResolution(vres * CM_INCH);
        putProperty(ih.properties, "xResolution", ih.getXResolution() + " DPI");
        putProperty(ih.properties, "yResolution", ih.getYResolution() + " DPI");
        break;
      
      // Any other unit code discards both densities and assumes 100 DPI.
      default:  //default 100dpi
        ih.setXResolution(100);
        putProperty(ih.properties, "xResolution", "100.0 DPI (assumed)");
        ih.setYResolution(100);
        putProperty(ih.properties, "yResolution", "100.0 DPI (assumed)");
        break;
    }
    
  }
  
  /**
   * With bHasSize, the buffer holds segmentLength bytes, two more than the body, so the read runs
   * two bytes past the segment. The text is decoded with the platform default charset and trimmed.
   */
  private static String readCOM(jiFileRead f, boolean bHasSize) throws Exception
  {
    int segmentLength = readShort(f);
    byte[] data;
	
	if(bHasSize)
		data=new byte[segmentLength];
	else
		data=new byte[Math.max(segmentLength-2, 0)];
    
    f.read(data);

    return(new String(data).trim());
  }
  
  private static void readSOF(jiFileRead f, jiImageHeader ih, int mtype, String session) throws Exception
  {
    // The body must hold at least 8 bytes because data[7] is read; for example, a length of 17
    // gives a 15-byte body.
    int segmentLength = readShort(f) - 2;
    if (segmentLength < 8)
      throw new IOException("Invalid SOF Marker Segment");
    byte[] data = new byte[segmentLength];
    
    f.read(data);
    
    ih.bitsPerSample = data[0];          /* precision */
    
    ih.setHeight(((data[1] & 0xFF) << 8) | (data[2] & 0xFF));

    ih.setWidth(((data[3] & 0xFF) << 8) | (data[4] & 0xFF));

    ih.samplesPerPixel = (int) data[5];     
    // For example, 3 samples of 8 bits give a pixelDepth of 24.
    ih.pixelDepth = ih.samplesPerPixel * ih.bitsPerSample;
    
    putProperty(ih.properties, "SamplesPerPixel", ih.samplesPerPixel + "");
    putProperty(ih.properties, "BitsPerSample", ih.bitsPerSample + "");
    
    // Keeps the high four bits of body byte 7, so 0x22 gives 2.
    putProperty(ih.properties, SAMPLE_FACTOR, new Integer(data[7] >> 4));
  }
  
  /**
   * Reads two bytes as a big-endian unsigned value from 0 to 65535, so 0x00 0x11 gives 17. Segment
   * lengths read this way include these two bytes.
   */
  private static int readShort(jiFileRead f) throws Exception
  {
    byte[] data = new byte[2];
    int i;
    
    f.read(data);
    
    i = (((int) data[0] & 0xFF) << 8) | (((int) data[1] & 0xFF));

    return(i);
  }
  
}
