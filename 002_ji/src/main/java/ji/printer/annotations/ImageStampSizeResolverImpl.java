/*
 * Reports the size of an image stamp annotation by loading its PNG, for use when annotations are
 * transformed for rotated pages. The image reference is taken from the annotation text and fetched
 * through the URL resolver. The bytes are copied to a temp file from the parentId's cache, and
 * PDFBox reads that file for its pixel dimensions. The result keeps the annotation's x and y and
 * scales width and height by its scale factor.
 */
package ji.printer.annotations;

import com.ibm.dv.server.docbuilder.ImageStampSizeResolver;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ji.annotate.api.jiAnnotationItem;
import ji.io.jiIOUtil;
import ji.util.ImageStampUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import valritor.io.jiCacheFile;

/**
 * This class implements the ImageStampSizeResolver interface in order to pass image stamp
 * sizes to the AnnotationRotationHandler when it transforms annotations for rotated pages.
 */
public class ImageStampSizeResolverImpl implements ImageStampSizeResolver {
	
	private final PDDocument doc;
	private final ImageStampUrlResolver urlResolver;
	private final String parentId;
	
	public ImageStampSizeResolverImpl(PDDocument doc, ImageStampUrlResolver urlResolver, String parentId) {
		this.doc = doc;
		this.urlResolver = urlResolver;
		this.parentId = parentId;
	}
	
	/**
	 * When the reference ends with '>', it is cut at its leftmost '<': the scan keeps going after
	 * each cut, so "a<b<c>" becomes "a<b" and then "a".
	 */
	private final String getImageFile(jiAnnotationItem item) {
		String imageFile = ImageStampUtils.getImageStampURLFromResource(item.getText());
		if (imageFile != null && imageFile.endsWith(">")) {
			for (int index = imageFile.length() - 1; index >= 0; index--) {
				if (imageFile.charAt(index) == '<') {
					imageFile = imageFile.substring(0, index);
				}
			}
		}
		return imageFile;
	}

	@Override
	public Rectangle getImageSize(jiAnnotationItem annotationItem) throws Exception {
		File tmpPngFile;
		
		try (InputStream is = this.urlResolver.getPngImage(getImageFile(annotationItem))) {
			tmpPngFile = new File(jiCacheFile.getCacheFile(parentId).getTempFilename("png"));
		
			try (OutputStream out = new FileOutputStream(tmpPngFile)) {
				jiIOUtil.pipe(is, out, 100 * 1024);
			}
		}
		
		// Runs only after both streams are closed, so the temp file holds the whole copied image.
		PDImageXObject imageObject = PDImageXObject.createFromFileByContent(tmpPngFile, doc);
		Rectangle rect = annotationItem.getRectangle(true).getRect();
		// Sizes are truncated to int; for example, a 300-pixel-wide image at scale factor 0.5
		// gives width 150.
		return new Rectangle((int)rect.getX(), (int)rect.getY(), 
				(int)(imageObject.getWidth() * annotationItem.getScaleFactor()), 
				(int)(imageObject.getHeight() * annotationItem.getScaleFactor()));
	}

}
