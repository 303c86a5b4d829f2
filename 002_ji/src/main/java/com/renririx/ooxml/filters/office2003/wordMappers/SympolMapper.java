/*
 * Builds a one-character text run for a symbol, either from a symbol character-property modifier
 * or from a font name and code given directly. getSymbol pulls the font index and code out of the
 * modifier and hands them to createSymbolRun, which sets that font on all four font slots.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.FontFamilyName;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.util.ByteUtils;

public class SympolMapper
{
    public static WmlRun getSymbol(CharacterPropertyExceptions cpe, WordDocument wd)
    {
        String fontName = null;
        String characterCode = null;
        // Only the first modifier with opcode 0x6A09 is used. At least one must be present, or
        // characterCode stays null and Integer.parseInt throws.
        for (int i = 0; i < cpe.grpprl.size(); i++)
        {
            SinglePropertyModifier spm = cpe.grpprl.get(i);
            if (spm.OpCode != 0x6A09)
            {
                continue;
            }
            short ifont = ByteUtils.ToInt16(spm.Arguments, 0);
            fontName = wd.FontTable.Data.get(ifont).xszFtn;
            try
            {
                // Bytes 3 and 2 are put in high-then-low order, so 0x41 at index 2 and 0xF0 at
                // index 3 give "F041", parsed as char 0xF041.
                characterCode = ByteUtils.getHexString16b(new byte[] { spm.Arguments[3], spm.Arguments[2] });
            }
            catch (Exception e)
            {

            }
            break;
        }
        return SympolMapper.createSymbolRun(fontName, (char)Integer.parseInt(characterCode, 16),-1);
    }

    public static WmlRun createSymbolRun(String fontName, char characterCode,int fontSize)
    {
        WmlRun retV = new WmlRun();
        WmlRunProperties properties = new WmlRunProperties();
        retV.setProps(properties);
        RunContent rc = new RunContent(RunContent.TYPE_TEXT_STRING, String.valueOf(characterCode));
        retV.getContent().add(rc);
        properties.setAsciiFontName(fontName);
        properties.setComplexScriptFontName(fontName);
        properties.setEastAsianFontName(fontName);
        properties.setHighAnsiFontName(fontName);
        
        // -1 means no size; getSymbol always passes it, so its runs carry no font size.
        if(fontSize != -1)
        {
            properties.setFontSize(fontSize);
            properties.setCsFontSize(fontSize);
        }
        return retV;

    }
}
