package ji.awt;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

/**
 * {@exclude}
 */
public class jiAWTUtils {
	public static final boolean USEPARENTFRAMECODE = true;

	public static final Frame getFrame(Component comp) {
		if (comp != null) {
			Component parent = comp;
			if (parent instanceof Frame) return (Frame) parent;
			// Walks up the parent chain and returns the nearest Frame, or null if there is none.
			while ((parent = parent.getParent()) != null) {
				if (parent instanceof Frame) return (Frame) parent;
			}
		}
		return null;
	}

	/**
	 * Waits for the image to be ready.
	 * @param comp the Component to be associated with the MediaTracker (can be null)
	 * @param img the Image to be waited on.
	 */
	public static final void waitForImage(Component comp, Image img) {
		// A BufferedImage is already loaded, so only other images are tracked.
		if (img != null && !(img instanceof BufferedImage)) {
			//We use a media tracker but must be careful to remove the image
			//to release the resources used by the media tracker.
			try {
				MediaTracker mediaTracker;
				if (comp == null) {
					// MediaTracker needs a component, so a throwaway one is used when none is
					// given.
					comp = new Component(){};
				}
				mediaTracker = new MediaTracker(comp);
				mediaTracker.addImage(img, 0);
				mediaTracker.waitForID(0);
				// Removes the image so the tracker releases its resources; this is skipped if
				// waitForID throws.
				mediaTracker.removeImage(img, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
