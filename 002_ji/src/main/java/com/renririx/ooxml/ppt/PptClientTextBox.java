package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientData;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientTextbox;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.ppt.MouseClickTextInteractiveInfoAtom;
import com.renririx.ooxml.filters.office2003.ppt.OutlineTextRefAtom;
import com.renririx.ooxml.filters.office2003.ppt.ProgBinaryTag;
import com.renririx.ooxml.filters.office2003.ppt.ProgBinaryTagDataBlob;
import com.renririx.ooxml.filters.office2003.ppt.ProgTags;
import com.renririx.ooxml.filters.office2003.ppt.Slide;
import com.renririx.ooxml.filters.office2003.ppt.SlideListWithText;
import com.renririx.ooxml.filters.office2003.ppt.SlideNumberMCAtom;
import com.renririx.ooxml.filters.office2003.ppt.SlidePersistAtom;
import com.renririx.ooxml.filters.office2003.ppt.StyleTextProp9Atom;
import com.renririx.ooxml.filters.office2003.ppt.TextBytesAtom;
import com.renririx.ooxml.filters.office2003.ppt.TextCharsAtom;
import com.renririx.ooxml.filters.office2003.ppt.TextHeaderAtom;
import com.renririx.ooxml.filters.office2003.ppt.TextRulerAtom;
import com.renririx.ooxml.filters.office2003.ppt.TextRunStyleAtom;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.layoutengine.StoryRunSpllitter;
import com.renririx.util.StringUtils;

import java.util.ArrayList;

public class PptClientTextBox {

    private String text;

    private PptTextStyle mainStyle;

    private PptDirectTextStyle directStyle;

    private ArrayList autoNumProps;

    PptContext context;

    TextRulerAtom textRulerAtom = null;

    ClientTextbox _textBox;

    private void findTextRulerAtom(ClientTextbox clientTextbox) {
        if (clientTextbox.FirstChildWithType(TextRulerAtom.class) != null)
            textRulerAtom = (clientTextbox
                    .FirstChildWithType(TextRulerAtom.class));
    }

    private void applyRulerToParagraphs(ArrayList paragraphs) {
        int level;
        for (int i = 0; i < paragraphs.size(); i++) {
            Paragraph p = (Paragraph) paragraphs.get(i);
            level = p.getProps().getNumberingLevel();
            switch (level) {
            case 1:
                if (textRulerAtom.fIndent1) {
                    p.getProps().setIndentationLeft(
                            (textRulerAtom.indent1) * 72 / 576);
                }
                break;
            case 2:
                if (textRulerAtom.fIndent2) {
                    p.getProps().setIndentationLeft(
                            (textRulerAtom.indent2) * 72 / 576);
                }
                break;
            case 3:
                if (textRulerAtom.fIndent3) {
                    p.getProps().setIndentationLeft(
                            (textRulerAtom.indent3) * 72 / 576);
                }
                break;
            case 4:
                if (textRulerAtom.fIndent4) {
                    p.getProps().setIndentationLeft(
                            (textRulerAtom.indent4) * 72 / 576);
                }
                break;
            case 5:
                if (textRulerAtom.fIndent5) {
                    p.getProps().setIndentationLeft(
                            (textRulerAtom.indent5) * 72 / 576);
                }
                break;
            }
        }

    }

    public PptClientTextBox(ClientTextbox clientTextbox, PptContext context) {
        this.context = context;
        clientTextbox
                .AllChildrenWithType(MouseClickTextInteractiveInfoAtom.class);
        this._textBox = clientTextbox;
        Slide currentSlide = clientTextbox
                .FirstAncestorWithType(Slide.class);

        findTextRulerAtom(clientTextbox);

        OutlineTextRefAtom txAtom = clientTextbox
                .FirstChildWithType(OutlineTextRefAtom.class);
        if (txAtom != null) {
            SlideListWithText rsl = context.getPowerpointDocument().DocumentRecord.RegularSlideListWithText;
            SlidePersistAtom persistAtom = ((clientTextbox
                    .FirstAncestorWithType(Slide.class))).PersistAtom;
            ArrayList txtHeaders = (ArrayList) rsl.SlideToPlaceholderTextHeaders
                    .get(persistAtom);
            TextHeaderAtom txHdr = (TextHeaderAtom) txtHeaders
                    .get(txAtom.Index);
            if (txHdr == null)
                return;
            if (txHdr.TextAtom != null) {
                this.text = txHdr.TextAtom.Text;
            }
            if (null != this.text)
                this.text = this.text.replaceAll("\u000B", "\r");

            if (txHdr.TextStyleAtom != null)
                directStyle = new PptDirectTextStyle(
                        txHdr.TextStyleAtom, context);
            mainStyle = context.getMainTextStyles().getMainStyle(
                    txHdr.TextType);
            if (mainStyle == null)
                mainStyle = context.getDefaultTextStyle();

            if (clientTextbox.FirstChildWithType(SlideNumberMCAtom.class) != null) {
                this.text = StringUtils.replaceAll(this.text, "*", ""
                        + context.slideNumber);
            }

            processNumbering(clientTextbox, txHdr, context);
        } else {

            TextHeaderAtom th = clientTextbox
                    .FirstChildWithType(TextHeaderAtom.class);
            if (th == null)
                return;
            TextBytesAtom bytesAtom = clientTextbox
                    .FirstChildWithType(TextBytesAtom.class);
            if (bytesAtom != null) {
                if (bytesAtom.Text != null) {
                    this.text = bytesAtom.Text.replaceAll("\u000B", "\r");
                    th.TextAtom = bytesAtom;
                }
            }
            TextCharsAtom charsAtom = clientTextbox
                    .FirstChildWithType(TextCharsAtom.class);
            if (charsAtom != null) {
                if (charsAtom.Text != null) {
                    this.text = charsAtom.Text.replaceAll("\u000B", "\r");
                    th.TextAtom = charsAtom;
                }
            }

            // Check to see if this TextBox has custom text style formatting.
            TextRunStyleAtom txtAtom3 = clientTextbox
                    .FirstChildWithType(TextRunStyleAtom.class);
            if (txtAtom3 != null) {
                txtAtom3.setTextHeaderAtom(th);
                directStyle = new PptDirectTextStyle(
                        txtAtom3, context);
            }

            // Get the main text style for this TextBox.

            mainStyle = context.getMainTextStyles().getMainStyle(th.TextType);
            if (mainStyle == null)
                mainStyle = context.getDefaultTextStyle();

            // Replace slide placeholder in text with current slide number.
            if (clientTextbox.FirstChildWithType(SlideNumberMCAtom.class) != null) {
                this.text = StringUtils.replaceAll(this.text, "*", ""
                        + context.slideNumber);
            }

            processNumbering(clientTextbox, th, context);

        }

    }

    public ArrayList getParagraphs() {
        PptParagraphsBuilder pptParagraphsBuilder = new PptParagraphsBuilder(
                text, mainStyle, directStyle, autoNumProps, _textBox.AllChildrenWithType(MouseClickTextInteractiveInfoAtom.class), context);
        ArrayList paragraphs = pptParagraphsBuilder.getParagraphs();
        paragraphs = StoryRunSpllitter.SplitParagraphs(paragraphs);
        return paragraphs;
    }

    private void processNumbering(ClientTextbox clientTextbox,
            TextHeaderAtom th, PptContext context) {
        int slideId = context.getCurrentSlideId();
        int txType = th.TextType;

        PptAutoNumPropManager anpm = context.getAutoNumPropManager();
        if (anpm.hasAutoNumProps(slideId, txType)) {
            autoNumProps = anpm.getProps(slideId, txType);
            return;
        }
        ShapeContainer sc = (ShapeContainer) clientTextbox
                .getParentRecord();
        ClientData cd = sc
                .FirstChildWithType(ClientData.class);
        if (cd == null)
            return;
        ProgTags pptags = cd.FirstChildWithType(ProgTags.class);
        if (pptags == null)
            return;
        ProgBinaryTag pbt = pptags
                .FirstChildWithType(ProgBinaryTag.class);
        if (pbt == null)
            return;
        ProgBinaryTagDataBlob pbtdb = pbt
                .FirstChildWithType(ProgBinaryTagDataBlob.class);
        if (pbtdb == null)
            return;
        StyleTextProp9Atom tp9 = pbtdb.FirstChildWithType(StyleTextProp9Atom.class);
        if (tp9 == null)
            return;
        
        autoNumProps = anpm.getProps(tp9);


    }

}
