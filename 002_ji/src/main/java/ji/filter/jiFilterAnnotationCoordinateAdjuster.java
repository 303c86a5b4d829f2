package ji.filter;

import java.awt.Dimension;

import ji.annotate.jiAnnotationItem;
import ji.awt.jiRectangle;
import ji.image.jiImageHeader;

/**
 * Checks and moves annotation coordinates when the page an annotation was placed on has a
 * different size in the current layout. Coordinates are in page units; the header gives the
 * current page size.
 */
public final class jiFilterAnnotationCoordinateAdjuster {

	private jiFilterAnnotationCoordinateAdjuster() {
	}

	/**
	 * True when the item's bounds reach more than margin units past any edge of the page that
	 * header describes.
	 */
	public static boolean hasOutOfBoundsAnnotations(jiAnnotationItem item, jiImageHeader header,
			Dimension annotPageSize, int margin) {
		if (item == null || header == null) {
			return false;
		}
		jiRectangle bounds = item.getItemBounds();
		if (bounds == null) {
			return false;
		}
		return getShiftX(bounds, header.width, margin) != 0 || getShiftY(bounds, header.height, margin) != 0;
	}

	/**
	 * Brings the item back inside the page that header describes. Items are moved only in the
	 * document's own session or when a new page copy is being made; the result is true when the
	 * item moved or its stored page size differs from the current page, so the caller rewrites it.
	 */
	public static boolean migrateCoordinates(jiAnnotationItem item, jiImageHeader header, Dimension annotPageSize,
			int margin, boolean isInOwningDocSession, boolean makeNewPageCopy) {
		if (item == null || header == null) {
			return false;
		}
		// The stored page size is compared before any move, so a differing size alone makes the
		// result true. With a null annotPageSize, only a move is reported.
		boolean changed = annotPageSize != null
				&& (annotPageSize.width != header.width || annotPageSize.height != header.height);
		jiRectangle bounds = item.getItemBounds();
		// Outside the owning session and without a new page copy, the item stays where it is even
		// when it lies off the page.
		if (bounds != null && (isInOwningDocSession || makeNewPageCopy)) {
			long dx = getShiftX(bounds, header.width, margin);
			long dy = getShiftY(bounds, header.height, margin);
			if (dx != 0 || dy != 0) {
				// adjustPosition subtracts the offset it is given
				item.adjustPosition(-dx, -dy);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The move along x that brings the bounds within [-margin, pageWidth + margin]; a box wider than
	 * the page is aligned to the left edge.
	 */
	private static long getShiftX(jiRectangle bounds, int pageWidth, int margin) {
		return getShift(bounds.x, bounds.width, pageWidth, margin);
	}

	private static long getShiftY(jiRectangle bounds, int pageHeight, int margin) {
		return getShift(bounds.y, bounds.height, pageHeight, margin);
	}

	/**
	 * Example with pageSize 100 and margin 5: pos -20 gives 15. Pos 90 with size 30 gives 105 -
	 * 120 = -15. Pos 0 with size 200 gives -5, not -95, because of the clamp below. A page size of
	 * 0 or less never moves anything.
	 */
	private static long getShift(long pos, long size, long pageSize, int margin) {
		if (pageSize <= 0) {
			return 0;
		}
		if (pos < -margin) {
			return -margin - pos;
		}
		long end = pos + size;
		if (end > pageSize + margin) {
			long shift = pageSize + margin - end;
			// never push the start off the page
			if (pos + shift < -margin) {
				shift = -margin - pos;
			}
			return shift;
		}
		return 0;
	}
}
