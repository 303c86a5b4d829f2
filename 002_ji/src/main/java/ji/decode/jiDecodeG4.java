package ji.decode;

import java.util.concurrent.atomic.AtomicBoolean;

import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiTile;
import ji.io.SwapFileReadInterface;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

// ====================================================================================================
//
// Description:		JavaImage CCITT Group 4 decoder
//
// This class decodes G4 data to a 1-bit DIB bitmap, and can tile the output if the source image has
// tiles.
// ====================================================================================================
public class jiDecodeG4 {

	// This is the EOB code ID
	private static final int EOFB=6;

	// Normal compression codes
	private jiDecodeGCodes       CCITTCodes;    // Compression codes

	// Code lookup tables
	private static final short[][] whiteTableLookup;
	private static final short[][] blackTableLookup;

	// Classs variables
	private short[][] tableLookup=null;         // Runtime code lookup
	private static jiStatusEvent progressEvent=null; // Progress indication event

	private jiStatusListener statusListener =null;// Current parent application status listener object

	// Image attributes
	private jiImageHeader      imageHeader=null;
	private static final int 		 // Minimum bits in code words for quick lookup
		minWhiteLength = jiDecodeGCodes.nWhiteMinSizeCodeWord,
		minBlackLength = jiDecodeGCodes.nBlackMinSizeCodeWord;
	private int progressBuffer=0,      // Progress indication
							progress=0;
	private long lastProgress=0;

	// Abort
	private AtomicBoolean aborted = new AtomicBoolean(false);

	private byte[] stripData=null;     // Swapfile strip data buffer
	private int
		stripStart=0,              // ... Starting byte of this buffer
	stripEnd=0,                // ... Ending byte of this buffer
	stripWidth=0;              // ... Width of each strip in this image (in pixels)
	private long stripOffsetPtr=0;   // ... Seek pointer to strip data in swapfile
	private jiDIBWrite dib=null;
	private int refLineIndex=0,// Indexes for ref line buffer
					codingLineIndex=1;
	private int[] decompLine=null;// Output pixels buffer
	private SwapFileReadInterface swapStream=null; // Random access swapfile for reading pic data

	// Mode lookup, indexed by code length and code value
	private static final int[][] modes;
	private int[][] codingLines=null;
	private boolean highMem=false;
	private int codingLength=0,    // Params into decomp
					referenceLength=0;
	private int[] blankLine=null;

	// Tiling
	private int tileCount=0,
					tileLine=0;
	private jiTile tile = new jiTile();

	// FillBits setting
	private boolean fillBits=false;

	// Short/ushort consts
	private final static int intMaxShortValue = 65535;
	private final static short shortMaxShortValue = (short)65535;

	// The output line length (pixels)
	private int maxDecompWidth=0;

	// Buffers
	private short[] shorts=null;

	// ID
	private String parentId=null;

	// Mode constants
	private static final int IncompleteCode = 7, // More bits are needed for a code word
									 PassMode = 4,
									 HorizontalMode = 5,
									 VerticalMode_0 = 0,
									 VerticalMode_1 = 1,
									 VerticalMode_2 = 2,
									 VerticalMode_3 = 3,
									 VerticalMode__1 = -1,
									 VerticalMode__2 = -2,
									 VerticalMode__3 = -3,
									 ExtensionsMode = 19639;

	static {

		// Share the look up tables from the codes
		whiteTableLookup = jiDecodeGCodes.whiteCodes.tableLookup;
		blackTableLookup = jiDecodeGCodes.blackCodes.tableLookup;

		// Init the modes lookup array
		modes = new int[11][255];

		for (int i=0; i<11; i++) {
			for (int j=0; j<255; j++) {
				modes[i][j]=IncompleteCode;
			}
		}

		// Every 8 bit code ends the block
		for (int i=0; i<255; i++) modes[8][i]=EOFB;
		modes[1][1]=VerticalMode_0;
		modes[3][3]=VerticalMode_1;
		modes[6][3]=VerticalMode_2;
		modes[7][3]=VerticalMode_3;
		modes[3][2]=VerticalMode__1;
		modes[6][2]=VerticalMode__2;
		modes[7][2]=VerticalMode__3;
		modes[4][1]=PassMode;
		modes[3][1]=HorizontalMode;
		modes[10][15]=ExtensionsMode;
	}

	// Constructor
	public jiDecodeG4(String pid) throws Exception {
		parentId=pid;
	}

	// Allow thread abort
	public final void abort() {
		// The flag is only checked between lines, so the current line finishes first.
		aborted.set(true);
	}

	// Init
	public final void open(
		jiStatusListener status,
		jiImageHeader imgHdr,
		jiDIBWrite bm,
		SwapFileReadInterface ss,
		jiCacheFile hs) throws Exception {

		// Tiling init
		tile.initTiles(imgHdr, hs, parentId);
		// Tile or strip dimensions set the line width, and all line buffers are sized from it.
		tileCount = 0;

		// Get image height and width
		int ih = imgHdr.getHeight();
		int iw = imgHdr.getWidth();

		// Set this to the tile w/h if > 0
		if (imgHdr.tileWidth>0) iw = imgHdr.tileWidth;
		if (imgHdr.tileHeight>0) ih = imgHdr.tileHeight;

		// Save pointers to external objects and strip width
		stripWidth = iw;
		imageHeader = imgHdr;
		statusListener = status;
		dib = bm;
		swapStream = ss;
		highMem = (bm.isHighMem() ? true : false);

		// See if the FillBits flag was set in the image
		if (imgHdr.useFlagsT6) {
			// Flag value 4 turns on the per-line byte alignment used in decompress.
			if ((imgHdr.compressionFlagsT6 & 4) > 0) fillBits=true;
		}

		// Set up line length vars
		maxDecompWidth = stripWidth*10;

		// Allocate the decompress buffers
		shorts = new short[maxDecompWidth];
		decompLine = new int[maxDecompWidth];
		codingLength = maxDecompWidth+25;
		blankLine = new int[maxDecompWidth+25];
		// Index 0 stays 0 and every other slot holds stripWidth, so a blank reference line has all
		// its changes at the line end. The extra 25 entries let b1 step past the last real change.
		for (int i=1; i<blankLine.length; i++) blankLine[i]=stripWidth;

		// Fill in associated arrays
		codingLines = new int[2][maxDecompWidth+25];
		for (int i=0; i<2; i++) {
			System.arraycopy(blankLine, 0, codingLines[i], 0, codingLength);
		}

		// Initialise the structures
		codingLineIndex = 1;
		refLineIndex = 0;

		// Init the progress
		if (statusListener!=null) {
			// The event is static, so it is shared by all instances and cleared by close.
			if (progressEvent==null) progressEvent=new jiStatusEvent(this, jiStatusEvent.PROGRESS,"");
		}
		aborted.set(false);
		// Progress is reported every ih/15 lines, at least 16 and at most ih. For example, 3000
		// lines gives every 200 lines, and 100 lines gives every 16.
		progressBuffer=Math.max((ih/15),16);
		progressBuffer=Math.min(progressBuffer,ih);
		progress=progressBuffer;
	}

	// Done
	public final void close() {
		tile.finishTiledProcessing(imageHeader, statusListener, dib, highMem, parentId);
		imageHeader = null;
		dib = null;
		decompLine = null;
		codingLines = null;
		statusListener = null;
		progressEvent = null;
		deinitStripData();
		swapStream = null;
	}

	// Get a byte from the strip data
	private byte getStripDataElement(int s) throws Exception {
		// Bytes come from a window over the swap file. A miss reseeks to the strip offset plus the
		// index and refills the window from there.
		if ((s>=stripStart) && (s<stripEnd)) {
			return stripData[s-stripStart];
		} else {
			swapStream.seek(stripOffsetPtr+s);
			stripStart=s;
			// The window ends where the read stopped, which may be short of the buffer length.
			stripEnd=stripStart+swapStream.read(stripData, 0, stripData.length);
			return stripData[s-stripStart];
		}
	}

	// Init the strip data buffer
	private void initStripData(int s, int offset) throws Exception {
		// Only the first allocation is capped at 2 MB. Later calls grow the buffer to the full
		// length requested.
		if (stripData==null) {
			int max2MB = 2097152;// 2MB max
			if (s> max2MB) s=max2MB;
			stripData = new byte[s];
		} else if (stripData.length<s) {
			stripData=null;
			stripData = new byte[s];
		}
		stripOffsetPtr=offset;
		swapStream.seek(offset);
		stripStart=0;
		stripEnd=swapStream.read(stripData, 0, s);
	}
	private void deinitStripData() {
		stripData = null;
		stripStart=0;
		stripEnd=0;
		stripOffsetPtr=0;
	}

	// Decompress
	public final int decompress(int h, int offset, int l, int dl) throws Exception {

		// Show debugging info?
		boolean debug = false;

		// Current line
		int line=dl;

		// Return any error message in this
		String msg = null;

		// Number of lines decoded
		int code=0;

		// Decodes up to h lines (the tile height when tiled) from l bytes at the swap file offset,
		// starting at output line dl. Errors are logged and decoding goes on. Only the extensions
		// mode is thrown, after the lines so far are written.
		try {

			// If this is tiled make h = the tile height
			if (imageHeader.tileHeight>0) h=imageHeader.tileHeight;

			// Temp vars
			int byteIndex=0, n=0, a=0, b1=0, current=0,
			bitsNeeded=0, mode=0, counter=0, bitCount=0, color=0, d=0, changes=0;
			int whitePixelCount=0;

			// Byte buffer
			byte b0=0;

			// Loop control
			int limit=h+dl;

			// Shift/mask
			int shift=7;

			// Ptrs to current and reference buffers
			int[] codingLine = codingLines[codingLineIndex],
							 refLine = codingLines[refLineIndex];

			int iw = imageHeader.getWidth();
			int ih = imageHeader.getHeight();

			// Prepare the tile for decoding
			tileLine = 0;
			tile.initTileDecomp(imageHeader, tileCount);

			// Init the coding/ref lines
			try {
				initStripData(l, offset);
				n=0;

				// Clear the reference line
				System.arraycopy(blankLine, 0, refLine, 0, referenceLength);
				// Index 0 holds -1 so that a real change at pixel 0 still counts as right of it.
				refLine[0]=-1;
				codingLine[0]=-1;
				b0=getStripDataElement(byteIndex++);
				if (imageHeader.photometric==1) {
					// With photometric 1 and no palette, a leading zero-length run shifts every
					// later run by one slot, which swaps the colour of each run.
					if ((dib==null) || (dib.getPalette()==null)) decompLine[n++]=0;
				}
				// Never decode past the image height.
				limit=Math.min(limit,ih);
			} catch(Exception e3) {
				e3.printStackTrace();
			}

			// Allow one extra byte for images no wider than one byte
			if (iw<=8) l++;

			// For each line up to the image height
			while ((line<limit) && (byteIndex<l) && (aborted.get()==false)) {

				// Skip for byte fill if necessary
				if (fillBits && shift<7) {
					shift=7;
					b0=getStripDataElement(byteIndex++);
				}

				// Decompress a line
				whitePixelCount=0;
				b1=1;
				counter=0;
				color=0;
				bitCount=0;
				current=0;
				bitsNeeded=minWhiteLength;
				tableLookup=whiteTableLookup;
				changes=0;

				try {
					a=0;
					lineLoop:
					while ((counter<stripWidth) && (byteIndex <= l)) {

						// Get current coding element from data stream
						current = ((current << 1) | (1 & (b0 >>>shift--)));
						if (shift<0) {
							shift=7;
							b0=getStripDataElement(byteIndex++);
						}

						// Process current input bit
						bitCount++;
						// Modes are indexed by bits read so far and their value. Unmatched
						// prefixes stay IncompleteCode and more bits are read; any 8-bit value
						// maps to EOFB, so a code that has not matched by 8 bits ends decoding.
						mode = modes[bitCount][current];

						if (mode==IncompleteCode) {
							continue; // Most likely case first - need more bits
						}

						// Only a recognised code resets the bit accumulator; EOFB leaves the loop
						// at once.
						if (mode!=EOFB) { // Save current code, start fresh
							bitCount = 0;
							current = 0;
						}

						// Process a code or read data?
						switch(mode) {
						case HorizontalMode: { // Two run lengths follow

							if (color==0) {
								bitsNeeded = minWhiteLength;
								tableLookup = whiteTableLookup;
							} else {
								bitsNeeded = minBlackLength;
								tableLookup = blackTableLookup;
							}
							int run1=0;
							while (bitCount < bitsNeeded) {
								current = ((current << 1) | (1 & (b0 >>>shift--)));
								if (shift<0) {
									shift=7;
									b0=getStripDataElement(byteIndex++);
								}
								bitCount++;
							}
							short code1 = tableLookup[current][bitCount];
							// A table value of -9 means more bits are needed, and values of 64 or
							// more are makeup runs. Bits are read until a terminating run below 64
							// arrives, and the runs are summed.
							if (code1==jiCCITTNode._NoCodeValue || code1>=jiCCITTNode._MinMakeupCodeValue) {
								if (code1!=jiCCITTNode._NoCodeValue) run1+=code1;
								while (true) {
									short next=jiCCITTNode._NoCodeValue;
									while (next==jiCCITTNode._NoCodeValue) {
										current = ((current << 1) | (1 & (b0 >>>shift--)));
										if (shift<0) {
											shift=7;
											b0=getStripDataElement(byteIndex++);
										}
										bitCount++;
										next = tableLookup[current][bitCount];
									}
									run1+=next;
									if (next<jiCCITTNode._MinMakeupCodeValue) {
										break;
									} else {
										// After a makeup code, the next code word is matched from
										// scratch.
										current=bitCount=0;
									}
								}
							} else {
								run1+=code1;
							}
							decompLine[n++]=whitePixelCount+run1;
							a+=decompLine[n-1];
							whitePixelCount=0;

							counter+=run1;
							codingLine[++changes]=counter;

							// Switch colors
							color=1-color;
							int run2=0, current2=0, bitCount2=0;
							if (color==0) {
								bitsNeeded = minWhiteLength;
								tableLookup = whiteTableLookup;
							} else {
								bitsNeeded = minBlackLength;
								tableLookup = blackTableLookup;
							}
							while (bitCount2 < bitsNeeded) {
								current2 = ((current2 << 1) | (1 & (b0 >>>shift--)));
								if (shift<0) {
									shift=7;
									b0=getStripDataElement(byteIndex++);
								}
								bitCount2++;
							}
							short code2 = tableLookup[current2][bitCount2];
							if (code2==jiCCITTNode._NoCodeValue || code2>=jiCCITTNode._MinMakeupCodeValue) {
								if (code2!=jiCCITTNode._NoCodeValue) run2+=code2;
								while (true) {
									short next=jiCCITTNode._NoCodeValue;
									while (next==jiCCITTNode._NoCodeValue) {
										current2 = ((current2 << 1) | (1 & (b0 >>>shift--)));
										if (shift<0) {
											shift=7;
											b0=getStripDataElement(byteIndex++);
										}
										bitCount2++;
										next = tableLookup[current2][bitCount2];
									}
									run2+=next;
									if (next<jiCCITTNode._MinMakeupCodeValue) {
										break;
									} else {
										current2=bitCount2=0;
									}
								}
							} else {
								run2+=code2;
							}
							current=bitCount=0;
							decompLine[n++]=run2;
							a+=decompLine[n-1];

							// If we are no longer at the end of the scan line...
							if (counter<stripWidth) {
								current=bitCount=0;
								counter+=run2;
								color = 1 - color;
								codingLine[++changes]=counter;
								if (counter<stripWidth) {
									// b1 moves in steps of 2 so it stays on changes of the
									// opposite colour, and stops at the first one right of the
									// current position.
									while ((refLine[b1] <= counter) && (b1<codingLength)) {
										b1+=2; // Inc by 2s
									}
								}
							}
							break;
						}

						case VerticalMode_0: {
							if (changes>0) {
								while ((refLine[b1] <= counter) && (b1<codingLength)) b1+=2;
							}
							int pos = refLine[b1];
							decompLine[n++]=whitePixelCount+(pos-counter);
							a+=decompLine[n-1];
							codingLine[++changes]=pos;
							counter=pos;
							if (pos<stripWidth) {
								whitePixelCount=0;
								color=1-color;
								// The colour has flipped, so b1 moves by one either way to keep
								// its parity. If the reference change is still to the right, it is
								// reused after the flip.
								if (refLine[b1]>counter) {
									b1--;
									continue;
								}
								b1++;
							}
							break;
						}

						case PassMode: {
							int start=counter;
							if (changes>0) {
								while ((refLine[b1] <= counter) && (b1<codingLength)) b1+=2;
							}
							// Pass mode: b1+1 is b2. The run to b2 is carried in whitePixelCount
							// into the next run, so no change is recorded and the colour stays.
							b1++;
							int run=refLine[b1]-counter;
							whitePixelCount+=run;
							a+=run;
							counter+=run;
							b1++;
							// A pass that would run past the line end leaves the position
							// unchanged.
							if (counter>=stripWidth) counter=start;
							break;
						}

						case VerticalMode__1:
						case VerticalMode__2:
						case VerticalMode__3: {
							if (changes>0) {
								while ((refLine[b1] <= counter) && (b1<codingLength)) b1+=2;
							}
							// The negative mode value is used directly as the left offset from b1.
							// For example, a mode of -2 with refLine[b1]=40 gives position 38.
							int pos = refLine[b1]+mode;
							decompLine[n++]=whitePixelCount+(pos-counter);
							a+=decompLine[n-1];
							whitePixelCount=0;
							codingLine[++changes]=pos;
							counter=pos;
							if (counter<stripWidth) {
								color=1-color;
								if (refLine[b1]>counter) {
									b1--;
									continue;
								}
								b1++;
							}
							break;
						}

						case ExtensionsMode:
							msg = "Optional uncompressed G4 extensions are not supported (please contact support@imaging.example for more information)";
							// Setting the line to limit-1 makes the line loop end after this line
							// is written.
							line=limit-1;
							break lineLoop;

						case EOFB:
							line=limit-1;
							break lineLoop;

						default: { // Vertical modes to the right
							if (changes>0) {
								while ((refLine[b1] <= counter) && (b1<codingLength)) b1+=2;
							}
							// Modes 1 to 3 are used directly as the right offset from b1.
							int pos = refLine[b1]+mode;
							decompLine[n++]=whitePixelCount+(pos-counter);
							a+=decompLine[n-1];
							codingLine[++changes]=pos;
							counter=pos;
							if (pos<stripWidth) {
								whitePixelCount=0;
								color=1-color;
								if (refLine[b1]>counter) {
									b1--;
									continue;
								}
								b1++;
							}
							break;
						}
						} // End of switch statement
					}
				} catch (Exception e) {
					if (debug) e.printStackTrace();
				}

				try {
					// Using whatever filtering is set, write the current buffer to DIB
					try {
						if (highMem) {
							if (dib.isMerge()) {
								short[] s2;
								if (stripWidth<intMaxShortValue) {
									// When the width is below 65535 every run fits 16 bits. The
									// mask keeps the low 16 bits, so values above 32767 appear
									// negative.
									for (int i=0; i<n; i++) shorts[i] = (short)(decompLine[i]&0xffff);
									s2 = dib.mergeShortByteStream(shorts, n, line);
									d=s2.length;
									for (int i=0; i<d; i++) decompLine[i] = s2[i];
									tile.writeDIBByteStreamLine(decompLine, d, line, tileLine, tileCount, imageHeader, dib, true);
								} else {
									d=0;
									// Runs over 65535 do not fit a short. They are split into
									// 65535-pixel pieces with zero-length runs between them, so
									// the colours still alternate. For example, 150000 becomes
									// 65535, 0, 65535, 0, 18930.
									for (int i=0; i<n; i++) {
										if (decompLine[i]>intMaxShortValue) {
											// Split long runs into max length runs with empty runs between
											int run = decompLine[i];
											short value=shortMaxShortValue;
											while (run>0) {
												shorts[d++]=value;
												run-= 65535;
												if (run>0) shorts[d++]=0;
												if (run<=65535) value=(short)(run&0xffff);
											}
										} else {
											shorts[d++] = (short)(decompLine[i]&0xffff);
										}
									}
									s2 = dib.mergeShortByteStream(shorts, d, line);
									for (int i=0; i<s2.length; i++) decompLine[i] = s2[i];
									tile.writeDIBByteStreamLine(decompLine, s2.length, line, tileLine, tileCount, imageHeader, dib, true);
								}
							} else {
								tile.writeDIBByteStreamLine(decompLine, n, line, tileLine, tileCount, imageHeader, dib, true);
							}
						} else {
							if (stripWidth<intMaxShortValue) {
								for (int i=0; i<n; i++) shorts[i] = (short)(decompLine[i]&0xffff);
								tile.writeDIBline(shorts, n, tileLine, tileCount, dib, imageHeader);
							} else {
								d=0;
								for (int i=0; i<n; i++) {
									if (decompLine[i]>intMaxShortValue) {
										// Split long runs into max length runs with empty runs between
										int run = decompLine[i];
										short value=shortMaxShortValue;
										while (run>0) {
											shorts[d++]=value;
											run-= 65535;
											if (run>0) shorts[d++]=0;
											if (run<=65535) value=(short)(run&0xffff);
										}
									} else {
										shorts[d++] = (short)(decompLine[i]&0xffff);
									}
								}
								tile.writeDIBline(shorts, d, tileLine, tileCount, dib, imageHeader);
							}
						}
					} catch(Exception e2) {
						e2.printStackTrace();
					}
					n=0;

					// Send notification event if requested
					try {
						if (statusListener!=null && progressEvent!=null && imageHeader.tiled==false) {
							if (--progress<=0) {
								// Reports are also limited to one per second.
								if (System.currentTimeMillis()-lastProgress>1000) {
									lastProgress=System.currentTimeMillis();
									// The percentage comes from the current line, for example 1500
									// of 3000 gives 50.
									progressEvent.setText(new StringBuilder().append(100*line/ih).toString());
									statusListener.statusChanged(progressEvent);
								}
								progress=progressBuffer;
							}
						}
					} catch (Exception e) {
						jiLogManager.handleException(parentId, e);
					}

					// Finished processing the line, save state
					refLineIndex = codingLineIndex;
					codingLineIndex = 1- codingLineIndex;
					codingLine = codingLines[codingLineIndex];
					refLine = codingLines[refLineIndex];
					line++;
				  tileLine++;
					code++;

					// Start fresh line (position 1 onwards blank)
					try {
						if (line<limit) {
							// Only referenceLength entries were written into this buffer, so only
							// those are cleared. The count then tracks the line just decoded,
							// which is now the reference line.
							System.arraycopy(blankLine, 0, codingLine, 0, referenceLength);
							codingLine[0]=-1;
							referenceLength=changes;

							// Handle photometric
							if (imageHeader.photometric==1 && ((dib==null) || (dib.getPalette()==null))) decompLine[n++]=0;
						}
					} catch(Exception e3) {
						e3.printStackTrace();
					}
				} catch(Exception e2) {
					if (debug) e2.printStackTrace();
				}
			} // End of while for each line

			// We are done with this buffer...
			try {
				// Both line buffers are cleared on exit so the next call starts from blank lines.
				System.arraycopy(blankLine, 0, refLine, 0, changes);
				System.arraycopy(blankLine, 0, codingLine, 0, referenceLength);
			} catch(Exception e4) {
				jiLogManager.handleException(parentId, e4);
			}

		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		if (msg!=null) {
			throw new Exception(msg);
		} else {
			// Tiled calls advance to the next tile and return 0; otherwise the number of lines
			// decoded is returned.
			if (imageHeader.tiled) {
				tileCount++;

				// Send notification event if requested
				if (statusListener!=null && progressEvent!=null) {
					progressEvent.setText(new StringBuilder().append(100*tileCount/imageHeader.numTilesPerImage).toString());
					statusListener.statusChanged(progressEvent);
				}
				return 0;
			}
			return line-dl;
		}
	} // decompress

}
