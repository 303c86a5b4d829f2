/*
 * A panel that shows a multi-line message, centred inside an optional bevel, with a segmented
 * progress bar at the bottom once progress is known. setText splits the message and measures the
 * lines with the given Graphics' font metrics. paintComponent and the preferred size use those
 * cached lines and widths. Both hold drawSync, so the text cannot change during a paint. Once the
 * percent exceeds lowerLimit, the bar area stays reserved until messageHidden clears
 * shownPercentOnce.
 */
package ji.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import ji.document.jiDocumentConfig;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;

import valritor.logging.jiLogManager;

public class jiRetrievalTextFrame extends jiPanel
{
	boolean isApplet = false;
	Color	retrievalTextBackground = null;

	String text = "";
	List<StringBuilder> lines;
	int[] widths;
	int textWidth = 0;
	int textHeight = 0;
	int lineHeight = 0;
	int percent = 0;
	boolean shownPercentOnce = false;	// To avoid preliminary 0% showing
	public void messageHidden() { shownPercentOnce = false; }

	@Override
	public void setBounds(int x, int y, int dx, int dy) { super.setBounds(x, y, dx, dy); }

	@Override
	public void releaseResources() { super.releaseResources(); }

	/**
	 * Prevents paintComponent from re-entering on the same thread, because the drawSync monitor is
	 * reentrant.
	 */
	boolean paintingComponent = false;

	static final int progressHeight = 2;
	private String parentId=null;
	private boolean processFormattedText = false;

	private int lowerLimit = 0;
	private boolean drawBevel = true;

	/**
	 * Delegates with a bevel, lowerLimit 0 and no ^b formatting.
	 */
	public jiRetrievalTextFrame(boolean useNegativeLowerLimit, Color backColor, String id_)
	{
		this(backColor, id_, true,false,false);
	}

	public jiRetrievalTextFrame(Color backColor, String id_, boolean draw, boolean useNegativeLowerLimit, boolean processFormattedText_) {
		super(id_);
		this.processFormattedText = processFormattedText_;
		this.drawBevel = draw;
		this.parentId = id_;
		this.retrievalTextBackground = backColor;
		setAcceptFocus(false);
		setBorderStyle(jiBorder.NONE);
		setDarkShade(jiUtil2.getColors(id_).getDialogText());
		setBackground(retrievalTextBackground);
		setLayout(null);
		// At -1, a percent of 0 already shows the bar; at 0, the bar first appears at 1%.
		if(useNegativeLowerLimit) lowerLimit = -1;
	}

	@Override
	public void setBackground(Color c)
	{
		if (c != null)
		{
			retrievalTextBackground = c;
			super.setBackground(c);
		}
	}

	public int getPreferredWidth() { return textWidth+20; }
	public int getPreferredHeight() {
		return getTextHeight()+7+lineHeight/2; }

	public int getTextWidth() { return textWidth; }
	public int getTextHeight() {
		// This latches shownPercentOnce, so the height stays enlarged even if the percent later
		// drops. With the bar, the height is the text plus the 2-pixel bar plus 4; without it, the
		// height is half a line less than the text.
		if(getPercent()>lowerLimit || shownPercentOnce) {
			shownPercentOnce = true;
			return textHeight+progressHeight+4;
		}
		else return textHeight-lineHeight/2;
	}

	private synchronized int getPercent() { return percent; }
	public void setPercent(int newPercent) {
		synchronized(this) {
			percent=newPercent;
		}
	}

	Object drawSync = new Object();	// To synchronize message text setting through setText and drawing 

	public void setText(String newText, Graphics g)
	{
		synchronized(drawSync) {
			try {
				text = newText;
				// When newText or g is null, the text is stored but the lines and sizes keep their
				// old values.
				if(newText == null || g==null) {
					return;
				}
				textWidth = 0;
				FontMetrics fm = g.getFontMetrics();
				lineHeight = fm.getHeight();
				// Separate the text
				lines = new ArrayList<StringBuilder>();
				int iLines = 1;
				StringBuilder line = new StringBuilder();
				lines.add(line);
				// Example: "a\r\nb\n" gives the lines "a", "b" and an empty line.
				for(int i=0; i<text.length(); i++) {
					char c = text.charAt(i);
					if(c == '\n') {
						iLines++;
						line = new StringBuilder();
						lines.add(line);
					}
					else if(c == '\r') {
						// carriage returns are skipped
					}
					else {
						line.append(c);
					}
				}
				// Measure separate lines
				widths = new int[iLines];
				for(int i=0; i<iLines; i++) {
					widths[i] = fm.stringWidth(lines.get(i).toString());
					textWidth = Math.max(textWidth, widths[i]);
				}
				// Two lines of height 15 give 29. The 6 pixels added to the width are a margin.
				textHeight = lineHeight*iLines-1;
				textWidth += 6;
			}
			catch(Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}

	@Override
	public void paint(Graphics g)
	{
		paintComponent(g);
	}

	public void paintNow() { repaint(); }

	@Override
	public void paintComponent(Graphics g) {
		synchronized(drawSync) {	// To avoid setText execution during paintComponent
			if(!paintingComponent) {
				try {
					paintingComponent = true;

					Dimension size = this.getSize();
					// Depending on the hint - draw bevel or ignore it
					if(drawBevel) {
						g.setColor(retrievalTextBackground.darker());
						g.drawLine(0,0,size.width, 0);
						g.drawLine(0,0,0,size.height);
						g.setColor(retrievalTextBackground.brighter());
						g.drawLine(1,1,size.width, 1);
						g.drawLine(1,1,1,size.height);
						g.setColor(retrievalTextBackground.darker().darker().darker());
						g.drawLine(0,size.height-1,size.width, size.height-1);
						g.drawLine(size.width-1,0,size.width-1,size.height);
						g.setColor(retrievalTextBackground.darker().darker());
						g.drawLine(1,size.height-2,size.width-2, size.height-2);
						g.drawLine(size.width-2,1,size.width-2,size.height-2);
						g.setColor(retrievalTextBackground);
						g.fillRect(3,3,size.width-3*2,size.height-3*2);
					}

					int th = getTextHeight();
					if(text != null) {
						g.setColor(getForeground());
						int w = textWidth;
						int h = th;
						// x centres the text block, and each line is then centred within it. y is
						// the first baseline, moved down 10 pixels when the bar shows and 8 when
						// it does not.
						int x = (size.width+3-w)/2;
						int y = (size.height-h)/2;
						if(getPercent()>lowerLimit || shownPercentOnce) {
							shownPercentOnce = true;
							y += 10;
						}
						else y += 8;
						if(lines != null) {
							for(int i=0; i<lines.size(); i++) {
								StringBuilder cur = lines.get(i);
								// A ^b line is drawn bold without its prefix. Its centring uses
								// the width measured with the prefix in the regular font.
								if(processFormattedText && cur != null && cur.length() > 1 && cur.charAt(0) == '^' && cur.charAt(1) == 'b') {
									// Draw string as "bold" if string starts with ^b
									String ns = lines.get(i).substring(2);
									Font f = g.getFont();
									Font ft = new Font(f.getName(),Font.BOLD,f.getSize());
									g.setFont(ft);
									g.drawString(ns, x+(w-widths[i])/2, y);
									g.setFont(f);
								}
								else g.drawString(cur.toString(), x+(w-widths[i])/2, y);
								y += lineHeight;
							}
						}
					}

					if(getPercent()>lowerLimit || shownPercentOnce) {
						int dx = 4;
						g.setColor(retrievalTextBackground.darker());
						// The bar spans k to r, and its top is j. Example: at width 200 and 50%, p
						// = (200-4-6)*50/100 = 95 pixels filled.
						int r = size.width-dx-5, j = size.height-dx-progressHeight-4, k = dx+4;
						g.drawLine(k-1,j-1, r, j-1);
						g.drawLine(k-1,j-1, k-1, j+progressHeight+2);
						g.setColor(retrievalTextBackground.brighter());
						g.drawLine(k, j+progressHeight+2, r, j+progressHeight+2);
						g.drawLine(r, j, r, j+progressHeight+2);
						int p = (size.width-dx-6)*getPercent()/100;
						// Segments are 3 pixels wide with 1-pixel gaps. They run from the left, or
						// from the right under RTL_GUI. They are skipped when j <= 0 on a short
						// panel.
						if(getPercent()>lowerLimit && j > 0) {
							int l = 3;	// Width
							int m = 1;	// Gap
							g.setColor(jiUtil2.getColors(parentId).getTextHighlight());
							if(!jiDocumentConfig.isSet(parentId,jiDocumentConfig.RTL_GUI)) {
								for(int i = dx+5; i<=p+2; i+=(l+m)) {
									g.fillRect(i, j+1, l, 3);
								}
							}
							else {
								// RTL GUI
								for(int i = size.width-5-dx-l; i>size.width-p-l-2 ; i-=(l+m)) {
									g.fillRect(i, j+1, l, 3);
								}
							}
						}
					}
				}
				catch(Exception e) {
					jiLogManager.handleException(parentId, e);
				}
				finally {
					// Resetting in finally keeps an exception from blocking later paints.
					paintingComponent = false;
				}
			}
		}
	}

	@Override
	public final void update(Graphics g)
	{
		// Paints without clearing first; the interior is filled only when a bevel is drawn.
		paintComponent(g);
	}
}
