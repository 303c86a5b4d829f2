package ji.encode;

import java.awt.Image;
import java.util.List;

import ji.awt.jiAWTUtils;
import ji.image.jiImageHeader;
import ji.io.jiFile;
import ji.jpeg.jiJpegEncoder;
import ji.lzw.jiLZWEncoder;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

public class jiEncodeUtils
{

   // Skeleton encoding method used by all encoders. Determines the preferred encoding settings.
   public static final int encode(Image imageIn, jiFile file, boolean multiplePages, String parentId,
         int jpegQuality, int copyMergeFlags, jiStatusListener statusListener, String labelLeft, String labelRight,
         List<Integer> copyPages, int originalTiffCompression, int maxPixelDepth, jiImageHeader decoderHeader,
         jiEncoderResult result, boolean preferJpeg, boolean forceUncompressed, boolean forceJpeg) throws Exception {
      // Wait for paste image
      jiAWTUtils.waitForImage(null, imageIn);

      // Returned to the caller as the TIFF compression code: 6 for JPEG, 5 for LZW.
      int encodeComp;
      boolean encodeJpeg = false;

      // Both depths start at maxPixelDepth before result is handed to the chosen encoder.
      result.pixelDepthIn = maxPixelDepth;
      result.pixelDepthOut = maxPixelDepth;
      // Work out the preferred initial encode settings:
      if (forceUncompressed) {
         // forced uncompressed
         encodeJpeg = false;
      } else if (forceJpeg) {
         // forced jpeg
         encodeJpeg = true;
      } else {
         // automatic decision
         if (preferJpeg) {
            // Further preference by user
            encodeJpeg = true;
         }
         // Precedence: forceUncompressed wins over forceJpeg, which wins over preferJpeg. Only
         // then do the source and the pixel depth decide.
         if (!encodeJpeg) {
            // Automatic setting:encodes to the same as original encoder unless...
            if (decoderHeader.sourceIsJpeg()) {
               encodeJpeg = true;
            } else if (originalTiffCompression == 6) {
               encodeJpeg = true;
            } else if (maxPixelDepth == 24) {
               encodeJpeg = true; // Always use jpeg for 24 bit color.
            } else {
               encodeJpeg = false;
            }
         }
      }

      if (encodeJpeg) {
         // jpegQuality is a percentage so set a ratio
         Float jpegLevel = new Float(jpegQuality / 100.0);
         if (isLogging()) {
            jiLogManager.logText(parentId, "TIFF writer: Encoding JPEG...");
         }
         encodeComp = 6; // JPEG compression

         jiJpegEncoder.encode(imageIn, file, parentId, jpegLevel, copyMergeFlags, statusListener, labelLeft,
               labelRight, copyPages, maxPixelDepth, result, decoderHeader);
      } else {
         if (isLogging()) {
            jiLogManager.logText(parentId, "TIFF writer: Encoding LZW...");
         }
         encodeComp = 5; // LZW compression
         jiLZWEncoder.encode(imageIn, file, parentId, copyMergeFlags, statusListener, labelLeft, labelRight, copyPages,
               maxPixelDepth, result, decoderHeader);
      }

      // The file is closed here after a successful encode, so callers must not write to it
      // afterwards.
      file.close();
      return encodeComp;
   }
   
   /**
    * Encoding progress is logged only when burn or filter tracing is on.
    */
   private static final boolean isLogging() {
      return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER);
   }

}
