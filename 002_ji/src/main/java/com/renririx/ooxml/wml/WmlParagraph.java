/*
 * Turns a WordprocessingML paragraph element into a flow-model paragraph. It layers paragraph
 * properties from direct formatting, numbering definitions, styles, table settings and document
 * defaults, prepares the list numbering text, and then converts child elements into runs. Run
 * creation consults the context's complex-field state, so runs that fall inside a complex field
 * are built but not kept. The rendering context's track-changes mode decides how insertions and
 * deletions are shown. The second constructor and setProperties let a caller build a paragraph
 * incrementally instead, adding runs through AddRun, whose behaviour is steered by the two
 * next-run flags.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;

public class WmlParagraph extends Paragraph
{
  private WmlContext context=null;
  private String tag;
  private final WmlParagraphProperties wmlProps;
  
  /**
   * One-shot flag read by AddRun: the next added run is styled as a link and the flag is then
   * cleared.
   */
  boolean nextRunIsHyperLink=false;
  /**
   * Unlike the hyperlink flag, AddRun never clears this one, so every run added while it is set is
   * treated as form text.
   */
  boolean nextRunIsFormText=false;

  /**
   * Property sources are merged in a fixed order: direct pPr, its numbering definition, the
   * paragraph style and the style's numbering, table properties, the default paragraph style, then
   * document defaults.
   */
  public WmlParagraph(XmlElement paragraph, WmlContext context, WmlParagraphProperties tableProps, WmlRunProperties tableRunProps)
  {
    this.context = context;
    props = new WmlParagraphProperties();

    wmlProps = (WmlParagraphProperties)props;
    
    wmlProps.setId(paragraph.getId());

    WmlRunProperties pm_rProps = null;
    // Run properties inherited by the paragraph's runs start from a clone of the table run
    // properties and gain the style's character properties below.
    if (tableRunProps != null)
      pm_rProps = (WmlRunProperties) tableRunProps.clone();

    XmlElement pPr = paragraph.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
    WmlParagraphProperties wmlStyleProps = null;
    if (pPr != null)
    {
      wmlProps.parse(pPr,context);
      
      int numberingLevel = wmlProps.getNumberingLevel();
      String numberingId = wmlProps.getNumberingId();

      ListManager listManager = context.getListManager();
      ParagraphProperties numberingProps = null;

      if (numberingLevel != -1 && numberingId != null)
      {
            numberingProps = listManager.getParagraphProperties(numberingId, numberingLevel); 
            wmlProps.copyProperties(numberingProps,false);
      }
      
      String pStyleId=wmlProps.getStyle();
      if (pStyleId !=null)
      {
        StyleManager styleManager=context.getStyleManager();      
        ParagraphStyle pPrStyle= styleManager.getParagraphStyle(pStyleId);
        if (pPrStyle !=null)
        {
          wmlStyleProps= pPrStyle.getParagraphProperties();
          wmlProps.copyProperties(wmlStyleProps,false);
        
          // Style numbering is used only when the direct pPr gave neither level nor id; a style
          // that names a list without a level gets level 0, so id 5 with level -1 looks up level
          // 0.
          if (numberingLevel==-1 && numberingId==null)
          {

            numberingLevel = wmlStyleProps.getNumberingLevel();
            numberingId = wmlStyleProps.getNumberingId();
            
            if (numberingId != null)
            {
              if (numberingLevel == -1)
                numberingLevel = 0;
              numberingProps = listManager.getParagraphProperties(numberingId, numberingLevel); 
              wmlProps.copyProperties(numberingProps,false); 
            }
          }
          
          //override the style numbering list with "0" list in the actual pPr
          if (wmlStyleProps.getNumberingId()!=null && wmlProps.getNumberingId()!=null && wmlProps.getNumberingId().equals("0"))
          { 
          
            // A direct id of 0 is how a paragraph switches off the list it would otherwise get
            // from its style.
            wmlProps.setNumberingId(null);          
          }
          
          WmlRunProperties rPr=pPrStyle.getCharacterProperties();
          if (rPr!=null)
          {
            if (pm_rProps==null)
              pm_rProps=new WmlRunProperties();
            
            pm_rProps.copyProperties(rPr,true);           
          }
        }
      }    
    }
    
    
    if (tableProps !=null)
      wmlProps.copyProperties(tableProps,false);
    
    // The default paragraph style applies only when neither a resolved paragraph style nor table
    // properties contributed.
    if (wmlStyleProps==null && tableProps==null)
    {
      StyleManager styleManager = context.getStyleManager();
      ParagraphStyle defStyle= styleManager.getDefaultParagraphStyle();
      if (defStyle !=null)
      {
        WmlParagraphProperties defParaProps=defStyle.getParagraphProperties();
        wmlProps.copyProperties(defParaProps,false);
      }
    }

    StyleManager styleManager = context.getStyleManager();      
    if ( styleManager.getDocDefaultParagraphProperties()!=null)
      wmlProps.copyProperties(styleManager.getDocDefaultParagraphProperties(),false);
  
    
    int numberingLevel = wmlProps.getNumberingLevel();
    String numberingId = wmlProps.getNumberingId();
        
    // Any list id without a level is normalised to level 0 and written back, so later readers of
    // the properties see the same level.
    if (numberingId!=null && numberingLevel==-1)
    {
      numberingLevel=0;
      wmlProps.setNumberingLevel(numberingLevel);
    }
    
    if (numberingLevel != -1 && numberingId != null)
    {
      // set list numbering text props
      ListManager listManager = context.getListManager();
      // The numbering text's run properties are merged from the paragraph mark, then from the
      // inherited run properties or, without them, the default character style, then from document
      // defaults; underline is forced off last.
      listNumberingText = listManager.getListNumberingText(numberingId, numberingLevel, false);
     
      if (listNumberingText != null)
      {
        RunProperties listTextRprops = listNumberingText.getProps();
        if (wmlProps.getParagraphMarkRunProps() != null)
          listTextRprops.copyProperties(wmlProps.getParagraphMarkRunProps(), false);
        
        
        if (pm_rProps == null)
        {
          listTextRprops.copyProperties(styleManager.getDefaultCharacterStyle().getCharacterProperties(), false);
        }
        else
        {
          listTextRprops.copyProperties(pm_rProps,false);
        }
        
        if (styleManager.getDocDefaultRunProperties()!=null)
          listTextRprops.copyProperties(styleManager.getDocDefaultRunProperties(), false);
        
        //final property set on list text
        listTextRprops.setUnderline(0);

        // -1 means no hanging indent was resolved, so the list text keeps its own.
        if (wmlProps.getHanging() != -1)
          listNumberingText.setHanging(wmlProps.getHanging());
      }
    }

    // Child elements are visited one by one via getSibling, and each recognised kind becomes zero
    // or more runs appended in document order.
    XmlElement pElement = paragraph.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);    
    while (pElement!=null)
    {    
      // Read again for each element and checked after each run is built, so the state seen is the
      // one current at that point.
      ComplexFieldState fieldState=context.getComplexFieldState();
      
      if (pElement.getLocalName().equals("r"))
      {
        // The run is constructed even inside a complex field and only discarded afterwards.
        WmlRun run = new WmlRun(pElement, context, pm_rProps);
        
        if (!fieldState.insideComplexField())
        {
          // Once outside the field, a pending field result is attached to this run, and hyperlink
          // results are drawn blue and underlined.
          if (fieldState.isCodeAvailable())
          {
            run.addContent(fieldState.getRunContent()); 
            if (fieldState.isHyperLink())
            {
              run.getProps().setUnderline(1);
              run.getProps().setColor(Color.BLUE); 
            }
          }    
         
          runs.add(run);
        }   
      }
      else if (pElement.getLocalName().equals("fldSimple"))
      {
        SimpleField field = new SimpleField(pElement, context, pm_rProps);
        
        ArrayList<WmlRun> fieldRuns=null;
        // Supported codes become a single run holding the code itself, styled like the first
        // cached result run; unsupported ones fall back to the cached result runs.
        if (SimpleField.isFieldSupported(field.getCode()))
        {
          fieldRuns = new ArrayList<WmlRun>();
          WmlRun run=new WmlRun();
          
          // With no cached result the run keeps default properties.
          WmlRun oldRun= (field.getCurrentResult()!=null && field.getCurrentResult().size()>0) ? field.getCurrentResult().get(0) : null;
          if (oldRun!=null)
            ((WmlRunProperties) run.getProps()).copyProperties(oldRun.getProps(), true);
          
          
          run.addContent(new RunContent(RunContent.TYPE_FIELD_CODE,field.getCode()));
          fieldRuns.add(run);
        }
        else
        {
          fieldRuns = field.getCurrentResult();
        }
        
        // An unsupported code with no cached result adds nothing.
        if (fieldRuns!=null)
        {         
          if (!fieldState.insideComplexField())
          {
            for (int i = 0; i < fieldRuns.size(); i++)
              runs.add(fieldRuns.get(i));
          }
        }
      }
      else if (pElement.getLocalName().equals("hyperlink"))
      {
        // Hyperlink and smart tag children are kept only as their plain runs, found with
        // getChildren rather than the direct-children lookup used for tracked changes.
        XmlElement rElements[] = pElement.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        for (int i = 0; i < rElements.length; i++)
        {
          if (!fieldState.insideComplexField())
          {
            runs.add(new WmlRun(rElements[i], context, pm_rProps));
          }
        }      
      }
      else if (pElement.getLocalName().equals("smartTag"))
      {       
        //At minimum, a consumer shall display the contents of the smart tag run element
        XmlElement rElements[] = pElement.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        for (int i = 0; i < rElements.length; i++)
        {
          if (!fieldState.insideComplexField())
            runs.add(new WmlRun(rElements[i], context, pm_rProps));
        }
      }
      else if (pElement.getLocalName().equals("ins"))
      {
        //Tracked insertion: add the inserted runs
        XmlElement rElements[] = pElement.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        for (int i = 0; i < rElements.length; i++)
        {        
          WmlRun run=new WmlRun(rElements[i], context, pm_rProps);
          if (!fieldState.insideComplexField())
            runs.add(run);
          
          
          //If changes are drawn then show the inserted run red and underlined
          RenderingContext renderContext=context.getRenderingContext();
          // In final-with-markup mode inserted runs turn red and underlined; the styling is
          // applied even when the run was not added.
          int trackChanges=renderContext.getTrackChangesMode(); 
          
          //draw change 
          if (trackChanges==RenderingContext.TRACK_CHANGES__MODE_FINAL_SHOWINGMARKUP)
          {
            run.getProps().setColor(Color.red);
            run.getProps().setUnderline(1);
          }  
        }

      }
      else if (context.getRenderingContext().getTrackChangesMode()==RenderingContext.TRACK_CHANGES__MODE_FINAL_SHOWINGMARKUP && pElement.getLocalName().equals("del")) 
       {
         //Tracked deletion: show the deleted runs red and struck through
         XmlElement rElements[] = pElement.getDirectChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
         // Deleted runs are only produced in final-with-markup mode; in any other mode a del
         // element matches no branch and its text is dropped.
         for (int i = 0; i < rElements.length; i++)
         {
           WmlRun run=new WmlRun(rElements[i], context, pm_rProps);
           
           
           if (!fieldState.insideComplexField())
             runs.add(run);
           
           run.getProps().setColor(Color.red);
           run.getProps().setStrike(1);
         }
       }
      
      else if (pElement.getLocalName().equals("sdt"))
      {        
        // Runs come from the structured tag's content elements.
        StructuredTag sdt=new StructuredTag(pElement);
        XmlElement rElements[] = sdt.getContentElements();
        for (int i = 0; i < rElements.length; i++)
        {
          if (!fieldState.insideComplexField())
            runs.add(new WmlRun(rElements[i], context, pm_rProps));
        }
      }
      
           
      pElement=pElement.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
    }

    if (listNumberingText!=null)
    {
      // When runs exist, the numbering text also takes properties from the first run before
      // flipText is called; an empty paragraph skips this merge.
      if (runs.size()>0)
      {
        RunProperties ListRprops=listNumberingText.getProps();
        WmlRun frun=(WmlRun)runs.get(0);
        
        ListRprops.copyProperties(frun.getProps(), false);
      }
      
      listNumberingText.flipText();
    }

  }

  /**
   * Creates an empty paragraph for incremental building; properties come later through
   * setProperties and runs through AddRun.
   */
  public WmlParagraph(WmlContext context)
  {
    this.context = context;
    props = new WmlParagraphProperties();
    wmlProps=(WmlParagraphProperties)props;
  }

  /**
   * Copies the given properties with the true flag, then adds numbering-definition properties and
   * list text when both level and id are set; unlike the parsing constructor it applies no style,
   * table or document defaults and does not normalise a missing level.
   */
  public void setProperties(WmlParagraphProperties wmlProps, ListManager listManager)
  {
    this.wmlProps.copyProperties(wmlProps,true);
    this.wmlProps.setContext(context);
    
    int numberingLevel = this.wmlProps.getNumberingLevel();
    String numberingId = this.wmlProps.getNumberingId();

    if (numberingLevel != -1 && numberingId != null)
    {
      ParagraphProperties numberingProps = listManager.getParagraphProperties(numberingId, numberingLevel);       
      this.wmlProps.copyProperties(numberingProps,false);
    }
    
    if (numberingLevel != -1 && numberingId != null)
    {
      // set list numbering text props
      listNumberingText = listManager.getListNumberingText(numberingId, numberingLevel, true);
      if (listNumberingText != null)
      {
        RunProperties listTextRprops = listNumberingText.getProps();
        if (this.wmlProps.getParagraphMarkRunProps() != null)
          listTextRprops.copyProperties(this.wmlProps.getParagraphMarkRunProps(), true);

               
        if (this.wmlProps.getHanging() != -1)
          listNumberingText.setHanging(this.wmlProps.getHanging());
      }
    }
    
  }

  public WmlContext getContext()
  {
    return context;
  }

  public String getTag()
  {
    return tag;
  }

  public void setTag(String tag)
  {
    this.tag = tag;
  }

  public void AddRun(WmlRun run)
  {   
    // Hyperlink styling takes precedence over the form-text flag when both are set.
    if (nextRunIsHyperLink)
    {
      run.getProps().setUnderline(1);
      run.getProps().setColor(Color.BLUE);
      nextRunIsHyperLink=false;
      runs.add(run);
    }
    else if (nextRunIsFormText)
    {
      //Make the default background for text box   
      Color c= run.getProps().getShading();
      if (c !=null)
      {
        // The light greys 216 and 217 are replaced with 192; any other shading stays.
        if (c.equals(new Color(216, 216, 216)) || c.equals(new Color(217, 217, 217)))
          run.getProps().setShading(new Color(192, 192, 192));
      }
      
      //Make space as text box
      if (run.getContent().size()>0)
      {
        RunContent rc0=run.getContent().get(0);
        // A leading text piece is retyped to 12 in place, and a leading tab gets a one-space
        // form-text run inserted before it; a run whose first piece is neither is not added.
        if (rc0.getType()==RunContent.TYPE_TEXT_STRING)
        {         
          rc0.setType(12);
          runs.add(run);
        }
        else if (rc0.getType()==RunContent.TYPE_TAB)
        {
          WmlRun space=new WmlRun();          
          space.getProps().copyProperties(run.getProps(),true);
          RunContent rc=new RunContent(RunContent.TYPE_FIELD_FORM_TEXT," ");
          space.addContent(rc);
          
          runs.add(space);
          runs.add(run);
            
        }
      }
      else
      {
        //This means the run has no content, just make a dummy run
        //with a group custom text
        
        String text="";
        // An empty field is shown as five en spaces (U+2002) of form text.
        int ch=0x2002;
        for (int i=0; i< 5; i++)
          text+=(char)ch;//en space
        
        RunContent rc=new RunContent(RunContent.TYPE_FIELD_FORM_TEXT,text);
        run.addContent(rc);
        runs.add(run);
      }
      
    }
    else
      runs.add(run);
  }

  public int RunCount()
  {
    return runs.size();
  }

  public WmlRun GetRun(int i)
  {
    return (WmlRun)runs.get(i);
  }

  public void setNextRunIsHyperLink(boolean nextRunIsHyperLink)
  {
    this.nextRunIsHyperLink = nextRunIsHyperLink;
  }

  public boolean isNextRunIsHyperLink()
  {
    return nextRunIsHyperLink;
  }

  public void setNextRunIsFormText(boolean nextRunIsFormText)
  {
    this.nextRunIsFormText = nextRunIsFormText;
  }

  public boolean isNextRunIsFormText()
  {
    return nextRunIsFormText;
  }

}
