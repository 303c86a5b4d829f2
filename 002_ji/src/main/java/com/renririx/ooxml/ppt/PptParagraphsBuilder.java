/*
 * Turns a block of slide text and its style records into flow-model paragraphs with runs, bullets,
 * auto-numbering and link styling. The constructor runs build once. build splits the text at
 * paragraph breaks and takes paragraph and run properties either from the master style alone or
 * from direct-style records measured in character counts over the whole text. It then adds bullet
 * text and spacing to each paragraph and, on the direct-style path, auto-number text per group.
 * getParagraphs finishes the job: it zeroes the first paragraph's spacing before, then splits and
 * colors the runs covered by URL ranges.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.MouseClickTextInteractiveInfoAtom;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.layoutengine.LayoutUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;

/**
 * This class is used to obtain paragraphs in a group of paragraphs.
 * This functionality is needed because properties and text are extracted from
 * different atoms.
 * In addition, special processing is performed to process bullets and paragraph
 * spacing.
 */
public class PptParagraphsBuilder
{
	/**
	 * Copy of the input text; getParagraphBreakIndexes appends a trailing carriage return to it,
	 * so later substring offsets read this longer string.
	 */
	private String text;
	/**
	 * Output list, filled in text order by build; it stays empty when the constructor gets null or
	 * empty text or no main style.
	 */
	private ArrayList paragraphs = new ArrayList();
	private PptTextStyle mainStyle;
	/**
	 * When null, build uses the master style alone and splits at both carriage returns and
	 * vertical tabs.
	 */
	private PptDirectTextStyle directStyle;
	/**
	 * PptAutoNumProp entries, paired by position with the groups from getAutoNumGroupIndexes.
	 */
	private ArrayList autoNumProps;

	/**
	 * MouseClickTextInteractiveInfoAtom entries whose start and end are offsets into the whole
	 * text, counting one character for each paragraph break.
	 */
	private ArrayList urls;
	/**
	 * Supplies the scheme colors for links and the rendering context used to measure bullets and
	 * fonts.
	 */
	PptContext context;

	public PptParagraphsBuilder(String text, PptTextStyle mainStyle,
								PptDirectTextStyle directStyle,
								ArrayList autoNumProps, ArrayList urls,
								PptContext context)
	{
		this.urls = urls;
		this.context = context;
		// This early return leaves paragraphs empty and build uncalled; urls and context are still
		// kept.
		if (text == null || text.length() == 0 || mainStyle == null) return;
		this.text = new String(text);
		this.mainStyle = mainStyle;
		this.directStyle = directStyle;
		this.autoNumProps = autoNumProps;
		build();
	}

	public ArrayList<Paragraph> getParagraphs()
	{
		// The first paragraph never gets spacing before, which also undoes anything
		// processSpacingFactor added to it.
		if (paragraphs != null && paragraphs.size() > 0)
			((Paragraph)paragraphs.get(0)).getProps().setSpacingBefore(0);
		applyURLs();
		return paragraphs;
	}

	private void applyURLs()
	{
		//Apply URLs
		int currTextOffset = 0;
		for (int i = 0; i < paragraphs.size(); i++)
		{
			// A paragraph covers [currTextOffset, currParaEnd] in the whole text; its break
			// character sits at currParaEnd and is skipped by the increment after the inner loop.
			int currParaEnd = currTextOffset +
					  ((Paragraph)paragraphs.get(i)).getPlainText().length();
			for (int j = 0; j < urls.size(); j++)
			{
				MouseClickTextInteractiveInfoAtom url =
					(MouseClickTextInteractiveInfoAtom)urls.get(j);
				// A link is applied only when it lies wholly within one paragraph; one that spans
				// a break is ignored. Example: paragraphs "ab" and "cd" give ranges 0–2 and 3–5,
				// so a link 3–5 is cut and styled at local offsets 0–2 of the second paragraph.
				if (url.start >= currTextOffset && url.end <= currParaEnd)
				{
					//Cut runs
					cutRuns((Paragraph)paragraphs.get(i), url.start - currTextOffset,
							url.end - currTextOffset);
					//Change paragraph
					applyURLToParagraph((Paragraph)paragraphs.get(i),
										url.start - currTextOffset,
										url.end - currTextOffset);
				}
			}
			currTextOffset += ((Paragraph)paragraphs.get(i)).getPlainText().length();
			currTextOffset++;
		}
	}

	/**
	 * Splits runs so that start and end fall on run boundaries, cutting at end first and then at
	 * start. Run offsets are recomputed from the runs list at each step. The walk goes from last
	 * run to first, so the two runs inserted at index i are not visited again. Example: one run
	 * "Hello world" with start 6 and end 11 needs no end cut, since 11 is not inside [0,11), and
	 * is split at 6 into "Hello " and "world".
	 */
	private void cutRuns(Paragraph paragraph, int start, int end)
	{
		//Cut ends
		int currRunStart;
		int currRunEnd;
		for (int i = paragraph.getRuns().size() - 1; i > -1; i--)
		{
			Run run = paragraph.getRuns().get(i);
			currRunStart = getRunStart(paragraph, i);
			currRunEnd = getRunEnd(paragraph, i);
			if (end >= currRunStart && end < currRunEnd)
				cutRuns(paragraph, end - currRunStart, i, run);
			currRunStart += getPlainText(run).length();
		}
		//Cut beginnings
		for (int i = paragraph.getRuns().size() - 1; i > -1; i--)
		{
			Run run = paragraph.getRuns().get(i);
			currRunStart = getRunStart(paragraph, i);
			currRunEnd = getRunEnd(paragraph, i);
			if (start >= currRunStart && start < currRunEnd)
				cutRuns(paragraph, start - currRunStart, i, run);
			currRunStart += getPlainText(run).length();
		}
	}

	/**
	 * Offset of run index within the paragraph, summed from the first content text of each earlier
	 * run.
	 */
	private int getRunStart(Paragraph paragraph, int index)
	{
		int result = 0;
		for (int i = 0; i < index; i++)
			result += getPlainText(paragraph.getRuns().get(i)).length();
		return result;
	}

	private int getRunEnd(Paragraph paragraph, int index)
	{
		return getRunStart(paragraph, index) +
					getPlainText(paragraph.getRuns().get(index)).length();
	}

	/**
	 * Replaces the run at index with two runs holding its text before and after offset end, each
	 * with its own RunProperties copied from the original. Only the first content item is read, so
	 * the new runs carry just that text. Inserting runEnd and then runStart at the same index
	 * leaves runStart first.
	 */
	private void cutRuns(Paragraph paragraph, int end, int index, Run run)
	{
		//Create source text
		String text = run.getContent().get(0).getContent().toString();

		String beginning = text.substring(0, end);
		String recurring = text.substring(end);

		RunContent runContentStart = new RunContent(RunContent.TYPE_TEXT_STRING, beginning);
		RunContent runContentEnd = new RunContent(RunContent.TYPE_TEXT_STRING, recurring);
		Run runStart = new Run();
		Run runEnd = new Run();
		ArrayList rcsStart = new ArrayList();
		ArrayList rcsEnd = new ArrayList();
		rcsStart.add(runContentStart);
		rcsEnd.add(runContentEnd);
		runStart.setContent(rcsStart);
		runEnd.setContent(rcsEnd);

		runStart.setProps(new RunProperties());
		runEnd.setProps(new RunProperties());
		runStart.getProps().copyProperties(run.getProps(), true);
		runEnd.getProps().copyProperties(run.getProps(), true);

		paragraph.getRuns().remove(index);
		paragraph.addRun(index, runEnd);
		paragraph.addRun(index, runStart);
	}

	/**
	 * Gives the link color and underline 1 to each run that overlaps [start, end); after cutRuns
	 * these are the runs lying inside the link. For "Hello " [0,6) and "world" [6,11) with a link
	 * 6–11, only "world" is styled.
	 */
	private void applyURLToParagraph(Paragraph paragraph, int start, int end)
	{
		int currRunOffset = 0;
		Run run;
		for (int i = 0; i < paragraph.getRuns().size(); i++)
		{
			run = paragraph.getRuns().get(i);
			int currParaEnd = currRunOffset + getPlainText(run).length();
			if (currRunOffset < end && start < currParaEnd)
			{
				run.getProps().setColor(getURLColor());
				run.getProps().setUnderline(1);
			}

			currRunOffset += getPlainText(run).length();
		}
	}

	/**
	 * Uses the scheme color at index 6 when the context has one, otherwise blue.
	 */
	private Color getURLColor()
	{
		if (context != null && context.getSchemeColors() != null &&
			context.getSchemeColors().getColor(6) != null)
			return context.getSchemeColors().getColor(6);
		return Color.BLUE;
	}

	/**
	 * Run text comes from the first content item only; each run this class builds holds exactly
	 * one.
	 */
	private String getPlainText(Run run)
	{
		return run.getContent().get(0).getContent().toString();
	}

	private void build()
	{
		//If we don't have the direct style, build and process this and return
		if (directStyle == null)
		{
			// Without direct style every paragraph uses master level 1.
			int level = 1;
			// Vertical tabs become paragraph breaks on this path. String.split drops trailing
			// empty strings, so text that ends in a break yields no empty last paragraph.
			text = text.replace((char)0xb, '\r');
			String[] paras = text.split("\r");
			for (int i = 0; i < paras.length; i++)
			{
				String currParaText = paras[i];
				Paragraph paragraph = new Paragraph();

				//Create para props
				paragraph.setProps(mainStyle.getPProps(level));

				//Create run props
				Run run = new Run();
				run.setProps(mainStyle.getRProps(level));
				run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, currParaText));
				paragraph.add2Runs(run);

				processParagraph(paragraph);
				paragraphs.add(paragraph);
			}
			return;
		}

		//Obtain paragraph breaks
		ArrayList breaks = getParagraphBreakIndexes();
		int lastPBreak = 0;
		int lastRBreak = 0;

		for (int i = 0; i < breaks.size(); i++)
		{
			Paragraph paragraph = new Paragraph();
			// Paragraph properties are chosen by the paragraph's first character; the start index
			// is kept so getParagraphs can match paragraphs to auto-number groups.
			PptParagraphProperties pProps = getParagraphProps(lastPBreak);
			pProps.setStartCharIndex(lastPBreak);
			paragraph.setProps(pProps);
			lastRBreak = ((Integer)breaks.get(i)).intValue();
			
			// A numbering level of -1 is treated as 0, then shifted by one to the 1-based master
			// style level, so level 2 selects master level 3.
			int lvl = pProps.getNumberingLevel();
			if (lvl == -1)
				lvl = 0;
			lvl++;
			// Text runs from lastPBreak up to the break, excluding the break character itself.
			paragraph.add2Runs(getRuns(lastPBreak, lastRBreak, lvl));

			processParagraph(paragraph);
			paragraphs.add(paragraph);

			// Skips the break character so the next paragraph starts after it.
			lastPBreak = lastRBreak + 1;
		}
		// Auto-numbering runs only on the direct-style path, after every paragraph exists and
		// after processBullets, so its numbering text is set last.
		processAutoNumbering();
	}

	/**
	 * Example: "ab\rc" becomes "ab\rc\r" and gives breaks 2 and 4, so build makes paragraphs [0,2)
	 * "ab" and [3,4) "c". Only carriage returns count here; on this path vertical tabs stay inside
	 * the paragraph text.
	 */
	private ArrayList getParagraphBreakIndexes()
	{
		ArrayList result = new ArrayList();
		text = text + "\r";
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == 0xD) result.add(new Integer(i));
		return result;
	}

	private String getText(int start, int end)
	{
		return text.substring(start, end);
	}

	/**
	 * Finds the first direct record whose cumulative range reaches charOffset, copies it, then
	 * merges in the master style for its level through copyProperties with false. Example: lengths
	 * 5 and 3 with offset 6 skip the first record (covering 0–4) and use the second (5–7). With no
	 * records, or with an offset past them all, master level 1 is returned.
	 */
	private PptParagraphProperties getParagraphProps(int charOffset)
	{
		//Cycle through lengths to determine a record that confers to this range
		ArrayList pPropsLength = directStyle.getpPropsLength();
		ArrayList pProps = directStyle.getpProps();
		PptParagraphProperties result = mainStyle.getPProps(1);

		//*Exit condition*
		if (pPropsLength == null || pPropsLength.size() == 0) return result;

		//Cycle through text elements
		int cumulativeLength = 0;
		for (int i = 0; i < pPropsLength.size(); i++)
		{
			cumulativeLength += ((Integer)pPropsLength.get(i)).intValue();
			if (cumulativeLength - 1 < charOffset) continue;

			PptParagraphProperties properties = new PptParagraphProperties();
			properties.copyProperties((PptParagraphProperties)pProps.get(i), true);
			int level = properties.getNumberingLevel();
			if (level == -1) level = 0;
			level++;
			properties.copyProperties(mainStyle.getPProps(level), false);
			return properties;
		}

		return result;
	}

	/**
	 * Slices [beginning, end) by the run records, whose lengths are also cumulative over the whole
	 * text. Each overlapping record gives one run, with master properties overlaid by that record.
	 * Example: lengths 4 and 6 with paragraph [2,8) give runs for text [2,4) and [4,8). Without
	 * records, the whole span becomes one run in master properties.
	 */
	private ArrayList getRuns(int beginning, int end, int level)
	{
		ArrayList result = new ArrayList();
		ArrayList rPropsLength = directStyle.getrPropsLength();
		ArrayList rProps = directStyle.getrProps();
		PptRunProperties main = mainStyle.getRProps(level);

		//*Exit condition*
		if (rPropsLength == null || rPropsLength.size() == 0)
		{
			String currText = getText(beginning, end);
			Run run = new Run();
			PptRunProperties properties = new PptRunProperties();
			properties.copyProperties(main, true);
			run.setProps(properties);
			run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, currText));
			result.add(run);
			return result;
		}

		//Cycle through text elements
		int start = 0;
		int stop = 0;
		for (int i = 0; i < rPropsLength.size(); i++)
		{
			stop += ((Integer)rPropsLength.get(i)).intValue();
			if (stop <= beginning) continue;

			//Fix the stop here to be equal to the end if it is further
			if (end < stop) stop = end;

			String currText = getText(Math.max(start, beginning), Math.min(stop, end));

			Run run = new Run();
			PptRunProperties properties = new PptRunProperties();
			properties.copyProperties(main, true);
			properties.copyProperties((PptRunProperties)rProps.get(i), true);
			run.setProps(properties);
			run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, currText));
			result.add(run);

			//Establish what the beginning of the next char buffer is
			start = stop;

			//*Also, exit condition*
			if (end <= start) break;
		}

		return result;
	}

	/**
	 * Bullets are handled before spacing; both read the paragraph's properties and its first run.
	 */
	private void processParagraph(Paragraph paragraph)
	{
		processBullets(paragraph);
		processSpacingFactor(paragraph);
	}

	/**
	 * Measures the bullet width with the rendering context. A single character in a font whose
	 * name starts with symbol or wingdings is remapped first, as the inner comments describe.
	 */
	private float getBulletWidth(String bullet, RunProperties properties)
	{
		if (bullet.length() == 1)
		{
			String font = properties.getAsciiFontName() == null ? "" :
							properties.getAsciiFontName().toLowerCase();
			int charValue = bullet.charAt(0);
			if (font.startsWith("symbol") || font.startsWith("wingdings"))
			{
				//Symbol fonts are addressed in the 0xF000 range
				if ((charValue & 0xF000) == 0)
					charValue += 0xF000;
				//Wingdings: remap 0xF08D to 0xF0A8
				if (font.startsWith("wingdings") && charValue == 61581)
					charValue = 61608;
				char[] charBuffer = new char[1];
				charBuffer[0] = (char)charValue;
				bullet = new String(charBuffer);
			}
		}
		return (float)LayoutUtils.getStringBounds(bullet,
							properties, context.getRenderingContext()).getWidth();
	}

	/**
	 * Builds the bullet's ListNumberingText from the first run's properties, with bullet font,
	 * size, color and hanging applied. A paragraph without a bullet only gets its hanging filled
	 * from the bullet hanging when hanging is unset. An empty paragraph gets no bullet.
	 */
	private void processBullets(Paragraph paragraph)
	{
		PptParagraphProperties properties =
							(PptParagraphProperties)paragraph.getProps();

		//Check bullet bool
		if (properties.getHasBullet() != 1)
		{
			//If this bullet is hanging and there's a conflict, pick bullet hanging
			if (properties.getHanging() == -1 && properties.getBulletHanging() != -1)
				properties.setHanging(properties.getBulletHanging());
			return;
		}

		if (paragraph.getPlainText().length() == 0) return;

		//Create run properties for bullet
		RunProperties runProperties = new RunProperties();
		Run run = paragraph.getRuns().get(0);
		if (run.getProps() != null)
		{
			runProperties.copyProperties(run.getProps(), true);
		}

		//Force that no underline is present
		runProperties.setUnderline(0);

		//Set bullet font name in all script runs
		String bulletFont = properties.getBulletFontName();

		if (bulletFont != null)
		{
			runProperties.setAsciiFontName(bulletFont);
			runProperties.setHighAnsiFontName(bulletFont);
			runProperties.setComplexScriptFontName(bulletFont);
			runProperties.setEastAsianFontName(bulletFont);
		}

		//Set bullet font size percentage
		if (properties.getBulletFontPercentSize() != -1)
		{
			// The percentage scales the first run's size with integer division, so size 24 at 75
			// gives 18.
			int currentFontPercentage = properties.getBulletFontPercentSize();

			if (run.getProps() != null)
			{
				int currentFontSize = run.getProps().getFontSize();
				if (currentFontSize != -1)
					if (currentFontPercentage != -1)
						runProperties.setFontSize(
							currentFontSize * currentFontPercentage / 100);
			}
		}

		//Set bullet color
		if (properties.getBulletColor() != null)
		{
			runProperties.setColor(properties.getBulletColor());
		}

		//Create by default a tab
		int bulletHangingVal = properties.getBulletHanging();
		if (bulletHangingVal == -1) bulletHangingVal = 0;

		String bulletContent = properties.getBulletString();

		// A missing or empty bullet string falls back to a dash.
		if (bulletContent == null || bulletContent.length() == 0)
			bulletContent = new String("-");

		ListNumberingText lniText;
		lniText = new ListNumberingText(
				bulletContent,
				runProperties,
				bulletHangingVal,
				1);

		// Separator 1 is set when there is no bullet hanging, and again below when a positive left
		// indent is narrower than the measured bullet.
		if (bulletHangingVal == 0) lniText.setSeparator(1);

		//Validate bullet size with left indentation
		if (0 < properties.getIndentationLeft() &&
			properties.getIndentationLeft() <
				getBulletWidth(bulletContent, runProperties))
		{
			lniText.setSeparator(1);
		}

		paragraph.setListNumberingText(lniText);
	}

	/**
	 * Adds spacing before as a fraction of the first run's line height. The factor is capped at
	 * 0.5, so a line height of 20 at factor 0.8 adds 10, starting from 0 when spacing before was
	 * -1.
	 */
	private void processSpacingFactor(Paragraph paragraph)
	{
		PptParagraphProperties pp = (PptParagraphProperties)paragraph.getProps();

		//Only process if this is a factor and it is not defined
		float factor = pp.getSpacingBeforeFactor();
		if (0 < pp.getSpacingBefore())
			return;
		if (factor <= 0) return;
		if (0.5 < factor) factor = 0.5F;

		ArrayList runs = paragraph.getRuns();
		if (runs.size() == 0) return;
		RunProperties rp = ((Run)runs.get(0)).getProps();
		if (rp == null) return;

		//Obtain name and size of the font
		int fontFamily = rp.getFontFamily();
		String fontName = rp.getAsciiFontName();
		int fontSize = rp.getFontSize();
		if (fontName == null || fontSize == -1) return;

		// Font lookup uses the first run's ASCII font name, size and family. A missing name, a
		// size of -1 or no font found leaves spacing unchanged.
		String fontPath = context.getRenderingContext()
				.getFontFinder().getFontPath(fontName, null, fontFamily);
		Font font = context.getRenderingContext()
				.getFontFinder().getFont(fontPath, fontSize);
		if (font == null) return;
		LineMetrics metrics = font.getLineMetrics(" ",
						new FontRenderContext(null, true, true));
		// Line height is measured on a single space, as ascent plus leading plus descent.
		float lineHeight = metrics.getAscent() + metrics.getLeading() +
						   metrics.getDescent();
		if (0 < lineHeight)
		{
			float currentSpacingBefore = pp.getSpacingBefore();
			if (currentSpacingBefore == -1) currentSpacingBefore = 0;
			pp.setSpacingBefore(currentSpacingBefore + lineHeight * factor);
		}
		return;
	}

	/**
	 * Returns group boundaries as character offsets, one more than the number of groups, or null
	 * when there is no direct style or no auto-number props. When there is one paragraph record
	 * fewer than there are auto-number props, the boundaries are 0 followed by the running sums of
	 * paragraph lengths. Otherwise a new group starts wherever the run records' PP9 group changes:
	 * lengths 3, 4, 5 with groups A, A, B give 0, 7, 12.
	 */
	private ArrayList getAutoNumGroupIndexes()
	{
		if (directStyle == null) return null;
		if (autoNumProps == null || autoNumProps.size() == 0) return null;
		ArrayList result = new ArrayList();
		int cumulativeSize = 0;

		//Define the appropriate groups
		ArrayList charNums = directStyle.getpPropsLength();
		if (charNums != null && charNums.size() == autoNumProps.size() - 1)
		{
			result.add(new Integer(0));
			for (int i = 0; i < charNums.size(); i++)
			{
				cumulativeSize += ((Integer)charNums.get(i)).intValue();
				result.add(new Integer(cumulativeSize));
			}
			return result;
		}

		//Pick groups from rprops
		ArrayList run_charNums = directStyle.getrPropsLength();
		ArrayList runGroups = directStyle.getrProps();
		if (run_charNums == null || run_charNums.size() == 0) return null;
		if (runGroups == null || runGroups.size() == 0) return null;

		int lastGroup = -1;

		for (int i = 0; i < run_charNums.size(); i++)
		{
			int currentGroup =
					((PptRunProperties)runGroups.get(i)).getPP9RunGroup();
			if (i == 0 || lastGroup != currentGroup)
			{
				//Start a new group
				lastGroup = currentGroup;
				result.add(new Integer(cumulativeSize));
			}

			//Process size of this instance
			cumulativeSize += ((Integer)run_charNums.get(i)).intValue();
		}

		result.add(new Integer(cumulativeSize));
		return result;
	}

	/**
	 * Pairs group i with autoNumProps entry i and stops when either list runs out; fewer than two
	 * boundaries means there are no groups.
	 */
	private void processAutoNumbering()
	{
		ArrayList groups = getAutoNumGroupIndexes();

		if (groups == null || groups.size() < 2) return;

		//For each group define a new instance and process the paragraphs
		for (int i = 0; i < groups.size() - 1; i++)
		{
			if (autoNumProps.size() <= i) break;
			int startIndex = ((Integer)groups.get(i)).intValue();
			int endIndex = ((Integer)groups.get(i + 1)).intValue();
			processAutoNumberingGroup(getParagraphs(startIndex, endIndex),
						(PptAutoNumProp)autoNumProps.get(i));
		}
	}

	/**
	 * One PptAutoNumInstance per group is asked, in paragraph order, for the text of each
	 * bulleted, non-empty paragraph at its raw numbering level, without the -1-to-0 and plus-one
	 * shift used for styles. Unlike processBullets, the first run's properties are copied
	 * unchanged, with no bullet font, size, color or separator.
	 */
	private void processAutoNumberingGroup(ArrayList group, PptAutoNumProp prop)
	{

		if (!prop.isAutoNumber()) return;
		int scheme = prop.getScheme();
		int startAt = prop.getStartNum();
		PptAutoNumInstance instance = new PptAutoNumInstance(scheme, startAt);

		//Attach prefix to all
		for (int i = 0; i < group.size(); i++)
		{
			Paragraph paragraph = (Paragraph)group.get(i);
			PptParagraphProperties pProps =
								(PptParagraphProperties)paragraph.getProps();
			int level = pProps.getNumberingLevel();
			if (pProps.getHasBullet() != 1)
				continue;

			if (paragraph.getPlainText().length() == 0) continue;

			//Create run properties for new auto nums
			RunProperties runProperties = new RunProperties();
			Run run = paragraph.getRuns().get(0);
			if (run.getProps() != null)
			{
				runProperties.copyProperties(run.getProps(), true);
			}

			//Create by default a tab
			int bulletHangingVal = pProps.getBulletHanging();
			if (bulletHangingVal == -1) bulletHangingVal = 0;

			//Obtain string from auto num instance
			String bulletContent = instance.getText(level, true);

			if (bulletContent == null || bulletContent.length() == 0)
				bulletContent = new String("-");

			ListNumberingText lniText = new ListNumberingText(
											bulletContent,
											runProperties,
											bulletHangingVal,
											1);

			paragraph.setListNumberingText(lniText);
		}
	}

	/**
	 * Collects paragraphs whose start index lies in [start, end); the early break relies on
	 * paragraphs being stored in rising start order, as build adds them.
	 */
	private ArrayList getParagraphs(int start, int end)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < paragraphs.size(); i++)
		{
			Paragraph p = (Paragraph)paragraphs.get(i);
			int paragraphStart = ((PptParagraphProperties)p.getProps()).getStartCharIndex();
			if (paragraphStart < start) continue;
			if (end <= paragraphStart) break;
			result.add(p);
		}
		return result;
	}
}
