/*
 * Lays out and paints an HTML document as the root block view of a printable page. It takes page
 * geometry and a scale factor from its view factory, which must implement
 * ScaledPageFormatProvider. The minor axis is fixed to the scaled page width, and children are
 * shifted right by the page's imageable left edge. Painting scales the graphics by the combined
 * scale, and both coordinate mappings apply the same factor so positions match what is drawn.
 * Layout is coordinated through a shared LayoutState lock: setReadyForLayout must come before
 * setSize does a real layout, and waitForLayout blocks until that layout has finished.
 */
package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.util.Date;

import javax.swing.SizeRequirements;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

public class CustomHTMLView extends CustomBlockView {
	/**
	 * Monitor and flags shared by setSize, isSizeSet, setReadyForLayout and waitForLayout; every
	 * read and write of its flags happens while holding it.
	 */
	private LayoutState state = new LayoutState();

	/**
	 * -1 means the imageable X offset has not been read yet; it is read once and reused for every
	 * later minor-axis layout.
	 */
	int cachedLeftBorder = -1;
	/**
	 * Last size applied by a real layout; setSize skips calls that repeat it.
	 */
	double currentWidth = 0.0;
	double currentHeight = 0.0;
	private boolean stopResizing = false;
	/**
	 * Start and latest time, in milliseconds, of the resize loop that runs before the view is
	 * ready; together they bound it to two minutes.
	 */
	private long startTime = 0L;
	private long endTime = 0L;

	public CustomHTMLView(Element element) {
		super(element);
	}

	/**
	 * Need to override these, because the view gets positioned with the x and y co-ordinates all zero, and need to
	 * align it at least with the paper area
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMinorAxis(targetSpan, axis, offsets, spans);
		if (cachedLeftBorder == -1) {
			// We only need to know the left border for our case.
			cachedLeftBorder = (int) (((ScaledPageFormatProvider) getViewFactory()).getScaledPageFormat()
					.getImageableX());
		}
		// Each child offset is moved by the same left border, so an imageable X of 72 turns
		// offsets 0 and 10 into 72 and 82.
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] += cachedLeftBorder;
		}
	}
	public void setInsets(short top, short left, short bottom, short right) {
		super.setInsets(top, left, bottom, right);
	}
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMajorAxis(targetSpan, axis, offsets, spans);
	}

	/**
	 * Needed to ensure that the width on our outermost div is reset to the correct width of the page.
	 */
	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements requirements) {

		if (requirements == null) {
			requirements = new SizeRequirements();
		}
		// Minimum, preferred and maximum are all the scaled page width, so the view never
		// stretches or shrinks; with no page format all three become 0.
		requirements.alignment = 0.0F;
		int pageWidth = 0;
		PageFormat scaledPageFormat = ((ScaledPageFormatProvider) getViewFactory()).getScaledPageFormat();
		if (scaledPageFormat != null) {
			pageWidth = (int) scaledPageFormat.getWidth();
		}
		requirements.preferred = pageWidth;
		requirements.minimum = pageWidth;
		requirements.maximum = pageWidth;
		return requirements;
	}

	public void setStopResizing(boolean stopResizing) {
		this.stopResizing = stopResizing;
	}

	public void setSize(float width, float height) {
		// Runs only when width or height changes, both are positive, and neither equals
		// 2.147483648E9F, which is (float) Integer.MAX_VALUE.
		if ((currentWidth != width || currentHeight != height) && width > 0.0F && height > 0.0F
				&& width != 2.147483648E9F && height != 2.147483648E9F) {

			synchronized (state) {
				if (state.ready) {
					// Records the new size before layout so a repeated call with the same size is
					// skipped by the check above.
					currentWidth = width;
					currentHeight = height;
					state.sizeSet = true;
					state.laidOut = false;
					// Both axes are invalidated so the parent's setSize recomputes the layout
					// rather than keeping cached spans.
					super.layoutChanged(X_AXIS);
					super.layoutChanged(Y_AXIS);
					super.setSize(width, height);
					state.laidOut = true;
					// Wakes any thread blocked in waitForLayout now that laidOut is true.
					state.notifyAll();
				} else {
					// startTime is set only on the first not-ready call, so once two minutes have
					// passed later calls skip the loop entirely.
					if (startTime == 0L) {
						startTime = new Date().getTime();
					}
					// Keep resizing until stopped or until two minutes have passed
					while(!stopResizing && endTime - startTime < 120000L) {
						endTime = new Date().getTime();
						super.setSize(width, height);
					}
				}
			}
		}
	}

	public void layoutChanged(int axis) {
		super.layoutChanged(axis);
	}

	public boolean isSizeSet() {
		synchronized (state) {
			return state.sizeSet;
		}
	}

	public void setReadyForLayout() {
		synchronized (state) {
			state.ready = true;
		}
	}

	public boolean waitForLayout() {

		synchronized (state) {
			// Rechecks every 3000 ms until a ready-state setSize sets laidOut, so the returned
			// value is always true.
			while(!state.laidOut) {
				try {
					state.wait(3000L);
				} catch (InterruptedException e) {
				}
			}

			return state.laidOut;
		}
	}

	public void paint(Graphics graphics, Shape allocation) {
		Graphics2D g2d = (Graphics2D) graphics;
		AffineTransform savedTransform = null;
		float combinedScale = ((ScaledPageFormatProvider) getViewFactory()).getCombinedScale();
		// The saved transform is restored after painting so the scale does not build up on a
		// Graphics object that is reused.
		if (combinedScale != 1.0) {
			AffineTransform scaleTransform = new AffineTransform();
			scaleTransform.scale(combinedScale, combinedScale);
			savedTransform = g2d.getTransform();
			g2d.transform(scaleTransform);
		}
		super.paint(graphics, allocation);
		if (combinedScale != 1.0F) {
			g2d.setTransform(savedTransform);
		}
	}

	public Shape modelToView(int pos0, Position.Bias bias0, int pos1, Position.Bias bias1, Shape allocation)
			throws BadLocationException {
		Shape result = super.modelToView(pos0, bias0, pos1, bias1, allocation);
		if (result != null) {
			float combinedScale = ((ScaledPageFormatProvider) getViewFactory()).getCombinedScale();
			Rectangle bounds = result.getBounds();
			// Scaling rounds up, so with a scale of 0.5 an x of 10 becomes 5 and an x of 3 becomes
			// 2.
			bounds.x = (int) Math.ceil(bounds.x * combinedScale);
			bounds.y = (int) Math.ceil(bounds.y * combinedScale);
			bounds.width = (int) Math.ceil(bounds.width * combinedScale);
			bounds.height = (int) Math.ceil(bounds.height * combinedScale);
			return bounds;
		} else {
			return result;
		}
	}

	public Shape modelToView(int pos, Shape allocation, Position.Bias bias) throws BadLocationException {
		Shape result = super.modelToView(pos, allocation, bias);
		if (result != null) {
			float combinedScale = ((ScaledPageFormatProvider) getViewFactory()).getCombinedScale();
			// should always be top-level block view, and should always scale by the same factor
			Rectangle bounds = result.getBounds();
			bounds.x = (int) Math.ceil(bounds.x * combinedScale);
			bounds.y = (int) Math.ceil(bounds.y * combinedScale);
			bounds.width = (int) Math.ceil(bounds.width * combinedScale);
			bounds.height = (int) Math.ceil(bounds.height * combinedScale);
			return bounds;
		} else {
			return result;
		}
	}

	public int viewToModel(float x, float y, Shape allocation, Position.Bias[] biases) {
		float combinedScale = ((ScaledPageFormatProvider) getViewFactory()).getCombinedScale();
		// Dividing by the scale undoes the paint transform; with a scale of 0.5, a point at x 40
		// maps to layout x 80.
		return super.viewToModel(x * (1.0F / combinedScale), y * (1.0F / combinedScale), allocation,
				biases);
	}

	private class LayoutState {
		/**
		 * Defaults to false, so waitForLayout blocks until the first layout that runs once the
		 * view is ready.
		 */
		public boolean laidOut;
		public boolean sizeSet = false;
		public boolean ready = false;

		private LayoutState() {
		}
	}
}
