package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.render.jiRenderFile;
import ji.util.jiCommonUtil;
import ji.util.jiSystemInfoUtil;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

@SuppressWarnings("serial")
public class jiImageHandler extends jiPanel implements AdjustmentListener,
		jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler,
		ImageGetter

{

	private jiCacheFile fileCache;

	private final jiFileFactory fileFactory = jiFileFactory.get();

	private jiImageHeader imageHeader;

	protected Rectangle visRect;

	/** the display area of the image */
	private Rectangle displayArea;

	private final jiDocument parent;

	private boolean cachePrintedPage;
	
	private boolean printedCacheWrite;
	private String printedCachedFilename;
	private jiFile printedCachedFile;
	private int printedPageWidth, printedPageHeight, printedPageDestWidth, printedPageDestHeight;

	private jiRectangle printingSize = new jiRectangle(0L,0L,0L,0L);
	
	private int printCachedHeaderOffset;
	private int printedCacheHeaderOffsetValue;
	private boolean printCachedHeaderDone;
	
	private String printHeader = null;

	private int printHeaderFontHeight;
	
	/**
	 * Draws the print header at the top of the page and returns the height
	 * taken by it, or 0 if nothing was drawn.
	 */
	private final int printJ2PrintHeader(Graphics g, Rectangle printPageRect) {

		int headerToSubtract = 0;
		
		try {

			int width = (int) (printingSize.width / 72);
			if(width > 3) setPrintHeaderFontHeight(width);
			String stringTrace = getPrintHeader(false);

			if (stringTrace != null && g != null) {

				int height = printPageRect.width / 72;
				if(printHeaderFontHeight > 0 ) {
					height = printHeaderFontHeight;
				}

				// A height of 3 or less draws nothing and returns 0.
				if (height > 3) {

					int lines = 1;
					char[] traceClist = stringTrace.toCharArray();
					for (int i = 0; i < traceClist.length; i++) {
						if (traceClist[i] == '\n' || traceClist[i] == '\r')
							lines++;
					}

					// One spare line is reserved beyond the text lines. "\r\n" counts as two
					// breaks.
					setPrintHeaderHeight((1 + lines) * height);

					// The header is drawn only when the page rectangle starts inside it; otherwise
					// its height is reset to 0.
					if (printPageRect.y < getPrintHeaderHeight()) {

						g.setFont(new Font("Helvetica", Font.PLAIN, height));
						g.setColor(Color.black);

						int count = 0;
						String thisLine = "";
						for (int i = 0; i < traceClist.length; i++) {
							if (traceClist[i] == '\n'
									|| traceClist[i] == '\r') {
								// Empty lines are not drawn but still move the next line down.
								if (thisLine.length() > 0)
									g.drawString(thisLine, printPageRect.x + 2, printPageRect.y + height
											+ (count * height));
								count++;
								thisLine = "";
							} else {
								thisLine += traceClist[i];
							}
						}
						if (thisLine.length() > 0)
							g.drawString(thisLine, printPageRect.x + 2, printPageRect.y + height
									+ (count * height));

						headerToSubtract = ((1 + lines) * height);

					} else
						setPrintHeaderHeight(0);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		return headerToSubtract;

	}

	
	
	@Override
	public final void drawCachedPrintedImage(Graphics g, Rectangle destImage, Dimension size) {
		try {

			if (printedCachedFile != null) {
				
				boolean printFilterBandingMode = true;
				
				// With value 0 set, banding stays on. Otherwise value 2 turns it off only on
				// macOS, and value 1 turns it off everywhere.
				if(!jiDocumentConfig.isSet(parentId, jiDocumentConfig.JAVAPRINT_BANDING, 0)) {
					if (jiDocumentConfig.isSet(parentId,jiDocumentConfig.JAVAPRINT_BANDING, 2)) {
						if (jiSystemInfoUtil.isMacOS(parentId)) 
							printFilterBandingMode = false;
					} else if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.JAVAPRINT_BANDING, 1))
						printFilterBandingMode = false;
				}
				
				// The header is drawn on the first call and again whenever a band starts at y 0;
				// other calls use an offset of 0, while printedCacheHeaderOffsetValue keeps the
				// header height for the fit below.
				if(!printCachedHeaderDone || destImage.y == 0) {
					
					printCachedHeaderDone = true;
					printCachedHeaderOffset = printJ2PrintHeader(g,destImage);
					printedCacheHeaderOffsetValue = printCachedHeaderOffset;
					
				} else printCachedHeaderOffset = 0;
				
				Rectangle ir = new Rectangle(destImage);

				ir.x = Math.max(0, ir.x);
				ir.y = Math.max(0, ir.y);

				if (ir.height > 0) {

					// The cached file is reopened for reading once, after writing has finished.
					if (printedCacheWrite) {
						if (printedCachedFile != null)
							printedCachedFile.close();
						printedCachedFile = fileFactory.createInstance(printedCachedFilename,false,false,0,false,parentId);
						printedCacheWrite = false;
					}

					if (printFilterBandingMode) {


						double dflScale = (double)printedPageDestWidth/(double)printedPageWidth;
						
						// Fit the page to the destination width, then refit to the height left
						// under the header. Example: page 1000x2000, dest 500x800, header 50 gives
						// srcH 1000 > 750, so srcH 750, srcW 375 and scale 0.375.
						int srcW = printedPageDestWidth, srcH = printedPageDestWidth * printedPageHeight / printedPageWidth ;
						
						if(srcH > (printedPageDestHeight-printedCacheHeaderOffsetValue)) {
							srcH = printedPageDestHeight-printedCacheHeaderOffsetValue;
							srcW = srcH * printedPageWidth / printedPageHeight;
							dflScale = (double)srcW/(double)printedPageWidth;
						}
						
						int srcY  = ir.y,  srcHt = ir.height;
						// Destination coordinates are turned into rows of the cached page.
						srcY = (int) (srcY / dflScale);
						srcHt = (int) (srcHt / dflScale);
						
						srcHt = Math.min(srcHt,printedPageHeight);
						
						int bandBufferSize = parent.getInt(jiDocumentConfig.JAVAPRINT_BANDBUFFERSIZE);
						// Band rows are the buffer size in ints divided by the page width. The
						// value is capped by the rows requested and raised to at least 5
						// destination pixels per band.
						int calculatedBandHeight = bandBufferSize/printedPageWidth;
						calculatedBandHeight = Math.min(calculatedBandHeight,srcHt);
						int minBandHeight = (int)(5.0/dflScale);
						calculatedBandHeight = Math.max(calculatedBandHeight,minBandHeight);
						
						int[] bandBuffer = null;
						try {

							jiCommonUtil.disableHeapDumps();
							// On OutOfMemoryError the band shrinks to a quarter while it stays
							// above four times the minimum, then to the minimum. At the minimum
							// the error is rethrown. Heap dumps stay disabled until the finally
							// block.
							while (bandBuffer == null) {
								try {
									bandBuffer = new int[calculatedBandHeight * printedPageWidth];
								} catch (OutOfMemoryError oome) {
									if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT))
										jiLogManager.logText(parentId,"Java Printing: Could not allocate enough memory for " + calculatedBandHeight + " lines in band.");
									if(calculatedBandHeight > minBandHeight) {
										if(calculatedBandHeight > minBandHeight*4)
											calculatedBandHeight = calculatedBandHeight/4;
										else calculatedBandHeight = minBandHeight;
										if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT))
											jiLogManager.logText(parentId,"Java Printing: Attempting to use " + calculatedBandHeight + " lines in band.");
									} else throw(oome);
								}
							}
						} finally {
							jiCommonUtil.resetDumpOptions();						
						}

						double destHtPerLine = 1;
						// This is the destination height of one full band, never below 1.
						destHtPerLine = Math.max(calculatedBandHeight*dflScale,1.0);
						
						int expectedLines = calculatedBandHeight;
						int countLines = 0;

						// top of the first band on the destination, below the header
						int bandTop = ir.y + printCachedHeaderOffset;
						int bandIndex = 0;

						while (countLines < printedPageHeight) {

							int iStartReadAt = Math.max(srcY, 0);
							
							// Pixels are stored as 4-byte ints, so the byte offset is row * width
							// * 4.
							printedCachedFile.seek(iStartReadAt * printedPageWidth * 4);

							int linesRead = printedCachedFile.read(bandBuffer, 0, expectedLines
									* printedPageWidth);
							
							if (linesRead <= 0) 
								break;
							
							boolean lastBand = false;
							if (linesRead < (expectedLines * printedPageWidth)) {	
								// A short read marks the last band; a trailing partial row is
								// dropped. Example: width 1000 and 2500 ints read gives 2 rows.
								expectedLines = linesRead / printedPageWidth;
								lastBand = true;
								if (expectedLines <= 0) 
										break;
							}
							
							MemoryImageSource mis = new MemoryImageSource(
									printedPageWidth, expectedLines, ColorModel.getRGBdefault(), bandBuffer, 0,
									printedPageWidth);

							Image mi = Toolkit.getDefaultToolkit()
									.createImage(mis);
							
							int destYOffset = bandTop + (int) (bandIndex * destHtPerLine);
							int bottomStrip;
							if (!lastBand) {
								// The height is the difference of truncated cumulative positions,
								// so bands meet without gaps or overlap. Example: 2.5 per band
								// gives heights 2, 3, 2, 3.
								bottomStrip = bandTop + (int) ((bandIndex + 1) * destHtPerLine) - destYOffset;
							} else {
								bottomStrip = Math.max((int)(expectedLines * dflScale),1);
							}
							
							try {
								
								g.drawImage(mi, destImage.x, destYOffset, srcW, bottomStrip, null);								
								
							} catch (Throwable t) {
								jiLogManager.handleException(parentId,t);
							}

							countLines += expectedLines;							
							srcY += expectedLines;
							bandIndex++;
						}
						
						// Progress is measured against the page height scaled to the destination
						// width, capped at 100.
						int percent = Math.min((int) (100 * (ir.y + ir.height) / ((printedPageDestWidth*printedPageHeight/printedPageWidth))),100);
						showPercent(percent);
						
					} else {

						// The limit is in bytes at 4 per pixel. Both sides shrink by the square
						// root of the ratio so the area stays near the limit. Example: 4000x3000
						// is 48,000,000 bytes and becomes about 1869x1402.
						int imagePixelLimit = 1024 * 1024 * 10;
						int imagePixels = printedPageWidth*printedPageHeight*4;

						int scaleX = printedPageWidth;
						int scaleY = printedPageHeight;

						if(imagePixels > imagePixelLimit) {
							double pixelRatio = (double)imagePixelLimit/(double)imagePixels;

							scaleX = (int) (scaleX * Math.sqrt(pixelRatio));
							scaleY = (int) (scaleY * Math.sqrt(pixelRatio));

						}
						
						double srcScaleFactor = (double) scaleX / (double) printedPageWidth;

						String fileToUse = null;

						if (srcScaleFactor == 1) {
							fileToUse = printedCachedFilename;
						} else {

							boolean isBitonal = false;
							if (imageHeader.pixelDepth < 2) 
								isBitonal = true;

							int[] sourceLine = new int[scaleX];

							// Half-width of the averaging window, rounded and capped at 10.
							// Example: scale 0.5 gives (0.5+2)/2 = 1.25, rounded to 1. buf holds
							// 2*iScale rows, so lineCount is capped to match.
							int iScale = (int) (0.5+(0.5+(1/srcScaleFactor))/2);
							iScale = Math.min(iScale, 10);
							
							int scaledHeight = iScale * 2;
							int[][] buf = new int[scaledHeight][this.printedPageWidth];

							fileToUse = fileCache.getTempFilename();
							jiFile ji = fileFactory.createInstance(fileToUse,true,false,0,false,parentId);
							showPercent(0);

							int linemod = Math.max(scaleY/10,1);

							int counter = linemod;
							
							int[] xScaleTable = new int[scaleX];							
							for(int x=0; x < scaleX; x++) {
								xScaleTable[x] = (int) (x / srcScaleFactor);
							}

							for (int l = 0; l < scaleY; l++) {

								int y = (int) (l / srcScaleFactor);
								
								if (y < printedPageHeight) {
									int topY = Math.max(y - iScale, 0);
									int bottomY = Math.min(y + iScale,printedPageHeight);
									int lineCount = bottomY - topY;
									lineCount = Math.min(lineCount, scaledHeight);

									printedCachedFile.seek(topY * printedPageWidth * 4);

									for (int s = 0; s < lineCount; s++) {
										printedCachedFile.read(buf[s]);
									}

									// average the source lines vertically into buf[0]
									for (int s = 1; s < lineCount; s++) {
										for (int x = 0; x < printedPageWidth; x += 1) {

											int r1 = ((buf[0][x] & 0x00FF0000) >> 16);
											int g1 = ((buf[0][x] & 0x0000FF00) >> 8);
											int b1 = (buf[0][x] & 0x000000FF);

											int r2 = ((buf[s][x] & 0x00FF0000) >> 16);
											int g2 = ((buf[s][x] & 0x0000FF00) >> 8);
											int b2 = (buf[s][x] & 0x000000FF);

											buf[0][x] = 0xFF000000 + (((r1 + r2) / 2) << 16)
											+ (((g1 + g2) / 2) << 8) + ((b1 + b2) / 2);
										}
									}

									try {

										int bucketX;
										for (int null_x = 0; null_x < scaleX; null_x += 1) {

											bucketX = xScaleTable[null_x];

											int iBucketStart = Math.max(bucketX - iScale, 0);
											int iBucketEnd = Math.min(bucketX + iScale,printedPageWidth);										
											
											sourceLine[null_x] = buf[0][iBucketStart];

											for (int x = iBucketStart + 1; x < iBucketEnd; x++) {

												int r1 = ((sourceLine[null_x] & 0x00FF0000) >> 16);
												int g1 = ((sourceLine[null_x] & 0x0000FF00) >> 8);
												int b1 = (sourceLine[null_x] & 0x000000FF);

												int r2 = ((buf[0][x] & 0x00FF0000) >> 16);
												int g2 = ((buf[0][x] & 0x0000FF00) >> 8);
												int b2 = (buf[0][x] & 0x000000FF);

												int r = (r1 + r2);
												int gr = (g1 + g2);
												int b = (b1 + b2);
												
												// For images of depth below 2, a channel whose pair
												// sum is under 255 becomes 0, so dark pixels win
												// over light ones.
												if(isBitonal) {
													if(r < 255) r = 0; 
													if(gr < 255) gr = 0; 
													if(b < 255) b = 0; 
												}
												
												sourceLine[null_x] = 0xFF000000 + ((r / 2) << 16)
												+ ((gr / 2) << 8) + (b / 2) ;
											}
										}
									} catch (Exception e) {
										jiLogManager.handleException(parentId,e);										
									}

									ji.write(sourceLine);

									// Progress is reported about every tenth of the output rows.
									if (--counter == 0) {
										showPercent(l * 100 / scaleY);
										counter = linemod;
									}

								}
							}

							ji.close();
						}

						jiRenderFile joi = new jiRenderFile(fileToUse, scaleX, scaleY, scaleX,
								scaleY, 24, null, this,parentId);

						Image mi = Toolkit.getDefaultToolkit()
								.createImage(joi);

						// Fit to the destination width by the header aspect ratio, then clamp to
						// the height left below this call's header offset.
						int newHeight = ir.width * imageHeader.getHeight()
						/ imageHeader.getWidth();
						int newWidth = ir.width;
						int finalY = destImage.y + printCachedHeaderOffset;
						if(newHeight > (printedPageDestHeight-printCachedHeaderOffset)) {
							newHeight = printedPageDestHeight-printCachedHeaderOffset;
							newWidth = newHeight * imageHeader.getWidth() / imageHeader.getHeight();
						}
						
						g.drawImage(mi, destImage.x, finalY, newWidth, newHeight, null);

						// When no scaling was needed, this is the cached page file itself.
						jiFileUtils.delete(fileToUse,parentId);

					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This closes and deletes the cached page file and resets the header offsets. cachePrintedPage
	 * is cleared even when no file exists.
	 */
	private final void clearCachedPrintedPage() {
		try {

			if (printedCachedFilename != null) {
				try {
					if (printedCachedFile != null) {
						printedCachedFile.close();
						printedCachedFile = null;
					}
				} catch (Exception fe) {
					jiLogManager.handleException(parentId,fe);
				}

				try {
					jiFileUtils.delete(printedCachedFilename,parentId);
				} catch (Exception fe) {
					jiLogManager.handleException(parentId,fe);
				}

				printedCachedFilename = null;
				printCachedHeaderOffset = 0;
				printedCacheHeaderOffsetValue = 0;
			}

			cachePrintedPage = false;
			
		} catch (Exception e) {
			jiLogManager.handleException(parentId,e);
		}
	}

	
	@Override
	public final Rectangle getImageDisplayArea ()
	{ return displayArea; }

	/** return the visible rectangle of the image */
	@Override
	public final Rectangle getImageVisibleArea ()
	{ return visRect; }

	
}
