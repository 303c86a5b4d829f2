/*
 * Renders an HTML image element of an e-mail inside a Swing text layout by extending
 * javax.swing.text.html.ImageView and reading and writing its private fields and methods through
 * reflection handles looked up once in the static initializer. Two per-document configuration
 * switches select the behaviour: single page layout leaves most sizing to the superclass, and
 * custom rendering makes a jiEmbeddedImageDecoder fetch and decode the image itself. Outside the
 * pure superclass path, paint and getPreferredSpan first call customSync, as setSize always does;
 * it reloads the image and recomputes width and height, scaled by a shrink-only factor, when the
 * state flags ask for it. The int state field mirrors the superclass's private state; it is
 * re-read after the overridden superclass calls and written back whenever this class changes it.
 */
package lorvarix.filter.email.pageable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.Icon;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.InlineView;

import ji.document.jiDocumentConfig;
import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterContext;
import ji.net.multipart.jiMimeTypes;

import valritor.logging.jiLogManager;

/**
 * An image view for pageable e-mail rendering, based on
 * <code>javax.swing.text.html.ImageView</code>.
 * <p>
 * The private state of the Swing image view (state flags, size, insets,
 * image observer) is read and written via reflection, so that images can
 * be scaled to the page and, if configured, loaded through a custom
 * embedded image decoder.
 */
public class CustomImageView extends ImageView implements ResizableView {
	
	private static int fileCount=0;
	
	/**
	 * With a limit of one, the custom decoder gets a single try per view instance, and any later
	 * getImage call returns whatever that try produced.
	 */
	private static final int MAX_LOAD_ATTEMPTS = 1;

	
	
	/**
	 * Document id, used both as the key for jiDocumentConfig lookups and as the id passed to the
	 * log manager.
	 */
	private final String parentId;
	
	/** Filter context, used to obtain the embedded image decoder. */
	private final jiFilterContext parent;
	
	/**
	 * Fixed in the constructor from the SINGLE_PAGE_LAYOUT setting; when true and no custom
	 * decoder is set, painting and preferred spans fall through to the superclass.
	 */
	private boolean singlePageView;
	
	/**
	 * Image decoded by the custom decoder; kept separately from the superclass's private image,
	 * which refreshImage resets to null without touching this copy.
	 */
	private Image image;
	
	/**
	 * Number of custom decoding tries made so far, compared against MAX_LOAD_ATTEMPTS.
	 */
	private int attempts;
	
	private static final Class imageViewClass = javax.swing.text.html.ImageView.class;
	
	/**
	 * Refers to the nested ImageHandler below, not to a Swing class, so methodImageUpdate is
	 * looked up on this file's own observer type.
	 */
	private static final Class imageHandlerClass = ImageHandler.class;
	
	/**
	 * Reflection handles shared by all instances; they are null until the static block assigns
	 * them, and any handle after a failing lookup stays null.
	 */
	private static Field fieldState;
	
	/**
	 * Local copy of the superclass's private state bit set; every change is written back with
	 * setSuperState so both views of the flags stay equal.
	 */
	private int state;
	
	private View altView;
	
	private final jiEmbeddedImageDecoder embeddedImageDecoder1;

	static private Field fieldImage;
	
	static private Field fieldWidth;
	
	static private Field fieldHeight;
	
	static private Field fieldFBounds;
	
	static private Field fieldLeftInset;
	
	static private Field fieldTopInset;
	
	static private Field fieldRightInset;
	
	static private Field fieldBottomInset;
	
	static private Field fieldImageObserver;
	
	static private Method methodPaintBorder;
	
	static private Method methodLoadImage;
	
	static private Method methodUpdateImageSize;
	
	static private Method methodSafePreferenceChanged;
	
	static private Method methodGetPreferredSpanFromAltView;
	
	static private Method methodImageUpdate;
	
	static private Method methodGetAltView;
	
	static private Method methodGetIntAttr;
	
	static private Method methodRepaint;
	
	static private Method methodIsLink;
	
	static private Method methodHasPixels;
	
	static {
		// Each field or method is made accessible once here, so the per-call helpers in
		// PageableEmailUtils only need to get, set or invoke.
		try {
			fieldState = imageViewClass.getDeclaredField("state");
			fieldState.setAccessible(true);
			
			fieldImage = imageViewClass.getDeclaredField("image");
			fieldImage.setAccessible(true);
			
			fieldWidth = imageViewClass.getDeclaredField("width");
			fieldWidth.setAccessible(true);
			
			fieldHeight = imageViewClass.getDeclaredField("height");
			fieldHeight.setAccessible(true);
			
			fieldFBounds = imageViewClass.getDeclaredField("fBounds");
			fieldFBounds.setAccessible(true);
			
			fieldLeftInset = imageViewClass.getDeclaredField("leftInset");
			fieldLeftInset.setAccessible(true);
			
			fieldTopInset = imageViewClass.getDeclaredField("topInset");
			fieldTopInset.setAccessible(true);
			
			fieldRightInset = imageViewClass.getDeclaredField("rightInset");
			fieldRightInset.setAccessible(true);
			
			fieldBottomInset = imageViewClass.getDeclaredField("bottomInset");
			fieldBottomInset.setAccessible(true);
			
			fieldImageObserver = imageViewClass.getDeclaredField("imageObserver");
			fieldImageObserver.setAccessible(true);
			
			methodPaintBorder = imageViewClass.getDeclaredMethod("paintBorder", new Class[] {Graphics.class, Rectangle.class});
			methodPaintBorder.setAccessible(true);
			
			methodLoadImage = imageViewClass.getDeclaredMethod("loadImage", new Class[] {});
			methodLoadImage.setAccessible(true);
			
			methodUpdateImageSize = imageViewClass.getDeclaredMethod("updateImageSize", new Class[] {});
			methodUpdateImageSize.setAccessible(true);
			
			methodSafePreferenceChanged = imageViewClass.getDeclaredMethod("safePreferenceChanged", new Class[] {});
			methodSafePreferenceChanged.setAccessible(true);
			
			methodIsLink = imageViewClass.getDeclaredMethod("isLink", new Class[] {});
			methodIsLink.setAccessible(true);
			
			methodGetPreferredSpanFromAltView = imageViewClass.getDeclaredMethod("getPreferredSpanFromAltView", new Class[] {int.class});
			methodGetPreferredSpanFromAltView.setAccessible(true);
			
			methodHasPixels = imageViewClass.getDeclaredMethod("hasPixels", new Class[] {Image.class});
			methodHasPixels.setAccessible(true);
			
			methodRepaint = imageViewClass.getDeclaredMethod("repaint", new Class[] {long.class});
			methodRepaint.setAccessible(true);
			
			methodGetIntAttr = imageViewClass.getDeclaredMethod("getIntAttr", new Class [] {HTML.Attribute.class, int.class});
			methodGetIntAttr.setAccessible(true);
			
			methodImageUpdate = imageHandlerClass.getDeclaredMethod("imageUpdate", new Class[] {Image.class, int.class, int.class, int.class, int.class, int.class});
			methodImageUpdate.setAccessible(true);
			
			methodGetAltView = imageViewClass.getDeclaredMethod("getAltView", new Class[] {});
			methodGetAltView.setAccessible(true);
		} catch (Throwable e) {
			// A failing lookup is logged with an empty document id, since no document exists at
			// class load time; the class still loads.
			jiLogManager.handleException("", e);
		}
		
	}
	
	/**
	 * Creates a new CustomImageView instance.
	 * 
	 * @param elem
	 *            an element
	 * @param _parentId
	 *            the id of the owning document
	 * @param _parent
	 *            the filter context
	 */
	public CustomImageView(final Element elem, 
			final String _parentId, final jiFilterContext _parent) 
	{	
		// The superclass constructor initialises its own state, so the local mirror is read only
		// after this call.
		super(elem);
		parentId = _parentId;	
		
		setSinglePageView(jiDocumentConfig.isSet(_parentId, jiDocumentConfig.SINGLE_PAGE_LAYOUT));	
		
		state = getSuperState();
		
		parent = _parent;	
		// The decoder exists only when CUSTOM_EMAIL_IMG_RENDER is set; a null decoder makes paint,
		// getPreferredSpan, getImage, loadImage and paintBorder use the superclass path.
		if (jiDocumentConfig.isSet(_parentId, jiDocumentConfig.CUSTOM_EMAIL_IMG_RENDER)) {
			embeddedImageDecoder1 = _parent.getEmbeddedImageDecoder(false, "Email Custom Image View");
		} else {
			embeddedImageDecoder1 = null;
		}
		
	}
	
	/**
	 * Starts at 1 (natural size) and can only be lowered through setScale.
	 */
	private double scale = 1;
	
	/**
	 * Get the scale rate for the current screen, 1 for
	 * original image size, 0.5 for half image size.
	 * 
	 * @return the scale rate
	 */
	public double getScale() {
		return scale;
	}
	
	/**
	 * Set the scale rate for the current screen, 1 for
	 * original image size, 0.5 for half image size, only
	 * a reduced scale can be set.
	 * 
	 * @param scale the scale to set
	 */
	public void setScale(double scale) {
		// Larger values are ignored, so calling setScale(0.8) after setScale(0.5) keeps 0.5; a
		// real change asks the parent, which must already be set, to redo layout on both axes.
		if (scale < this.scale) {
			this.scale = scale;
			getParent().preferenceChanged(this, true, true);
		}	
	}
	
	/**
	 * Forwards the change notification to the superclass and
	 * refreshes the cached state flags.
	 *
	 * @param e the change information from the associated document
	 * @param a the current allocation of the view
	 * @param f the factory to use to rebuild if the view has children
	 * @see View#changedUpdate
	 */
	public void changedUpdate(final DocumentEvent e, final Shape a, final ViewFactory f) {
		super.changedUpdate(e, a, f);
		// The superclass may have changed its flags while handling the event, so the mirror is
		// refreshed.
		state = getSuperState();
	}
	
	
	
	/**
	 * Uses the superclass in single page view, otherwise the
	 * minimum span is 0 along every axis.
	 * 
	 * @param axis the axis
	 * @return the minimum span the view can be rendered into
	 * @see View#getMinimumSpan
	 */
	public float getMinimumSpan(final int axis) {
		// Outside single page layout, a minimum span of 0 on every axis lets the page layout
		// shrink the image as far as it needs.
		if (isSinglePageView()) {
			return super.getMinimumSpan(axis);			
		} else {
			switch (axis) {
	    		case View.X_AXIS:
	    			return 0;
	    		case View.Y_AXIS:
	    			return 0;
	    		default:
	    			return 0;
			}	
		}
	}
	
	/**
	 * Uses the superclass in single page view, otherwise the
	 * maximum span is the current image width or height.
	 * 
	 * @param axis the axis
	 * @return the maximum span the view can be rendered into
	 * @see View#getMaximumSpan
	 */
	public float getMaximumSpan(final int axis) {
		if (isSinglePageView()) {
			return super.getMaximumSpan(axis);
		} else {
			// The maximum is the current width or height stored in the superclass, which
			// updateCustomImageSize may already have scaled.
			switch (axis) {
	    		case View.X_AXIS:
	    			return getSuperInt(fieldWidth);
	    		case View.Y_AXIS:
	    			return getSuperInt(fieldHeight);
	    		default:
	    			return 0;
			}	
		}
	}
	
	/**
	 * Determines the amount of resizability of the image; uses the
	 * superclass in single page view, otherwise 1 along every axis.
	 */
	public int getResizeWeight(final int axis) {
		if (isSinglePageView()) {
			return super.getResizeWeight(axis);
		} else {
			// A weight of 1 on every axis tells box layouts the view can be stretched or shrunk.
			switch (axis) {
	    		case View.X_AXIS:
	    			return 1;
	    		case View.Y_AXIS:
	    			return 1;
	    		default:
	    			return 1; 
			}				
		}
	}
	
	/**
	 * Paints the View.
	 *
	 * @param g the rendering surface to use
	 * @param a the allocated region to render into
	 * @see View#paint
	 */
	public void paint(final Graphics g, final Shape a) {
		
		if (isSinglePageView() && embeddedImageDecoder1 == null) {
			super.paint(g, a);
		} else {
			// Reloads or re-reads attributes first, so the image and the size fields used below
			// are current.
			customSync();
	
			// When the allocation already is a Rectangle it is used as is, so the width and height
			// changes below apply to the caller's object.
			Rectangle alloc = (a instanceof Rectangle) ? 
					(Rectangle)a : a.getBounds();
			
			Image image = getImage();
			Rectangle clip = g.getClipBounds();
			if (image == null) {
				Icon icon = getNoImageIcon();
				Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
	
				if ( (size != null) && (getAltView() != null) ) {
					// With no image, the allocation grows by the icon size when it is smaller than
					// icon plus alternate text; the height grows only if the icon is not taller
					// than the alt text.
					if(alloc.width < getAltView().getMaximumSpan(X_AXIS) + size.width)
						alloc.width += size.width;
					if(alloc.height < getAltView().getMaximumSpan(Y_AXIS) + size.height)
					if(!(size.height>getAltView().getMaximumSpan(Y_AXIS)))
						alloc.height += size.height;
	            }
			}
			
			// The allocation is stored as the superclass's fBounds so that its own code sees the
			// area that was painted.
			setSuperRectangle(fieldFBounds, alloc);
			paintBorder(g, alloc);
	
			if (clip != null) {
				// The clip is narrowed to the allocation minus the four insets, which the
				// superclass stores as shorts.
				Rectangle newClip = new Rectangle(
						alloc.x + getSuperShort(fieldLeftInset), 
						alloc.y + getSuperShort(fieldTopInset),
						alloc.width  - getSuperShort(fieldLeftInset) - getSuperShort(fieldRightInset),
						alloc.height - getSuperShort(fieldTopInset)  - getSuperShort(fieldBottomInset));
				
				Rectangle pageClip = g.getClipBounds();	
				if (getPageFormat() != null) {
					int marginRightLeft = (int) ((getPageFormat().getWidth() - getPageFormat().getImageableWidth())/2d);
					pageClip.width-=marginRightLeft;
				}
				
				g.clipRect(newClip.x, newClip.y, newClip.width, newClip.height);
			}
			
			if (image != null)
			{
				if (hasPixels(image))
				{
					// The image is drawn at the inset origin with the stored size times the scale,
					// e.g. a stored width of 200 at scale 0.5 is drawn 100 pixels wide.
					g.drawImage(image, alloc.x + getSuperShort(fieldLeftInset), alloc.y + getSuperShort(fieldTopInset),
							(int) (getSuperInt(fieldWidth) * getScale()), (int) (getSuperInt(fieldHeight) * getScale()), getSuperImageObserver(fieldImageObserver));
				}
			}
			else
			{
				Icon icon = getNoImageIcon();
	
				if(icon != null)
					icon.paintIcon(getContainer(), g, alloc.x + getSuperShort(fieldLeftInset), alloc.y + getSuperShort(fieldTopInset));
				
				View view = getAltView();
				// Alt text is painted to the right of the icon, offset by DEFAULT_WIDTH (38),
				// unless an explicit width of 38 or less leaves no room for it.
				if ((view != null) && ((state & WIDTH_FLAG) == 0 || getSuperInt(fieldWidth) > DEFAULT_WIDTH))
				{
					view.paint(g,
							new Rectangle(alloc.x + getSuperShort(fieldLeftInset) + DEFAULT_WIDTH, alloc.y + getSuperShort(fieldTopInset),
									alloc.width  - getSuperShort(fieldLeftInset) - getSuperShort(fieldRightInset) - DEFAULT_WIDTH,
									alloc.height - getSuperShort(fieldTopInset) - getSuperShort(fieldBottomInset)));
				}
			}
	
			// Restores the clip saved before narrowing so later views paint with the original
			// bounds.
			if (clip != null)
				g.setClip(clip.x, clip.y, clip.width, clip.height);
		}
	}
	
	
	
	private void paintBorder(final Graphics g, final Rectangle r) {
		// Borders are drawn by the reflected superclass method only when no custom decoder is in
		// use.
		if (embeddedImageDecoder1 == null) {
			Object[] params = new Object[] {g, r};
			PageableEmailUtils.fireReflectedVoidMethod(this, methodPaintBorder, params);
		}
	}
	
	/**
	 * Determines the preferred span for this view along an axis.
	 * Uses the superclass in single page view without a custom decoder,
	 * falling back to 10 if that fails. Otherwise the span is the image
	 * size plus insets (plus the alternate text span if there is no image),
	 * scaled by the current scale; an explicitly set width or height is
	 * returned unscaled.
	 *
	 * @param axis the axis
	 * @see View#getPreferredSpan
	 */
	public float getPreferredSpan(final int axis) {
		
		// Any exception from the superclass is logged only when tracing is on, and a fixed span of
		// 10 is returned.
		if (isSinglePageView() && embeddedImageDecoder1 == null) {
			try {
				return super.getPreferredSpan(axis);
			} catch (Exception e) {
				if (jiLogManager.hasAnyTraceParametersSet()) {
                    jiLogManager.logText(parentId, e.getMessage());
				}
				return 10;
			}	
		} else {
			
			customSync();	
			
			int retVal = 0;
			if (axis == View.X_AXIS) {
				if (userWidth > 0) {
					retVal = userWidth + getSuperShort(fieldLeftInset) + getSuperShort(fieldRightInset);
				}
			}
			if (axis == View.Y_AXIS) {
				if (userHeight > 0) {
					retVal = userHeight + getSuperShort(fieldTopInset) + getSuperShort(fieldBottomInset);
				}
			}
			
			
			// With an explicit width or height set, the stored size plus insets is returned
			// unscaled, e.g. width="200" with insets 2 and 2 gives 204; getAltView is still
			// reached through getCustomPreferredSpanFromAltView, which attaches the alt view to
			// this view's parent.
			if (axis == View.X_AXIS && (state & WIDTH_FLAG) == WIDTH_FLAG) {
				getCustomPreferredSpanFromAltView(axis);
				
				int sw = getSuperInt(fieldWidth);
				
				return sw + getSuperShort(fieldLeftInset) + getSuperShort(fieldRightInset);
			} else if (axis == View.Y_AXIS && (state & HEIGHT_FLAG) == HEIGHT_FLAG) {
				getCustomPreferredSpanFromAltView(axis);
				
				
				int sh = getSuperInt(fieldHeight);
				return sh + getSuperShort(fieldTopInset) + getSuperShort(fieldBottomInset);
	
			} else {
				// With an image, the span is the stored size plus insets; without one it also adds
				// the alt text span.
				if (getImage() != null) {
		
					switch(axis) {
					case View.X_AXIS:
						retVal = getSuperInt(fieldWidth) + getSuperShort(fieldLeftInset) + getSuperShort(fieldRightInset);
						break;
					case View.Y_AXIS:
						retVal = getSuperInt(fieldHeight) + getSuperShort(fieldTopInset) + getSuperShort(fieldBottomInset);
						break;
					default:
						throw new IllegalArgumentException("Invalid axis: " + axis);
					}
					
				} else {
					
					View view = getAltView();
					float pspan = 0.0f;
		
					if (view != null)
						pspan = view.getPreferredSpan(axis);
					
					switch(axis) {
					case View.X_AXIS:
						retVal = (int) (pspan + (getSuperInt(fieldWidth) + getSuperShort(fieldLeftInset) + getSuperShort(fieldRightInset)));
						break;
					case View.Y_AXIS:
						retVal = (int) (pspan + (getSuperInt(fieldHeight) + getSuperShort(fieldTopInset) + getSuperShort(fieldBottomInset)));
						break;
					default:
						throw new IllegalArgumentException("Invalid axis: " + axis);
					}
		
				}
			}
			
			// Example: stored width 80, insets 2 and 2, scale 0.5 gives (80 + 4) * 0.5 = 42.
			return (float) (retVal * getScale());
		
		}
	}
	
	
	private void customSync() {
		// RELOAD_IMAGE_FLAG triggers a full reload and resize before RELOAD_FLAG is handled.
		if ((state & RELOAD_IMAGE_FLAG) != 0) {
			refreshImage();
		}
		if ((state & RELOAD_FLAG) != 0) {

			// Clear the RELOAD flag, so that if we are still visible
			// we won't reload our image.
			synchronized(this) {
				// Or-ing the bit in and then xor-ing it out clears it whatever its value, e.g.
				// state 48 with RELOAD_FLAG 16 gives (48 | 16) ^ 16 = 32.
				state = (state | RELOAD_FLAG) ^ RELOAD_FLAG;
				setSuperState(state);	
			}
			setPropertiesFromAttributes();
		}
	}
	
	private void refreshImage() {
		synchronized(this) {
			// Sets LOADING_FLAG and clears RELOAD_IMAGE_FLAG, WIDTH_FLAG and HEIGHT_FLAG in one
			// step, then resets the superclass image and size so a fresh size is computed.
			state = (state | LOADING_FLAG | RELOAD_IMAGE_FLAG |
					WIDTH_FLAG | HEIGHT_FLAG) ^ (RELOAD_IMAGE_FLAG | WIDTH_FLAG | HEIGHT_FLAG);
			setSuperState(state);
			setSuperImage(null);
			setSuperHeight(0);
			setSuperWidth(0);
		}

		try {
			loadImage();
			updateCustomImageSize(); 
		}
		finally {
			// LOADING_FLAG is cleared in finally, so a failing load or resize does not leave the
			// view marked as loading.
			synchronized(this) {
				state = (state | LOADING_FLAG) ^ LOADING_FLAG;
				setSuperState(state);
			}
		}
	}
	
	public void setLoadsSynchronously(final boolean newValue) {
		super.setLoadsSynchronously(newValue);
		// The superclass toggles its synchronous-load flag, so the mirror is re-read.
		state = getSuperState();
	}
	
	/**
     * Sets the parent of the view, and if a parent already exists, disconnects
     * that parent. This is overridden to refresh the cached state.
     *
     * @param parent the view to use as the parent
     */
	public void setParent(final View parent) {
		super.setParent(parent);
		state = getSuperState();
	}
	
	/**
	 * Loads any attributes pertinent to the View and refreshes
	 * the cached state.
	 */
	protected void setPropertiesFromAttributes() {
		super.setPropertiesFromAttributes();
		state = getSuperState();
	}
	
	/**
	 * Sets the size of the view. If there is no image, the alternate
	 * text view is sized to the area minus the icon width and insets.
	 *
	 * @param width the width
	 * @param height the height
	 */
	public void setSize(final float width, final float height) {
		customSync();
		
		if (getImage() == null) {
			View altView = getAltView();
			
			if (altView != null) {
				// The alt view gets the area left after the icon and insets, never negative, e.g.
				// width 100 with insets 2 and 2 gives 100 - 42 = 58.
				altView.setSize(Math.max(0, width - 
						(DEFAULT_WIDTH +	getSuperShort(fieldLeftInset) + getSuperShort(fieldRightInset))), 
						Math.max(0, height - (getSuperShort(fieldTopInset) + getSuperShort(fieldBottomInset))));
			}
	    
		}
	}	
	
	/**
	 * Returns the alt text's preferred span only when there is no image and an alt view exists,
	 * otherwise 0.
	 */
	private float getCustomPreferredSpanFromAltView(final int axis) {
		if (getImage() == null) {
			View view = getAltView();
			if (view != null) {
				return view.getPreferredSpan(axis);
			}
		}
		return 0.0f;

	}
	
	private boolean isLink() {
		// The reflected call returns a boxed Boolean, which is unboxed here; a failed invocation
		// returning null would throw.
		Boolean ret = (Boolean) PageableEmailUtils.fireReflectedReturnMethod(this, methodIsLink, null);;
		return ret.booleanValue();
	}
	
	private boolean hasPixels(final Image image) {
		Object[] params = new Object[] {image};
		Boolean ret = (Boolean) PageableEmailUtils.fireReflectedReturnMethod(this, methodHasPixels, params);;
		return ret.booleanValue();
	}
	
	private void repaint(final long delay) {
		Object[] params = new Object[] {new Long(delay)};
		Object ret = PageableEmailUtils.fireReflectedReturnMethod(this, methodRepaint, params);;
		return;
	}
	
	/**
	 * Reads an integer HTML attribute through the superclass's private helper, returning deflt
	 * when it is absent.
	 */
	private int getIntAttr(final HTML.Attribute name, final int deflt) {
		Object[] params = new Object[] {name, new Integer(deflt)};
		Integer ret = (Integer) PageableEmailUtils.fireReflectedReturnMethod(this, methodGetIntAttr, params);;
		return ret.intValue();
	}
	
	private void loadImage() {
		// Without a custom decoder the superclass's own loader runs, filling its private image
		// field.
		if (embeddedImageDecoder1 == null) {
			PageableEmailUtils.fireReflectedVoidMethod(this, methodLoadImage, null);;
		} else {
			
			URL imageURL = getImageURL();
			
			// A null URL makes openConnection throw a NullPointerException, which the catch block
			// logs, and the try still counts towards attempts.
			if (image == null && attempts < MAX_LOAD_ATTEMPTS){
				
				try {
					URLConnection c = imageURL.openConnection();
					String type = c.getContentType();
		            
		            // The URL hash code is passed to the decoder, and the file extension is
		            // derived from the connection's content type.
		            image = embeddedImageDecoder1.getBufferedImage(c.getInputStream(), 
		            		imageURL.hashCode(),
		            		jiMimeTypes.getFileExtension(type));	     
				} catch (Exception e) {
					jiLogManager.handleException(parentId, e);
				}
	            attempts++;
			}
			
			// After the single allowed try fails, this message is logged on every later call,
			// since attempts stays at the limit.
			if (image == null && attempts == MAX_LOAD_ATTEMPTS) {
				jiLogManager.logText(parentId, attempts + " attempts to load image failed: "+
						" "+imageURL);
			}
			
			
		}
	}
	
	/**
	 * Convenience method to get the current image.
	 * @return the current image
	 */
	public Image getImage() {
		
		if (embeddedImageDecoder1 == null) {
			return super.getImage();
		} else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
				jiLogManager.logText(parentId, "Get image using custom image decoder");
			}
			
			// Each call may trigger loadImage, which does no work once the image is set or the
			// attempts are used up.
			loadImage();
			return image;
		}
	}
	 
	
	private void updateCustomImageSize() {
		// Only single page layout without a decoder uses the superclass's own size update.
		if (isSinglePageView() && embeddedImageDecoder1 == null) {
			PageableEmailUtils.fireReflectedVoidMethod(this, methodUpdateImageSize, null);
		} else {
		
			int sizeFlags = 0;
			Image newImage = getImage();
			getElement().getAttributes();
			// Width and height attributes default to -1; a positive value becomes the user size
			// and sets WIDTH_FLAG or HEIGHT_FLAG.
			int width = getIntAttr(HTML.Attribute.WIDTH, -1);
			if (width > 0) {
				userWidth = width;
				sizeFlags |= WIDTH_FLAG;
			}
			int height = getIntAttr(HTML.Attribute.HEIGHT, -1);
			if (height > 0) {
				userHeight = height;
				sizeFlags |= HEIGHT_FLAG;
			}
			
			
			// An unset stored width of 0 is overwritten with the attribute value, possibly -1, so
			// the <= 0 test below fills it in from the image.
			if (((sizeFlags & WIDTH_FLAG) == WIDTH_FLAG) || (getSuperInt(fieldWidth) == 0)) {
				setSuperWidth(width);
			}
			
			if (((sizeFlags & HEIGHT_FLAG) == HEIGHT_FLAG) || (getSuperInt(fieldHeight) == 0)) {
				setSuperHeight(height);
			}
			
			
			if (newImage != null) {
				// Missing sizes come from the image's natural size, falling back to DEFAULT_WIDTH
				// or DEFAULT_HEIGHT (38) when the image does not know it yet.
				if (width <= 0) {
					width = newImage.getWidth(getSuperImageObserver(fieldImageObserver));
					if (width <= 0) {
						width = DEFAULT_WIDTH;
					}
				}
				if (height <= 0) {
					height = newImage.getHeight(getSuperImageObserver(fieldImageObserver));
					if (height <= 0) {
						height = DEFAULT_HEIGHT;
					}
				}
				// Explicit sizes ask the toolkit to prepare a scaled copy; otherwise -1, -1
				// prepares the image at its natural size.
				if ((sizeFlags & (WIDTH_FLAG|HEIGHT_FLAG)) != 0) {
					Toolkit.getDefaultToolkit().prepareImage(newImage, width, height, getSuperImageObserver(fieldImageObserver));
				} else {
					Toolkit.getDefaultToolkit().prepareImage(newImage, -1, -1, getSuperImageObserver(fieldImageObserver));
				}
	
				boolean widthChanged = false;
				synchronized(this) {
					if (getImage() != null) {
						if (((sizeFlags & WIDTH_FLAG) == WIDTH_FLAG) || (getSuperInt(fieldWidth) <= 0)) {
							setSuperWidth(width);
						}		
						if (((sizeFlags & HEIGHT_FLAG) == HEIGHT_FLAG) || (getSuperInt(fieldHeight) <= 0)) {
							setSuperHeight(height);
						}
					} else {
						widthChanged = true;
						if ((sizeFlags & WIDTH_FLAG) == WIDTH_FLAG) {
							setSuperWidth(width);
						}			
						if ((sizeFlags & HEIGHT_FLAG) == HEIGHT_FLAG) {
							setSuperHeight(height);
						}	
					}
					// The user size flags are merged into state and LOADING_FLAG is cleared, then
					// the result is written back to the superclass.
					state |= sizeFlags;
					state = (state | LOADING_FLAG) ^ LOADING_FLAG;
					setSuperState(state);
				}
			
				if (widthChanged) {
					updateAltTextView();
				}
				if ((userWidth > 0) || (userHeight > 0)) {
					
					
				} else {
					// Without user sizes the stored size is scaled, e.g. a 400 x 300 image at
					// scale 0.5 is stored as 200 x 150.
					setSuperWidth((int) (getSuperInt(fieldWidth) * getScale()));
					setSuperHeight((int) (getSuperInt(fieldHeight) * getScale()));
				}
			} else {
				
				if ((userWidth > 0) || (userHeight > 0)) {
	
					
				} else {
					setSuperWidth((int) (getSuperInt(fieldWidth) * getScale()));
					setSuperHeight((int) (getSuperInt(fieldHeight) * getScale()));
				}
				
				
				// With no image, a size still unset after scaling falls back to 38 x 38 so the
				// icon has room.
				if (getSuperInt(fieldWidth) <= 0) {
					setSuperWidth(DEFAULT_WIDTH);
				}
				if (getSuperInt(fieldHeight) <= 0) {
					setSuperHeight(DEFAULT_HEIGHT);
				}			
				
	
				updateAltTextView();
			}
		}
		
		
			
		
	}
	
	private void updateAltTextView() {
		String altText = getAltText();
		
		// A new label view is built only when alt text exists; otherwise the previous alt view,
		// possibly null, is kept.
		if (altText != null) {
			
			ImageLabelView newLabel = new ImageLabelView(getElement(), altText);
			synchronized(this) {
				altView = newLabel;
			}		
		
		}
		
	}
	
	private View getAltView() {
		View v;

		synchronized(this) {
			v = altView;
		}
		// The label is attached to this view's parent on first use, so it can resolve attributes
		// and fonts through the view tree.
		if (v != null && v.getParent() == null) {
		    v.setParent(getParent());
		}
		return v;
	}

	
	private void setSuperState(final int state) {
		setSuperInt(fieldState, state);
	}
	
	private int getSuperState() {
		return getSuperInt(fieldState);
	}
	
	
	private void setSuperHeight(final int height) {
		setSuperInt(fieldHeight, height);
	}
	
	private void setSuperWidth(final int width) {
		setSuperInt(fieldWidth, width);
	}
	
	private void safePreferenceChanged() {
		PageableEmailUtils.fireReflectedVoidMethod(this, methodSafePreferenceChanged, null);;
	}
	
	protected PageFormat getPageFormat() {
		PageFormat scaledPageFormat = null;
		// A page format exists only when the root view factory implements
		// ScaledPageFormatProvider; otherwise null is returned.
		if (getRootViewFactory() instanceof ScaledPageFormatProvider) {
			scaledPageFormat = ((ScaledPageFormatProvider)getRootViewFactory()).getScaledPageFormat();	
		} 
		return scaledPageFormat;
	}
	
	protected ViewFactory getRootViewFactory() {
		return CustomViewUtils.getRootViewFactory(this);
	}
	
    /**
     * Inline view that paints the alt text instead of document text; its offsets run from 0 to the
     * text length, not over document positions.
     */
    private class ImageLabelView extends InlineView {
        private Segment segment;
        private Color fg;
        
        ImageLabelView(Element e, String text) {
            super(e);
            reset(text);
        }

        public void reset(String text) {
            segment = new Segment(text.toCharArray(), 0, text.length());
        }

        public void paint(Graphics g, Shape a) {
            GlyphView.GlyphPainter painter = getGlyphPainter();
            if (painter != null) {
                g.setColor(getForeground());
                painter.paint(this, g, a, getStartOffset(), getEndOffset());
            }
        }
        
        public Segment getText(int p0, int p1) {
            // One Segment is reused and its offset and count overwritten, so a returned segment is
            // valid only until the next call.
            if(p0 < 0 || p1 > segment.array.length) {
                throw new RuntimeException("ImageLabelView: Stale view");
            }
            segment.offset = p0;
            segment.count = p1 - p0;
            return segment;
        }
        
        public int getStartOffset() {
            return 0;
        }

        public int getEndOffset() {
            return segment.array.length;
        }
        
        public View breakView(int axis, int offset, float pos, float len) {
            // Doesn't support splitting
            return this;
        }       
    }
    
    
    /**
     * Image observer whose update call is routed through the reflected imageUpdate method held in
     * methodImageUpdate.
     */
    private class ImageHandler implements ImageObserver {
        /**
         * Forwards the image update through the reflected
         * <code>imageUpdate</code> method.
         */
        @SuppressWarnings("deprecation")
		public boolean imageUpdate(Image img, int flags, int x, int y, int newWidth, int newHeight) {
            Object[] params = new Object[] {img, new Integer(flags), new Integer(x), new Integer(y), new Integer(newWidth), new Integer(newHeight)};
    		Boolean ret = (Boolean) PageableEmailUtils.fireReflectedReturnMethod(this, methodImageUpdate, params);;
    		return ret.booleanValue();
        }
    }
	
	private static final String IMAGE_CACHE_PROPERTY = "imageCache";
	
	/**
	 * Size in pixels of the placeholder used when no image size is known, also used as the
	 * horizontal offset of the alt text.
	 */
	private static final int DEFAULT_WIDTH = 38;
    private static final int DEFAULT_HEIGHT = 38;
    private static final int DEFAULT_BORDER = 2;
    
    /**
     * These bits are combined with the state read from the superclass, so they must match the
     * superclass's private state layout.
     */
    private static final int LOADING_FLAG = 1 << 0;
    private static final int LINK_FLAG = 1 << 1;
    private static final int WIDTH_FLAG = 1 << 2;
    private static final int HEIGHT_FLAG = 1 << 3;
    private static final int RELOAD_FLAG = 1 << 4;
    private static final int RELOAD_IMAGE_FLAG = 1 << 5;
    private static final int SYNC_LOAD_FLAG = 1 << 6;

    
    /**
     * Width that was set in the AttributeSet, or -1 if Width not
     * set.
     */
    private int userWidth = -1;

    /**
     * Height that was set in the AttributeSet, or -1 if Height not set.
     */
    private int userHeight = -1;
    
	public boolean isSinglePageView() {
		return singlePageView;
	}

	public void setSinglePageView(boolean singlePageView) {
		this.singlePageView = singlePageView;
	}
	
	public void setSuperImage(Image image) {
		PageableEmailUtils.setReflectedVariable(this, fieldImage, image);
	}
	
	
	public int getSuperInt(Field f) {
		// Unboxes the field value as Integer; using it on a field of another type throws
		// ClassCastException.
		return ((Integer) PageableEmailUtils.getReflectedVariable(this, f)).intValue();
	}
	
	public void setSuperInt(Field f, int w) {
		PageableEmailUtils.setReflectedVariable(this, f, new Integer(w));
	}
	
	public Container getSuperContainer(Field f) {
		return (Container) PageableEmailUtils.getReflectedVariable(this, f);
	}
	
	public Rectangle getSuperRectangle(Field f) {
		return (Rectangle) PageableEmailUtils.getReflectedVariable(this, f);
	}
	
	public void setSuperRectangle(Field f, Rectangle r) {
		PageableEmailUtils.setReflectedVariable(this, f, r);
	}
	
	public short getSuperShort(Field f) {
		// The inset fields are read as Short, so this accessor is only for them.
		return ((Short) PageableEmailUtils.getReflectedVariable(this, f)).shortValue();
	}
	
	public ImageObserver getSuperImageObserver(Field f) {
		return (ImageObserver) PageableEmailUtils.getReflectedVariable(this, f);
	}
	
}
