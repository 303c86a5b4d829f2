/*
 * Receives JBIG2 segment headers and renders their regions onto one packed 1-bit page buffer.
 * onPageInformation must come first: it sizes the buffer and stores the page settings that
 * drawBitmap reads. The parent image decodes symbol and pattern dictionary segments, and the
 * results are kept in maps keyed by segment number so later text and halftone regions can find
 * them through their referred segments. Each region is decoded to a bitmap of zero and non-zero
 * values and combined into the buffer with OR or XOR. Errors are raised as RuntimeException
 * through Utils.error.
 */
package syderix.filter.jpdf.jbig2.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSegmentVisitor implements SegmentVisitor {
	private final Jbig2Image parent;
	private PageInformation currentPageInfo;


	/**
	 * Page pixels packed eight per short, most significant bit first, with each row padded to a
	 * whole byte.
	 */
	private short[] buffer;

	/**
	 * Decoded symbol bitmaps per symbol dictionary segment number; the map is created when the
	 * first dictionary arrives.
	 */
	private Map<Integer,short[][][]> symbols;
	private Map<Integer,short[][][]> patterns;

	public SimpleSegmentVisitor(final Jbig2Image parent) {
		super();
		this.parent = parent;
	}

	@Override
	public void onPageInformation(final PageInformation info) {
		// Long arithmetic keeps the byte count from overflowing before it is compared with
		// Integer.MAX_VALUE.
		if (info.width < 0 || info.height < 0
				|| (((long) info.width + 7) >> 3) * (long) info.height > Integer.MAX_VALUE) {
			Utils.error("JBIG2 error: invalid page size " + info.width + "x" + info.height);
		}
		currentPageInfo = info;
		// Bytes per row round up: a width of 10 needs (10 + 7) >> 3 = 2.
		final int rowSize = (int) (((long) info.width + 7) >> 3);
		final short buffer[] = new short[rowSize * info.height];
		// A non-zero default pixel value starts the page with every bit set.
		if (info.defaultPixelValue != 0) {
			int i = 0;
			int ii = buffer.length;
			for (i = 0; i < ii; i++) {
				buffer[i] = (short) 0xFF;
			}
		}
		this.buffer = buffer;
	}

	private void drawBitmap(final SegmentInformation regionInfo, final short[][] bitmap) {
		final PageInformation pageInfo = currentPageInfo;
		final int width = regionInfo.width;
		final int height = regionInfo.height;
		final int rowSize = (int) (((long) pageInfo.width + 7) >> 3);
		// The region's own operator is used only when the page allows an override; otherwise the
		// page's operator applies.
		final int combinationOperator = pageInfo.combinationOperatorOverride ? regionInfo.combinationOperator
				: pageInfo.combinationOperator;
		final short[] buffer = this.buffer;
		// Bit for the region's first column within its byte: x = 10 starts in byte 1 with mask 128
		// >> 2 = 32.
		int mask0 = 128 >> (regionInfo.x & 7);
		int j;
		int i;
		switch (combinationOperator) {
		// Operator 0 ORs set pixels into the page; operator 2 below XORs them.
		case 0:
			for (i = 0; i < height; i++) {
				final int y = regionInfo.y + i;
				if (y < 0 || y >= pageInfo.height) {
					continue;
				}
				int mask = mask0;
				int offset = y * rowSize + (regionInfo.x >> 3);
				for (j = 0; j < width; j++) {
					final int x = regionInfo.x + j;
					// Pixels outside the page are skipped, but mask and offset still advance so
					// later columns stay aligned.
					if (bitmap[i][j] != 0 && x >= 0 && x < pageInfo.width) {
						buffer[offset] |= mask;
					}
					mask >>= 1;
					// After the lowest bit, move to the top bit of the next byte.
					if (mask == 0) {
						mask = 128;
						offset++;
					}
				}
			}
			break;
		case 2:
			for (i = 0; i < height; i++) {
				final int y = regionInfo.y + i;
				if (y < 0 || y >= pageInfo.height) {
					continue;
				}
				int mask = mask0;
				int offset = y * rowSize + (regionInfo.x >> 3);
				for (j = 0; j < width; j++) {
					final int x = regionInfo.x + j;
					if (bitmap[i][j] != 0 && x >= 0 && x < pageInfo.width) {
						buffer[offset] ^= mask;
					}
					mask >>= 1;
					if (mask == 0) {
						mask = 128;
						offset++;
					}
				}
			}
			break;
		// Any other operator throws.
		default:
			Utils.error("JBIG2 error: operator " + combinationOperator + " is not supported");
			break;
		}

	}

	@Override
	public short[] getBuffer() {
		// Null until page information has arrived.
		return buffer;
	}

	@Override
	public void onImmediateGenericRegion(final GenericRegion region, final short[] data, final int start, final int end) {
		final SegmentInformation regionInfo = region.info;
		DecodingContext decodingContext;
		final DecodingContext tempVar = new DecodingContext(data, start, end);
		decodingContext = tempVar;
		// The bitmap is height rows by width columns, indexed [row][column].
		final short[][] bitmap = parent.decodeBitmap(region.mmr, regionInfo.width, regionInfo.height, region.template,
				region.prediction, null, region.at, decodingContext);
		drawBitmap(regionInfo, bitmap);
	}

	@Override
	public void onSymbolDictionary(final Dictionary dictionary, final int currentSegment, final int[] referredSegments,
			final short[] data, final int start, final int end) {
		Void huffmanTables = null;
		// Huffman-coded dictionaries throw before anything is decoded.
		if (dictionary.huffman) {
			Utils.error("JBIG2 error: huffman is not supported");
		}
		if (symbols == null) {
			symbols = new HashMap<Integer,short[][][]>();
		}
		final List<short[][]> inputSymbols = new ArrayList<short[][]>();
		int i = 0;
		final int ii = referredSegments.length;
		// Input symbols are joined in the order the segments are referred to.
		for (i = 0; i < ii; i++) {
			final List<short[][]> list = Arrays.asList(symbols.get(referredSegments[i]));
			inputSymbols.addAll(list);
		}
		DecodingContext decodingContext;
		final DecodingContext tempVar = new DecodingContext(data, start, end);
		decodingContext = tempVar;
		// Stored under this segment's number so later text regions and dictionaries can refer to
		// it.
		symbols.put(
				currentSegment,
				parent.decodeSymbolDictionary(dictionary.huffman, dictionary.refinement,
						inputSymbols.toArray(new short[inputSymbols.size()][][]), dictionary.numberOfNewSymbols,
						dictionary.numberOfExportedSymbols, huffmanTables, dictionary.template, dictionary.at,
						dictionary.refinementTemplate, dictionary.refinementAt, decodingContext));
	}

	@Override
	public void onImmediateTextRegion(final TextRegion region, final int[] referredSegments, final short[] data, final int start,
			final int end) {
		final SegmentInformation regionInfo = region.info;
		Void huffmanTables = null;
		final List<short[][]> inputSymbols = new ArrayList<short[][]>();
		int i = 0;
		final int ii = referredSegments.length;
		for (i = 0; i < ii; i++) {
			short[][][] tempSymbol = symbols.get(referredSegments[i]);
			// Referred segments with no stored symbols, such as other segment kinds, add nothing.
			if (tempSymbol != null) {
				final List<short[][]> list = Arrays.asList(tempSymbol);
				inputSymbols.addAll(list);
			}
		}

		// Symbol ids take log2 of the symbol count, rounded up, in bits: 5 symbols need 3.
		final int symbolCodeLength = Utils.log2(inputSymbols.size());
		DecodingContext decodingContext;
		final DecodingContext tempVar = new DecodingContext(data, start, end);
		decodingContext = tempVar;
		final short[][] bitmap = parent.decodeTextRegion(region.huffman, region.refinement, regionInfo.width, regionInfo.height,
				region.defaultPixelValue, region.numberOfSymbolInstances, region.stripSize,
				inputSymbols.toArray(new short[inputSymbols.size()][][]), symbolCodeLength, region.transposed, region.dsOffset,
				region.referenceCorner, region.combinationOperator, huffmanTables, region.refinementTemplate,
				region.refinementAt, decodingContext);
		drawBitmap(regionInfo, bitmap);
	}

	@Override
	public void onPatternDictionary(final PatternDictionary dictionary, final int currentSegment, final short[] data, final int start,
			final int end) {
		if (patterns == null) {
			patterns = new HashMap<Integer,short[][][]>();
		}
		DecodingContext decodingContext;
		final DecodingContext tempVar = new DecodingContext(data, start, end);
		decodingContext = tempVar;
		final short[][][] decodedPatternDictionary = parent.decodePatternDictionary(dictionary.mmr,
				dictionary.patternWidth, dictionary.patternHeight, dictionary.maxPatternIndex, dictionary.template,
				decodingContext);
		// Stored under this segment's number for halftone regions to look up.
		patterns.put(currentSegment, decodedPatternDictionary);
	}

	@Override
	public void onImmediateHalftoneRegion(final HalftoneRegion region, final int[] referredSegments, final short[] data, final int start,
			final int end) {
		// Only the first referred segment supplies the patterns.
		final short[][][] patterns = this.patterns.get(referredSegments[0]);
		final SegmentInformation regionInfo = region.info;
		DecodingContext decodingContext;
		final DecodingContext tempVar = new DecodingContext(data, start, end);
		decodingContext = tempVar;
		final short[][] bitmap = parent.decodeHalftoneRegion(region.mmr, patterns, region.template, regionInfo.width,
				regionInfo.height, region.defaultPixelValue, region.enableSkip, region.combinationOperator, region.gridWidth,
				region.gridHeight, region.gridOffsetX, region.gridOffsetY, region.gridVectorX, region.gridVectorY, decodingContext);
		drawBitmap(regionInfo, bitmap);
	}
}
