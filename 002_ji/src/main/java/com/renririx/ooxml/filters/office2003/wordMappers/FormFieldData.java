/*
 * Parses a form field's binary data block into the values the field mapper needs: the field type,
 * the checkbox state and size, and the chosen drop-down text. The block is read sequentially with
 * the cursor ck. Each length-prefixed string advances ck by twice its length plus four. Data whose
 * first four bytes are not 0xFFFFFFFF is not parsed, so every public field keeps its default.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.util.ByteUtils;
import com.renririx.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FormFieldData {

	private int version;
	private int iType;
	private int iRes;
	
	private boolean fOwnHelp;
	private boolean fOwnStat;
	private boolean fProt;
	private int iSize;
	
	private int iTypeTxt;
	
	private boolean fRecalc;
	private boolean fHasListBox;
	
	private int cch;
	private int hps;
	
	private String xstzName;
	private String xstzTextDef;
	private int wDef;
	private String xstzTextFormat;
	private String xstzHelpText;
	private String xstzStatText;
	private String xstzEntryMcr;
	private String xstzExitMcr;
	
	private ArrayList hsttbDropList = new ArrayList();
	
	public static int FIELD_TYPE_TEXT =0;
	public static int FIELD_TYPE_CHECKBOX=1;
	public static int FIELD_TYPE_COMBO=2;
	
	public int type=FIELD_TYPE_TEXT;
	public String textVal="";
	public boolean checkBoxVal;
	/**
	 * A size from the data is set only when the size flag is 1.
	 */
	public int checkBoxSize=-1; //-1: auto else specification as defined in the ffdata
	
	/**
	 * field types: 0:text,1: checkbox,2: combo.
	 */
	public FormFieldData(byte[] binData) {
		
		int ck = 0;

		version = (int) ByteUtils.ToUInt32(binData, ck);

		if (version == 0xFFFFFFFF) {
			ck += 4;
			
			char BitFields = ByteUtils.ToUInt16(binData, ck);
			
			// Bits under mask 3 pick the type; iType 3 falls to the default case and keeps the
			// text type.
			iType = ByteUtils.BitmaskToInt(BitFields, 3);
			
			switch (iType) {
				case 0: type=FIELD_TYPE_TEXT;
					break;
				case 1: type = FIELD_TYPE_CHECKBOX;
					break;
				case 2: type = FIELD_TYPE_COMBO;
					break;
				default:
			}
			
			
			
			//char -> UInt16 => BitmaskToInt(number, bitmask)
			iRes = ByteUtils.BitmaskToInt(BitFields, 0x007C);
			fOwnHelp = ByteUtils.BitmaskToBool(BitFields, 0x0080);
			fOwnStat = ByteUtils.BitmaskToBool(BitFields, 0x0100);
			
			fProt = ByteUtils.BitmaskToBool(BitFields, 0x0200);
			iSize = ByteUtils.BitmaskToInt(BitFields, 0x0400);
			
			iTypeTxt = ByteUtils.BitmaskToInt(BitFields, 0x3800);
			
			fRecalc = ByteUtils.BitmaskToBool(BitFields, 0x4000);
			fHasListBox = ByteUtils.BitmaskToBool(BitFields, 0x8000);
			
			ck += 2;
			
			cch = ByteUtils.ToUInt16(binData, ck);
			ck += 2;
			
			hps = ByteUtils.ToUInt16(binData, ck);
			ck += 2;

			xstzName = StringUtils.ReadXstz(binData, ck);
			
			ck+= xstzName.length()*2+2+2; //Null + nLen
			
			// Only text fields store a default text, and only checkbox and combo fields store the
			// wDef word, so exactly one of the two is read.
			if (iType == 0) {
				xstzTextDef = StringUtils.ReadXstz(binData, ck);
				ck+= xstzTextDef.length()*2+2+2; //Null + nLen
			} 
			
			if (iType == 1 || iType == 2) {
				wDef =  ByteUtils.ToUInt16(binData, ck);
				ck += 2;
			}
			
			if (type == FIELD_TYPE_CHECKBOX) {
				// When iRes equals 0x0019, the default word decides, so iRes 0x19 with wDef 1
				// gives a checked box.
				if (iRes != 0x0019) { //not auto
					if (0<iRes) {
						checkBoxVal=true;
					} else {
						checkBoxVal=false;
					}
				} else {
					if (wDef==1) {
						checkBoxVal=true;
					} else {
						checkBoxVal=false;
					}
				}
				
				//read size
				if (iSize == 1) {
					// hps is halved, so 24 gives a size of 12; values outside 2 to 3168 fall back
					// to 10.
					if (hps>=2 && hps<=3168) { //min/max accourding to spec
						checkBoxSize = hps / 2; //displayres in point
					} else {
						checkBoxSize = 10; //default value
					}
				}
				
				// Checkbox data ends here; the format, help, status and macro strings are read
				// only for text and combo fields.
				return;
			}
			
						
			xstzTextFormat = StringUtils.ReadXstz(binData, ck);
			ck += xstzTextFormat.length() * 2+2+2; //2+2: null + nLen
			
			
			xstzHelpText = StringUtils.ReadXstz(binData, ck);
			ck += xstzHelpText.length() * 2+2+2;
			
			
			//if text or combo
			
			xstzStatText = StringUtils.ReadXstz(binData, ck);
			
			ck += xstzStatText.length() * 2+2+2;
			
			
			
			xstzEntryMcr = StringUtils.ReadXstz(binData, ck);
			ck += xstzEntryMcr.length() * 2+2+2;
			
			
			
			xstzExitMcr = StringUtils.ReadXstz(binData, ck);
			ck += xstzExitMcr.length() * 2+2+2;
			
			
			
			if (type == FIELD_TYPE_COMBO) {
				// sttb data starts
				
				char fExtend = ByteUtils.ToUInt16(binData, ck);
				ck += 2;
				
				boolean bUnicode = false;
				if (fExtend == 0xFFFF) {
					bUnicode = true;
				} else {
					bUnicode = false;
				}
						
				
				char cData = ByteUtils.ToUInt16(binData, ck);
				ck += 2;
				
				char cbExtra = ByteUtils.ToUInt16(binData, ck);
				ck += 2;
				
			
				//		sttb.rgstd
				for (int i = 0; i < cData; i++) {
					
					String decodingEncoding = "ASCII";
					// only unicode entries are read
					if (bUnicode == true) {
						
						// Each entry is a character count followed by that many little-endian
						// UTF-16 characters; the loop stops early when the count or the text would
						// run past the end of the data.
						decodingEncoding = "UnicodeLittle";
					
						if (ck + 2 > binData.length) {
							break;
						}
						char cchData = ByteUtils.ToUInt16(binData, ck);
						ck += 2;
						if (ck + cchData * 2 > binData.length) {
							break;
						}
						
					    String curStr = new String();					
						try {
							curStr = new String(binData, ck, cchData * 2, decodingEncoding);
							ck += cchData * 2;
							hsttbDropList.add(new String(curStr));
						} catch (UnsupportedEncodingException e) {
							
						}
					} 
					
				}
				
				// The selected entry is at index iRes, or at wDef when iRes is 0x0019; with three
				// entries and iRes 1 the second entry is used, and an out-of-range index leaves
				// textVal empty.
				if (iRes != 0x0019) { //not auto
					if (0<=iRes && iRes<hsttbDropList.size()) { //index out of bounds
						textVal = (String)hsttbDropList.get(iRes);
					}
				} else {
					if (0<=wDef && wDef<hsttbDropList.size()) { //index out of bounds
						textVal = (String)hsttbDropList.get(wDef);
					}
				}
				
			}
			
		}
	}
	
	
	
}
