/*
 * Builds the flow-model content of a WordprocessingML story. parse walks the story element's
 * children, and processTag turns paragraphs, tables and structured-tag contents into blocks that
 * it hands to addContent. addContent routes each block in one of three ways: it joins the open
 * frame, waits in pendingContent as a bordered paragraph, or is appended straight to the inherited
 * content list. Frame-positioned blocks gather in one Frame until a block that is not framed, or
 * that starts a new frame, arrives; flushFrame then wraps that frame in a one-run paragraph.
 * flushParagraph splits paragraphs at page breaks and expands TOC fields, and parse must end by
 * flushing whatever is still pending.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.flowmodel.Frame;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.Section;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.layoutengine.StroyProcessorHelper;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class WmlStory extends Story
{
	protected WmlContext context;
	XmlElement storyElement;
	WmlParagraphProperties inheritedParagraphProps;
	WmlRunProperties inheritedRunProps;
	protected StroyProcessorHelper helper;
	protected FirstPassInfo firstpassInfo;
	/**
	 * Frame that is collecting consecutive frame-positioned blocks; null while no frame is open.
	 */
	protected Frame pendingFrame = null;
	/**
	 * Bordered paragraph held back so the next paragraph's borders can be compared with it before
	 * it is emitted.
	 */
	protected BlockContent pendingContent = null;
	protected Paragraph pendingParagraph = null;

	/**
	 * Borders of pendingContent; addContent swaps in a fresh instance whenever nothing is pending,
	 * so comparisons start from an empty baseline.
	 */
	protected BorderProperties pendingBorderProperties = new BorderProperties();
	String fieldCode; // last field code
	/**
	 * Set to 2 by isToc when the TOC run is right-to-left, then passed to TocBuilder.
	 */
	int bidi = 0;
	/**
	 * Section copies keyed by paragraph property id; setSection swaps them into matching
	 * paragraphs.
	 */
	protected HashMap<Integer, Section> paragraphSections = new HashMap<Integer, Section>();

	/**
	 * The context must be non-null, because its rendering context seeds the helper that classifies
	 * frames and borders.
	 */
	public WmlStory(WmlContext context)
	{
		super();
		this.context = context;
		this.helper = new StroyProcessorHelper(
				context.getRenderingContext());
	}

	public WmlStory(XmlElement storyElement, WmlContext context,
			WmlParagraphProperties inheritedParagraphProps,
			WmlRunProperties inheritedRunProps)
	{
		super();
		this.storyElement = storyElement;
		this.context = context;
		this.inheritedParagraphProps = inheritedParagraphProps;
		this.inheritedRunProps = inheritedRunProps;
		this.helper = new StroyProcessorHelper(
				context.getRenderingContext());
	}

	/**
	 * Each element is passed to processTag in document order. The interrupt check throws
	 * EngineAbortException so that a cancelled thread stops between elements.
	 */
	public void parse()
	{
		XmlElement s = storyElement
				.getChild(
						"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
						null);
		 
		while (s != null) {
			if (Thread.currentThread().isInterrupted()) {
				throw new EngineAbortException();
			}
			processTag(s, context, inheritedParagraphProps,
					inheritedRunProps);
			s = s
					.getSibling(
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main",
							null);
		} ;
		
		// addContent clears one of pendingFrame and pendingContent whenever it fills the other, so
		// at most one is set here, and flushing both emits whatever is left.
		flushFrame();
		//the last paragraph
		flushParagraph(pendingContent);
		pendingContent = null;
	}

	/**
	 * Only p, tbl and sdt elements produce content; any other local name falls through all three
	 * tests and is ignored.
	 */
	private void processTag(XmlElement s, WmlContext context,
			WmlParagraphProperties inheritedParagraphProps,
			WmlRunProperties inheritedRunProps)
	{
		// This run is only a filler; it is attached to the paragraph only when the paragraph has
		// no runs of its own.
		WmlRun run = new WmlRun();
		ComplexFieldState complexFieldState = context.getComplexFieldState();

		if (s.getLocalName().equals("p")) {

			WmlParagraph paragraph = new WmlParagraph(s,
					context, inheritedParagraphProps,
					inheritedRunProps);

			// An empty paragraph gets one space run flagged as added by code, so it still takes up
			// a line. This happens when the paragraph has no section, or when it has a section and
			// paragraph-mark run properties and no paragraph has been parsed yet. isEmptyFrame
			// later recognises this filler.
			if (paragraph.getRuns().size() == 0
					&& (paragraph.getProps().getSection() == null
							|| (paragraph.getProps().getSection() != null && ((WmlParagraphProperties) paragraph
							.getProps()).getParagraphMarkRunProps() != null && context
							.getLastParsedParagraph() == null))) {
				run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING,
						" "));
				run.setAddedByCode(true);
				paragraph.addRun(run);
			}

			WmlParagraphProperties props = (WmlParagraphProperties) paragraph
					.getProps();
			// The list numbering text is refreshed from the list manager only when the paragraph
			// has runs and already carries a numbering-text object.
			if (paragraph.getRuns().size() > 0) {
				// get list numbering
				int ilvl = props.getNumberingLevel();
				String numId = props.getNumberingId();
				if (context != null && context.getListManager() != null
						&& paragraph.getListNumberingText() != null) {
					ListNumberingText nText = context.getListManager()
							.getListNumberingText(numId, ilvl, true);
					if (nText != null) {
						String text = nText.getText();
						paragraph.getListNumberingText().setText(text);
					}
				}
			}

			// A run whose properties report isNull gets them layered from four sources in a fixed
			// order: paragraph-mark run properties, the paragraph style's character properties,
			// the default character style, then the document defaults.
			for (int i = 0; i < paragraph.getRuns().size(); i++) {
				Run wmlrun = paragraph.getRuns().get(i);
				if (wmlrun.getProps().isNull()) {
					WmlRunProperties prop = (WmlRunProperties) ((WmlParagraphProperties) paragraph
							.getProps()).getParagraphMarkRunProps();
					if (prop != null) {
						wmlrun.getProps().copyProperties(prop, false);
					}
					if (props.getStyle() != null) {
						WmlRunProperties paragraphStyleProps = context
								.getStyleManager()
								.getParagraphStyle(props.getStyle())
								.getCharacterProperties();
						if (paragraphStyleProps != null) {
							wmlrun.getProps().copyProperties(
									paragraphStyleProps, false);
						}
					}
					if (context.getStyleManager().getDefaultCharacterStyle() != null) {
						WmlRunProperties runStyleProps = context
								.getStyleManager()
								.getDefaultCharacterStyle()
								.getCharacterProperties();
						if (runStyleProps != null) {
							wmlrun.getProps().copyProperties(runStyleProps,
									false);
						}
					}
					WmlRunProperties docDefaults = context.getStyleManager()
							.getDocDefaultRunProperties();
					if (docDefaults != null) {
						wmlrun.getProps().copyProperties(docDefaults, false);
					}
				}
			}

			if (!complexFieldState.insideComplexField()) { //only paragraphs outside of complex field.
				addContent(new BlockContent(BlockContent.TYPE_PARAGRAPH,
						paragraph));
			}
			run.getProps().setUnderline(0);
			run.getProps().setShading(null);
			// The paragraph is recorded as last parsed even inside a complex field, so the
			// empty-paragraph test above treats it as already seen.
			context.setLastParsedParagraph(paragraph);
		}

		if (s.getLocalName().equals("tbl")) {
			WmlTable table = new WmlTable(s, context);
			addContent(new BlockContent(BlockContent.TYPE_TABLE, table));
		}
		// The structured tag's content elements are processed with the same inherited properties,
		// so their paragraphs and tables flow into this story as if they were direct children.
		if (s.getLocalName().equals("sdt")) {
			XmlElement sdtElements[] = new StructuredTag(s)
					.getContentElements();
			for (int i = 0; i < sdtElements.length; i++) {
				processTag(sdtElements[i], context,
						inheritedParagraphProps, inheritedRunProps);
			}
		}
	}

	public WmlContext getContext()
	{
		return context;
	}

	/**
	 * Paragraphs and tables follow the same frame logic; a table's section and frame status come
	 * from its first paragraph. Block types other than these two are not added.
	 */
	public void addContent(BlockContent content)
	{

		if (content.getType() == BlockContent.TYPE_PARAGRAPH) {
			Paragraph prgrph = (Paragraph) content.getContent();
			setSection(prgrph);
			if (pendingContent == null) {
				pendingParagraph = null;
				pendingBorderProperties = new BorderProperties();
			}
			// A framed paragraph first releases the held bordered paragraph. If their borders
			// compare equal, the new top border and the held bottom border are switched off so the
			// shared edge is drawn once.
			if (helper.isFrame(prgrph)) {
				if (pendingContent != null) {
					BorderProperties props = prgrph.getProps()
							.getBorderProperites();
					boolean keepBorders = props
							.compareBorders(pendingBorderProperties);
					if (keepBorders) {
						props.setApplyTopBorder(false);
						pendingBorderProperties.setApplyBottomBorder(false);
					}
					flushParagraph(pendingContent);
					pendingContent = null;
				}

				// When the helper reports that the paragraph does not belong to pendingFrame, the
				// old frame is emitted and a new frame is built from this block's frame
				// properties.
				if (helper.isNewFrame(prgrph, pendingFrame)) {
					if (pendingFrame != null) {
						flushFrame();
					}
					pendingFrame = createFrame(content);
					pendingFrame.addToStory(content);
				} else {
					pendingFrame.addToStory(content);
				}
			} else
			//not a frame
			{
				if (pendingFrame != null) {
					flushFrame();
				}
				// Example: paragraphs A and B have identical borders. A becomes pending. When B
				// arrives the compare succeeds, so B loses its top border and A its bottom border.
				// A is then flushed, and B becomes the pending paragraph.
				if (helper.hadBorders(prgrph)) {
					// If current paragraph has the same borders as the
					// previous one
					// then keep borders on the first paragraph & remove
					// top border of the second paragraph.
					// & If current paragraph has the same bottom border
					// as the previous one
					// then keep bottom border on the second paragraph &
					// remove
					// bottom border of the first paragraph.
					if (pendingContent != null) {
						BorderProperties pprops = prgrph.getProps()
								.getBorderProperites();
						boolean keepBordersP = pprops
								.compareBorders(pendingBorderProperties);
						if (keepBordersP) {
							pprops.setApplyTopBorder(false);
							pendingBorderProperties
									.setApplyBottomBorder(false);
						}
						flushParagraph(pendingContent);
						pendingContent = null;
					}
					pendingContent = content;
					pendingParagraph = prgrph;
					pendingBorderProperties = prgrph.getProps()
							.getBorderProperites();
				} else {
					// A plain paragraph pushes out any held paragraph first, which keeps the
					// output in document order.
					if (pendingContent != null) {
						flushParagraph(pendingContent);
					}
					pendingContent = null;
					flushParagraph(content);
				}
			}
		} else if (content.getType() == BlockContent.TYPE_TABLE) {
			Table table = (Table) content.getContent();

			Paragraph prgrph = table.getFirstParagraph();

			if (prgrph != null) {
				setSection(prgrph);
			}
			if (pendingContent == null) {
				pendingParagraph = null;
				pendingBorderProperties = new BorderProperties();
			}
			if (prgrph != null) {
				if (helper.isFrame(prgrph)) {
					if (pendingContent != null) {
						BorderProperties props = prgrph.getProps()
								.getBorderProperites();
						boolean keepBorders = props
								.compareBorders(pendingBorderProperties);
						if (keepBorders) {
							props.setApplyTopBorder(false);
							pendingBorderProperties
									.setApplyBottomBorder(false);
						}
						flushParagraph(pendingContent);
						pendingContent = null;
					}

					if (helper.isNewFrame(prgrph, pendingFrame)) {
						if (pendingFrame != null) {
							flushFrame();
						}
						pendingFrame = createFrame(content);
						pendingFrame.addToStory(content);
					} else {
						pendingFrame.addToStory(content);
					}
				} else
				//not a frame
				{
					if (pendingFrame != null) {
						flushFrame();
					}

					// A non-framed table ends any border run, so the pending state is fully reset
					// before the table is appended.
					if (pendingContent != null) {
						flushParagraph(pendingContent);
						pendingContent = null;
						pendingParagraph = null;
						pendingBorderProperties = new BorderProperties();
					}
					flush(content);
				}
			} else {
				if (pendingFrame != null) {
					flushFrame();
				}
				flush(content);
			}
		}
	}
	/**
	 * A paragraph with no stored copy under its property id keeps its current section.
	 */
	private void setSection(Paragraph prgrph)
	{
		Section sectionDeepCopy = paragraphSections.get(new Integer(prgrph.getProps().getId()));
		if(sectionDeepCopy!=null)
		{
			prgrph.getProps().setSection(sectionDeepCopy);
		}
	}
	/**
	 * Appends the blocks in list order; a null list adds nothing.
	 */
	protected void flush(ArrayList<BlockContent> content)
	{
		if (content != null) {
			for (int i = 0; i < content.size(); i++) {
				BlockContent pContent = content.get(i);
				this.content.add(pContent);
			}
			content = null;
		}
	}

	protected void flush(BlockContent content)
	{
		if (content == null) {
			return;
		}
		this.content.add(content);
	}

	/**
	 * The frame becomes a graphic object inside one visible run of a new paragraph, whose
	 * properties come from the frame's first block. A frame holding only the filler paragraph is
	 * dropped. pendingFrame is cleared in both cases.
	 */
	public void flushFrame()
	{
		if (pendingFrame != null) {
			((FrameProperties)pendingFrame.getProps()).setDefaultValues();
			RunContent c = new RunContent(
					RunContent.TYPE_GRAPHIC_OBJECT, pendingFrame);
			Run run = new Run();
			RunProperties rProps = new RunProperties();
			rProps.setVisible(1);
			run.setProps(rProps);
			run.addContent(c);
			Paragraph prgrph = new Paragraph();
			prgrph.setProps(getFrameParagraphProperites());
			prgrph.add2Runs(run);
			BlockContent frameParaBlockContent = new BlockContent(
					BlockContent.TYPE_PARAGRAPH, prgrph);
			if (!isEmptyFrame(pendingFrame.getStory())) {
				flush(frameParaBlockContent);
			}
			pendingFrame = null;
		}
	}
	/**
	 * A null story counts as empty. So does a story with exactly one block of type 1 whose
	 * paragraph has a single run marked as added by code.
	 */
	private boolean isEmptyFrame(Story frameContent)
	{
		Boolean fEmpty = false;
		if (frameContent != null) {
			ArrayList<BlockContent> queue = frameContent.getContent();
			if (queue.size() == 1) {
				if (queue.get(0).getType() == 1) {
					Paragraph fPara = ((Paragraph) queue.get(0)
							.getContent());
					if (fPara.getRuns().size() == 1) {
						Run fRun = fPara.getRuns().get(0);
						if (fRun.isAddedByCode()) {
							fEmpty = true;
						}
					}
				}
			}
		} else {
			fEmpty = true;
		}
		return fEmpty;
	}

	/**
	 * Runs are copied into new paragraphs that share the source properties, with a split after
	 * each page break. For example, one run with contents [text, page break, text] yields a
	 * paragraph ending in the break and then a paragraph holding the remaining text.
	 */
	public void flushParagraph(BlockContent content)
	{
		if (content != null) {
			Paragraph paragraph = (Paragraph) content.getContent();
			ArrayList<Run> runs = paragraph.getRuns();
			if (runs == null) {
				return;
			}
			Paragraph p = new Paragraph();
			p.setProps(paragraph.getProps());
			p.setListNumberingText(paragraph.getListNumberingText());
			// rearranged runs into new paragraphs
			// every time a break is encountered
			for (int i = 0; i < runs.size(); i++) {
				Run run = runs.get(i);

				//TOC case
				if (isToc(run)) {
					ArrayList<BlockContent> tocBlocks = buildToc(fieldCode,
							context, bidi);
					if (tocBlocks.size() > 0) {
						for (int k = 0; k < tocBlocks.size(); k++) {
							flush(tocBlocks.get(k));
						}
					}
					run.setContent(new ArrayList<RunContent>());
					run
							.addContent(new RunContent(
									RunContent.TYPE_TEXT_STRING, " "));
				}

				Run r = new Run();
				r.setProps(run.getProps());
				ArrayList<RunContent> content2 = run.getContent();
				for (int j = 0; j < content2.size(); j++) {
					RunContent rc = content2.get(j);
					r.addContent(rc);
					if ((rc.getType() == RunContent.TYPE_PAGE_BREAK)) {
						p.add2Runs(r);
						flush(new BlockContent(BlockContent.TYPE_PARAGRAPH,
								p));
						p = new Paragraph();
						r = new Run();
						r.setProps(run.getProps());
						p.setProps(paragraph.getProps());
					}
				}
				// A run left empty is dropped, except when the paragraph's line rule is 1 and the
				// paragraph has exactly one run with no content.
				if (r.getContent().size() > 0) {
					p.add2Runs(r);
				} else //if no elements we add them anyway because of a line height.
				{
					if (paragraph.getProps().getLineRule() == 1
							&& runs.size() == 1
							&& runs.get(0).getContent().size() == 0) {
						p.add2Runs(r);
					}
				}
			}
			// The last piece is always emitted, even when it has no runs.
			flush(new BlockContent(BlockContent.TYPE_PARAGRAPH, p));
		}
	}

	/**
	 * The scan stops at the first field code containing TOC. fieldCode still keeps the last field
	 * code seen when no TOC is found.
	 */
	protected boolean isToc(Run run)
	{
		// returns true if a field code of this run contains TOC
		// and stores it in the
		// fieldCode variable
		ArrayList<RunContent> contents = run.getContent();
		for (int i = 0; i < contents.size(); i++) {
			RunContent content = contents.get(i);
			if (content.getType() == RunContent.TYPE_FIELD_CODE) {
				fieldCode = (String) content.getContent();
				if (fieldCode != null) {
					if (fieldCode.indexOf("TOC") > -1) {
						if (run.getProps().getRtl()) {
							bidi = 2; // right to left
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An empty list is returned for a null context or an empty code. Otherwise TocBuilder gets the
	 * text after the first TOC, so for a field code " TOC \o" it receives " \o".
	 */
	protected ArrayList<BlockContent> buildToc(String fCode,
			WmlContext ctx, int bidi)
	{
		// builds toc!
		if (ctx == null || fCode == null || fCode.length() == 0) {
			return new ArrayList<BlockContent>();
		}
		TocBuilder tb = new TocBuilder(fCode.substring(fCode
				.indexOf("TOC") + 3), ctx, bidi, firstpassInfo);
		ArrayList<BlockContent> content = new ArrayList<BlockContent>();
		return tb.getContent();
	}

	public BlockContent getPendingContent()
	{
		return pendingContent;
	}

	/**
	 * Block types other than paragraph and table keep a fresh FrameProperties; the frame always
	 * starts with a new, empty story.
	 */
	public Frame createFrame(BlockContent content)
	{//It creates a frame with the frame properties
	 //of the given block content.
		FrameProperties props = new FrameProperties();

		if (content.getType() == BlockContent.TYPE_PARAGRAPH) {
			props = ((Paragraph) content.getContent()).getProps()
					.getFrameProps();
		} else if (content.getType() == BlockContent.TYPE_TABLE) {
			props = ((Table) content.getContent()).getFirstParagraph()
					.getProps().getFrameProps();
		}
		Story frameStory = new Story();
		return new Frame(frameStory, props);
	}
	/**
	 * pendingFrame must be open and its story must hold at least one block. The first block's
	 * properties are copied, then shading and spacing are cleared and leading and line rule are
	 * set to -1, so the wrapper paragraph adds no spacing of its own around the frame.
	 */
	public ParagraphProperties getFrameParagraphProperites()
	{
		// creates
		// paragraph
		// Frame
		WmlParagraphProperties props = new WmlParagraphProperties();
		BlockContent firstBlock = pendingFrame.getStory()
				.getContent().get(0);
		WmlParagraphProperties firstBlockProps = new WmlParagraphProperties();
		if (firstBlock.getType() == BlockContent.TYPE_PARAGRAPH) {
			firstBlockProps = (WmlParagraphProperties) ((Paragraph) firstBlock
					.getContent()).getProps();
		} else if (firstBlock.getType() == BlockContent.TYPE_TABLE) {
			firstBlockProps = (WmlParagraphProperties) ((Table) firstBlock
					.getContent()).getFirstParagraph().getProps();
		}
		props.copyProperties(firstBlockProps, true);
		props.setShading(null);
		props.setMultipliedLeading(-1);
		props.setLineRule(-1);
		props.setSpacingAfter(0F);
		props.setSpacingBefore(0F);
		return props;
	}

	public void setContext(WmlContext wmlContext)
	{
		this.context = wmlContext;
	}

}
