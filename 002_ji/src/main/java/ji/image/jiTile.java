/*
 * Buffers the compressed lines of a tiled image in a temporary file and later joins them into
 * full-width image lines for a DIB writer. initTiles builds one index entry per tile with its
 * pixel bounds and per-line arrays. initTileDecomp marks where a tile's data starts, and
 * writeDIBline or writeDIBByteStreamLine append each tile line while recording its file position,
 * length and running offset. finishTiledProcessing reopens the file and walks the bands of tiles
 * from top to bottom, joining each line across the tiles left to right before writing it, then
 * closes the file and drops the index. When the header is not tiled, the write methods pass lines
 * straight to the DIB writer.
 */
package ji.image;

import java.util.ArrayList;
import java.util.List;

import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiTile {

	/**
	 * Threshold on a band's summed dataLength; below it the whole band's tile data is loaded into
	 * memory at once instead of seeking line by line.
	 */
	private static final int tileMemTrigger = 500 * 1024;

	/**
	 * One entry per tile in row-major order; stays null unless initTiles runs with a positive tile
	 * width, and is set back to null after finishTiledProcessing.
	 */
	private jiTileIndex[] tiles = null;
	private String tileFilename = null;
	/**
	 * Write handle while tile lines are stored; finishTiledProcessing swaps it for a read handle
	 * on the same file, then closes it and clears it.
	 */
	private jiFile tileFile = null;

	// Create the temporary tile file and the index of all tiles of the image
	public final void initTiles(jiImageHeader hdr, jiCacheFile imgFile, String tag) {
		int l;

		try {
			// Only a positive tile width creates a tile file and index; otherwise all three fields
			// keep their previous values.
			if (hdr.tileWidth > 0) {
				tileFilename = imgFile.getTempFilename();
				
				tileFile = jiFileFactory.get().createInstance(tileFilename, true, true, 100 * 1024, false, true, tag);
				tiles = new jiTileIndex[hdr.numTilesPerImage];

				int row = 0;
				int column = 0;
				
				for (l = 0; l < hdr.numTilesPerImage; l++) {
					tiles[l] = new jiTileIndex();
					// Row-major layout: with 4 tiles across, tile 6 is row 1, column 2, so
					// 256-pixel tiles give x 512 to 768 and y 256 to 512, with exclusive ends.
					row = l / hdr.numTilesAcross;
					column = l - row * hdr.numTilesAcross;
					
					tiles[l].xStart = column * hdr.tileWidth;
					tiles[l].xEnd = tiles[l].xStart + hdr.tileWidth;
					tiles[l].yStart = row * hdr.tileHeight;
					tiles[l].yEnd = tiles[l].yStart + hdr.tileHeight;
					
					// Per-line arrays are indexed by the line's position inside the tile, from 0
					// to tileHeight - 1.
					tiles[l].lineLenghts = new int[hdr.tileHeight];
					tiles[l].linePointers = new int[hdr.tileHeight];
					tiles[l].lineOffsets = new int[hdr.tileHeight];
				}
			}
		} catch (Exception e) {
			// Errors are printed and not rethrown, so the caller gets no signal that setup stopped
			// partway.
			e.printStackTrace();
		}
	}

	// Write the contents of the tiles file to the decompressed DIB in the correct order
	public final void finishTiledProcessing(jiImageHeader hdr, jiStatusListener sl, jiDIBWrite dibWrite, boolean contone, String tag) {
		int l, t;
		byte newLine[];
		jiStatusEvent sle = null;
		byte tempBuffer[] = null;

		try {
			// Runs only when the header is tiled and initTiles created a tile file.
			if (hdr.tiled && tileFilename != null) {
				// Send jiStatusEvent if a statusListener is specified
				if (sl != null && sle == null)
					sle = new jiStatusEvent(this, jiStatusEvent.PROGRESS, "");

				// The write handle is closed and the same filename reopened with different flags
				// so the stored lines can be read back.
				tileFile.close();
				
				tileFile = jiFileFactory.get().createInstance(tileFilename, false, true, 100 * 1024, false, false, tag);

				// Contone data is written as byte stream lines, otherwise as short lines
				try {
					// Both branches have the same shape; contone reads int data and writes through
					// writeByteStreamLine, the other reads short data and writes through
					// writeLine.
					if (contone) {
						int bGroupTiles[] = new int[hdr.numTilesAcross];
						// Scratch space for one stored tile line, holding up to twice the tile
						// width in elements.
						int bMultiRowTileBytes[] = new int[hdr.tileWidth * 2];
						List lineTiles = new ArrayList();
						List multiRowTiles = new ArrayList();
						int totalBytesRead = 0;
						int bLineCnt = 0;
						int tile_i = 0;

						/*
						 * Loop through all rows of tiles .Each group of tiles corresponds to the same vertical section of the image.
						 * If it is memory efficient , load tiles for entire group of tiles into memory
						 */
						for (int y = 0; y < hdr.getHeight(); y += hdr.tileHeight) {
							tile_i = 0;
							totalBytesRead = 0;
							// Gathers, left to right, the tiles whose vertical span contains y,
							// which is the band at this row, and sums their stored lengths; for
							// example, y = 256 with 256-high tiles picks the tiles whose yStart is
							// 256.
							for (t = 0; t < tiles.length; t++) {
								if (tiles[t].yStart <= y && tiles[t].yEnd > y) {
									bGroupTiles[tile_i++] = t;
									totalBytesRead += tiles[t].dataLength;
								}
							}

							// A small band is read whole: each tile's data is loaded from its
							// filePointer and appended to multiRowTiles.
							if (totalBytesRead < tileMemTrigger) {
								for (t = 0; t < bGroupTiles.length; t++) {
									totalBytesRead += tiles[bGroupTiles[t]].dataLength;
									tileFile.seek(tiles[bGroupTiles[t]].filePointer); // Set at beginning of this Tile data
									int[] tileData = new int[tiles[bGroupTiles[t]].dataLength];
									tileFile.read(tileData, 0, tileData.length);
									multiRowTiles.add(tileData);
								}
							}

							// Each output line of the band is built from the matching line of
							// every tile across.
							for (l = y; l < y + hdr.tileHeight; l++) {
								bLineCnt = 0;
								lineTiles.clear();

								tile_i = 0;
								for (int x = 0; x < hdr.getWidth(); x += hdr.tileWidth) {
									t = bGroupTiles[tile_i++];

									if (tiles[t] == null)
										continue;

									// Stored length of this tile's line, indexed relative to the
									// tile's top row.
									int rawLineLength = tiles[t].lineLenghts[l - tiles[t].yStart];
									
									if (multiRowTiles.size() > t) {
										int[] tileData = (int[]) multiRowTiles.get(t);
										int offset = 0;
										
										if (l - tiles[t].yStart > 0)
											offset = tiles[t].lineOffsets[l - tiles[t].yStart - 1];
										
										System.arraycopy(tileData, offset, bMultiRowTileBytes, 0, rawLineLength);
									} else {
										// File path: seek to the position recorded for this line
										// and read it; rawLineLength becomes the count actually
										// read.
										tileFile.seek(tiles[t].linePointers[l - tiles[t].yStart]); // Look at beginning of line
										rawLineLength = tileFile.read(bMultiRowTileBytes, 0, rawLineLength);
									}

									// Each tile line is expanded to tileWidth bytes before the
									// pieces are joined.
									newLine = jiUtil.decompressMonoLine(bMultiRowTileBytes, hdr.tileWidth, -1);
									bLineCnt += rawLineLength;
									lineTiles.add(newLine);
								}

								// The joined line holds tileWidth bytes for each tile, placed in
								// left-to-right order.
								tempBuffer = new byte[hdr.tileWidth * hdr.numTilesAcross];

								int offset = 0;
								for (int i = 0; i < lineTiles.size(); i++) {
									System.arraycopy((byte[]) lineTiles.get(i), 0, tempBuffer, offset, hdr.tileWidth);
									offset += hdr.tileWidth;
								}

								// The joined line is compressed again, and its shorts are widened
								// to ints for the byte-stream writer.
								short[] sTempBuf = jiUtil.compressMonoLine(tempBuffer);
								int[] temp = new int[sTempBuf.length];
								for (int i = 0; i < sTempBuf.length; i++)
									temp[i] = sTempBuf[i];

								dibWrite.writeByteStreamLine(temp, temp.length, l, false, true);
							}

							lineTiles.clear();

							// Send status event to status listener
							if (sl != null) {
								// Progress is the band's top row as an integer percent; y = 512 in
								// a 2048-high image reports "25", so the last band reports less
								// than 100.
								final String txt = "" + 100 * y / hdr.getHeight();

								sle.setText(txt);
								sl.statusChanged(sle);
							}
						}
					} else {
						int group_tiles[] = new int[hdr.numTilesAcross];
						short multiRowTileBytes[] = new short[hdr.tileWidth * 2];
						List lineTiles = new ArrayList();
						List multiRowTiles = new ArrayList();
						int totalBytesRead = 0;
						int lineLengthAll = 0;
						int tile_i = 0;

						/*
						 * Loop through all rows of tiles .Each group of tiles corresponds to the same vertical section of the image.
						 * If it is memory efficient , load tiles for entire group of tiles into memory
						 */
						for (int y = 0; y < hdr.getHeight(); y += hdr.tileHeight) {
							tile_i = 0;
							totalBytesRead = 0;
							for (t = 0; t < tiles.length; t++) {
								if (tiles[t].yStart <= y && tiles[t].yEnd > y) {
									group_tiles[tile_i++] = t;
									totalBytesRead += tiles[t].dataLength;
								}
							}

							if (totalBytesRead < tileMemTrigger) {
								for (t = 0; t < group_tiles.length; t++) {
									totalBytesRead += tiles[group_tiles[t]].dataLength;
									tileFile.seek(tiles[group_tiles[t]].filePointer); // Set at beginning of this Tile data
									short[] tileData = new short[tiles[group_tiles[t]].dataLength];
									tileFile.read(tileData, 0, tileData.length);
									multiRowTiles.add(tileData);
								}
							}

							for (l = y; l < y + hdr.tileHeight; l++) {
								lineLengthAll = 0;
								lineTiles.clear();
								tile_i = 0;
								 
								for (int x = 0; x < hdr.getWidth(); x += hdr.tileWidth) {
									t = group_tiles[tile_i++];

									if (tiles[t] == null)
										continue;

									int rawLineLength = tiles[t].lineLenghts[l - tiles[t].yStart];
									
									if (multiRowTiles.size() > t) {
										short[] tileData = (short[]) multiRowTiles.get(t);
										int offset = 0;

										if (l - tiles[t].yStart > 0)
											offset = tiles[t].lineOffsets[l - tiles[t].yStart - 1];

										System.arraycopy(tileData, offset, multiRowTileBytes, 0, rawLineLength);
									} else {
										tileFile.seek(tiles[t].linePointers[l - tiles[t].yStart]); // Look at beginning of line
										rawLineLength = tileFile.read(multiRowTileBytes, 0, rawLineLength);
									}

									newLine = jiUtil.decompressMonoLine(multiRowTileBytes, hdr.tileWidth, -1);
									lineLengthAll += rawLineLength;
									lineTiles.add(newLine);
								}

								tempBuffer = new byte[hdr.tileWidth * hdr.numTilesAcross];

								int offset = 0;
								for (int i = 0; i < lineTiles.size(); i++) {
									System.arraycopy((byte[]) lineTiles.get(i), 0, tempBuffer, offset, hdr.tileWidth);
									offset += hdr.tileWidth;
								}

								short[] sTempBuf = jiUtil.compressMonoLine(tempBuffer);
								// Here no line number is passed, so output order depends entirely
								// on the band and line loop order.
								dibWrite.writeLine(sTempBuf, sTempBuf.length);
							}

							lineTiles.clear();

							// Send status event to status listener
							if (sl != null) {
								final String txt = "" + 100 * y / hdr.getHeight();

								sle.setText(txt);
								sl.statusChanged(sle);
							}
						}
					}

					// Drops the tile index once all bands have been written.
					if (tiles != null) {
						for (t = 0; t < tiles.length; t++)
							tiles[t] = null;
						tiles = null;
					}
					tempBuffer = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Errors that escape the inner block are handed to the log manager with the tag.
			jiLogManager.handleException(tag, e);
		}

		// The close runs in its own block, so it still runs after a failure above; for a tiled
		// image tileFile is the read handle by this point.
		try {
			if (tileFilename != null) {
				tileFile.close();
				tileFile = null;
				tileFilename = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(tag, e);
		}
	}

	// Initialize a jiTileIndex associated with the specified Tile Number
	public final void initTileDecomp(jiImageHeader hdr, int tileNo) {
		try {
			// Records the tile file's current write position as the start of this tile's data; it
			// must be called before the tile's lines are written, because the in-memory path in
			// finishTiledProcessing loads the tile from filePointer.
			if (hdr.tiled) 
				tiles[tileNo].filePointer = (int) tileFile.getFilePointer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// If a tiled format store the line in the tile file, otherwise write it
	// directly to the DIB
	public final void writeDIBline(short[] lineBuffer, int lineLengthAll, int lineY, int tileNo, jiDIBWrite dibWrite, jiImageHeader hdr)
			throws Exception {
		if (hdr.tiled) {
			try {
				// Each stored line records its file position, its length, and its end offset
				// within the tile, and the tile's dataLength grows by the same amount; lineY is
				// the line's index inside the tile.
				tiles[tileNo].linePointers[lineY] = (int) tileFile.getFilePointer();
				tiles[tileNo].lineLenghts[lineY] = lineLengthAll;
				tiles[tileNo].dataLength += lineLengthAll;
				int offset = 0;
				
				if (lineY > 0)
					offset = tiles[tileNo].lineOffsets[lineY - 1];
				
				// lineOffsets[k] is the end of line k relative to the tile start, which the
				// in-memory read path uses as the start of line k + 1.
				tiles[tileNo].lineOffsets[lineY] = lineLengthAll + offset;
				
				tileFile.write(lineBuffer, 0, lineLengthAll);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			dibWrite.writeLine(lineBuffer, lineLengthAll);
	}

	/**
	 * Int-data form of writeDIBline: tileY indexes the line inside the tile, while y is the image
	 * line passed to the writer only when the image is not tiled.
	 */
	public final void writeDIBByteStreamLine(int[] lineBuffer, int lineLengthAll, int y, int tileY, int tileNo, jiImageHeader hdr, jiDIBWrite dibWrite,
			boolean contone) throws Exception {
		if (hdr.tiled) {
			try {
				tiles[tileNo].linePointers[tileY] = (int) tileFile.getFilePointer();
				tiles[tileNo].lineLenghts[tileY] = lineLengthAll;
				tiles[tileNo].dataLength += lineLengthAll;
				int offset = 0;
				if (tileY > 0)
					offset = tiles[tileNo].lineOffsets[tileY - 1];
				tiles[tileNo].lineOffsets[tileY] = lineLengthAll + offset;
				tileFile.write(lineBuffer, 0, lineLengthAll);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dibWrite.writeByteStreamLine(lineBuffer, lineLengthAll, y, false, contone);
		}
	}

	/**
	 * Per-tile bookkeeping: pixel bounds with exclusive ends, the start of the tile's data in the
	 * temp file, its total stored length, and for each line its length, file position and running
	 * end offset.
	 */
	class jiTileIndex {

		int xStart = 0;
		int xEnd = 0;
		int yStart = 0;
		int yEnd = 0;
		int filePointer = 0;
		int dataLength = 0;
		int[] lineLenghts = null;
		int[] linePointers = null;
		int[] lineOffsets = null;
	}
}
