package valritor.res;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

import javax.imageio.ImageIO;

public class AboutScreenCreator {
	private BufferedImage ibm;
	private BufferedImage swoosh;
	/**
	 * When true, updateGraphics finishes with a light outer and darker inner rectangle.
	 */
	private boolean border;

	private String productName;
	private String smallVersionNumber;
	private String largeVersionNumber;
	private String copyright;
	private String brandedCompanyName;
	private String brandedWebsite;
	private String brandedEmail ;

	/**
	 * Also returned by getPreferredSize as the default image width; AboutScreenPanel uses the pair
	 * as the reference size for scaling.
	 */
	public static final int MIN_WIDTH = 600;

	public static final int MIN_HEIGHT = 500;

	/**
	 * Equals inset 19 plus 6, the distance from the bottom edge at which updateGraphics places the
	 * release line.
	 */
	protected static final int fullVersionTextYOffset = 25;
	
	/**
	 * Small bold font used only by drawReg for the registered mark.
	 */
	Font fontR;

	public AboutScreenCreator(boolean border) {
		fontR = new Font("SansSerif", Font.BOLD, 8);
		this.border = border;
		// A missing resource or a read failure leaves the field null; the IOException is
		// swallowed.
		InputStream in =  AboutScreenCreator.class.getResourceAsStream("/valritor/res/ibm.png");
		if (in != null) {
			try{
				ibm = ImageIO.read(in);
			}catch(IOException io){}
		}

		in =  AboutScreenCreator.class.getResourceAsStream("/valritor/res/swoosh.jpg");
		if (in != null) {
			try{
				swoosh = ImageIO.read(in);
			}catch(IOException io){}
		}

	}


	public void setProductName(String productName, String smallVersionNumber, String largeVersionNumber, String copyright){
		this.productName = productName;
		this.smallVersionNumber = smallVersionNumber;
		this.largeVersionNumber = largeVersionNumber;
		this.copyright = copyright;
	}

	public void setBranding(String brandedCompanyName, String brandedWebsite, String brandedEmail){
		this.brandedCompanyName = brandedCompanyName;
		this.brandedWebsite = brandedWebsite;
		this.brandedEmail = brandedEmail;

	}

	public Dimension getPreferredSize() {
		return new Dimension(MIN_WIDTH, MIN_HEIGHT);
	}




	/**
	 * Each call allocates a new image; the Graphics2D is disposed in finally even if painting
	 * throws.
	 */
	public BufferedImage createSplashImage(int width, int height) {

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = null;
		try {
			graphics = bi.createGraphics();
			updateGraphics(width, height, graphics);
		} finally {
			if (graphics != null) {
				graphics.dispose();
			}
		}
		return bi;
	}

	
	/**
	 * Layout for a 600x500 image with a branding company set: versionHeight is 50, so the title
	 * sits at y 50 and the small version at y 69, both at x 19. Branding lines go at x 300 and y
	 * 50, 62 and 74. The release line sits at y 475.
	 */
	protected void updateGraphics(int width, int height, Graphics2D g2) {
		g2.setColor(Color.white);
		g2.fillRect(0, 0, width, height);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// draw swoosh
		Graphics2D temp = null;
		int swooshHeight, versionHeight;
		try {
			// Scaling happens on a copy, so the scale factor cannot leak into the text drawing on
			// g2.
			temp = (Graphics2D) g2.create();
			double scale = 1;
			temp.scale(scale, scale);

			swooshHeight = (int) (swoosh.getHeight() * scale);
			versionHeight = swooshHeight;
			// The banner and logo appear only when no branding company is set; otherwise
			// versionHeight becomes a fixed 50.
			if (brandedCompanyName==null) {
				temp.drawImage(swoosh, 2, 2, width, swooshHeight - 0, 0, 0,
						(int) (swoosh.getWidth() * scale), (int) (swoosh.getHeight()
								* scale), null);
				// draw ibm logo and reg

				// draw location
				Graphics2D logo = (Graphics2D) g2.create();
				// Places the logo 20 pixels in from the top-right corner; the glow rectangle is
				// drawn first, so it sits behind the logo.
				logo.translate(width - ibm.getWidth() - 20, 20);
				// draw outline
				glowShape(logo, new Rectangle(0, 0, ibm.getWidth(), ibm.getHeight()), 0f, 0f);

				// draw logo
				logo.drawImage(ibm, 0, 0, null);
				// Moves the origin to the logo's bottom-right corner plus 2 pixels; drawReg with
				// null text draws the mark at that origin.
				logo.translate(ibm.getWidth() + 2, ibm.getHeight());
				logo.setColor(Color.black);
				// draw reg
				drawReg(null, logo, false);
			} else {
				versionHeight = 50;
			}
		} finally {
			if (temp != null) {
				temp.dispose();
			}
		}

		// draw version numbers and title
		Color textColor = new Color(50, 50, 50);
		int smallFontSize = 12;
		int bigFontSize = 18;
		int inset = 19;
		// Branding lines start at the horizontal midpoint.
		int childx = width / 2;

		g2.setColor(textColor);
		// The two trailing flags select bold weight and condensed width; the title gets both,
		// while the version line is only bold.
		drawText(productName, g2, bigFontSize, inset,
				versionHeight, textColor, true, true, width);
		drawText(smallVersionNumber, g2, smallFontSize, inset,
				inset + versionHeight, textColor, true, false, width);

		// OEM branding details
			if (brandedCompanyName != null) {
				drawText("Licensed OEM supplier - " + brandedCompanyName, g2,
						10, childx, versionHeight, textColor, true, false, width);
				if (brandedWebsite != null && brandedWebsite.length() > 0)
					drawText(brandedWebsite, g2, 10, childx,
							smallFontSize + versionHeight, textColor, true, false,
							width);
				if (brandedEmail != null && brandedEmail.length() > 0)
					drawText(brandedEmail, g2, 10, childx,
							2 * smallFontSize + versionHeight, textColor, true,
							false, width);
			}
		

		// draw text
		textColor = new Color(90, 90, 90);
		g2.setColor(textColor);
		drawText(copyright,g2, 10, inset, swooshHeight + 50, g2.getColor(), false, false, width);
		drawText("Release " + largeVersionNumber, g2, 10, inset, height - inset-6, g2.getColor(), false, false, width);

		if (border) {
			g2.setColor(new Color(200, 200, 200));
			// The outer rectangle extends one pixel past the image edge, so only its top and left
			// sides are visible.
			g2.drawRect(0, 0, width, height);
			g2.setColor(new Color(100, 100, 100));
			g2.drawRect(1, 1, width - 2, height - 2);
		}
	}


	/**
	 * Offset from the bottom edge at which the release text is drawn.
	 */
	public int getVersionTextOffset() {
		return fullVersionTextYOffset;
	}



	/**
	 * Each newline in text starts a separate paragraph; the first baseline lands at (startx,
	 * starty) in graphics space. plotText then wraps each paragraph to width minus 38.
	 */
	public void drawText(String text, Graphics2D graphics, int fontHeight,
			int startx, int starty, Color colour, boolean plain, boolean reg,
			int width) {
		Object antiAiled = null;
		Graphics2D gTemp = (Graphics2D) graphics.create();
		try {
			gTemp.translate(startx, starty);
			String[] lines = text.split("\n");


			AttributedCharacterIterator[] paragraphs = new AttributedCharacterIterator[lines.length];
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// An empty line, for example from "a\n\nb", becomes a single space, so it still
				// produces a layout and advances y by one line height.
				if (line == null || line.length() == 0) {
					line = " ";
				}
				// create aciTemp
				AttributedString as = new AttributedString(line);
				paragraphs[i] = as.getIterator();
				AttributedCharacterIterator aciTemp = paragraphs[i];
				int aciStart = aciTemp.getBeginIndex();
				int aciEnd = aciTemp.getEndIndex();
				// The iterator is taken before the attributes are added, but it reads from the
				// same AttributedString, so the attributes still apply when plotText lays it out.
				if (aciEnd > 0) {

					as.addAttribute(TextAttribute.FAMILY, "SansSerif",
							aciStart, aciEnd);
					as.addAttribute(TextAttribute.FOREGROUND, colour, aciStart,
							aciEnd);
					as.addAttribute(TextAttribute.SIZE, Integer
							.valueOf(fontHeight), aciStart, aciEnd);
					// The plain flag adds bold weight; it does not make the text plain.
					if (plain) {
						as.addAttribute(TextAttribute.WEIGHT,
								TextAttribute.WEIGHT_BOLD, aciStart, aciEnd);
					}
					if (reg) {
						as.addAttribute(TextAttribute.WIDTH,
								TextAttribute.WIDTH_CONDENSED, aciStart,
								aciEnd);
					}
					char c;
					aciTemp.first();
					for (c = aciTemp.next(); c != CharacterIterator.DONE; c = aciTemp
							.next()) {
						// Any registered sign found is shrunk to 14.5 points and raised as a
						// second-level superscript.
						if (c == '\u00AE') {
							as.addAttribute(TextAttribute.SIZE, Double
									.valueOf(14.5), aciTemp.getIndex(), aciTemp
									.getIndex() + 1);
							as.addAttribute(TextAttribute.SUPERSCRIPT, Integer
									.valueOf(2),
									aciTemp.getIndex(), aciTemp.getIndex() + 1);
						}
					}
				}
				// Rewinds the iterator, because the scan above moved it to the end.
				aciTemp.first();
			}
			// The returned advance is ignored here.
			plotText(width, gTemp, paragraphs);
		} finally {
			if (gTemp != null) {
				gTemp.dispose();
			}
		}
	}

	/**
	 * Draws the text with a glow, followed by a registered mark.
	 * 
	 * @param text
	 * @param graphics
	 * @param superScript
	 * @return the width of the text drawn before the mark
	 */
	private int drawReg(String text, Graphics2D graphics, boolean superScript) {
		// With null text this draws directly on the caller's graphics, changing its font to fontR,
		// and returns 0.
		Graphics2D gTemp = graphics;
		int xOffset = 0;
		try {
			int trademarkInset = 0;
			int trademarkYOffset = 0;
			// The mark is placed after the text's width and raised by ascent minus descent minus
			// leading, which puts it near the cap height.
			if (text != null) {
				int fontNormal = graphics.getFontMetrics().stringWidth(
						text + "  ");
				xOffset = fontNormal;

				// The width of text plus two spaces becomes the return value, so callers can place
				// following content after the gap.
				glowString(graphics, text + "  ", 0, 0);

				gTemp = (Graphics2D) graphics.create();
				trademarkInset = gTemp.getFontMetrics().stringWidth(text);
				trademarkYOffset = (gTemp.getFontMetrics().getAscent()
						- gTemp.getFontMetrics().getDescent() - gTemp
						.getFontMetrics().getLeading());
			}
			// make super script reg
			gTemp.setFont(fontR);
			int superscriptRaise = 0;
			if (superScript)
				superscriptRaise = (gTemp.getFontMetrics().getAscent()
						- gTemp.getFontMetrics().getDescent() - gTemp
						.getFontMetrics().getLeading());

			gTemp.drawString("\u00AE", trademarkInset, -trademarkYOffset
					+ superscriptRaise);
		} finally {
			// Only a copy made in this method is disposed; the caller's graphics is left alone.
			if (gTemp != null && gTemp != graphics) {
				gTemp.dispose();
			}
		}
		return xOffset;
	}

	/**
	 * Draws the string with a glow around its outline.
	 * @param gE
	 * @param text
	 * @param x
	 * @param y
	 */
	private void glowString(Graphics2D gE, String text, int x, int y) {
		// The glow uses the glyph outline of text alone, while the drawn string adds two more
		// trailing spaces; both start at the origin, and x and y are not used.
		Graphics2D gTemp = null;
		try {
			gTemp = (Graphics2D) gE.create();
			glowShape(gTemp, gTemp.getFont().createGlyphVector(
					gTemp.getFontRenderContext(), text.toCharArray())
					.getOutline(), 0f, 0f);
			gE.drawString(text + "  ", 0, 0);
		} finally {
			if (gTemp != null) {
				gTemp.dispose();
			}
		}

	}

	// for laying out the words
	/**
	 * 
	 * This function lays out the words based on the attributedCharacterIterators and the width.
	 * It returns the advance of the last line drawn.
	 * 
	 * @param width
	 * @param gE
	 * @param paragraphs
	 */
	private int plotText(int width, Graphics2D gE,
			AttributedCharacterIterator[] paragraphs) {

		TextLayout layout = null;
		FontRenderContext frcE = gE.getFontRenderContext();
		// Each paragraph starts at x 0 on the line below the previous one. The wrap width is width
		// minus 38, twice the 19-pixel inset used by updateGraphics.
		float xIn = 0;
		float y = 0;
		// make local width
		float localWidth = (width - 38);

		// draw word by word
		for (int i = 0; i < paragraphs.length; i++) {
			AttributedCharacterIterator aciTemp = paragraphs[i];
			LineBreakMeasurer lbm = new LineBreakMeasurer(aciTemp, frcE);
			int start = aciTemp.getBeginIndex();
			int end = aciTemp.getEndIndex();
			lbm.setPosition(start);
			// Each nextLayout call takes as many characters as fit in localWidth. Right-to-left
			// lines are aligned to the right edge of that width.
			while (lbm.getPosition() < end) {
				// get layout
				layout = lbm.nextLayout(localWidth);
				// draw layout
				float x = layout.isLeftToRight() ? xIn : localWidth
						- layout.getAdvance();
				// The glow is drawn before the text, so the halo stays underneath the glyphs.
				glowShape(gE, layout.getOutline(null), x, y);
				layout.draw(gE, x, y);
				// increase y
				y += layout.getAscent() + layout.getDescent()
						+ layout.getLeading();
			}
		}
		// An empty paragraph array leaves layout null, and 0 is returned.
		if (layout == null) {
			return 0;
		}
		return (int) layout.getAdvance();

	}

	/**
	 * 
	 * Fills the shape and draws white translucent outlines around it.
	 * @param gT
	 * @param outline
	 * @param x
	 * @param y
	 */
	private void glowShape(Graphics2D gT, Shape outline, float x, float y) {
		// Draws on a translated copy, so the caller's transform, colour and stroke are unchanged.
		Graphics2D g = null;
		try {
			g = (Graphics2D)gT.create();
			g.translate(x, y);

			// draw outline
			g.setColor(new Color(1f, 1f, 1f, .75f));
			// A 75% white fill comes first, then strokes of 8, 5 and 3 pixels with alphas 0.2, 0.3
			// and 0.75. Narrower strokes are drawn last and sit on top, so the halo is most opaque
			// near the edge.
			g.fill(outline);
			g.setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g.setColor(new Color(1f, 1f, 1f, .2f));
			g.draw(outline);

			// draw second outline
			g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g.setColor(new Color(1f, 1f, 1f, .3f));
			g.draw(outline);

			// draw third outline
			g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g.setColor(new Color(1f, 1f, 1f, 0.75f));
			g.draw(outline);
		} finally {
			if (g != null) {
				g.dispose();
			}
		}
		
		

	}


}
