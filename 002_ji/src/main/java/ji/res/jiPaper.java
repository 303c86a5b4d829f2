package ji.res;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.print.attribute.standard.MediaSizeName;

/**
 *   Class to represent a type of paper used for the printing of a Job.
 */
public class jiPaper
{

   /* A4 paper */
   public static final jiPaper A4 = new jiPaper("A4", 210, 297, true, MediaSizeName.ISO_A4);

   /**
    * The list is unmodifiable, and A4 is the same instance as the constant, so identity
    * comparisons with A4 hold.
    */
   public static final List<jiPaper> PAPER_SIZES = Collections.unmodifiableList(Arrays.asList(
           new jiPaper("A3", 297, 420, true, MediaSizeName.ISO_A3),
           A4,
           new jiPaper("A5", 148, 210, true, MediaSizeName.ISO_A5),
           new jiPaper("A6", 105, 148, true, MediaSizeName.ISO_A6),
           new jiPaper("B4", 257, 364, true, MediaSizeName.ISO_B4),
           new jiPaper("B5", 182, 257, true, MediaSizeName.ISO_B5),
           new jiPaper("C5", 162, 229, true, MediaSizeName.ISO_C5),
           new jiPaper("Legal 8.5", 612, 1008, false, MediaSizeName.NA_LEGAL),
           new jiPaper("Letter", 612, 792, false, MediaSizeName.NA_LETTER),
           new jiPaper("Tabloid", 792, 1224, false, MediaSizeName.TABLOID)));

   private final String name;
   private final MediaSizeName sizeName;
   private final float width, height;

   /**
    * Constructs the jiPaper object, custom Paper sizes can be defined by instantiating this class.
    * At the moment sizes must be defined in portrait format so the w is not greater than h.
    *
    * @param name        name of paper
    * @param w           width
    * @param h           height
    * @param mm          if true the width and height values are in millimeters
    *                    and need converting into seventy seconds of an inch
    * @param mediaSizeName the matching print media size
    */
   public jiPaper(String name, float w, float h, boolean mm, MediaSizeName mediaSizeName)
   {
      // Landscape input is rejected; equal width and height is allowed.
      if (w > h) throw new IllegalArgumentException("jiPaper must be defined in portrait format.");

      sizeName = mediaSizeName;
      this.name = name;
      if (mm)
      {
         // Millimetre sizes are converted once here, so getters always return 1/72 inch units,
         // e.g. A4 210 mm gives about 595.3.
         width = toSeventySecondsOfInches(w);
         height = toSeventySecondsOfInches(h);
      }
      else
      {
         width = w;
         height = h;
      }
   }

   /**
    * One millimetre is about 0.03937 inches, the reciprocal of 25.4.
    */
   private static final double INCHES_PER_MM = 0.0393700787;

   /**
    * Convert millimeters to seventy seconds of an inch.
    */
   public static float toSeventySecondsOfInches(double mm)
   {
      return (float) (mm * INCHES_PER_MM * 72.0);
   }

   /**
    * Convert from seventy seconds of an inch to millimeters.
    */
   public static double toMillimeters(double seventySeconds)
   {
      // Exact inverse of toSeventySecondsOfInches apart from float rounding, e.g. 595.3 gives
      // about 210.
      return (seventySeconds / 72.0 / INCHES_PER_MM);
   }

   public String getName()
   {
      return name;
   }

   public float getWidth()
   {
      return width;
   }

   public float getHeight()
   {
      return height;
   }

   public MediaSizeName getMediaSizeName()
   {
      return sizeName;
   }

   /**
    * Returns the paper from the list whose name matches, ignoring case,
    * or null if there is none.
    */
   public static jiPaper getPaper(String paperName)
   {
      // Only the predefined list is searched; custom papers built elsewhere are never returned.
      for (int i = 0; i < PAPER_SIZES.size(); i++)
      {
         jiPaper p = PAPER_SIZES.get(i);
         // A null paperName never matches, so the method returns null rather than throwing.
         if (p.name.equalsIgnoreCase(paperName)) return p;
      }
      return null;
   }

}
