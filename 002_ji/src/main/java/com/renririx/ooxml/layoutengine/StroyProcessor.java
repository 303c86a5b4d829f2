/*
 * Lays out a story's block contents from top to bottom inside an available rectangle and gathers
 * the results into a ProcessedStory. Paragraphs go through ParagraphProcessor and tables through
 * TableProcessor. Two running positions are kept: yLine moves down with inline content, while
 * floatingYLine also reaches the bottom of floating tables and of floating objects laid out with
 * text. Wrap rectangles from earlier paragraphs and from floating tables build up in shared lists
 * that each later ParagraphProcessor receives. process() lays everything out first and then
 * derives both heights from the final positions.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.font.api.InvalidFontException;
import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.flowmodel.Table;
import com.renririx.ooxml.flowmodel.TableProperties;
import com.renririx.ooxml.layoutengine.table.ProcessedTable;
import com.renririx.ooxml.layoutengine.table.TableProcessor;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class StroyProcessor {

	protected Story story;
	protected Rectangle2D.Float availableRect;
	/**
	 * Running bottom of inline content, starting at availableRect.y; advanced by paragraph
	 * leading, line heights, spacing before a table and the height of non-floating tables.
	 */
	private float yLine;
	/**
	 * Lowest y reached when floating content is included; raised to yLine after each text line and
	 * pushed lower by floating tables and in-text floating objects.
	 */
	private float floatingYLine;

	protected DrawingSurface drawingSurface;
	/**
	 * The same list instance is handed to every ParagraphProcessor and set on processedStory, so
	 * rectangles added later are visible through both.
	 */
	private ArrayList<Rectangle2D> storyWrapRectangles = new ArrayList<Rectangle2D>();
	private ArrayList<Rectangle2D> storyWrapRectanglesForTable = new ArrayList<Rectangle2D>();
	protected int pageNumber;
	protected RenderingContext renderingContext;

	protected ProcessedStory processedStory;
	private StroyProcessorHelper helper;

	private int mode;

	private ArrayList<ProcessedBlockContent> processedBlockContents = new ArrayList<ProcessedBlockContent>();
	/**
	 * Height of the most recently laid out text line, carried across paragraphs; it replaces a
	 * spacing value of -2 on a later paragraph.
	 */
	private float lastLineHeight = 0;
	private float maxInlineHeight;

	public StroyProcessor(Story story, Rectangle2D.Float availableRect,
			DrawingSurface drawingSurface, int mode, int pageNumber,
			float maxInlineHeight, RenderingContext renderingContext) {
		this.story = story;
		this.availableRect = availableRect;
		this.yLine = availableRect.y;
		this.drawingSurface = drawingSurface;
		this.pageNumber = pageNumber;
		this.renderingContext = renderingContext;
		this.mode = mode;
		helper = new StroyProcessorHelper(renderingContext);
		floatingYLine = yLine;
		processedStory = new ProcessedStory(renderingContext, null);
		processedStory.setStartY(yLine);
		processedStory.setStartX(availableRect.x);
		processedStory.setOriginalY(yLine);
		processedStory.setMode(mode);
		this.maxInlineHeight = maxInlineHeight;
	}

	/**
	 * doProcess must run first, because both height setters read the yLine and floatingYLine it
	 * leaves behind.
	 */
	public ProcessedStory process() {
		doProcess();
		setStoryHeight();
		setStoryHeightWithFloating();
		
		return processedStory;
	}

	private void doProcess() {

		Paragraph paragraph, nextParagraph;
		ArrayList<BlockContent> contents = story.getContent();
		ParagraphProperties previousParagraphProps = null;
		ParagraphProperties nextParagraphProps = null;
		boolean hasBorder = false;
		boolean equalShading = false;
		for (int i = 0; i < contents.size(); i++) {
			BlockContent content = contents.get(i);
			ProcessedParagraph processedParagraph = null;

			// The next paragraph's properties are null when the next content is not a paragraph
			// or is null, so the bottom border check is skipped.
			nextParagraphProps = null;
			if (i + 1 < contents.size()) {
				BlockContent nextBlockContent = contents.get(i + 1);
				if (nextBlockContent != null) {
					if (nextBlockContent.getType() == BlockContent.TYPE_PARAGRAPH) {
						nextParagraph = (Paragraph) nextBlockContent
								.getContent();
						if (nextParagraph != null) {
							nextParagraphProps = nextParagraph.getProps();
						}
					}
				}
			} else
				nextParagraphProps = null;

			try {
				if (content.getType() == BlockContent.TYPE_PARAGRAPH) {
					paragraph = (Paragraph) content.getContent();
					// A paragraph whose runs are all hidden is skipped entirely: it adds no
					// leading and leaves previousParagraphProps unchanged. A paragraph with no
					// runs at all is still laid out.
					if (paragraph.getRuns().size() > 0) {
						ArrayList paragraphRuns = helper
								.removeHiddenRuns(paragraph.getRuns());
						if (paragraphRuns.size() == 0)
							continue;
						paragraph.setRuns(paragraphRuns);
					}
					// A spacing of -2 takes the height of the last laid out line
					if (paragraph.getProps().getSpacingBefore() == -2f) {
						paragraph.getProps()
								.setSpacingBefore(lastLineHeight);
					}
						
					if (paragraph.getProps().getSpacingAfter() == -2f) {
						paragraph.getProps().setSpacingAfter(lastLineHeight);
					}
					
					// previousParagraphProps is null for the first paragraph and right after a
					// table, so the helper gets no predecessor in those cases.
					float spaceBetweenParagraphs = helper.getParagraphLeading(
							previousParagraphProps, paragraph.getProps(),
							false, false);
					
					yLine += spaceBetweenParagraphs;

					Rectangle2D.Float rect = new Rectangle2D.Float();
					rect.x = availableRect.x;
					rect.y = yLine;
					rect.width = availableRect.width;
					// The height reaches from yLine to the bottom of the available area, so it
					// shrinks as the story grows.
					rect.height = (availableRect.y + availableRect.height)
							- yLine;
					ParagraphProcessor paragraphProcessor = new ParagraphProcessor(
							paragraph, rect, drawingSurface, mode,
							storyWrapRectangles, pageNumber, this.maxInlineHeight,renderingContext);
					processedParagraph = paragraphProcessor.process();
					processedParagraph.setType(content.getType());
					
					if(previousParagraphProps != null){
						// Matching borders merge with the previous paragraph by dropping this
						// paragraph's top border. The flag and equalShading are recomputed against
						// each previous paragraph and keep their last value after a table.
						hasBorder = paragraph.getProps().getBorderProperites().compareBorders(previousParagraphProps.getBorderProperites());
						if(hasBorder){
							paragraph.getProps().getBorderProperites().setApplyTopBorder(false);
						}
						
						equalShading = false;
						if(previousParagraphProps.getShading() != null 
								&& paragraph.getProps().getShading() != null 
								&& previousParagraphProps.getShading().equals(paragraph.getProps().getShading())){
							equalShading = true;
						}
						
					}
					
					// When compareBorders reports that the next paragraph's borders match, this
					// paragraph's bottom border is turned off.
					if(nextParagraphProps != null){
						if(paragraph.getProps().getBorderProperites().compareBorders(nextParagraphProps.getBorderProperites())){
							paragraph.getProps().getBorderProperites().setApplyBottomBorder(false);
						}	
					}
					
					//Paragraph Borders and shading
					for(int j=0;j<processedParagraph.getTextLines().size();j++){
						TextLine textLine = processedParagraph.getTextLines().get(j);
						textLine.setBorderAndShadingElements(helper.getLineBordersAndShadingElements(textLine, paragraph.getProps().getBorderProperites(), 
								processedParagraph.getTextLines().size(), 0, hasBorder, equalShading, spaceBetweenParagraphs,-1));
					}
					
					processedBlockContents.add(processedParagraph);
					
					ArrayList<GraphicObject> floatingObjects = processedParagraph
							.getFloatingElements();

					storyWrapRectangles.addAll(processedParagraph
							.getPargraphWrapRectangels());
					storyWrapRectanglesForTable.addAll(processedParagraph
							.getPargraphWrapRectangelsForTable());

					// For example, lines of height 12 and 14 starting at yLine 160 move it to 186,
					// and floatingYLine rises to at least 186.
					for (int j = 0; j < processedParagraph.getTextLines()
							.size(); j++) {
						TextLine textLine = processedParagraph.getTextLines()
								.get(j);
						float lineHeight = textLine.getLineHeight();
						lastLineHeight = lineHeight;
						yLine += lineHeight;
						if (floatingYLine < yLine)
							floatingYLine = yLine;
					}
					// Only floating objects with LAYER_TYPE_WITH_TEXT extend floatingYLine, and
					// only down to their rectangle's maxY; other layer types do not change any
					// height.
					for (int j = 0; j < floatingObjects.size(); j++) {
						if (floatingObjects.get(j).getProps().getLayerType() == GraphicObjectProperties.LAYER_TYPE_WITH_TEXT) {
							float objectHeight = (float) floatingObjects.get(j)
									.getObjectRect().getMaxY();
							if (objectHeight > floatingYLine)
								floatingYLine = objectHeight;
						}
					}

					processedStory
							.setStoryWrapRectangels(storyWrapRectangles);
					processedStory
							.setStoryWrapRectangelsForTable(storyWrapRectanglesForTable);
					previousParagraphProps = paragraph.getProps();
				} else if (content.getType() == BlockContent.TYPE_TABLE) {
					// Before a table, the previous paragraph's spacing after is added directly.
					// The predecessor is then cleared, so the paragraph after the table computes
					// its leading with no previous paragraph.
					if (previousParagraphProps != null) {
						yLine += previousParagraphProps.getSpacingAfter();
					}
					previousParagraphProps = null;
					Table table = (Table) content.getContent();
					// A table inside a story laid out in cell mode is marked as nested.
					if (mode == ParagraphProcessor.MODE_CELL) {
						table.getProps().setNested(true);

					}
					// The table rectangle starts at availableRect.y, not at yLine; the current
					// yLine goes to TableProcessor separately. Its height runs to the bottom of
					// the drawing surface's inner rectangle.
					Rectangle2D.Float rect = new Rectangle2D.Float();
					rect.x = availableRect.x;
					rect.y = availableRect.y;
					rect.width = availableRect.width;
					rect.height = (drawingSurface.getInnerRect().y + drawingSurface
							.getInnerRect().height)
							- rect.y;
					DrawingSurface tableDrawingSurface = new DrawingSurface(drawingSurface.getOuterRect(), rect);
					TableProcessor tp = new TableProcessor(table, 
							yLine, tableDrawingSurface, this.maxInlineHeight, renderingContext);
					
					ProcessedTable processedTable = tp.process();
					processedTable.setType(2);
					processedBlockContents.add(processedTable);
					// A non-floating table advances yLine by its height. A floating table leaves
					// yLine alone; instead its rectangle, grown by the four distance-from-text
					// values, becomes a wrap rectangle and can lower floatingYLine.
					if (!processedTable.isFloating())
						yLine += processedTable.getTableRectangle().height;
					else {
						TableProperties tableProperties = table
								.getProps();
						Rectangle2D.Float tableRectnagle = new Rectangle2D.Float();
						tableRectnagle = processedTable.getTableRectangle();
						tableRectnagle.x -= tableProperties
								.getDistanceFromLeft();
						tableRectnagle.y -= tableProperties
								.getDistanceFromTop();
						// For example, x 50 and width 200 with left and right distances of 9
						// become x 41 and width 218.
						tableRectnagle.width = tableRectnagle.width
								+ tableProperties.getDistanceFromLeft()
								+ tableProperties.getDistanceFromRight();
						tableRectnagle.height = tableRectnagle.height
								+ tableProperties.getDistanceFromTop()
								+ tableProperties.getDistanceFromBottom();

						storyWrapRectangles.add(tableRectnagle);
						storyWrapRectanglesForTable.add(tableRectnagle);
						if (floatingYLine < tableRectnagle.getMaxY())
							floatingYLine = (float) tableRectnagle.getMaxY();

					}
				}

			} catch (InvalidFontException ex) {
				throw ex;
			} catch (EngineAbortException ex) {
				throw ex;
			} catch (Exception ex) {
				renderingContext.getLogger().log(2, ex);
			}

		}
		processedStory.setProcessedBlockContents(processedBlockContents);
	}

	/**
	 * Returns the last content's spacing after only when that content is a paragraph with
	 * properties; -1 counts as unset and gives 0, and a trailing table also gives 0.
	 */
	private float getSpaceAfter() {
		float retVal = 0f;
		int contentsNum = story.getContent().size();

		if (contentsNum == 0) {
			return 0f;
		}

		BlockContent lastRowContent = story.getContent().get(contentsNum - 1);
		if (lastRowContent.getType() == BlockContent.TYPE_PARAGRAPH) {
			Paragraph paragraph = (Paragraph) lastRowContent.getContent();
			ParagraphProperties lastParagraphProperties = paragraph.getProps();
			if (lastParagraphProperties == null) {
				return 0f;
			} else {
				float spaceAfter = lastParagraphProperties.getSpacingAfter();
				if (spaceAfter != -1f) {
					retVal = spaceAfter;
				}
			}
		}

		return retVal;
	}

	/**
	 * For example, availableRect.y 100, floatingYLine 400 and spacing after 10 give a height of
	 * 310.
	 */
	private void setStoryHeightWithFloating() {
		float storyHeight = floatingYLine - availableRect.y;
		storyHeight += getSpaceAfter();
		
		processedStory.setHeightWithFloating(storyHeight);
	}

	private void setStoryHeight() {
		// Same as the floating height, but measured from yLine, so floating tables and objects
		// below the text do not count.
		float storyHeight = yLine - availableRect.y;
		storyHeight += getSpaceAfter();

		processedStory.setHeight(storyHeight);
	}
}
