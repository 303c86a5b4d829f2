/*
 * Swing panel that shows the creator's image centred in the panel and shrunk uniformly when the
 * panel is smaller than the reference size. Setters forward straight to the creator. paint routes
 * to update, which obtains the image from createSplashImage and draws it scaled.
 */
package valritor.res;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class AboutScreenPanel extends JPanel {

	BufferedImage fullSplashImage = null;
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Created in the constructor, which also takes its preferred size from it.
	 */
	protected AboutScreenCreator creator = null;

	public AboutScreenPanel(boolean border) {
		super();
		creator = new AboutScreenCreator(border);
		
		setPreferredSize(creator.getPreferredSize());
	}

	public void setProductName(String productName, String smallVersionNumber, String largeVersionNumber, String copyright){
		creator.setProductName(productName, smallVersionNumber, largeVersionNumber, copyright);
	}

	public void setBranding(String brandedCompanyName, String brandedWebsite, String brandedEmail){
		creator.setBranding(brandedCompanyName, brandedWebsite, brandedEmail);
	}

	/**
	 * Delegates to update, so JPanel's usual component, border and child painting does not run.
	 */
	public void paint(Graphics graphics) {
		update(graphics);
	}

	protected Dimension getDisplayedImageSize() {
		return creator.getPreferredSize();
	}

	/**
	 * Returns a double matrix with x and y scale factor for current window size based on
	 * the image.  
	 */
	protected Point2D.Double getScaledSize() {
		int width = getWidth();
		int height = getHeight();
		Point2D.Double result = new Point2D.Double(1.0, 1.0);

		Dimension minSize = creator.getPreferredSize();
		if (width < minSize.width) {
			result.x = (float) (width) / minSize.width;
		}

		// A height equal to the reference still gives 1.0. Example: a 300x400 panel against
		// 600x500 gives x 0.5 and y 0.8.
		if (!(height > minSize.height)) {
			result.y = (float) (height) / minSize.height;
		}


		// The smaller factor is used on both axes, keeping the aspect ratio; the example above
		// ends at 0.5 for both.
		if(result.x < result.y){
			result.y = result.x;
		}
		else{
			result.x  = result.y;
		}
		return result;
	}

	public void update(Graphics graphics) {

		Dimension preferredSize = getDisplayedImageSize();
		Point2D.Double scaledSize = getScaledSize();

		int width = preferredSize.width;
		int height = preferredSize.height;
		// The image is centred only along an axis where the panel exceeds the reference size;
		// otherwise it starts at 0.
		int xOffset = (getWidth() > width) ? ((getWidth()-width)/2) : 0;
		int yOffset = (getHeight()> height) ? ((getHeight()-height)/2) : 0;
		double scaleAmountX = scaledSize.x;
		double scaleAmountY = scaledSize.y;

		// A new image is built when none exists or when the stored size does not match; the old
		// one is flushed first.
		if (fullSplashImage == null || width != imageWidth || height != imageHeight) {
			if(fullSplashImage != null){
				fullSplashImage.flush();
				fullSplashImage = null;
			}
			fullSplashImage = creator.createSplashImage(width, height);
		}

		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		// Scales the full width x height source into the destination rectangle; at factor 0.5 a
		// 600x500 image is drawn at 300x250.
		g.drawImage(fullSplashImage, xOffset, yOffset, xOffset + 
				((int) (scaleAmountX * width)), yOffset + ((int) (scaleAmountY * height)),
				0, 0, width, height, null);

	}

}
