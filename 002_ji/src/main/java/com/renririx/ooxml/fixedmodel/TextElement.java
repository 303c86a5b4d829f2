package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.RenderingContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Iterator;

public class TextElement extends Element{

    protected int beginCharIndex = -1;
    protected int endCharIndex = -1;

    private AttributedString attributedString;
    private ParagraphText paragraphText;

    protected boolean justified = false;
    protected double unjustifiedWidth = -1.0; 
    protected float ascent;

    protected boolean clipped = false;
    protected float clipAboveBase = 0;
    protected float clipBelowBase = 0;
    protected float clipHeight = 0;

    protected boolean bidi = false;

    // store words, so we don't have to call bidi every time
    
    protected ArrayList<Word> words;

    protected ArrayList<String> footnotes = new ArrayList<String>();
    
    public TextElement(float x, float y, AttributedString attributedString, int beginCharIndex, int lastAbsoluteCharIndex, boolean bidi){
        this.attributedString = attributedString;
        this.beginCharIndex = beginCharIndex;
        // The stored end is exclusive, one past the last character, so every iterator over
        // [beginCharIndex, endCharIndex) covers the whole element.
        this.endCharIndex = lastAbsoluteCharIndex + 1;
        this.bidi = bidi; // right to left markup
        justified = false;
        unjustifiedWidth = -1.0;
        setTextRectangle(x,y); // x is left //get attributedString into a TextLayout
        if (words != null) 
            words.clear();
    }

    private void setTextRectangle(float x, float y) {	// x is  left, 
        AttributedCharacterIterator ci = attributedString.getIterator(null, beginCharIndex, endCharIndex);
        TextLayout layout = new TextLayout(ci,new FontRenderContext(null,true,true));
        // Height includes leading, so stacked elements keep the font's line spacing.
        float height = layout.getAscent() + layout.getDescent() + layout.getLeading();
        float width = layout.getAdvance();
        ascent = layout.getAscent();
        rect = new Rectangle2D.Float();
        rect.x = x;
        // rect.y is the top of the line box; callers pass the baseline, so the ascent is
        // subtracted here and added back when drawing.
        rect.y = y - ascent;
        rect.width = width;
        rect.height = height;
    }

    /** 
     * Returns the x coordinate of the specified character in this text element
     * AMAZINGLY slow
     */
    public float getCharIndexX(int indexInThis){
        // Indexes outside the element give 0 rather than a position; endCharIndex itself is
        // accepted.
        if ((indexInThis < beginCharIndex) || ( indexInThis > endCharIndex ))
            return 0;
        if ( indexInThis == beginCharIndex)
            return rect.x;

        // Each call lays out the prefix from the element start again, so the cost grows with the
        // distance from beginCharIndex.
        AttributedCharacterIterator ci = attributedString.getIterator(null, beginCharIndex,indexInThis);
        TextLayout layout = new TextLayout(ci,new FontRenderContext(null,true,true));
        return rect.x + layout.getAdvance();
    }

    /** Justify this text inside rect to the specified width
     * 
     */
    public void justify(float width) {
        justified = true; // must get words when rendering
        // The natural width is kept before rect.width is widened; the extra space is spread over
        // the inner spaces when rendering.
        unjustifiedWidth = rect.width;
        rect.width = width;
    }
    /** How much to show above and below base on render (not editing) */
    public void clipFromBase(float aboveBase, float belowBase){
        clipped = true;
        clipAboveBase = aboveBase;
        clipBelowBase = belowBase;
    }
    /** Clip bottom of glyphs on render */
    public void clipToHeight(float height){
        clipped = true;
        clipHeight = height;
        clipAboveBase = 0;
        clipBelowBase = 0;
    }

    @Override
    public void render(Graphics2D gc, RenderingContext rc, Page p) {
        // clipping is skipped in mode 2
        if ( clipped && (rc.getMode() != RenderingContext.MODE_PML)){
            Shape saveClip = gc.getClip();
            float y = 0;
            if (clipAboveBase != 0 || clipBelowBase != 0) {
                // With base-relative clipping, the top is measured up from the baseline (rect.y +
                // ascent) and the height is recomputed, overwriting any value set by clipToHeight.
                y = rect.y + ascent - clipAboveBase;
                clipHeight = clipAboveBase + clipBelowBase;
            }
            else
                y = rect.y;
            // The previous clip is restored after drawing so the narrowed clip does not affect
            // later elements.
            gc.setClip(new Rectangle2D.Float(rect.x,y,rect.width,clipHeight));
            doRender(gc, rc);
            gc.setClip(saveClip);
        }
        else
            doRender(gc, rc);

    }
    
    private void doRender(Graphics2D gc, RenderingContext rc){
        // Plain left-to-right, unjustified text is drawn in one call; only bidi or justified text
        // needs the per-word path.
        if ( !bidi && !justified ){ 
            gc.drawString(attributedString.getIterator(null,beginCharIndex,endCharIndex),rect.x,rect.y + ascent );
            return;
        }
        // Words are built once and cached; fillWords runs again only if words is reset to null.
        if ( words == null  ) {
            words = new ArrayList<Word>();
            fillWords();
        }	
        float xPos = rect.x;
        float spaceJustifyWidth = 0;
        if ( justified )
            spaceJustifyWidth = getSpaceJustifyWidth();
        for ( int i=0;i<words.size();i++){	
            Word word = words.get(i);
            gc.drawString(attributedString.getIterator(null,word.beginCharIndex,word.endCharIndex),xPos, 
            rect.y + ascent );
            // When justifying, each space advances by the computed justify width instead of its
            // own measured width.
            if (( word.space ) && (justified)) 
                xPos += spaceJustifyWidth;
            else
                xPos += word.width;
        }
    }
    /** Break text into words, figure out rtl runs.
     */
    void fillWords(){

        if ( words == null )
            words = new ArrayList<Word>();
        words.clear();

        AttributedCharacterIterator ci = attributedString.getIterator(null,beginCharIndex,endCharIndex);
        // Bidi reports run offsets relative to the iterator start, so beginCharIndex is added
        // below to get absolute indexes.
        Bidi bidi = new Bidi(ci);

        // default operation

        if ( bidi.isLeftToRight() ) {
            words.addAll(getLTRRunWords(beginCharIndex,endCharIndex));
            return;
        }

        // had some right to left text

        ArrayList< ArrayList<Word> > runWords = new ArrayList< ArrayList<Word> >(); // words of each run

        for (int runIndex = 0;runIndex<bidi.getRunCount();runIndex++){
            int runStart = bidi.getRunStart(runIndex);	// 0-based within the string
            int runEnd  = bidi.getRunLimit(runIndex);
            int absoluteRunStart = runStart+beginCharIndex;
            int absoluteRunEnd  = runEnd+beginCharIndex;
            Bidi runBidi = bidi.createLineBidi(runStart,runEnd); // subsection of bidi
            if ( runBidi.isLeftToRight() ) {
                runWords.add(getLTRRunWords(absoluteRunStart,absoluteRunEnd));
            }
            else if ( runBidi.isRightToLeft() ) {
                runWords.add(getRTLRunWords(absoluteRunStart,absoluteRunEnd));
                // Marking the run RTL changes the shared attributedString, so later drawString
                // calls over this range lay it out right to left.
                attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL,
                        absoluteRunStart,
                        absoluteRunEnd);
            }
            else if ( runBidi.isMixed() ) {
                // A mixed run is treated as the opposite of the base direction.
                if ( bidi.baseIsLeftToRight() ) {
                    runWords.add(getRTLRunWords(absoluteRunStart,absoluteRunEnd));
                    attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL,
                            absoluteRunStart,
                            absoluteRunEnd);

                }
                else {
                    runWords.add(getLTRRunWords(absoluteRunStart,absoluteRunEnd));
                }
            }
        }

        if ( bidi.baseIsLeftToRight() ) { // order appropriate for base line
            for (int i=0;i<runWords.size();i++)
                words.addAll(runWords.get(i));
        }
        else { // high to low
            // With an RTL base the runs are added last to first, so visual order goes from left to
            // right.
            for (int i=runWords.size()-1;i>=0;i--)
                words.addAll(runWords.get(i));
        }
    }
    /** Get words for Left to Right run */

    ArrayList<Word> getLTRRunWords(int runStart,int runEnd){
        AttributedCharacterIterator ci = attributedString.getIterator(null,runStart,runEnd);
        ArrayList<Word> runWords = new ArrayList<Word>();
        int wordStart = runStart;
        for (int charIndex=runStart;charIndex<runEnd;charIndex++){
            // Each space becomes its own one-character word flagged as a space; runs of non-space
            // characters become the words between them.
            if ( ci.current() == ' ') {
                if (wordStart < charIndex)
                    runWords.add(new Word(wordStart,charIndex,false));
                Word w = new Word(charIndex, charIndex+1,true);
                runWords.add(w);
                wordStart = charIndex + 1;
            }
            ci.next();
        }
        // Text after the last space, or a run with no spaces, becomes the final word.
        if ( wordStart < runEnd ) {
            runWords.add(new Word(wordStart,runEnd,false));
        }
        return runWords;
    }

    /** Get words for Right to Left run */

    ArrayList<Word> getRTLRunWords(int runStart,int runEnd){
        AttributedCharacterIterator ci = attributedString.getIterator(null,runStart,runEnd);
        ArrayList<Word> runWords = new ArrayList<Word>();
        int wordStart = runStart;
        // build forward
        for (int charIndex=runStart;charIndex<runEnd;charIndex++){
            if ( ci.current() == ' ') {
                if (wordStart < charIndex)
                    runWords.add(new Word(wordStart,charIndex,false));
                Word w = new Word(charIndex, charIndex+1,true);
                runWords.add(w);
                wordStart = charIndex + 1;
            }
            ci.next();
        }
        if ( wordStart < runEnd ) {
            runWords.add(new Word(wordStart,runEnd,false));
        }
        // now reverse
        ArrayList<Word> rtlWords = new ArrayList<Word>();
        // The words are reversed so a right-to-left run is drawn from its last word to its first,
        // left to right.
        for (int i=runWords.size() - 1;i>=0;i--)
            rtlWords.add(runWords.get(i));
        return rtlWords;
    }


    /** simple class to store info describing word */
    class Word {
        int beginCharIndex = -1;
        int endCharIndex = -1;
        boolean space;
        boolean singleRun = true;
        float width;

        public Word(int firstAbsoluteOffset, int lastAbsoluteOffset, boolean isSpace){
            beginCharIndex = firstAbsoluteOffset;
            endCharIndex = lastAbsoluteOffset;
            space = isSpace;
            AttributedCharacterIterator ci = attributedString.getIterator(null,beginCharIndex,endCharIndex);
            // singleRun records whether the word lies within one attribute run of the iterator.
            int runStart = ci.getRunStart();
            int runEnd = ci.getRunLimit();
            if ( (runStart <= firstAbsoluteOffset) && (lastAbsoluteOffset <= runEnd) )
                singleRun = true;
            else
                singleRun = false;
            TextLayout layout = new TextLayout(ci,new FontRenderContext(null,true,true));	
            // Each word's width is measured once, when the word is built, and reused by rendering
            // and justification.
            width = layout.getAdvance();
        }
    }


    /** width of each space when justifying the line */
 
    private float getSpaceJustifyWidth() {
        float totalWordWidth = 0;
        float totalSpaceJustifyWidth = 0;
        int totalNumSpaces = 0; // total number of spaces in line
        for (int index=0;index<words.size();index++) {
            Word word = words.get(index);
            if ( ! word.space )
                totalWordWidth += word.width;
            else  {
                totalNumSpaces++;
            }
        }

        // exclude trailing spaces
        for (int index=words.size()-1;index>=0;index--){
            Word word = words.get(index);
            if ( word.space )
                totalNumSpaces--;
            else break;
        }

        // for now avoid divide by zero
        if ( totalNumSpaces <= 0 )
            return 0;
        // Example: width 200, words totalling 170, 3 inner spaces gives 10 per space.
        totalSpaceJustifyWidth = (rect.width - totalWordWidth) / totalNumSpaces;
        return totalSpaceJustifyWidth;
    }

    /** set the ParagraphText element that this line of text is in 
     * 
     * @param paragraphText
     */
    public void setParagraphText(ParagraphText paragraphText) {
        this.paragraphText = paragraphText;        
    }
    
    /** get a reference to the paragraphtext element */
    public ParagraphText getParagraphText() {
        return this.paragraphText;        
    }
    
    /** return a rectangle describing the range specified, using the y of this element
     * @param begin  in this textelement only
     * @param last   absolute character index of last char in range
     * @param rtl    mirror the x position inside this element
     * Assumes range is within this character range and in one run
     */
    public Rectangle2D.Float getSubRectangle(int begin, int last, boolean rtl) {
        if (begin < this.beginCharIndex)
            begin = this.beginCharIndex;
        // last is an inclusive index; it is made exclusive here, or clamped to the element end.
        if (last >= this.endCharIndex)
            last = this.endCharIndex;
        else
            last += 1;
        Rectangle2D.Float floatRect = new Rectangle2D.Float();
        floatRect.x = getCharIndexX(begin);
        floatRect.width =  getCharIndexX(last) - floatRect.x;
        floatRect.y = rect.y;
        floatRect.height = rect.height;
        if (rtl) {
            // In RTL the offset from the left edge is mirrored to the same distance from the right
            // edge.
            floatRect.x = (float) (rect.getMaxX() - (floatRect.x - rect.x) - floatRect.width);
        }
        return floatRect;
    }
    
    /** does text element have footnote reference (in this text element) */
    public boolean hasFootnotes() {
        boolean footnotes = false;
        if (this.footnotes.size() > 0)
            footnotes = true;
        return footnotes;
    }
    
    public ArrayList<String> getFootnotes() {
        return this.footnotes;
    }
    
    public void setFootnotes(ArrayList<String> footnotes) {
        this.footnotes = footnotes;
    }

    /** Get beginCharacterIndex within paragraph */
    public int getBeginCharIndex() {
        return this.beginCharIndex;
    }

    /** Get endCharacterIndex within paragraph */
    public int getEndCharIndex() {
        return this.endCharIndex;
    }

    void shadeColor() {
        AttributedCharacterIterator ci = attributedString.getIterator(null,beginCharIndex,endCharIndex);
        // Only the first character of each attribute run is examined.
        while ( ci.getIndex() < endCharIndex ){
            if ((ci.getIndex() == ci.getBeginIndex()) || ( ci.getIndex() == ci.getRunStart())) {
                Iterator<AttributedCharacterIterator.Attribute> it = ci.getAttributes().keySet().iterator();
                while (it.hasNext()){
                    AttributedCharacterIterator.Attribute key = it.next();
                    if ( key instanceof TextAttribute){
                        if ( key.equals(TextAttribute.FOREGROUND) ){
                        }
                    }
                }
            }
            ci.next();
        }
    }
    
    /** Is this textElement just spaces */
    public boolean isEmptySpace() {
        boolean empty = true;
        AttributedCharacterIterator ci = attributedString.getIterator(null,beginCharIndex,endCharIndex);
        // An empty range counts as just spaces.
        for (int i = beginCharIndex; i < endCharIndex; i++) {
            if (ci.current() != ' ') {
                 empty = false;
                 break;
            }
            ci.next();
        }
        
        return empty;
    }

}
