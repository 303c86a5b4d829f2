package drasarel.j2k.decoder;

import mimetra.cache.jiExtCacheBlockInt;

import drasarel.colorspace.ColorSpace;
import drasarel.colorspace.ColorSpaceException;
import drasarel.j2k.codestream.HeaderInfo;
import drasarel.j2k.codestream.reader.BitstreamReaderAgent;
import drasarel.j2k.codestream.reader.HeaderDecoder;
import drasarel.j2k.entropy.decoder.EntropyDecoder;
import drasarel.j2k.fileformat.reader.FileFormatReader;
import drasarel.j2k.image.BlkImgDataSrc;
import drasarel.j2k.image.Coord;
import drasarel.j2k.image.DataBlkInt;
import drasarel.j2k.image.ImgDataConverter;
import drasarel.j2k.image.invcomptransf.InvCompTransf;
import drasarel.j2k.io.RandomAccessIO;
import drasarel.j2k.quantization.dequantizer.Dequantizer;
import drasarel.j2k.roi.ROIDeScaler;
import drasarel.j2k.util.FacilityManager;
import drasarel.j2k.util.ISRandomAccessIO;
import drasarel.j2k.util.JP2MessageLogger;
import drasarel.j2k.util.ParameterList;
import drasarel.j2k.wavelet.synthesis.InverseWT;
import drasarel.ji.RescaleImgDataSrc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.document.jiDocumentConfig;
import ji.filter.jiFilterHeader;
import ji.filter.jpeg2k.jiJpeg2000DecoderInterface;
import ji.filter.jpeg2k.tile.jiTileReader;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.io.jiPrefs;
import ji.res.jiMsg;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Decoder for JPEG 2000 images, either as raw codestreams or wrapped in the JP2
 * file format. The header is read with
 * {@link #processHeader(jiFileRead, jiFilterHeader, int, Object)} and the image
 * data is then decoded tile by tile with
 * {@link #decodeCodestream(jiTileReader, jiFilterHeader)}.
 */
public final class jiJpeg2000Decoder implements jiJpeg2000DecoderInterface {
	/** The position of the SOC marker in the codestream */
	private int socPos;

	/** The position of the first SOT marker in the codestream */
	private int sotPos;

	/** The decoder header */
	private HeaderDecoder headerDecoder;

	/** The object holding the options found in the header */
	private HeaderInfo headerInfo;

	/** The ID of the parent document, for JI logging etc */
	protected String parentId;

	/** The decoder parameters */
	private ParameterList params;

	/** The bit stream reader */
	private BitstreamReaderAgent blockReader;

	/** JP2 format boolean */
	private boolean jp2Format;

	/** The inverse wavelet transform */
	private InverseWT invWavelet;

	/** The listener to status events */
	private jiStatusListener statusListener;

	/** The rescaled image data source of the processed codestream */
	private RescaleImgDataSrc rescaleColor;

	/** The input the codestream is read from */
	private RandomAccessIO io;

	/** The message logger */
	private JP2MessageLogger logger;

	/** Flag to indicate if we should abort decoding */
	private AtomicBoolean abort = new AtomicBoolean(false);

	/** Decoder preferences */
	private jiPrefs prefs = null;

	/**
	 * The default values of all the decoder parameters, used as defaults for the
	 * parameter list of each decode.
	 */
	private final ParameterList defaultParameters = new ParameterList();

	/**
	 * Creates the decoder and registers its message logger.
	 */
	public jiJpeg2000Decoder() {
		this.logger = new JP2MessageLogger();
		FacilityManager.registerMsgLogger(null, this.logger);
	}

	/**
	 * Stops the decoding in progress.
	 *
	 */
	@Override
	public final void abort() {
		try {
			// The flag is checked between tiles and rows in decode. The data sources already built
			// are told to stop as well.
			this.abort.set(true);
			if (this.rescaleColor != null) {
				this.rescaleColor.abort();
			}
			if (this.invWavelet != null) {
				this.invWavelet.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Release resources
	 *
	 */
	@Override
	public final void releaseResources() {
		if (this.rescaleColor != null) {
			this.rescaleColor.releaseResources();
			this.rescaleColor = null;
		}
		if (this.invWavelet != null) {
			this.invWavelet.releaseResources();
			this.invWavelet = null;
		}
		this.blockReader = null;
		this.headerInfo = null;
		this.headerDecoder = null;
		// headerInfo was set to null just above, so this branch never runs.
		if (this.headerInfo != null) {
			this.headerInfo = null;
		}
		if (this.params != null) {
			this.params.clear();
		}
		this.params = null;
		this.statusListener = null;
		// We need to close since we created the ISRandomAccessIO here.
		if (this.io != null) {
			try {
				this.io.close();
			} catch (Exception e) {
			}
		}
		this.io = null;
		this.prefs = null;
	}

	/**
	 * Processes the header of the image. Processes the header of the
	 * <tt>JPEG 2000</tt> image and initializes the <tt>JPEG 2000</tt> header
	 * information holders with data from the image header (such as image sizes or
	 * number of components). This method should be called before trying to
	 * access any image header information.
	 *
	 * @return the image header, or null if the header could not be read
	 */
	@Override
	public jiImageHeader processHeader(jiFileRead ras, jiFilterHeader header, int fileOffset, Object optionalMessageLogger) {
		this.parentId = header.parentId;
		jiImageHeader result = null;
		try {
			this.logger.setParentId(header.parentId);

			// We set the default parameters into our own parameter defaults before we
			// create a decoder.
			String pinfo[][] = getAllParameters();
			// Walks down to index 1 only, so the entry at index 0 of the combined list is never
			// copied into the defaults. Later entries are put first, and an earlier entry with the
			// same name then replaces them.
			for (int i = pinfo.length - 1; i > 0; i--) {
				if (pinfo[i][3] != null) {
					defaultParameters.put(pinfo[i][0], pinfo[i][3]);
				}
			}
			defaultParameters.put("Cer", "on");

			// Setup our input
			this.io = new ISRandomAccessIO(ras, fileOffset);
			// Always use the defaults from our default parameters list
			this.params = new ParameterList(defaultParameters);
			this.params.put("parsing", "off");
			this.params.put("verbose", jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) ? "on" : "off");
			this.params.put("debug", jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) ? "on" : "off");

			// Read the JP2 file format wrapper
			final FileFormatReader ff = new FileFormatReader(this.io);
			// Read the file format header if present.
			try {
				// A malformed file format is reported as an Error rather than an Exception, so it
				// is caught here and the header comes back as null.
				ff.readFileFormat(fileOffset);
			} catch (Error e) {
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
					FacilityManager.getMsgLogger().printmsg(1, e.getMessage());
				}
				return null;
			}
			// For JP2 files the codestream starts at the first codestream box. For a raw
			// codestream the SOC marker is expected at position 0 of the input, which already
			// starts at fileOffset.
			this.jp2Format = ff.JP2FFUsed;
			// Init io.
			if (this.jp2Format) {
				this.io.seek(ff.getFirstCodeStreamPos());
				this.socPos = ff.getFirstCodeStreamPos();
			} else {
				// Else we have a raw codestream
				this.socPos = 0;
			}

			// Create decoder headerInfo object
			this.headerInfo = new HeaderInfo();
			// Create decoder header (main header only)
			this.headerDecoder = new HeaderDecoder(this.io, this.params, headerInfo, header.parentId);

			// Print information about headers
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
				FacilityManager.getMsgLogger().printmsg(1, "HEADER INFORMATION");
				FacilityManager.getMsgLogger().printmsg(1, "------------------");
				FacilityManager.getMsgLogger().printmsg(1, this.headerInfo.toStringMainHeader());
				FacilityManager.getMsgLogger().printmsg(1, "------------------");
			}

			// Remember the position of the first tile-part
			this.sotPos = io.getPos();

			if (this.headerDecoder != null) {
				DecoderSpecs decSpecs = this.headerDecoder.getDecoderSpecs();
				// Create the image header that describes width, height,
				// resolution levels etc. of the image.
				result = new jiImageHeader();

				// The properties are filled in below
				result.properties = new HashMap<String, Object>();

				this.params.getBooleanParameter("verbose");
				// Builds the decoding chain, and with it blockReader. The resolution queries below
				// depend on that reader.
				this.rescaleColor = this.processCS(-1);

				int activeRes = blockReader.getImgRes();
				result.resLevel = activeRes;
				result.setWidth(blockReader.getImgWidth(activeRes));
				result.setHeight(blockReader.getImgHeight(activeRes));

				if (header.thumbnail) {
					// Use the lowest resolution level that still covers the thumbnail size
					int thumW = header.thumbnailWidth;
					int thumH = header.thumbnailHeight;
					boolean exit = false;
					for (int i = 0; i <= activeRes && !exit; i++) {
						int imgW = blockReader.getImgWidth(i);
						int imgH = blockReader.getImgHeight(i);
						if (imgW >= thumW && imgH >= thumH) {
							result.setWidth(imgW);
							result.setHeight(imgH);
							result.resLevel = i;
							exit = true;
						}
					}
				} else {
					if (jiConfig.isSet(jiConfig.AUTO_LIMIT_JP2_RESOLUTION, header.parentId)) {
						int maxNumPixels = jiDocumentConfig.getInt(this.parentId, jiDocumentConfig.JPEG_2000_PIXEL_LIMIT);
						boolean exit = false;

						for (int i = 0; i <= activeRes && !exit; i++) {
							int w = blockReader.getImgWidth(i);
							int h = blockReader.getImgHeight(i);

							// Picks the last level whose pixel count stays within the limit. If
							// even level 0 goes over it, the full resolution is kept, because i
							// must be above 0. The product is an int and can wrap around for very
							// large levels.
							if (w * h > maxNumPixels && i > 0) {
								result.setWidth(blockReader.getImgWidth(i - 1));
								result.setHeight(blockReader.getImgHeight(i - 1));
								result.resLevel = i - 1;
								exit = true;
							}
						}
					}
				}

				// Nominal bit depth and component count go into bitsPerSample and samplesPerPixel
				// in that order, while pixelDepth is their product.
				result.bitsPerSample = rescaleColor.getNomRangeBits(0);
				result.samplesPerPixel = rescaleColor.getNumComps();
				result.pixelDepth = rescaleColor.getNumComps() * rescaleColor.getNomRangeBits(0);
				result.fileLength = header.ras.getLengthExcludingExtension();
				result.setNumPages(1);
				result.pageNumber = 1;
				result.format = "JP2 wrapped JPEG2000 Codestream";
				int[] resW = new int[activeRes + 1];
				int[] resH = new int[activeRes + 1];
				for (int i = 0; i <= activeRes; i++) {
					resW[i] = blockReader.getImgWidth(i);
					resH[i] = blockReader.getImgHeight(i);
					addProperty(result.properties, jiMsg.strRes(jiMsgConstants.jp2kResDim, header.parentId) + " (" + (i + 1) + ")",
							"(" + jiUtil.strCase(jiMsg.strRes(jiMsgConstants.infoPixels, header.parentId)) + ") " + jiMsg.strRes(jiMsgConstants.infoWidth, header.parentId) + " <equals> " + resW[i] + ", " + jiMsg.strRes(jiMsgConstants.infoHeight, header.parentId)
									+ " <equals> " + resH[i]);
				}
				result.resWidth = resW;
				result.resHeight = resH;
				// The smallest layer count over all tiles and components becomes the layer to
				// decode, so every tile has that many layers.
				int minMaxLayer = decSpecs.numLayersSpec.getMin();
				addProperty(result.properties, jiMsg.strRes(jiMsgConstants.jp2kNumLayers, header.parentId), "" + minMaxLayer);
				result.layer = minMaxLayer;
				addProperty(result.properties, jiMsg.strRes(jiMsgConstants.jp2kNumRes, header.parentId), "" + (activeRes + 1));

				result.filterFullMimeType = "image/jp2";
				result.fullMimeType = "image/jp2";
			}
			return result;
		} catch (Exception e) {
			FacilityManager.getMsgLogger().printmsg(3, e.getMessage());
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Decodes the codestream into the storage of the tile reader.
	 *
	 */
	@Override
	public void decodeCodestream(jiTileReader tileReader, jiFilterHeader header) {
		try {
			// The abort flag is cleared so that an abort during an earlier decode does not cancel
			// this one.
			abort.set(false);
			boolean thumbnail = header.thumbnail;
			statusListener = header.statusListener;

			String retrievalText = jiMsg.strRes(jiMsgConstants.piLoadingModule1, header.parentId) + " " + jiMsg.strRes(jiMsgConstants.piJP2Document, header.parentId) + "...";
			if (!thumbnail) {
				// For Viewer
				jiUtil2.setRetrievalText(retrievalText);
			}
			if (statusListener != null) {
				statusListener.statusChanged(new jiStatusEvent(statusListener, jiStatusEvent.STATUS_TEXT, retrievalText));
			}
			if (this.statusListener != null && !thumbnail) {
				statusListener.statusChanged(new jiStatusEvent(statusListener, 9, retrievalText));
			}

			if (this.io != null) {
				// Actually do the decoding here
				this.rescaleColor = this.processCS(-1);
				jiStatusEvent se = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "10");
				if (this.statusListener != null) {
					this.statusListener.statusChanged(se);
				}

				if (this.rescaleColor != null) {
					decode(this.rescaleColor, tileReader, header);
				}
			}
		} catch (Exception e) {
			FacilityManager.getMsgLogger().printmsg(3, e.toString());

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes all tiles of the image line by line and writes the resulting
	 * pixels to the storage of the tile reader.
	 *
	 * @exception Exception
	 *              If an error occurs during the decoding process.
	 */
	private void decode(RescaleImgDataSrc rescaleColor, jiTileReader tileReader, jiFilterHeader header) throws Exception {
		double progress = 0;
		try {
			// Algorithm:
			// for each line do:
			// get data for each component
			// level shift and clamp each component
			// combine components into RGB
			// copy RGB to the output
			// colorspace: 0 = grayscale, 1 = RGB, 2 = ARGB
			int colorspace;
			switch (rescaleColor.getNumComps()) {
			case 1:
				colorspace = 0;
				break;
			case 3:
				colorspace = 1;
				break;
			case 4:
				colorspace = 2;
				break;
			default:
				throw new IllegalArgumentException("Only 1, 3, and 4 components supported");
			}
			jiImageHeader imgHeader = header.imageHeader;
			// The resolution level and layer chosen in processHeader are applied to the decoding
			// chain before any tile is read.
			blockReader.setImgRes(imgHeader.resLevel);
			blockReader.setQuitLayer(imgHeader.layer);
			invWavelet.setImgResLevel(imgHeader.resLevel);

			// level shift, maximum value and fixed point position of each component
			int ditherRange1 = 0;
			int ditherMax1 = 0;
			int n1 = 0;
			int ditherRange2 = 0;
			int ditherMax2 = 0;
			int n2 = 0;
			int ditherRange3 = 0;
			int ditherMax3 = 0;
			int n3 = 0;
			DataBlkInt db2 = null;
			DataBlkInt db1 = null;
			DataBlkInt db = null;

			switch (colorspace) {
			case 0: // component 0 is set up below
				break;
			case 2:
				db = new DataBlkInt(header.parentId);
				// The shift binds tighter than nothing here: this is 1 << (bits - 1), half the
				// nominal range, used as the level shift back to unsigned values. For 8 bits that
				// is 128, and the maximum on the next line is 255.
				ditherRange3 = (1 << rescaleColor.getNomRangeBits(3) - 1);
				ditherMax3 = (1 << rescaleColor.getNomRangeBits(3)) - 1;
				// Cases 2 and 1 fall through on purpose: four components set up components 3, 2
				// and 1, and three components set up 2 and 1. Component 0 is always set up after
				// the switch.
				n3 = rescaleColor.getFixedPoint(3);
			case 1:
				db2 = new DataBlkInt(header.parentId);
				ditherRange2 = (1 << rescaleColor.getNomRangeBits(2) - 1);
				ditherMax2 = (1 << rescaleColor.getNomRangeBits(2)) - 1;
				n2 = rescaleColor.getFixedPoint(2);
				db1 = new DataBlkInt(header.parentId);
				ditherRange1 = (1 << rescaleColor.getNomRangeBits(1) - 1);
				ditherMax1 = (1 << rescaleColor.getNomRangeBits(1)) - 1;
				n1 = rescaleColor.getFixedPoint(1);
				break;
			default:
				throw new Exception("Internal JJ2000 error");
			}
			DataBlkInt db0 = new DataBlkInt(header.parentId);
			int ditherRange0 = (1 << rescaleColor.getNomRangeBits(0) - 1);
			int ditherMax0 = (1 << rescaleColor.getNomRangeBits(0)) - 1;
			int n0 = rescaleColor.getFixedPoint(0);

			Coord tiles = null;
			if (this.abort.get()) {
				return;
			}
			tiles = rescaleColor.getNumTiles(tiles);
			int numTiles = tiles.x * tiles.y;

			addProperty(header.imageHeader.properties, jiMsg.strRes(jiMsgConstants.jp2kNumTileHoriz, header.parentId), "" + tiles.x);
			addProperty(header.imageHeader.properties, jiMsg.strRes(jiMsgConstants.jp2kNumTileVert, header.parentId), "" + tiles.y);
			addProperty(header.imageHeader.properties, jiMsg.strRes(jiMsgConstants.jp2kNumTiles, header.parentId), "" + numTiles);

			int[] currLine = null;
			int aRGBcolor = 0;
			int tIdx, ax, ay, ty, tx, tcHeight, tcWidth;
			jiFileWriter fw = null;

			// Create the output image
			Object storage = tileReader.getStorage();
			int imageType = 4;

			if (colorspace == 0) {
				imageType = 1;
			}
			fw = new jiFileWriter(header.imageHeader.getWidth(), header.imageHeader.getHeight(), storage, imageType);

			int tIdx2 = 0;

			progress = 10;
			// Tile decoding covers the progress range from 10 to 90. Each tile adds half of its
			// share here, and the other half is reported by the inverse wavelet. With 4 tiles the
			// step is 10.
			double step = (double) (80) / numTiles / 2;
			double lastProgress = progress;

			if (header.statusListener != null) {
				invWavelet.setStatusEvent(header.statusListener, step);
			}
			// The product is an int. Past about 2 billion pixels it wraps around and can fail this
			// test.
			if ((header.imageHeader.getWidth() * header.imageHeader.getHeight()) > 2000000) {
				// turn off third party file caching for images with more than 2 million pixels
				jiConfig.init(jiDocumentConfig.THIRD_PARTY_FILE_CACHING_ENABLED, false, header.parentId);
			}
			for (ty = 0; (ty < tiles.y) && !abort.get(); ty++) {
				for (tx = 0, tIdx = tIdx2; (tx < tiles.x) && !abort.get(); tx++, tIdx++) {
					rescaleColor.setTile(tx, ty);

					// Tile origin in component 0, relative to the image origin on the component
					// grid, rounded up by the subsampling factor. With an image origin of 0 and a
					// subsampling of 1 this is just the tile's upper left x.
					ax = rescaleColor.getCompULX(0) - (rescaleColor.getImgULX() + rescaleColor.getCompSubsX(0) - 1) / rescaleColor.getCompSubsX(0);
					ay = rescaleColor.getCompULY(0) - (rescaleColor.getImgULY() + rescaleColor.getCompSubsY(0) - 1) / rescaleColor.getCompSubsY(0);

					// skip tiles that start outside the image bounds
					if (ax > imgHeader.getWidth() || ay > imgHeader.getHeight()) {
						continue;
					}

					tcHeight = rescaleColor.getTileCompHeight(tIdx, 0);
					// If tile is at bottom of image reduce to image bounds
					if (ay + tcHeight > imgHeader.getHeight()) {
						tcHeight = imgHeader.getHeight() - ay;
					}
					tcWidth = rescaleColor.getTileCompWidth(tIdx, 0);
					// If tile is at right-hand side of image reduce to image bounds
					if (ax + tcWidth > imgHeader.getWidth()) {
						tcWidth = imgHeader.getWidth() - ax;
					}

					progress += step;
					// An event is sent only once progress has grown by more than one point since
					// the last event.
					if (this.statusListener != null && progress - lastProgress > 1) {
						jiStatusEvent se = new jiStatusEvent(this, jiStatusEvent.PROGRESS, String.valueOf((int) progress));
						this.statusListener.statusChanged(se);
						lastProgress = progress;
					}
					// build the line
					for (int y = 0; y < tcHeight; y++) {
						boolean isProgressive = false;
						switch (colorspace) {
						// Falls through like the setup switch, so each component present reads one
						// row of tcWidth samples at row y of the current tile.
						case 2:
							db.ulx = 0;
							db.uly = y;
							db.w = tcWidth;
							db.scanw = tcWidth;
							db.h = 1;
							rescaleColor.getInternCompData(db, 3);
							isProgressive = isProgressive || db.progressive;
						case 1:
							db2.ulx = 0;
							db1.ulx = 0;
							db2.uly = y;
							db1.uly = y;
							db2.w = tcWidth;
							db1.w = tcWidth;
							db2.h = 1;
							db1.h = 1;
							db2.scanw = tcWidth;
							db1.scanw = tcWidth;
							rescaleColor.getInternCompData(db2, 2);
							isProgressive = isProgressive || db2.progressive;
							rescaleColor.getInternCompData(db1, 1);
							isProgressive = isProgressive || db1.progressive;
						case 0:
							db0.ulx = 0;
							db0.uly = y;
							db0.w = tcWidth;
							db0.h = 1;
							db0.scanw = tcWidth;
							rescaleColor.getInternCompData(db0, 0);
							isProgressive = isProgressive || db0.progressive;
							break;
						}
						// Decoding stops when any component row is still marked progressive. The
						// exception is caught below, and nothing is written to the tile reader's
						// storage.
						if (isProgressive) {
							throw new Exception("Aborting Jpeg2000 Decode: Progressive data not supported");
						}

						// The line buffer is reused across rows and tiles and grows only when a
						// wider tile comes along.
						if (currLine == null || currLine.length < tcWidth) {
							currLine = new int[tcWidth];
						}

						if (this.abort.get()) {
							return;
						}

						switch (colorspace) {
						case 0: {
							int[] ints0 = ((jiExtCacheBlockInt) db0.getData()).getValues(db0.offset, tcWidth);
							for (int x = tcWidth - 1; x >= 0; x--) {
								// Drops the fixed point fraction, adds the level shift and clamps
								// to the nominal range. For 8 bits with no fraction bits, a sample
								// of -128 becomes 0 and a sample of 127 becomes 255.
								int rescaleInt0 = (ints0[x] >> n0) + ditherRange0;
								rescaleInt0 = rescaleInt0 < 0 ? 0 : rescaleInt0 > ditherMax0 ? ditherMax0 : rescaleInt0;
								// Grayscale is written as opaque ARGB with the same value in all
								// three colour channels.
								aRGBcolor = 0xFF000000 | (rescaleInt0 << 16) | ((rescaleInt0) << 8) | (rescaleInt0);
								currLine[x] = aRGBcolor;
							}
							fw.setPixels(ax, ay + y, tcWidth, 1, currLine, colorspace);
							break;
						}
						case 1: {
							jiExtCacheBlockInt cacheblock0 = (jiExtCacheBlockInt) db0.getData();
							jiExtCacheBlockInt cacheblock1 = (jiExtCacheBlockInt) db1.getData();
							jiExtCacheBlockInt cacheblock2 = (jiExtCacheBlockInt) db2.getData();
							int offset0 = db0.offset;
							int offset1 = db1.offset;
							int offset2 = db2.offset;
							// get data
							int[] ints0 = cacheblock0.getValues(offset0, tcWidth);
							int[] ints1 = cacheblock1.getValues(offset1, tcWidth);
							int[] ints2 = cacheblock2.getValues(offset2, tcWidth);

							for (int x = tcWidth - 1; x >= 0; x--) {
								// rescale
								int rescaleInt0 = (ints0[x] >> n0) + ditherRange0;
								rescaleInt0 = rescaleInt0 < 0 ? 0 : rescaleInt0 > ditherMax0 ? ditherMax0 : rescaleInt0;
								int rescaleInt1 = (ints1[x] >> n1) + ditherRange1;
								rescaleInt1 = rescaleInt1 < 0 ? 0 : rescaleInt1 > ditherMax1 ? ditherMax1 : rescaleInt1;
								int rescaleInt2 = (ints2[x] >> n2) + ditherRange2;
								rescaleInt2 = rescaleInt2 < 0 ? 0 : rescaleInt2 > ditherMax2 ? ditherMax2 : rescaleInt2;
								// join
								aRGBcolor = 0xFF000000 | (rescaleInt0 << 16) | (rescaleInt1 << 8) | (rescaleInt2);
								currLine[x] = aRGBcolor;
							}

							fw.setPixels(ax, ay + y, tcWidth, 1, currLine, colorspace);

							break;
						}
						case 2: {
							jiExtCacheBlockInt cacheblock00 = (jiExtCacheBlockInt) db0.getData();
							jiExtCacheBlockInt cacheblock10 = (jiExtCacheBlockInt) db1.getData();
							jiExtCacheBlockInt cacheblock20 = (jiExtCacheBlockInt) db2.getData();
							jiExtCacheBlockInt cacheblock30 = (jiExtCacheBlockInt) db.getData();
							int offset00 = db0.offset;
							int offset10 = db1.offset;
							int offset201 = db2.offset;
							int offset30 = db.offset;

							// get data
							int[] ints0 = cacheblock00.getValues(offset00, tcWidth);
							int[] ints1 = cacheblock10.getValues(offset10, tcWidth);
							int[] ints2 = cacheblock20.getValues(offset201, tcWidth);
							int[] ints3 = cacheblock30.getValues(offset30, tcWidth);

							for (int x = tcWidth - 1; x >= 0; x--) {
								// rescale
								int rescaleInt0 = (ints0[x] >> n0) + ditherRange0;
								rescaleInt0 = rescaleInt0 < 0 ? 0 : rescaleInt0 > ditherMax0 ? ditherMax0 : rescaleInt0;
								int rescaleInt1 = (ints1[x] >> n1) + ditherRange1;
								rescaleInt1 = rescaleInt1 < 0 ? 0 : rescaleInt1 > ditherMax1 ? ditherMax1 : rescaleInt1;
								int rescaleInt2 = (ints2[x] >> n2) + ditherRange2;
								rescaleInt2 = rescaleInt2 < 0 ? 0 : rescaleInt2 > ditherMax2 ? ditherMax2 : rescaleInt2;
								int rescaleInt3 = (ints3[x] >> n3) + ditherRange3;
								rescaleInt3 = rescaleInt3 < 0 ? 0 : rescaleInt3 > ditherMax3 ? ditherMax3 : rescaleInt3;
								// Component 3 becomes the alpha byte, so the pixel is only opaque
								// where that component reaches its maximum.
								aRGBcolor = (rescaleInt3 << 24) | (rescaleInt0 << 16) | (rescaleInt1 << 8) | (rescaleInt2);
								currLine[x] = aRGBcolor;
							}
							fw.setPixels(ax, ay + y, tcWidth, 1, currLine, colorspace);

							break;
						}
						}
					}
				} // for each tile

				// Tile indices run row by row, so the next row of tiles starts tiles.x further on.
				tIdx2 += tiles.x;
			}

			switch (colorspace) {
			case 2:
				// Falls through to release the blocks of every component that was set up.
				db.releaseResources();
			case 1:
				db2.releaseResources();
				db1.releaseResources();
			case 0:
				break;
			default:
				throw new Exception("Internal JJ2000 error");
			}
			db0.releaseResources();
			tileReader.setStorage(fw.getStorage());
		} catch (Exception e) {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
				e.printStackTrace();
			}
		} finally {
			// Runs even after an error or an abort, and always leaves third party file caching
			// disabled for the document.
			jiConfig.init(jiConfig.THIRD_PARTY_FILE_CACHING_ENABLED, false, header.parentId);
		}

	}

	/**
	 * Sets up the decoding chain (bit stream reader, entropy decoder, ROI
	 * descaler, dequantizer, inverse wavelet and component transforms and, for
	 * JP2 files, the colour space mapping) for the given target rate.
	 *
	 * @return the rescaled image data source at the end of the chain
	 */
	private RescaleImgDataSrc processCS(float quality) throws Exception {
		// The chain is reused only when a chain already exists and was built for the same target
		// rate. Otherwise the whole chain is built again, starting from the SOC marker.
		if (this.rescaleColor != null && this.blockReader != null && this.blockReader.getTargetRate() == quality) {
			return this.rescaleColor;
		}
		// Read SOC marker (0xFF4F)
		this.io.seek(this.socPos);
		// A codestream has to begin with the SOC marker at socPos. For JP2 files that is the start
		// of the first codestream box, and for raw codestreams it is offset 0.
		if (this.io.readShort() != (short) 0xFF4F) {
			throw new Exception("Jpeg2000 SOC not found");
		}
		// Go to first tile-part
		this.io.seek(this.sotPos);
		// Create decoder specs object and other required objects
		DecoderSpecs decSpecs = this.headerDecoder.getDecoderSpecs();
		// Create an instance of the packet bit stream reader and initialize it
		// from rate, layers and rec
		boolean verbose = this.params.getBooleanParameter("verbose");
		// The requested quality is stored as the "rate" parameter, which the bitstream reader
		// reads as its target rate. Callers here pass -1.
		params.put("rate", String.valueOf(quality));
		this.blockReader = BitstreamReaderAgent.createInstance(this.io, this.headerDecoder, this.params, decSpecs, verbose, this.headerInfo);

		RescaleImgDataSrc rescaleIDS = null;
		InvCompTransf ictransf = null;
		if (this.headerDecoder != null) {
			// Get the original bit depth of each component
			int nc = headerDecoder.getNumComps();
			int[] bd = new int[nc];
			for (int i = 0; i < nc; i++) {
				bd[i] = headerDecoder.getOriginalBitDepth(i);
			}

			// Create the entropy decoder, ROI descaler and dequantizer
			EntropyDecoder entdec = this.headerDecoder.createEntropyDecoder(this.blockReader, this.params);
			ROIDeScaler roids = this.headerDecoder.createROIDeScaler(entdec, this.params, decSpecs);
			Dequantizer deqntzr = this.headerDecoder.createDequantizer(roids, bd, decSpecs);
			// Create the inverse wavelet transform and initialize it
			invWavelet = InverseWT.createInstance(deqntzr, decSpecs, this.parentId);

			// Image resolution level to be decoded
			int resLvl = blockReader.getImgRes();

			invWavelet.setImgResLevel(resLvl);

			// Convert the wavelet output before the component transformation
			ImgDataConverter converter = new ImgDataConverter(invWavelet, 0, this.parentId);

			// Create inverse component transformation module and initialize it
			ictransf = new InvCompTransf(converter, decSpecs, bd, this.params, this.parentId);
			// Perform channel definition if requested and if necessary

			if (this.jp2Format && this.params.getParameter("nocolorspace").equals("off")) {
				ColorSpace csMap = null;
				try {
					csMap = new ColorSpace(this.io, this.headerDecoder, this.params);
					BlkImgDataSrc channels = this.headerDecoder.createChannelDefinitionMapper(ictransf, csMap);
					BlkImgDataSrc resampled = this.headerDecoder.createResampler(channels, csMap);
					BlkImgDataSrc palettized = this.headerDecoder.createPalettizedColorSpaceMapper(resampled, csMap);
					BlkImgDataSrc color = this.headerDecoder.createColorSpaceMapper(palettized, csMap);

					if (color != null) {
						rescaleIDS = new RescaleImgDataSrc(color);
					}

					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
						FacilityManager.getMsgLogger().printmsg(1, "CSMap: " + String.valueOf(csMap));
						FacilityManager.getMsgLogger().printmsg(1, "Channels: " + String.valueOf(channels));
						FacilityManager.getMsgLogger().printmsg(1, "Resampled: " + String.valueOf(resampled));
						FacilityManager.getMsgLogger().printmsg(1, "Palettized: " + String.valueOf(palettized));
					}
				} catch (final IllegalArgumentException e) {
					FacilityManager.getMsgLogger().printmsg(3, "Could not instantiate ICC profiler" + (e.getMessage() != null ? ":\n" + e.getMessage() : ""));
					throw e;
				} catch (final ColorSpaceException e) {
					FacilityManager.getMsgLogger().printmsg(3, "error processing jp2 colorspace information" + (e.getMessage() != null ? ": " + e.getMessage() : "    "));
					throw e;
				}
			} else {
				rescaleIDS = new RescaleImgDataSrc(ictransf);
			}

		} else {
			FacilityManager.getMsgLogger().printmsg(3, "Header is not set up - call Jpeg2000Decoder.processHeader before you call processCS");
		}

		// Fall back to the output of the inverse component transformation
		if (rescaleIDS == null) {
			rescaleIDS = new RescaleImgDataSrc(ictransf);
		}

		return rescaleIDS;
	}

	/**
	 * Method to add key/value. A value already stored under the key is
	 * replaced.
	 *
	 * @param map
	 *            the map holding the properties
	 * @param property
	 *            key
	 * @param value
	 *            value
	 *
	 */
	private final void addProperty(Map<String, Object> map, String property, Object value) {
		// Removing and putting again gives the same end result as a plain put: the new value
		// replaces the old one.
		if (map.get(property) == null) {
			map.put(property, value);
		} else {
			map.remove(property);
			map.put(property, value);
		}
	}

	/**
	 * Gathers the parameter descriptions of every stage of the decoding chain and of the decoder
	 * itself. Each entry holds the name at index 0 and the default value at index 3. Each group is
	 * added in reverse order.
	 */
	private static String[][] getAllParameters() {
		List<String[]> pl = new ArrayList<String[]>();

		// Add bitstream Reader Agent specific options:
		String[][] pinfo = BitstreamReaderAgent.getParameterInfo();
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}
		// Add entropy decoder specific options:
		pinfo = EntropyDecoder.getParameterInfo();
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}
		// Add ROI de-scaler specific options:
		pinfo = ROIDeScaler.getParameterInfo();
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}

		// Add dequantizer specific options:
		pinfo = Dequantizer.getParameterInfo();
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}

		// Add component transformation specific options
		pinfo = InvCompTransf.getParameterInfo();
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}

		// Add header decoder specific options:
		pinfo = HeaderDecoder.getParameterInfo();
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}
		// Add decoder specific options
		pinfo = jiJpeg2000Consts.pinfo;
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pl.add(pinfo[i]);
			}
		}

		// Compose list of parameter names and their description:
		pinfo = new String[pl.size()][4];
		// pinfo was just created and cannot be null here. The loop copies the list into the array
		// in the same order.
		if (pinfo != null) {
			for (int i = pinfo.length - 1; i >= 0; i--) {
				pinfo[i] = pl.get(i);
			}
		}
		return pinfo;
	}
}
