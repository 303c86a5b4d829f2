package ji.image;

/** This class is used internally by classes in ji.image.
  * It keeps count of as many as maxColors distinct colors which are added to it. Once maxColors have been counted,
  * this class ignores any further colors added to it.
  */
public class ColorInfo {
   private final int [] colors;
   private int colorCount;
   private boolean gotColorZero;
   private final int maxColors;
   private final int bitMask;

   public ColorInfo(int maxColors) {
      if (maxColors < 2) throw new IllegalArgumentException("Cannot count fewer than 2 colors.");
      // Doubling maxColors must still fit in an int, or the sizing loop below would compare
      // against an overflowed bound.
      if ( maxColors * 2L > Integer.MAX_VALUE) throw new IllegalArgumentException("Cannot count more than 2^30 colors.");
      int size;
      // The table size is the smallest power of two above twice maxColors, so it stays at most
      // half full and the probe loop always finds a free slot; for maxColors 100 the size is 256
      // and bitMask is 255.
      for (size = 1; size > 0 && size <= maxColors * 2; size = size << 1) ;
      if ( size < 0 ) throw new IllegalArgumentException("Cannot count more than 2^30 colors.");
      colors = new int[size];
      this.maxColors = maxColors;
      bitMask = size - 1;
   }

   public boolean isFinishedCounting() {
      return colorCount >= maxColors;
   }

   /** Adds all of the colors in the source array to the set.
     * @return false if attempts to add colors are now futile.
     */
   public boolean addColors(int [] src, int srcOff, int srcLength) {
      if (colorCount >= maxColors) return false;
      // The loop runs over srcLength elements starting at srcOff, not up to index srcLength.
      for (int i = srcOff; i < srcLength +srcOff; i++) {
         if (!addColor(src[i])) return false;
      }
      return true;
   }

   /** Adds all of the colors in the source array to the set. If pixel is non-null, then the colors are looked up via pixel[index].
     * <p>This naming convention is consistent with SampleModel.setPixels and WritableRaster.setPixels.</p>
     * @return false if attempts to add colors are now futile.
     */
   public boolean addColors(byte[] dst, int dstOff, int dstLength, int[] pixel) {
      if (colorCount >= maxColors) return false;
      if (pixel != null) {
         for (int i = dstOff; i < dstLength + dstOff; i++) {
            // Each byte is read unsigned so it can index a palette of up to 256 entries.
            if ( !addColor( pixel[ dst[i] & 255 ] ) ) return false;
         }
      } else {
         for (int i = dstOff; i < dstLength + dstOff; i++) {
            if ( !addColor( dst[i] & 255 ) ) return false;
         }
      }
      return true;
   }

   public boolean addColor(int c) {
      if (colorCount >= maxColors) return false;

      // use 0 to represent 'empty'
      if (c == 0) {
        if (gotColorZero) return true;
        gotColorZero = true;
        if (++colorCount >= maxColors) return false;
        return true;
      }
      // The low bits of the color pick the starting slot, and probing moves forward from there.
      int i = c & bitMask;
      while (colors[i] != c) {
        if (colors[i] == 0) {
          colors[i] = c;
          // Returns false once the limit is reached, which tells callers to stop adding.
          if (++colorCount >= maxColors) return false;
          return true;
        } else {
          // Probing wraps after maxColors - 1 rather than at the end of the table, so only the
          // first maxColors slots are searched once a probe runs past them.
          if (i < maxColors - 1) i++;
          else i = 0;
        }
      }
      return true;
   }

   public int getColorCount() {
      return colorCount;
   }

   /**
    * Color zero is returned first when it was seen; otherwise the first stored color in table
    * order.
    */
   public int getColor() {
      if (gotColorZero) return 0;
      if (colorCount >= 1) {
        for (int i : colors) {
          if ( i != 0 ) return i;
        }
      }
      throw new IllegalStateException("No colors have been counted.");
   }

   public int[] getColors() {
      if (colorCount == 0) return new int[0];
      if (colorCount == 1 && gotColorZero) {
        return new int[] { 0 };
      }
      int[] result = new int[colorCount];
      // Slot 0 of the result is left as zero for the color held by the flag.
      int pos = gotColorZero ? 1 : 0;
      for (int i : colors) {
        if ( i != 0 ) {
          result[pos] = i;
          pos++;
        }
      }
      assert pos == colorCount;
      return result;
   }
}
