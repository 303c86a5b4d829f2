package ji.render;

import ji.image.jiImageHeader;
import ji.image.jiTransformation;
import ji.v1event.jiStatusListener;

public class jiRenderContext {
   private final int defaultContrast;
   private final int defaultLuminance;

   protected final int brightness;
   protected final int contrast;
   protected final int contrastValue;
   protected final int luminance;
   protected final int pixelDepth;
   protected final boolean useResolutionEqualization;
   protected final double yOrigResolution;
   protected final double yResolution;
   protected final double xResolution;

   protected final int width;
   protected final int height;

   protected final int renderWidth;
   protected final int renderHeight;

   protected final int rotation;
   protected final int flip;

   /**
    * Determined from other member variables.
    */
   protected final boolean applyEnhance;

   protected final boolean enhance;
   protected boolean aliasMode;

   protected final int scaleWidth;
   protected final int scaleHeight;
   protected final boolean scaleLarger;
   protected final boolean noScale;

   protected final boolean copyingImage;
   protected final boolean inverted;
   protected final jiStatusListener statusListener;

   protected final boolean thumbnail;
   protected final boolean printing;

   /**
    * Specifying whether image should be re-enhanced when patches arrive
    */
   protected final boolean autoEnhanceStateEnabled;

   /**
    * Enhancement state used when enhancing image
    */
   protected final int enhanceState;

   /**
    * @param width
    *           The width of the page
    * @param height
    *           The height of the page
    * @param scaleWidth
    *           The scaled width of the page
    * @param scaleHeight
    *           The scaled height of the page
    * @param inverted
    *           Whether to show an inverted image
    * @param rotation
    *           Rotation
    * @param flip
    *           Flip type
    * @param pixelDepth
    *           Pixel depth
    */
   public jiRenderContext(final int width, final int height, final int scaleWidth, final int scaleHeight,
         final boolean inverted, final int rotation, final int flip, final int pixelDepth) {
      // Uses the default transformation's own brightness, contrast and luminance, so contrastValue
      // equals contrast and both isDefault checks return true. Render size equals the source size,
      // resolutions are 1.0, and enhancement, printing and listener are off.
      this(jiTransformation.DEFAULT_TRANSFORMATION, jiTransformation.DEFAULT_TRANSFORMATION.brightness,
            jiTransformation.DEFAULT_TRANSFORMATION.contrast, jiTransformation.DEFAULT_TRANSFORMATION.luminance,
            pixelDepth, width, height, 1.0, 1.0, false, 1.0, width, height, scaleWidth,
            scaleHeight, false, 0, inverted, rotation, flip, null, false, false, false, false, false, false);
   }

   /**
    * @param width
    *           The width of the page
    * @param height
    *           The height of the page
    * @param scaleWidth
    *           The scaled width of the page
    * @param scaleHeight
    *           The scaled height of the page
    * @param inverted
    *           Whether to show an inverted image
    * @param rotation
    *           Rotation
    * @param flip
    *           Flip type
    * @param pixelDepth
    *           Pixel depth
    * @param enhance
    *           Whether to enhance the image
    * @param enhanceState
    *           Enhancement state used when enhancing image
    */
   public jiRenderContext(final int width, final int height, final int scaleWidth, final int scaleHeight,
         final boolean inverted, final int rotation, final int flip, final int pixelDepth, final boolean enhance,
         final int enhanceState) {
      // Same defaults as the shorter constructor, but the caller's enhance flag and state are
      // kept; applyEnhance still follows the scaling rules below.
      this(jiTransformation.DEFAULT_TRANSFORMATION, jiTransformation.DEFAULT_TRANSFORMATION.brightness,
            jiTransformation.DEFAULT_TRANSFORMATION.contrast, jiTransformation.DEFAULT_TRANSFORMATION.luminance,
            pixelDepth, width, height, 1.0, 1.0, false, 1.0, width, height, scaleWidth,
            scaleHeight, enhance, enhanceState, inverted, rotation, flip, null, false, false, false, false, false,
            false);
   }

   /**
    * @param header
    *           The header, used to get width, height, resolutions and render size
    * @param pixelDepth
    *           The pixel depth
    * @param scaleWidth
    *           The width to scale to
    * @param scaleHeight
    *           The height to scale to
    * @param enhance
    *           Whether to enhance the image
    * @param enhanceState
    *           Enhancement state used when enhancing image
    */
   public jiRenderContext(final jiTransformation transformation, final int brightness, final int contrast,
         final int luminance, final jiImageHeader header, final int pixelDepth, final int scaleWidth,
         final int scaleHeight, final boolean enhance, final int enhanceState, final boolean inverted,
         final int rotation, final int flip, final jiStatusListener listener, final boolean printing,
         final boolean thumbnail, final boolean copyingImage, final boolean autoEnhanceStateEnabled,
         final boolean enhanceWhenPrinting, final boolean unused) {
      // Width, height and resolutions come from the header getters while yOrigResolution,
      // useResolutionEqualization and the render size are read directly from header fields; header
      // must be non-null.
      this(transformation, brightness, contrast, luminance, pixelDepth, header.getWidth(), header.getHeight(),
            header.yOrigResolution, header.getYResolution(), header.useResolutionEqualization,
            header.getXResolution(), header.renderWidth, header.renderHeight, scaleWidth, scaleHeight,
            enhance, enhanceState, inverted, rotation, flip, listener, printing, thumbnail, copyingImage,
            autoEnhanceStateEnabled, enhanceWhenPrinting, unused);
   }

   /**
    * @param brightness
    * @param contrast
    * @param luminance
    * @param pixelDepth
    * @param width
    *           Width of the source image
    * @param height
    *           Height of the source image
    * @param yOrigResolution
    * @param yResolution
    * @param useResolutionEqualization
    * @param xResolution
    * @param renderWidth
    *           Render width; the source width is used when 0
    * @param renderHeight
    *           Render height; the source height is used when 0
    * @param scaleWidth
    *           The width to render to. May be larger than the source width.
    * @param scaleHeight
    *           The height to render to. May be larger than the source height.
    * @param enhance
    *           Whether to enhance the image
    * @param inverted
    * @param rotation
    * @param flip
    * @param statusListener
    * @param printing
    *           Whether this is a print render
    * @param copyingImage
    * @param enhanceWhenPrinting
    *           Whether enhancement is applied when printing
    */
   public jiRenderContext(final jiTransformation transformation, final int brightness, final int contrast,
         final int luminance, final int pixelDepth, final int width, final int height, final double yOrigResolution,
         final double yResolution, final boolean useResolutionEqualization, final double xResolution,
         final int renderWidth, final int renderHeight, final int scaleWidth, final int scaleHeight,
         final boolean enhance, final int enhanceState, final boolean inverted, final int rotation,
         final int flip, final jiStatusListener statusListener, final boolean printing, final boolean thumbnail,
         final boolean copyingImage, final boolean autoEnhanceStateEnabled, final boolean enhanceWhenPrinting,
         final boolean unused) {
      this.brightness = brightness;
      this.luminance = luminance;

      // The defaults come from the given transformation, not from the brightness, contrast and
      // luminance arguments, so isDefaultContrast and isDefaultLuminance compare against that
      // transformation.
      defaultLuminance = transformation.luminance;
      defaultContrast = transformation.contrast;
      this.contrast = contrast;
      if (contrast > defaultContrast) {
         final int max = 1024;
         final int gain = 25;
         // The boost grows with the square of how far contrast exceeds the default: 25 * excess /
         // 512 in integer division, so excesses below 21 add nothing. Example: default 512,
         // contrast 640 gives delta 25*128/512 = 6 and contrastValue 640 + 36 = 676; the result is
         // capped at 1024.
         final int delta = ((gain * (contrast - defaultContrast)) / 512);
         // delta cannot be negative here because contrast is above the default, so this branch
         // only matters if the product 25 * excess overflows int; then contrastValue becomes 0
         // rather than a negative value.
         if (delta < 0) {
            contrastValue = 0;
         } else {
            contrastValue = Math.min(contrast + (delta * delta), max);
         }
      } else {
         // At or below the default, contrast is used unchanged, so contrastValue equals contrast
         // in that case.
         contrastValue = contrast;
      }

      // A render size of 0 means "unknown" and falls back to the source size, so renderWidth and
      // renderHeight are only 0 here when the source size is 0 too.
      this.renderWidth = renderWidth == 0 ? width : renderWidth;
      this.renderHeight = renderHeight == 0 ? height : renderHeight;
      this.rotation = rotation;
      this.flip = flip;
      this.statusListener = statusListener;
      this.printing = printing;
      this.thumbnail = thumbnail;
      this.copyingImage = copyingImage;
      this.autoEnhanceStateEnabled = autoEnhanceStateEnabled;
      this.enhanceState = enhanceState;
      this.inverted = inverted;
      this.scaleWidth = scaleWidth;
      this.scaleHeight = scaleHeight;
      this.pixelDepth = pixelDepth;
      this.yOrigResolution = yOrigResolution;
      this.yResolution = yResolution;
      this.useResolutionEqualization = useResolutionEqualization;
      this.xResolution = xResolution;
      this.height = height;
      this.width = width;
      this.enhance = enhance;

      /*
       * the image only counts as scaled larger when both axes grow and the render size is known
       */
      if ((scaleWidth > this.width) && (scaleHeight > this.height)) {
         // Uses the resolved render size, so a 0 render size from the header still counts as known
         // when the source size is positive.
         if ((this.renderHeight > 0) && (this.renderWidth > 0)) {
            scaleLarger = true;
         } else {
            scaleLarger = false;
         }
      } else {
         scaleLarger = false;
      }

      // no scaling when the scaled size equals the source size
      if (!scaleLarger && (scaleWidth == this.width) && (scaleHeight == this.height)) {
         noScale = true;
      } else {
         noScale = false;
      }

      // Enhancement is only applied when the image is actually scaled, and never when it is scaled
      // larger on both axes; the enhance flag alone does not turn it on.
      if (noScale) {
         this.applyEnhance = false;
      } else if (printing) {
         // For print renders enhanceWhenPrinting gates enhancement; outside printing it has no
         // effect.
         if (enhanceWhenPrinting) {
            this.applyEnhance = enhance && !scaleLarger;
         } else {
            this.applyEnhance = false;
         }
      } else {
         this.applyEnhance = enhance && !scaleLarger;
      }

      // aliasMode starts equal to applyEnhance but is the only mutable flag, so it can diverge
      // later; it is left out of equals and hashCode, so changing it does not alter a context's
      // identity as a key.
      this.aliasMode = applyEnhance;
   }

   public int getFlip() {
      return flip;
   }

   /**
    * True when contrast matches the transformation passed at construction, whatever contrastValue
    * became.
    */
   public boolean isDefaultContrast() {
      return contrast == defaultContrast;
   }

   public boolean isDefaultLuminance() {
      return luminance == defaultLuminance;
   }

   /**
    * Must stay consistent with equals: every field compared there is mixed in here, and aliasMode
    * is left out of both. The status listener contributes its own hash, so two contexts with
    * different listeners usually hash apart.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = (prime * result) + (applyEnhance ? 1231 : 1237);
      result = (prime * result) + (autoEnhanceStateEnabled ? 1231 : 1237);
      result = (prime * result) + brightness;
      result = (prime * result) + contrast;
      result = (prime * result) + contrastValue;
      result = (prime * result) + (copyingImage ? 1231 : 1237);
      result = (prime * result) + defaultContrast;
      result = (prime * result) + defaultLuminance;
      result = (prime * result) + (enhance ? 1231 : 1237);
      result = (prime * result) + enhanceState;
      result = (prime * result) + flip;
      result = (prime * result) + height;
      result = (prime * result) + (inverted ? 1231 : 1237);
      result = (prime * result) + luminance;
      result = (prime * result) + (noScale ? 1231 : 1237);
      result = (prime * result) + pixelDepth;
      result = (prime * result) + (printing ? 1231 : 1237);
      result = (prime * result) + renderHeight;
      result = (prime * result) + renderWidth;
      result = (prime * result) + rotation;
      result = (prime * result) + scaleHeight;
      result = (prime * result) + (scaleLarger ? 1231 : 1237);
      result = (prime * result) + scaleWidth;
      result = (prime * result) + ((statusListener == null) ? 0 : statusListener.hashCode());
      result = (prime * result) + (thumbnail ? 1231 : 1237);
      result = (prime * result) + (useResolutionEqualization ? 1231 : 1237);
      result = (prime * result) + width;
      long temp;
      // Doubles are hashed by their bit pattern, matching the doubleToLongBits comparison in
      // equals, so NaN equals NaN and 0.0 differs from -0.0.
      temp = Double.doubleToLongBits(xResolution);
      result = (prime * result) + (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(yOrigResolution);
      result = (prime * result) + (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(yResolution);
      result = (prime * result) + (int) (temp ^ (temp >>> 32));
      return result;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      // instanceof lets a subclass instance equal a base instance when all these fields match;
      // subclasses that add state would break symmetry.
      if (!(obj instanceof jiRenderContext)) {
         return false;
      }
      final jiRenderContext other = (jiRenderContext) obj;
      if (applyEnhance != other.applyEnhance) {
         return false;
      }
      if (autoEnhanceStateEnabled != other.autoEnhanceStateEnabled) {
         return false;
      }
      if (brightness != other.brightness) {
         return false;
      }
      if (contrast != other.contrast) {
         return false;
      }
      if (contrastValue != other.contrastValue) {
         return false;
      }
      if (copyingImage != other.copyingImage) {
         return false;
      }
      if (defaultContrast != other.defaultContrast) {
         return false;
      }
      if (defaultLuminance != other.defaultLuminance) {
         return false;
      }
      if (enhance != other.enhance) {
         return false;
      }
      if (enhanceState != other.enhanceState) {
         return false;
      }
      if (flip != other.flip) {
         return false;
      }
      if (height != other.height) {
         return false;
      }
      if (inverted != other.inverted) {
         return false;
      }
      if (luminance != other.luminance) {
         return false;
      }
      if (noScale != other.noScale) {
         return false;
      }
      if (pixelDepth != other.pixelDepth) {
         return false;
      }
      if (printing != other.printing) {
         return false;
      }
      if (renderHeight != other.renderHeight) {
         return false;
      }
      if (renderWidth != other.renderWidth) {
         return false;
      }
      if (rotation != other.rotation) {
         return false;
      }
      if (scaleHeight != other.scaleHeight) {
         return false;
      }
      if (scaleLarger != other.scaleLarger) {
         return false;
      }
      if (scaleWidth != other.scaleWidth) {
         return false;
      }
      // Listeners are compared with their own equals, and two null listeners count as equal.
      if (statusListener == null) {
         if (other.statusListener != null) {
            return false;
         }
      } else if (!statusListener.equals(other.statusListener)) {
         return false;
      }
      if (thumbnail != other.thumbnail) {
         return false;
      }
      if (useResolutionEqualization != other.useResolutionEqualization) {
         return false;
      }
      if (width != other.width) {
         return false;
      }
      if (Double.doubleToLongBits(xResolution) != Double.doubleToLongBits(other.xResolution)) {
         return false;
      }
      if (Double.doubleToLongBits(yOrigResolution) != Double.doubleToLongBits(other.yOrigResolution)) {
         return false;
      }
      if (Double.doubleToLongBits(yResolution) != Double.doubleToLongBits(other.yResolution)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("jiRenderContext [defaultContrast=");
      builder.append(defaultContrast);
      builder.append(", defaultLuminance=");
      builder.append(defaultLuminance);
      builder.append(", brightness=");
      builder.append(brightness);
      builder.append(", contrast=");
      builder.append(contrast);
      builder.append(", contrastValue=");
      builder.append(contrastValue);
      builder.append(", luminance=");
      builder.append(luminance);
      builder.append(", pixelDepth=");
      builder.append(pixelDepth);
      builder.append(", useResolutionEqualization=");
      builder.append(useResolutionEqualization);
      builder.append(", yOrigResolution=");
      builder.append(yOrigResolution);
      builder.append(", yResolution=");
      builder.append(yResolution);
      builder.append(", xResolution=");
      builder.append(xResolution);
      builder.append(", width=");
      builder.append(width);
      builder.append(", height=");
      builder.append(height);
      builder.append(", renderWidth=");
      builder.append(renderWidth);
      builder.append(", renderHeight=");
      builder.append(renderHeight);
      builder.append(", rotation=");
      builder.append(rotation);
      builder.append(", flip=");
      builder.append(flip);
      builder.append(", applyEnhance=");
      builder.append(applyEnhance);
      builder.append(", enhance=");
      builder.append(enhance);
      builder.append(", scaleWidth=");
      builder.append(scaleWidth);
      builder.append(", scaleHeight=");
      builder.append(scaleHeight);
      builder.append(", scaleLarger=");
      builder.append(scaleLarger);
      builder.append(", noScale=");
      builder.append(noScale);
      builder.append(", copyingImage=");
      builder.append(copyingImage);
      builder.append(", inverted=");
      builder.append(inverted);
      builder.append(", statusListener=");
      builder.append(statusListener);
      builder.append(", thumbnail=");
      builder.append(thumbnail);
      builder.append(", printing=");
      builder.append(printing);
      builder.append(", autoEnhanceStateEnabled=");
      builder.append(autoEnhanceStateEnabled);
      builder.append(", enhanceState=");
      builder.append(enhanceState);
      builder.append("]");
      return builder.toString();
   }

}
