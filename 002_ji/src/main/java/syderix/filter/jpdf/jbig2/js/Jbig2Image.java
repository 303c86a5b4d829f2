package syderix.filter.jpdf.jbig2.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Decodes embedded JBIG2 streams (segments without a file header, as PDF holds them) with the
 * arithmetic coder. Segments are read from the chunks in order and handed to a
 * SimpleSegmentVisitor, which calls back into the region decoders here and composes the page.
 * MMR and Huffman coding are not supported and raise an error.
 */
public class Jbig2Image extends Jbig2ImageDataStructures
{
  /** Bytes of the region segment information field (7.4.1). */
  private static final int REGION_INFO_LENGTH = 17;

  /**
   * Parses every chunk in turn and returns the page as packed rows, 1 bit per pixel, MSB first,
   * one short per byte.
   */
  public short[] parseChunks(Chunk[] chunks)
  {
    // All segments are read before any is processed, so end-of-stripe rows are known when the page
    // information is handled.
    final List<Segment> segments = new ArrayList<>();
    for (final Chunk chunk : chunks)
    {
      readSegments(chunk.data, chunk.start, chunk.end, segments);
    }
    final SimpleSegmentVisitor visitor = new SimpleSegmentVisitor(this);
    final int stripedHeight = findStripedHeight(segments);
    for (final Segment segment : segments)
    {
      processSegment(segment, visitor, stripedHeight);
    }
    return visitor.getBuffer();
  }

  private void readSegments(short[] data, int start, int end, List<Segment> segments)
  {
    int position = start;
    while (position < end)
    {
      final SegmentHeader header = readSegmentHeader(data, position, end);
      position = header.headerEnd;
      final Segment segment = new Segment(header, data);
      segment.start = position;
      // Capped at the chunk end, so a segment never reaches into the next chunk.
      segment.end = Math.min(end, position + header.length);
      segments.add(segment);
      position = segment.end;
      // Bytes after an end-of-file segment are not read.
      if (header.type == 51) // end of file
      {
        break;
      }
    }
  }

  /** Reads one segment header (7.2) starting at start. */
  private SegmentHeader readSegmentHeader(short[] data, int start, int end)
  {
    final SegmentHeader header = new SegmentHeader();
    int position = start;
    header.number = Utils.readUint32asInt(data, position);
    position += 4;
    // Bits 0 to 5 give the type, bit 6 the size of the page association field, bit 7 deferred
    // non-retain.
    final int flags = data[position++];
    header.type = flags & 0x3F;
    header.typeName = header.type < SegmentTypes.length ? SegmentTypes[header.type] : null;
    if (header.typeName == null)
    {
      Utils.error("JBIG2 error: invalid segment type " + header.type);
    }
    final boolean pageAssociationFieldSize = (flags & 0x40) != 0;
    header.deferredNonRetain = (flags & 0x80) != 0;

    final int referredFlags = data[position++];
    // The top three bits give 0 to 4 referred segments directly; 7 selects the long form and 5 or
    // 6 are invalid.
    int referredToCount = (referredFlags >> 5) & 7;
    final List<Integer> retainBits = new ArrayList<>();
    if (referredToCount == 7)
    {
      // Long form: 29-bit count, then one retention bit for this segment and each referred one.
      referredToCount = Utils.readUint32asInt(data, position - 1) & 0x1FFFFFFF;
      position += 3;
      // One bit for this segment plus one per referred segment, rounded up to bytes: 7 referred
      // gives 1 byte, 8 gives 2.
      final int bytes = (referredToCount + 8) >> 3;
      for (int i = 0; i < bytes; i++)
      {
        retainBits.add((int) data[position++]);
      }
    }
    else if (referredToCount == 5 || referredToCount == 6)
    {
      Utils.error("JBIG2 error: invalid referred-to flags");
    }
    else
    {
      // The short form keeps the retain bits in the low five bits of the same byte.
      retainBits.add(referredFlags & 0x1F);
    }
    header.retainBits = retainBits;

    final int[] referredTo = new int[referredToCount];
    for (int i = 0; i < referredToCount; i++)
    {
      // The width of each referred segment number depends on this segment's number: 1 byte up to
      // 256, 2 up to 65536, else 4.
      if (header.number <= 256)
      {
        referredTo[i] = data[position];
        position += 1;
      }
      else if (header.number <= 65536)
      {
        referredTo[i] = Utils.readUint16(data, position);
        position += 2;
      }
      else
      {
        referredTo[i] = Utils.readUint32asInt(data, position);
        position += 4;
      }
    }
    header.referredTo = referredTo;

    if (pageAssociationFieldSize)
    {
      header.pageAssociation = Utils.readUint32asInt(data, position);
      position += 4;
    }
    else
    {
      header.pageAssociation = data[position++];
    }

    final long length = Utils.readUint32(data, position);
    position += 4;
    // Set before any search for an open length, so the length counts from the end of the header.
    header.headerEnd = position;
    if (length == 0xFFFFFFFFL)
    {
      header.length = findUnknownLength(header, data, position, end);
    }
    else
    {
      // Clamped to int; readSegments then caps it at the chunk end.
      header.length = (int) Math.min(length, Integer.MAX_VALUE);
    }
    return header;
  }

  /**
   * An immediate generic region may leave its length open (7.2.7): its data then ends with the
   * marker 0xFF 0xAC (0x00 0x00 when MMR coded) followed by the row count.
   */
  private int findUnknownLength(SegmentHeader header, short[] data, int position, int end)
  {
    if (header.type != 38)
    {
      Utils.error("JBIG2 error: invalid unknown segment length");
    }
    final SegmentInformation info = readRegionSegmentInformation(data, position);
    // The byte after the region information holds the generic region flags; bit 0 is MMR.
    final boolean mmr = (data[position + REGION_INFO_LENGTH] & 1) != 0;
    // Marker then the row count as 32-bit big endian: height 100 gives FF AC 00 00 00 64.
    final int[] pattern = new int[] { mmr ? 0x00 : 0xFF, mmr ? 0x00 : 0xAC, (info.height >>> 24) & 0xFF,
        (info.height >> 16) & 0xFF, (info.height >> 8) & 0xFF, info.height & 0xFF };
    // The search stops at the chunk end and never reads past it.
    for (int i = position; i + pattern.length <= end; i++)
    {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j])
      {
        j++;
      }
      if (j == pattern.length)
      {
        // The length includes the marker and row count: a match 10 bytes in gives 16.
        return i + pattern.length - position;
      }
    }
    Utils.error("JBIG2 error: segment end was not found");
    return 0;
  }

  /**
   * The page height that end-of-stripe segments give (last row + 1), for pages whose information
   * leaves the height open; 0 when there are none.
   */
  private static int findStripedHeight(List<Segment> segments)
  {
    int height = 0;
    for (final Segment segment : segments)
    {
      // Data shorter than the 4-byte row number is ignored; taking the maximum makes segment order
      // irrelevant. Last row 99 gives height 100.
      if (segment.header.type == 50 && segment.end - segment.start >= 4)
      {
        height = Math.max(height, Utils.readUint32asInt(segment.data, segment.start) + 1);
      }
    }
    return height;
  }

  private static SegmentInformation readRegionSegmentInformation(short[] data, int start)
  {
    // Four 32-bit fields at offsets 0, 4, 8 and 12 and the combination operator in the low 3 bits
    // of byte 16, 17 bytes in all.
    return new SegmentInformation(Utils.readUint32asInt(data, start), Utils.readUint32asInt(data, start + 4),
        Utils.readUint32asInt(data, start + 8), Utils.readUint32asInt(data, start + 12), data[start + 16] & 7);
  }

  private static XYPair[] readAt(short[] data, int position, int count)
  {
    final XYPair[] at = new XYPair[count];
    for (int i = 0; i < count; i++)
    {
      // Each pixel is a pair of signed bytes, x then y, so count pixels take 2 * count bytes.
      at[i] = new XYPair(Utils.readInt8(data, position + 2 * i), Utils.readInt8(data, position + 2 * i + 1));
    }
    return at;
  }

  /** Reads the segment's own header fields (7.4) and passes the segment on to the visitor. */
  private void processSegment(Segment segment, SegmentVisitor visitor, int stripedHeight)
  {
    final SegmentHeader header = segment.header;
    final short[] data = segment.data;
    int position = segment.start;
    final int end = segment.end;
    switch (header.type)
    {
    case 0: // symbol dictionary
    {
      final Dictionary dictionary = new Dictionary();
      final int flags = Utils.readUint16(data, position);
      dictionary.huffman = (flags & 1) != 0;
      dictionary.refinement = (flags & 2) != 0;
      dictionary.huffmanDHSelector = (flags >> 2) & 3;
      dictionary.huffmanDWSelector = (flags >> 4) & 3;
      dictionary.bitmapSizeSelector = (flags >> 6) & 1;
      dictionary.aggregationInstancesSelector = (flags >> 7) & 1;
      dictionary.bitmapCodingContextUsed = (flags & 0x100) != 0;
      dictionary.bitmapCodingContextRetained = (flags & 0x200) != 0;
      dictionary.template = (flags >> 10) & 3;
      dictionary.refinementTemplate = (flags >> 12) & 1;
      position += 2;
      // Adaptive pixels appear only with arithmetic coding: four for template 0, one otherwise.
      if (!dictionary.huffman)
      {
        final int atLength = dictionary.template == 0 ? 4 : 1;
        dictionary.at = readAt(data, position, atLength);
        position += 2 * atLength;
      }
      // Refinement adaptive pixels appear only for refinement template 0.
      if (dictionary.refinement && dictionary.refinementTemplate == 0)
      {
        dictionary.refinementAt = readAt(data, position, 2);
        position += 4;
      }
      dictionary.numberOfExportedSymbols = Utils.readUint32asInt(data, position);
      dictionary.numberOfNewSymbols = Utils.readUint32asInt(data, position + 4);
      position += 8;
      visitor.onSymbolDictionary(dictionary, header.number, header.referredTo, data, position, end);
      break;
    }
    case 6: // immediate text region
    case 7: // immediate lossless text region
    {
      final TextRegion region = new TextRegion();
      region.info = readRegionSegmentInformation(data, position);
      position += REGION_INFO_LENGTH;
      final int flags = Utils.readUint16(data, position);
      position += 2;
      region.huffman = (flags & 1) != 0;
      region.refinement = (flags & 2) != 0;
      // Gives strip sizes 1, 2, 4 or 8.
      region.stripSize = 1 << ((flags >> 2) & 3);
      region.referenceCorner = (flags >> 4) & 3;
      region.transposed = (flags & 0x40) != 0;
      region.combinationOperator = (flags >> 7) & 3;
      region.defaultPixelValue = (short) ((flags >> 9) & 1);
      // Sign-extends the 5-bit field: 0x1F gives -1, 0x0F gives 15.
      region.dsOffset = ((flags >> 10) & 0x1F) << 27 >> 27;
      region.refinementTemplate = (flags >> 15) & 1;
      if (region.huffman)
      {
        final int huffmanFlags = Utils.readUint16(data, position);
        position += 2;
        region.huffmanFS = huffmanFlags & 3;
        region.huffmanDS = (huffmanFlags >> 2) & 3;
        region.huffmanDT = (huffmanFlags >> 4) & 3;
        region.huffmanRefinementDW = (huffmanFlags >> 6) & 3;
        region.huffmanRefinementDH = (huffmanFlags >> 8) & 3;
        region.huffmanRefinementDX = (huffmanFlags >> 10) & 3;
        region.huffmanRefinementDY = (huffmanFlags >> 12) & 3;
        region.huffmanRefinementSizeSelector = (huffmanFlags & 0x4000) != 0;
      }
      if (region.refinement && region.refinementTemplate == 0)
      {
        region.refinementAt = readAt(data, position, 2);
        position += 4;
      }
      region.numberOfSymbolInstances = Utils.readUint32asInt(data, position);
      position += 4;
      if (region.huffman)
      {
        Utils.error("JBIG2 error: huffman is not supported");
      }
      visitor.onImmediateTextRegion(region, header.referredTo, data, position, end);
      break;
    }
    case 16: // pattern dictionary
    {
      final PatternDictionary dictionary = new PatternDictionary();
      final int flags = data[position];
      dictionary.mmr = (flags & 1) != 0;
      dictionary.template = (flags >> 1) & 3;
      dictionary.patternWidth = data[position + 1];
      dictionary.patternHeight = data[position + 2];
      dictionary.maxPatternIndex = Utils.readUint32asInt(data, position + 3);
      // Flags, width, height and the 4-byte largest index.
      position += 7;
      visitor.onPatternDictionary(dictionary, header.number, data, position, end);
      break;
    }
    case 22: // immediate halftone region
    case 23: // immediate lossless halftone region
    {
      final HalftoneRegion region = new HalftoneRegion();
      region.info = readRegionSegmentInformation(data, position);
      position += REGION_INFO_LENGTH;
      final int flags = data[position++];
      region.mmr = (flags & 1) != 0;
      region.template = (flags >> 1) & 3;
      region.enableSkip = (flags & 8) != 0;
      region.combinationOperator = (flags >> 4) & 7;
      region.defaultPixelValue = (short) ((flags >> 7) & 1);
      region.gridWidth = Utils.readUint32asInt(data, position);
      region.gridHeight = Utils.readUint32asInt(data, position + 4);
      // The cast keeps the two's complement sign: 0xFFFFFF00 gives -256. Offsets are in 1/256
      // pixel, see decodeHalftoneRegion.
      region.gridOffsetX = (int) Utils.readUint32(data, position + 8);
      region.gridOffsetY = (int) Utils.readUint32(data, position + 12);
      region.gridVectorX = Utils.readUint16(data, position + 16);
      region.gridVectorY = Utils.readUint16(data, position + 18);
      // Four 32-bit grid fields and two 16-bit vector fields.
      position += 20;
      visitor.onImmediateHalftoneRegion(region, header.referredTo, data, position, end);
      break;
    }
    case 38: // immediate generic region
    case 39: // immediate lossless generic region
    {
      final GenericRegion region = new GenericRegion();
      region.info = readRegionSegmentInformation(data, position);
      position += REGION_INFO_LENGTH;
      final int flags = data[position++];
      region.mmr = (flags & 1) != 0;
      region.template = (flags >> 1) & 3;
      region.prediction = (flags & 8) != 0;
      if (!region.mmr)
      {
        final int atLength = region.template == 0 ? 4 : 1;
        region.at = readAt(data, position, atLength);
        position += 2 * atLength;
      }
      visitor.onImmediateGenericRegion(region, data, position, end);
      break;
    }
    case 48: // page information
    {
      final long height = Utils.readUint32(data, position + 4);
      // A height of 0xFFFFFFFF means it is given by end-of-stripe segments; 0 when there are none.
      final PageInformation info = new PageInformation(Utils.readUint32asInt(data, position),
          height == 0xFFFFFFFFL ? stripedHeight : (int) height, Utils.readUint32asInt(data, position + 8),
          Utils.readUint32asInt(data, position + 12));
      final int flags = data[position + 16];
      info.lossless = (flags & 1) != 0;
      info.refinement = (flags & 2) != 0;
      info.defaultPixelValue = (flags >> 2) & 1;
      info.combinationOperator = (flags >> 3) & 3;
      info.requiresBuffer = (flags & 0x20) != 0;
      info.combinationOperatorOverride = (flags & 0x40) != 0;
      visitor.onPageInformation(info);
      break;
    }
    // These carry nothing the visitor uses here.
    case 49: // end of page
    case 50: // end of stripe
    case 51: // end of file
    case 52: // profiles
    case 53: // tables
    case 62: // extension
      break;
    default:
      Utils.error("JBIG2 error: segment type " + header.typeName + "(" + header.type + ") is not implemented");
    }
  }

  private static short[][] newBitmap(int width, int height, int value)
  {
    final short[][] bitmap = new short[height][width];
    // Any nonzero value fills with 1, so pixels are always 0 or 1.
    if (value != 0)
    {
      for (final short[] row : bitmap)
      {
        Arrays.fill(row, (short) 1);
      }
    }
    return bitmap;
  }

  private static int decodeInteger(ContextCache contextCache, String procedure, ArithmeticDecoder decoder)
  {
    // Null means out of band; callers where that is allowed use IntegerDecoder directly.
    final Integer value = new IntegerDecoder(contextCache, procedure, decoder).getResult();
    if (value == null)
    {
      Utils.error("JBIG2 error: unexpected out-of-band value in " + procedure);
    }
    return value;
  }

  /** Symbol ID decoding (A.3): codeLength bits, each in the context of the bits before it. */
  private static int decodeIAID(ContextCache contextCache, ArithmeticDecoder decoder, int codeLength)
  {
    final int[] contexts = contextCache.getContexts("IAID");
    // The leading 1 marks how many bits are read, giving each prefix its own context. Length 3
    // with bits 1, 0, 1 gives 1101, masked to 5.
    int prev = 1;
    for (int i = 0; i < codeLength; i++)
    {
      final int bit = decoder.readBit(contexts, prev);
      prev = (prev << 1) | bit;
    }
    // 1 << 31 would overflow, so longer codes keep the low 31 bits.
    if (codeLength < 31)
    {
      return prev & ((1 << codeLength) - 1);
    }
    return prev & 0x7FFFFFFF;
  }

  /**
   * Generic region decoding (6.2) with the arithmetic coder. skip, when given, marks pixels that
   * are left 0 without decoding.
   */
  public short[][] decodeBitmap(boolean mmr, int width, int height, int templateIndex, boolean prediction,
      short[][] skip, XYPair[] at, DecodingContext decodingContext)
  {
    final int[] atX = new int[at.length];
    final int[] atY = new int[at.length];
    for (int i = 0; i < at.length; i++)
    {
      atX[i] = at[i].x;
      atY[i] = at[i].y;
    }
    return decodeBitmap(mmr, width, height, templateIndex, prediction, skip, atX, atY, decodingContext);
  }

  private short[][] decodeBitmap(boolean mmr, int width, int height, int templateIndex, boolean prediction,
      short[][] skip, int[] atX, int[] atY, DecodingContext decodingContext)
  {
    if (mmr)
    {
      Utils.error("JBIG2 error: MMR encoding is not supported");
    }
    // The fixed template pixels and the adaptive ones, ordered by row and then column; the first
    // pixel gives the highest context bit.
    final XYPair[] fixed = CodingTemplates[templateIndex];
    final int length = fixed.length + atX.length;
    final int[][] template = new int[length][];
    for (int i = 0; i < fixed.length; i++)
    {
      template[i] = new int[] { fixed[i].x, fixed[i].y };
    }
    for (int i = 0; i < atX.length; i++)
    {
      template[fixed.length + i] = new int[] { atX[i], atY[i] };
    }
    // Rows first, then columns.
    Arrays.sort(template, new Comparator<int[]>()
    {
      @Override
      public int compare(int[] a, int[] b)
      {
        return a[1] != b[1] ? a[1] - b[1] : a[0] - b[0];
      }
    });

    final int pseudoPixelContext = ReusedContexts[templateIndex];
    final ArithmeticDecoder decoder = decodingContext.decoder;
    final int[] contexts = decodingContext.contextCache.getContexts("GB");
    final short[][] bitmap = new short[height][];
    short[] previous = new short[width];
    // Each decoded 1 flips typical prediction on or off, so the state carries from row to row.
    int ltp = 0;
    for (int i = 0; i < height; i++)
    {
      if (prediction)
      {
        ltp ^= decoder.readBit(contexts, pseudoPixelContext);
        if (ltp != 0)
        {
          // Typical row: the same as the row above.
          bitmap[i] = previous.clone();
          previous = bitmap[i];
          continue;
        }
      }
      final short[] row = new short[width];
      bitmap[i] = row;
      for (int j = 0; j < width; j++)
      {
        // Skipped pixels stay 0 and use no decoder bit.
        if (skip != null && skip[i][j] != 0)
        {
          continue;
        }
        int contextLabel = 0;
        for (final int[] pixel : template)
        {
          final int i0 = i + pixel[1];
          final int j0 = j + pixel[0];
          contextLabel <<= 1;
          // Only pixels already decoded count; the rest, and those outside the bitmap, give 0.
          if (i0 >= 0 && j0 >= 0 && j0 < width && (i0 < i || (i0 == i && j0 < j)))
          {
            contextLabel |= bitmap[i0][j0];
          }
        }
        row[j] = (short) decoder.readBit(contexts, contextLabel);
      }
      // Before the first row previous is all 0, so a typical first row is blank.
      previous = row;
    }
    return bitmap;
  }

  /**
   * Generic refinement region decoding (6.3): a bitmap decoded against a reference bitmap that is
   * placed offsetX, offsetY from it.
   */
  public short[][] decodeRefinement(int width, int height, int templateIndex, short[][] referenceBitmap, int offsetX,
      int offsetY, boolean prediction, XYPair[] at, DecodingContext decodingContext)
  {
    XYPair[] codingTemplate = RefinementTemplates[templateIndex].coding;
    XYPair[] referenceTemplate = RefinementTemplates[templateIndex].reference;
    // Template 0 takes one adaptive pixel for each template: at[0] for the coded bitmap, at[1] for
    // the reference.
    if (templateIndex == 0)
    {
      codingTemplate = Utils.concat(codingTemplate, new XYPair[] { at[0] });
      referenceTemplate = Utils.concat(referenceTemplate, new XYPair[] { at[1] });
    }
    final int referenceHeight = referenceBitmap.length;
    final int referenceWidth = referenceHeight == 0 ? 0 : referenceBitmap[0].length;
    final int pseudoPixelContext = RefinementReusedContexts[templateIndex];
    final ArithmeticDecoder decoder = decodingContext.decoder;
    final int[] contexts = decodingContext.contextCache.getContexts("GR");
    final short[][] bitmap = new short[height][];
    int ltp = 0;
    for (int i = 0; i < height; i++)
    {
      if (prediction)
      {
        // The flag stays on across rows until another 1 turns it off.
        ltp ^= decoder.readBit(contexts, pseudoPixelContext);
      }
      final short[] row = new short[width];
      bitmap[i] = row;
      for (int j = 0; j < width; j++)
      {
        if (ltp != 0)
        {
          // Typical prediction: a pixel whose 3x3 reference neighbourhood is all one value takes
          // that value without decoding.
          final int typical = typicalValue(referenceBitmap, referenceWidth, referenceHeight, i - offsetY, j - offsetX);
          if (typical >= 0)
          {
            row[j] = (short) typical;
            continue;
          }
        }
        int contextLabel = 0;
        for (final XYPair pixel : codingTemplate)
        {
          final int i0 = i + pixel.y;
          final int j0 = j + pixel.x;
          contextLabel <<= 1;
          if (i0 >= 0 && j0 >= 0 && j0 < width && (i0 < i || (i0 == i && j0 < j)))
          {
            contextLabel |= bitmap[i0][j0];
          }
        }
        for (final XYPair pixel : referenceTemplate)
        {
          final int i0 = i + pixel.y - offsetY;
          final int j0 = j + pixel.x - offsetX;
          contextLabel <<= 1;
          // All reference pixels are known, so any position counts; those outside the reference
          // give 0.
          if (i0 >= 0 && i0 < referenceHeight && j0 >= 0 && j0 < referenceWidth)
          {
            contextLabel |= referenceBitmap[i0][j0];
          }
        }
        row[j] = (short) decoder.readBit(contexts, contextLabel);
      }
    }
    return bitmap;
  }

  /** The value of the 3x3 reference pixels around (x, y) when they are all equal, else -1. */
  private static int typicalValue(short[][] reference, int width, int height, int y, int x)
  {
    int value = -1;
    for (int dy = -1; dy <= 1; dy++)
    {
      for (int dx = -1; dx <= 1; dx++)
      {
        final int yy = y + dy;
        final int xx = x + dx;
        // Pixels outside the reference count as 0, so an all-1 neighbourhood at the edge is never
        // typical.
        final int pixel = yy >= 0 && yy < height && xx >= 0 && xx < width ? reference[yy][xx] : 0;
        if (value == -1)
        {
          value = pixel;
        }
        else if (value != pixel)
        {
          return -1;
        }
      }
    }
    return value;
  }

  /**
   * Symbol dictionary decoding (6.5): new symbols by height classes, then the export flags that
   * pick the exported ones from the input and new symbols.
   */
  public short[][][] decodeSymbolDictionary(boolean huffman, boolean refinement, short[][][] symbols,
      int numberOfNewSymbols, int numberOfExportedSymbols, Void huffmanTables, int templateIndex, XYPair[] at,
      int refinementTemplateIndex, XYPair[] refinementAt, DecodingContext decodingContext)
  {
    if (huffman)
    {
      Utils.error("JBIG2 error: huffman is not supported");
    }
    final List<short[][]> newSymbols = new ArrayList<>();
    int currentHeight = 0;
    // The IDs cover input and new symbols together, the same order the export flags use.
    final int symbolCodeLength = Utils.log2(symbols.length + numberOfNewSymbols);
    final ArithmeticDecoder decoder = decodingContext.decoder;
    final ContextCache contextCache = decodingContext.contextCache;
    while (newSymbols.size() < numberOfNewSymbols)
    {
      // Heights add up across height classes; widths restart at 0 in each class.
      currentHeight += decodeInteger(contextCache, "IADH", decoder);
      int currentWidth = 0;
      while (true)
      {
        final Integer deltaWidth = new IntegerDecoder(contextCache, "IADW", decoder).getResult();
        if (deltaWidth == null)
        {
          break; // out of band: end of this height class
        }
        currentWidth += deltaWidth;
        final short[][] bitmap;
        if (refinement)
        {
          final int numberOfInstances = decodeInteger(contextCache, "IAAI", decoder);
          // Includes symbols decoded so far, so a refinement may use new symbols of this
          // dictionary.
          final short[][][] known = allSymbols(symbols, newSymbols);
          if (numberOfInstances > 1)
          {
            // Aggregated instances are decoded as a text region with strip size 1, reference
            // corner 1, OR combination and default pixel 0.
            bitmap = decodeTextRegion(huffman, refinement, currentWidth, currentHeight, (short) 0, numberOfInstances, 1,
                known, symbolCodeLength, false, 0, 1, 0, huffmanTables, refinementTemplateIndex, refinementAt,
                decodingContext);
          }
          else
          {
            final int symbolId = decodeIAID(contextCache, decoder, symbolCodeLength);
            final int rdx = decodeInteger(contextCache, "IARDX", decoder);
            final int rdy = decodeInteger(contextCache, "IARDY", decoder);
            // A single instance refines one known symbol at offset rdx, rdy, with no typical
            // prediction.
            bitmap = decodeRefinement(currentWidth, currentHeight, refinementTemplateIndex, known[symbolId], rdx, rdy,
                false, refinementAt, decodingContext);
          }
        }
        else
        {
          bitmap = decodeBitmap(false, currentWidth, currentHeight, templateIndex, false, null, at, decodingContext);
        }
        newSymbols.add(bitmap);
      }
    }

    // Export flags (6.5.10): alternating runs of not exported and exported symbols.
    final int totalSymbols = symbols.length + numberOfNewSymbols;
    final boolean[] flags = new boolean[totalSymbols];
    boolean currentFlag = false;
    int index = 0;
    while (index < totalSymbols)
    {
      // Runs alternate starting with not exported: runs 3 and 7 over 10 symbols export the last 7.
      // A first run of 0 starts with exported ones.
      int runLength = decodeInteger(contextCache, "IAEX", decoder);
      if (runLength > totalSymbols - index)
      {
        Utils.error("JBIG2 error: invalid export run length");
      }
      while (runLength-- > 0)
      {
        flags[index++] = currentFlag;
      }
      currentFlag = !currentFlag;
    }
    final List<short[][]> exported = new ArrayList<>();
    final short[][][] all = allSymbols(symbols, newSymbols);
    // Input symbols come first, then new ones in the order decoded.
    for (int i = 0; i < totalSymbols; i++)
    {
      if (flags[i])
      {
        exported.add(all[i]);
      }
    }
    return exported.toArray(new short[exported.size()][][]);
  }

  private static short[][][] allSymbols(short[][][] symbols, List<short[][]> newSymbols)
  {
    // Copies the outer array only; bitmaps are shared.
    final short[][][] all = Arrays.copyOf(symbols, symbols.length + newSymbols.size());
    for (int i = 0; i < newSymbols.size(); i++)
    {
      all[symbols.length + i] = newSymbols.get(i);
    }
    return all;
  }

  /**
   * Text region decoding (6.4): symbol instances placed strip by strip, combined into a region
   * that starts at the default pixel value.
   */
  public short[][] decodeTextRegion(boolean huffman, boolean refinement, int width, int height, short defaultPixelValue,
      int numberOfSymbolInstances, int stripSize, short[][][] inputSymbols, int symbolCodeLength, boolean transposed,
      int dsOffset, int referenceCorner, int combinationOperator, Void huffmanTables, int refinementTemplateIndex,
      XYPair[] refinementAt, DecodingContext decodingContext)
  {
    if (huffman)
    {
      Utils.error("JBIG2 error: huffman is not supported");
    }
    final short[][] bitmap = newBitmap(width, height, defaultPixelValue);
    final ArithmeticDecoder decoder = decodingContext.decoder;
    final ContextCache contextCache = decodingContext.contextCache;

    // Strip T starts negative: strip size 4 and a first IADT of 2 give -8.
    int stripT = -decodeInteger(contextCache, "IADT", decoder) * stripSize;
    int firstS = 0;
    int instances = 0;
    while (instances < numberOfSymbolInstances)
    {
      stripT += decodeInteger(contextCache, "IADT", decoder) * stripSize;
      // First S adds up across strips; each strip starts at it.
      firstS += decodeInteger(contextCache, "IAFS", decoder);
      int currentS = firstS;
      while (true)
      {
        // T within the strip is decoded only for strip sizes above 1.
        final int currentT = stripSize > 1 ? decodeInteger(contextCache, "IAIT", decoder) : 0;
        final int t = stripT + currentT;
        final int symbolId = decodeIAID(contextCache, decoder, symbolCodeLength);
        if (symbolId >= inputSymbols.length)
        {
          Utils.error("JBIG2 error: symbol " + symbolId + " is not defined");
        }
        short[][] symbolBitmap = inputSymbols[symbolId];
        int symbolHeight = symbolBitmap.length;
        int symbolWidth = symbolHeight == 0 ? 0 : symbolBitmap[0].length;
        if (refinement && decodeInteger(contextCache, "IARI", decoder) != 0)
        {
          final int rdw = decodeInteger(contextCache, "IARDW", decoder);
          final int rdh = decodeInteger(contextCache, "IARDH", decoder);
          final int rdx = decodeInteger(contextCache, "IARDX", decoder);
          final int rdy = decodeInteger(contextCache, "IARDY", decoder);
          symbolWidth += rdw;
          symbolHeight += rdh;
          // The arithmetic shift floors the half: rdw -3 gives -2.
          symbolBitmap = decodeRefinement(symbolWidth, symbolHeight, refinementTemplateIndex, symbolBitmap,
              (rdw >> 1) + rdx, (rdh >> 1) + rdy, false, refinementAt, decodingContext);
        }
        // The instance's extent along S always starts at CURS; the reference corner places it
        // along T.
        final int top;
        final int left;
        if (transposed)
        {
          top = currentS;
          // When transposed, S runs down the rows; bit 2 of the corner puts the reference at the
          // right.
          left = t - ((referenceCorner & 2) != 0 ? symbolWidth - 1 : 0);
          currentS += symbolHeight - 1;
        }
        else
        {
          // Bit 0 of the corner puts the reference at the top; otherwise at the bottom row.
          top = t - ((referenceCorner & 1) != 0 ? 0 : symbolHeight - 1);
          left = currentS;
          // Current S moves to the instance's last column: width 5 at S 10 covers 10 to 14 and
          // leaves 14, and the next one starts at 14 + IADS + dsOffset.
          currentS += symbolWidth - 1;
        }
        combine(bitmap, width, height, symbolBitmap, symbolWidth, symbolHeight, left, top, combinationOperator);
        instances++;
        final Integer deltaS = new IntegerDecoder(contextCache, "IADS", decoder).getResult();
        if (deltaS == null)
        {
          break; // out of band: end of the strip
        }
        currentS += deltaS + dsOffset;
      }
    }
    return bitmap;
  }

  /**
   * Draws source at (left, top) into target with the combination operator: 0 OR, 1 AND, 2 XOR,
   * 3 XNOR, 4 REPLACE. Pixels outside target are dropped.
   */
  private static void combine(short[][] target, int width, int height, short[][] source, int sourceWidth,
      int sourceHeight, int left, int top, int combinationOperator)
  {
    for (int y = 0; y < sourceHeight; y++)
    {
      final int ty = top + y;
      // Rows and columns outside target are dropped.
      if (ty < 0 || ty >= height)
      {
        continue;
      }
      final short[] row = target[ty];
      final short[] sourceRow = source[y];
      for (int x = 0; x < sourceWidth; x++)
      {
        final int tx = left + x;
        if (tx < 0 || tx >= width)
        {
          continue;
        }
        final int pixel = sourceRow[x];
        switch (combinationOperator)
        {
        case 0:
          row[tx] |= pixel;
          break;
        case 1:
          row[tx] &= pixel;
          break;
        case 2:
          row[tx] ^= pixel;
          break;
        case 3:
          // For 0/1 pixels: 1 and 1 give 1, 1 and 0 give 0.
          row[tx] = (short) ((row[tx] ^ pixel) ^ 1);
          break;
        case 4:
          row[tx] = (short) pixel;
          break;
        default:
          Utils.error("JBIG2 error: operator " + combinationOperator + " is not supported");
        }
      }
    }
  }

  /**
   * Pattern dictionary decoding (6.7): one collective bitmap of all patterns side by side, cut
   * into maxPatternIndex + 1 patterns.
   */
  public short[][][] decodePatternDictionary(boolean mmr, int patternWidth, int patternHeight, int maxPatternIndex,
      int template, DecodingContext decodingContext)
  {
    final int[] atX;
    final int[] atY;
    if (template == 0)
    {
      // The first adaptive pixel sits one pattern to the left: width 8 gives (-8, 0).
      atX = new int[] { -patternWidth, -3, 2, -2 };
      atY = new int[] { 0, -1, -2, -2 };
    }
    else
    {
      atX = new int[] { -patternWidth };
      atY = new int[] { 0 };
    }
    // Four patterns of width 8 give 32 columns.
    final int collectiveWidth = (maxPatternIndex + 1) * patternWidth;
    final short[][] collective = decodeBitmap(mmr, collectiveWidth, patternHeight, template, false, null, atX, atY,
        decodingContext);
    final short[][][] patterns = new short[maxPatternIndex + 1][patternHeight][];
    for (int i = 0; i <= maxPatternIndex; i++)
    {
      for (int y = 0; y < patternHeight; y++)
      {
        // Pattern i takes columns i * width up to (i + 1) * width - 1.
        patterns[i][y] = Arrays.copyOfRange(collective[y], i * patternWidth, (i + 1) * patternWidth);
      }
    }
    return patterns;
  }

  /**
   * Halftone region decoding (6.6): the grey-scale image of pattern indexes (Gray-coded bit
   * planes, C.5), then each grid cell's pattern drawn at its grid position.
   */
  public short[][] decodeHalftoneRegion(boolean mmr, short[][][] patterns, int template, int regionWidth,
      int regionHeight, short defaultPixelValue, boolean enableSkip, int combinationOperator, int gridWidth,
      int gridHeight, int gridOffsetX, int gridOffsetY, int gridVectorX, int gridVectorY,
      DecodingContext decodingContext)
  {
    if (mmr)
    {
      Utils.error("JBIG2 error: MMR encoding is not supported");
    }
    final short[][] regionBitmap = newBitmap(regionWidth, regionHeight, defaultPixelValue);
    // All patterns are taken to be the size of the first.
    final int patternHeight = patterns[0].length;
    final int patternWidth = patternHeight == 0 ? 0 : patterns[0][0].length;
    final int bitsPerValue = Utils.log2(patterns.length);

    final int[] atX;
    final int[] atY;
    if (template == 0)
    {
      atX = new int[] { 3, -3, 2, -2 };
      atY = new int[] { -1, -1, -2, -2 };
    }
    else
    {
      atX = new int[] { template == 1 ? 3 : 2 };
      atY = new int[] { -1 };
    }

    short[][] skip = null;
    if (enableSkip)
    {
      skip = new short[gridHeight][gridWidth];
      for (int mg = 0; mg < gridHeight; mg++)
      {
        for (int ng = 0; ng < gridWidth; ng++)
        {
          // Grid coordinates are in 1/256 pixel and floored: offset 512, ng 2, vector X 2048 give
          // (512 + 4096) >> 8 = 18.
          final int x = (gridOffsetX + mg * gridVectorY + ng * gridVectorX) >> 8;
          final int y = (gridOffsetY + mg * gridVectorX - ng * gridVectorY) >> 8;
          // Cells whose pattern lies wholly outside the region are skipped in every plane and read
          // as 0.
          if (x + patternWidth <= 0 || x >= regionWidth || y + patternHeight <= 0 || y >= regionHeight)
          {
            skip[mg][ng] = 1;
          }
        }
      }
    }

    final short[][][] planes = new short[bitsPerValue][][];
    // Planes are decoded from the most significant bit; XOR with the plane above turns Gray code
    // into binary, so Gray 1, 1 gives 1, 0.
    for (int j = bitsPerValue - 1; j >= 0; j--)
    {
      planes[j] = decodeBitmap(mmr, gridWidth, gridHeight, template, false, skip, atX, atY, decodingContext);
      if (j < bitsPerValue - 1)
      {
        for (int mg = 0; mg < gridHeight; mg++)
        {
          for (int ng = 0; ng < gridWidth; ng++)
          {
            planes[j][mg][ng] ^= planes[j + 1][mg][ng];
          }
        }
      }
    }

    for (int mg = 0; mg < gridHeight; mg++)
    {
      for (int ng = 0; ng < gridWidth; ng++)
      {
        int patternIndex = 0;
        for (int j = bitsPerValue - 1; j >= 0; j--)
        {
          patternIndex = (patternIndex << 1) | planes[j][mg][ng];
        }
        // An index past the last pattern uses the last pattern.
        if (patternIndex >= patterns.length)
        {
          patternIndex = patterns.length - 1;
        }
        final int x = (gridOffsetX + mg * gridVectorY + ng * gridVectorX) >> 8;
        final int y = (gridOffsetY + mg * gridVectorX - ng * gridVectorY) >> 8;
        combine(regionBitmap, regionWidth, regionHeight, patterns[patternIndex], patternWidth, patternHeight, x, y,
            combinationOperator);
      }
    }
    return regionBitmap;
  }
}
