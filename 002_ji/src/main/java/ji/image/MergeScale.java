/*
 * get maps 0 to NONE, 1 to SAME, and any other int to the default, which is SAME. The SCALE_
 * constants are aliases for the two values.
 */
package ji.image;

public enum MergeScale {
   NONE,
   SAME;

   public static final MergeScale SCALE_NONE = NONE;
   public static final MergeScale SCALE_SAME = SAME;
   public static final  MergeScale SCALE_DEFAULT = SCALE_SAME;

   public static MergeScale get( int scale ) {
      if ( scale == 0 ) return NONE;
      if ( scale == 1 ) return SAME;
      return SCALE_DEFAULT;
   }
}
