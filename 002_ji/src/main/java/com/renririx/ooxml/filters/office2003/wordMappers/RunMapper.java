package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.common.SpecialCharacters;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.ooxml.wml.WmlStory;
import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.util.ArrayList;

public class RunMapper {

  public static int fillParagraphRuns(WordDocument document, ArrayList listOfEndFCPs, int cpRunIndex, int cpRunRemandeIndex, WmlParagraph paragraph, WmlRunProperties paragraphProperties, WmlStory WordProcessingStory, boolean includeDeletedRuns) {
    int fStart = document.PieceTable.getFFromC(cpRunIndex);
    int fLength = document.PieceTable.getFFromC(cpRunRemandeIndex);
    boolean skipnext=false;
    boolean hyperlinkactived=false;
    ArrayList characterProperies =  document.GetCharacterPropertyExceptions(fStart, fLength);
    for (int i = 0; i < characterProperies.size(); i++) {      
      
      int beginLocation = (Integer) listOfEndFCPs.get(i);
      int endLocation = (Integer) listOfEndFCPs.get(i + 1);

      if (i == 0 && beginLocation < fStart) {
        beginLocation = fStart;
      }
      if (i == characterProperies.size() - 1 && endLocation > fLength) {
        endLocation = fLength;
      }
      ArrayList chars = document.PieceTable.GetChars(beginLocation, endLocation, document.WordDocumentStream);
      ArrayList runs = new ArrayList();
      int newRunIndex = cpRunIndex + chars.size();
      while (cpRunIndex < newRunIndex) {
        runs.clear();
        cpRunIndex = createRuns(document, runs, paragraphProperties, cpRunIndex, chars, (CharacterPropertyExceptions) characterProperies.get(i), WordProcessingStory, includeDeletedRuns);
        if(paragraph.isNextRunIsFormText() && runs.size()==0)
        {
            if(IsSpecialRun((CharacterPropertyExceptions) characterProperies.get(i)))
            {
                WmlRun run = null;
                run=new WmlRun();
                RunProperties RPTemp=RunPropertiesMapper.map(document,(CharacterPropertyExceptions) characterProperies.get(i));
                RPTemp.copyProperties(paragraphProperties,false);
                
                run.setProps(RPTemp);
                String content="";
                int specialCharacter =0x2002;
                for( int k=0; k< chars.size(); k++)
                    {
                        content=content + (char) specialCharacter;
                    }
                run.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, content));
                runs.add(run);
            }
        }
        if (runs.size() > 0 && ((WmlRun) runs.get(0)).getContent().size() > 0 && ((WmlRun) runs.get(0)).getContent().get(0).getType() == RunContent.TYPE_FIELD_CODE 
                && ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("Skip"))
        {
            paragraph.setTag("Ignore"); 
        }
        else
        {
          if (runs.size() > 0 && ((WmlRun) runs.get(0)).getContent().size() > 0 && ((WmlRun) runs.get(0)).getContent().get(0).getType() == RunContent.TYPE_FIELD_CODE 
                && (((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("PAGE") || 
                     ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("NUMPAGES") ||
                     ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("TITLE") ||
                     ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("SUBJECT") ||
                     ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("AUTHER") ||
                     ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("COMPANY") ||
                     ((WmlRun) runs.get(0)).getContent().get(0).getContent().equals("SECTIONPAGES")||
                         ((WmlRun) runs.get(0)).getContent().get(0).getContent().toString().toUpperCase().startsWith("DATE")
                ))
                
          {
              
              //Get Each Run and Add it to the paragraph
              for(int g=0;g<runs.size();g++){
                  paragraph.addRun((Run)runs.get(g));
              }
              skipnext=true;
          }
          else if (runs.size()==0&&document.parsingFirstField==19&&document.firstFieldContent.trim().equalsIgnoreCase("if")){
              IfMacroProcessor macro=new IfMacroProcessor(document,cpRunIndex,listOfEndFCPs,characterProperies,i,paragraphProperties);
              
              macro.process();
              
              i=macro.getChpxsIndex();
              
              
              cpRunIndex=macro.getCp();
              
              ArrayList list=macro.getResultRuns();
              if (0<list.size()){
                    paragraph.add2Runs(list);
              }
              paragraph.setTag("IfMacro");
              
              
          } 
          else if(skipnext)
          {
              skipnext=false;
          }
          
          else if (1 < document.fieldDepth && !paragraph.isNextRunIsHyperLink()&&!hyperlinkactived)
          {
                for (int j = 0; j < runs.size(); j++) {

                  WmlRun mapper = (WmlRun) runs.get(j);
                  // Links:
                  if (mapper.getContent().size() > 0 && mapper.getContent().get(0).getType() == RunContent.TYPE_FIELD_CODE && mapper.getContent().get(0).getContent().equals("HYPERLINK"))
                  {
                    paragraph.setNextRunIsHyperLink(true);
                    hyperlinkactived = true;
                  }
                  else if(mapper.getContent().size() > 0 && mapper.getContent().get(0).getType() == RunContent.TYPE_TEXT_STRING && mapper.getContent().get(0).getContent().equals(" MACROBUTTON HtmlResAnchor ")){
                      paragraph.setNextRunIsHyperLink(true);
                      hyperlinkactived = true;
                  }
                }
          }
          else
          {
                boolean nextIsFormTEXT = paragraph.isNextRunIsFormText();
                for (int j = 0; j < runs.size(); j++) {

                  WmlRun mapper = (WmlRun) runs.get(j);
                  // Links:
                  if (mapper.getContent().size() > 0 && mapper.getContent().get(0).getType() == RunContent.TYPE_FIELD_CODE && mapper.getContent().get(0).getContent().equals("HYPERLINK"))
                  {
                    paragraph.setNextRunIsHyperLink(true);
                  }
                  else if(mapper.getContent().size() > 0 && mapper.getContent().get(0).getType() == RunContent.TYPE_TEXT_STRING && mapper.getContent().get(0).getContent().equals(" MACROBUTTON HtmlResAnchor ")){
                      paragraph.setNextRunIsHyperLink(true);
                  }
                  // Form text fields:
                  else if (mapper.getContent().size() > 0 && mapper.getContent().get(0).getType() == RunContent.TYPE_FIELD_CODE && mapper.getContent().get(0).getContent().equals("FORMTEXT"))
                  {
                    paragraph.setNextRunIsFormText(true);
                  } 
                  else
                  {
                      paragraph.AddRun((WmlRun) runs.get(j));
                  }
                }
                if(nextIsFormTEXT && 0 < runs.size())
                {
                    paragraph.setNextRunIsFormText(false);
                }
          }
        } 
      }
    } 
        
    if (paragraph.isNextRunIsFormText())
    {
        WmlRun mapper = new WmlRun();
        mapper.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, "        "));
        paragraph.AddRun(mapper);
    }
        
    return cpRunRemandeIndex;
  }

  private static int createRuns(WordDocument document, ArrayList runs, WmlRunProperties paragraphProperties, int cpRunIndex, ArrayList chars, CharacterPropertyExceptions properties, WmlStory WordProcessingStory, boolean includeDeletedRuns) {
    RevisionData rev = new RevisionData(properties);

    if (rev.Type == RevisionData.REV_Deleted && !includeDeletedRuns)
      return cpRunIndex + chars.size();
    
    
    for (int charIndex = 0; charIndex < chars.size(); charIndex++) {
      char character = (Character) chars.get(charIndex);
      boolean isSpecialRun = IsSpecialRun(properties);
      if (character == '\u0013' && isSpecialRun)
      {
          // field start mark
          document.fieldStart = cpRunIndex + charIndex;
          document.parsingFirstField = 19;
          document.fieldStartLocation = cpRunIndex;
          document.firstFieldContent = "";
          // nesting depth of fields
          document.fieldDepth++;
      } 
      else if (character == '\u0014' && isSpecialRun)
      {
          // field separator mark
          document.parsingFirstField = 20;
          int endLocation = getNextPictureLocation(document.fieldStart, document);
          FieldMapper.processFieldData(runs, document.firstFieldContent, document, properties, cpRunIndex + charIndex, endLocation, WordProcessingStory, paragraphProperties);
      } 
      else if (character == '\u0015' && isSpecialRun)
      {
        // field end mark
        if (document.parsingFirstField == 19)
        {
            int endLocation = getNextPictureLocation(document.fieldStart, document);
            FieldMapper.processFieldData(runs, document.firstFieldContent, document, properties, cpRunIndex + charIndex, endLocation, WordProcessingStory, paragraphProperties);
        }
        document.parsingFirstField = 21;
        document.firstFieldContent = "";
        document.fieldDepth--;
      } 
      else if (isSpecialRun)
      {
        SpecialCharacterMapper.processSpecialCharacter(character, document, runs, cpRunIndex + charIndex, properties, paragraphProperties);
      } 
      else
      {
        WmlRun runMapper = null;
        if (document.parsingFirstField == 19)
        {
            for (int j = 0; j < chars.size(); j++) {
            document.firstFieldContent = document.firstFieldContent + "" + chars.get(j);
          }
        } 
        else
        {
                if (SpecialCharacters.getSpecialCharactersCount(chars).size() == 0)
                {
                  runMapper = TextRunMapper.constructTextRun(chars, paragraphProperties, properties, document);
                  if (runMapper != null)
                  {
                    if (includeDeletedRuns)
                    {
                      RunProperties temp = new RunProperties();
                      temp.copyProperties(runMapper.getProps(), true);

                      if (rev.Type == RevisionData.REV_Inserted)
                      {
                        temp.setColor(Color.red);
                        temp.setUnderline(1);
                      }
                      else if (rev.Type == RevisionData.REV_Deleted)
                      {
                        temp.setColor(Color.red);
                        temp.setStrike(1);
                      }
                      
                      runMapper.setProps(temp);
                    }
                    
                    boolean Skip = false;
                    // inside a field, skip quote-space text runs and text of ASK fields
                    if (0<document.fieldDepth && 0<runMapper.getContent().size() && runMapper.getContent().get(0).getType() == RunContent.TYPE_TEXT_STRING){
                        String s = (String)(runMapper.getContent().get(0)).getContent();
                        if (s.equalsIgnoreCase("\" ")) {
                            Skip = true;
                        }
                        if (document.firstFieldContent.startsWith(" ASK")) {
                            Skip = true;
                        }
                    }
                    if(Skip == false) {
                      runs.add(runMapper);
                    }
                  }
                }
                else
                {
                  ArrayList innerChars = SpecialCharacters.split(chars);
                  for (int runIndex = 0; runIndex < innerChars.size(); runIndex++) {
                    ArrayList charlist = (ArrayList) innerChars.get(runIndex);
                    if ((charlist.size() == 1) && (SpecialCharacters.isSpecialCharacter((Character) charlist.get(0))))
                    {
                      SpecialCharacterMapper.processSpecialCharacter(((Character) charlist.get(0)).charValue(), document, runs, cpRunIndex + runIndex, properties, paragraphProperties);
                    }
                    else 
                    {
                      runMapper = TextRunMapper.constructTextRun(charlist, paragraphProperties, properties, document);
                      if (runMapper != null) 
                      {
                        runs.add(runMapper);
                      }
                    }
                  } 
                }
        }
        charIndex += chars.size();
      }
    }
      cpRunIndex = cpRunIndex + chars.size();
      return cpRunIndex;
   }

  private static int getNextPictureLocation(int fieldStart, WordDocument document) {
    int i = fieldStart;
    while (i < document.getTextSize()) {
      // picture mark
      if (document.getTextAt(i) == '\u0001') {
        break;
      }
      i++;
    }
    return i;
  }

  protected static boolean IsSpecialRun(CharacterPropertyExceptions prop) {
    boolean isSpecialRun = false;
      for (int j = 0; j < prop.grpprl.size(); j++) {
        SinglePropertyModifier op = prop.grpprl.get(j);
        if (op.OpCode == 27139 || op.OpCode == 27154) {
          isSpecialRun = true;
          break;
        }
        if (op.OpCode == 27145) {
          isSpecialRun = true;
          break;
        }
        if (op.OpCode == 2133) {
          isSpecialRun = ByteUtils.ByteToBool(op.Arguments[0]);
          break;
        }
      }
    return isSpecialRun;
  }
}
