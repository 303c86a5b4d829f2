/*
 * Supplies annotation parsing with an image header built from stored page information instead of
 * from a decoded image. The constructor looks up the page info for the main page number once.
 * getImageHeader then returns a header whose size, resolutions, page number, entity type, filter
 * fields and rotation all read from that single page info, whatever page number or observer is
 * passed. Only the native-annotation flag reads from the render information.
 */
package ji.server.annotation;

import java.awt.Dimension;

import ji.document.jiDocumentConfig;
import ji.document.observer.jiDocumentObserver;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.jiPageInfo;
import ji.util.Rotation;

/**
 * This annotation parsing helper takes the image header values from a supplied
 * jiPageInfo instance rather than from a readable original image. It is useful
 * when the image cannot be read but the annotations still have to be parsed.
 *
 */
public class AnnotationImageHeaderOverrideParseHelper extends AnnotationParseHelper {

	private final jiPageInfo pageInfo;
	private final RenderInformation renderInfo;
	
	public AnnotationImageHeaderOverrideParseHelper(String tiffNativeAnnotations,
			jiDocumentConfig documentConfig, String uniqueId, boolean useX11Colors, RenderInformation renderInfo, int mainPageNumber, jiLogger logger) {
		super(tiffNativeAnnotations, documentConfig, uniqueId, useX11Colors, logger);
		
		// Looked up once, so every header from this helper describes the main page; renderInfo is
		// dereferenced here and must not be null.
		this.pageInfo = renderInfo.getPageInfo(mainPageNumber);
        this.renderInfo = renderInfo;
	}
	
	@Override
	public jiImageHeaderInterface getImageHeader(int impageNumber,
			jiDocumentObserver documentObserver) {
		
		return new jiImageHeaderInterface() {

			@Override
			public double getXResolution() {
				return pageInfo.getXResolution();
			}

			@Override
			public double getYResolution() {
				return pageInfo.getYResolution();
			}

			@Override
			public int getWidth() {
				return pageInfo.getWidth();
			}

			@Override
			public int getHeight() {
				return pageInfo.getHeight();
			}

			@Override
			public ImageType getImageType() {
				// No image type is available from page info, so callers receive null.
				return null;
			}

			@Override
			public int getPageNumber() {
				return pageInfo.getPageNumber();
			}

			@Override
			public Dimension getImageDimensions() {
				return new Dimension(pageInfo.getWidth(), pageInfo.getHeight());
			}

			@Override
			public Dimension getAnnotationImageDimensions() {
				// Annotation dimensions equal the image dimensions, since both come from the same
				// stored width and height.
				return getImageDimensions();
			}

			@Override
			public boolean getSupportsResolutionChange() {
				return true;
			}

			@Override
			public int getOriginalWidth() {
				// The original size is reported as the stored width and height, the same values as
				// getWidth and getHeight.
				return pageInfo.getWidth();
			}

			@Override
			public int getOriginalHeight() {
				return pageInfo.getHeight();
			}

			@Override
			public boolean isText() {
				return false;
			}

			@Override
			public int getPageEntity() {
				return pageInfo.getEntityType();
			}

			@Override
			public String getFilterId() {
				return pageInfo.getFilterId();
			}

			@Override
			public String getFilterVersion() {
				return pageInfo.getFilterVersion();
			}

			@Override
			public String getFilterUserVisibleVersion() {
				return pageInfo.getFilterUserVisibleVersion();
			}

			@Override
			public Rotation getRotation() {
				// The stored rotation in degrees is converted to a Rotation value through
				// Rotation.fromDegrees.
				return Rotation.fromDegrees(pageInfo.getRotation());
			}

			@Override
			public boolean hasNativeAnnotations() {
				return renderInfo.hasNativeAnnotations();
			}
			
		};
	}

}
