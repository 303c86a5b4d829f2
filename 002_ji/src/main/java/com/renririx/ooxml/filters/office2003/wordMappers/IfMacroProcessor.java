/*
 * Walks the character-property chunks that follow a field start and evaluates IF fields by reading
 * a fixed sequence of chunks. getNextRuns is the only reader: it advances chpxsIndex and cp,
 * rebuilds runs from the new chunk, and updates the field state held in WordDocument (fieldDepth,
 * parsingFirstField, firstFieldContent). parseIf relies on that shared state and on the position
 * of each chunk to pick out the condition texts, and computeResult copies the current runs into
 * resultRuns when the condition matches. After process returns, callers read getCp, getChpxsIndex
 * and getResultRuns to resume their own walk.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.common.SpecialCharacters;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

public class IfMacroProcessor {
	
	/**
	 * computeResult tests whether the truth text starts with one of these two prefixes.
	 */
	private static final String EXP_NULL = " = \"\"";
	private static final String EXP_NOT_NULL = " <> \"\"";

	WordDocument _doc;
	/**
	 * Character position of the next unread chunk; every getNextRuns call adds the chunk length,
	 * including chunks from deleted revisions.
	 */
	int cp;

	ArrayList chpxFcs;
	ArrayList chpxs;
	/**
	 * Index of the last chunk already consumed; getNextRuns increments before reading.
	 */
	int chpxsIndex ;
	
	WmlRunProperties inheritedRunProperties ;
	
	/**
	 * Collects matched runs across every IF met during process and is never cleared.
	 */
	ArrayList resultRuns = new ArrayList();
	
	/**
	 * Holds only the runs of the most recent chunk, because getNextRuns clears it first.
	 */
	ArrayList runs = new ArrayList() ;
	
	IfMacroProcessor(WordDocument doc, int cp , ArrayList chpxFcs , ArrayList chpxs, int chpxsIndex, WmlRunProperties inheritedRunProperties){
		this._doc = doc;
		this.cp = cp;
		
		this.chpxFcs = chpxFcs;
		this.chpxs = chpxs ;
		this.chpxsIndex = chpxsIndex ;
		
		this.inheritedRunProperties = inheritedRunProperties;
			
	}
	
	/**
	 * Each pass consumes at least one chunk, so the loop ends once the field closes or the chunks
	 * run out.
	 */
	public void process(){
		// walk the runs until the enclosing field is closed
		while(_doc.fieldDepth != 0 && chpxsIndex < chpxs.size()-1){
			// The instruction text "if" collected after a field-start marker starts an IF parse.
			if(_doc.parsingFirstField == 19 && _doc.firstFieldContent.trim().equalsIgnoreCase("if")){
				this.parseIf();
			}
			
			this.getNextRuns();
			
			// A chunk whose first run reads " if " also starts an IF parse.
			if(0 < runs.size() && 0 < ((Run)runs.get(0)).getContent().size() && ((String)(((Run)runs.get(0)).getContent().get(0)).getContent()).equalsIgnoreCase(" if ")){
				this.parseIf();
			}
		}
	}
	
	/**
	 * Works purely by chunk position: each getNextRuns overwrites runs, so only the first run of
	 * the chunk reached at each step is read, and running out of chunks or finding no content
	 * abandons the field with no result.
	 */
	private void parseIf(){
		String operator = null, truth = null, falsity = null;
		String expectedTruth =null;
		
		if(!this.getNextRuns()) return;
		if(!this.getNextRuns()) return;
		// After two chunks the instruction text gathered since the last field start gives the
		// operator.
		operator = _doc.firstFieldContent.trim();
		if(!this.getNextRuns()) return;
		if(!this.getNextRuns()) return;
		

		// Deeper nesting at this point means the condition holds a nested field, whose first text
		// becomes expectedTruth before two more chunks are skipped.
		if(1 < _doc.fieldDepth){
			// nested field inside the condition
			if(runs.size() == 0 || ((Run)runs.get(0)).getContent().size() == 0) return;
			expectedTruth = ((String)(((Run)runs.get(0)).getContent().get(0)).getContent());   
				
			if(!this.getNextRuns()) return;
			if(!this.getNextRuns()) return;
			
			if(runs.size() == 0 || ((Run)runs.get(0)).getContent().size() == 0) return;
		}
		
		if(runs.size() == 0 || ((Run)runs.get(0)).getContent().size() == 0) return;
		
		// The cast assumes the first content of the run is text.
		truth = ((String)(((Run)runs.get(0)).getContent().get(0)).getContent());
		
		if(!this.getNextRuns()) return;
		
		// At the outermost field level one more chunk is consumed.
		if(_doc.fieldDepth == 1){
			if(runs.size() == 0 || ((Run)runs.get(0)).getContent().size() == 0) return;
			String firstLevelText = ((String)(((Run)runs.get(0)).getContent().get(0)).getContent());
													
			if(!this.getNextRuns()) return;
		}
		
		if(!this.getNextRuns()) return;
		
		String fieldContents = _doc.firstFieldContent.trim();		
		
		if(!this.getNextRuns()) return;
		if(!this.getNextRuns()) return;
		
		if(runs.size() == 0 || ((Run)runs.get(0)).getContent().size() == 0) return;
		
		// Falsity is set only while still nested; otherwise it stays null and computeResult adds
		// nothing.
		if(1 < _doc.fieldDepth){
			falsity = ((String)(((Run)runs.get(0)).getContent().get(0)).getContent());
		}
		
		this.computeResult(operator, expectedTruth, truth, fieldContents ,falsity);
		
	}
	
	/**
	 * Adds the runs of the last chunk read; for example a truth of " <> \"\" x" with a non-null
	 * expectedTruth adds them, while any truth matching neither prefix adds nothing.
	 */
	private void computeResult(String operator, String expectedTruth, String truth, String fieldContents ,String falsity){
		
		if(falsity == null) return;
		
		if(truth.startsWith(EXP_NOT_NULL) ){
			if(expectedTruth != null){
				resultRuns.addAll(runs);
			}
		}else if(truth.startsWith(EXP_NULL)){
			if(expectedTruth == null){
				resultRuns.addAll(runs);
			}
		}
	}
		
	/**
	 * Reads the chunk at the next index and returns false without reading when no end offset
	 * exists for it.
	 */
	private boolean getNextRuns(){

		
		runs.clear();
		chpxsIndex++;
		
		// chpxFcs holds one more offset than there are chunks; with 5 offsets only indices 0 to 3
		// can be read.
		if(this.chpxFcs.size()-2 < chpxsIndex){
			return false;
		}
		// fc range of the current chpx
		int startFc = (Integer)this.chpxFcs.get(chpxsIndex);
		int endFc = (Integer)this.chpxFcs.get(chpxsIndex + 1);
		
		ArrayList chars = this._doc.PieceTable.GetChars(startFc, endFc, this._doc.WordDocumentStream);
		
		// Character property execption
		CharacterPropertyExceptions chpx = (CharacterPropertyExceptions)this.chpxs.get(chpxsIndex);

		// deleted revisions are skipped
		RevisionData rd = new RevisionData(chpx);
		
		// Deleted text still moves cp forward but yields no runs.
		if(rd.Type == 2)
		{
			this.cp += chars.size();
			return true;
		}

		for(int ch2 = 0; ch2 < chars.size(); ch2++){
			
			char backslash = (Character)chars.get(ch2);
			boolean isSpecial = this.IsSpecialRun(chpx);
			
			// parsingFirstField stores the code of the last marker seen (19, 20 or 21).
			if(backslash == '\u0013' && isSpecial){
			
				this._doc.fieldStart = cp + ch2;
				
				this._doc.parsingFirstField = 19;	
				
				this._doc.fieldStartLocation = cp;
				this._doc.firstFieldContent = "";
				// beginning a field
				this._doc.fieldDepth++;
				
			}else if(backslash == '\u0014' && isSpecial){	
				// Instruction text is collected only while the state is 19, so the separator ends
				// collection.
				this._doc.parsingFirstField = 20;
				
			}else if(backslash == '\u0015' && isSpecial){
				
				this._doc.parsingFirstField = 21;
				
				// end field
				this._doc.firstFieldContent = "";
				
				this._doc.fieldDepth--;
	
			}else if(isSpecial){
				// Other special characters are mapped elsewhere and appended to runs.
				SpecialCharacterMapper.processSpecialCharacter(backslash, this._doc, this.runs, cp + ch2, chpx, this.inheritedRunProperties);
			}else {
			
			// collect the field instruction text
			if(this._doc.parsingFirstField == 19){

				// The whole chunk is appended at once, and ch2 is then moved past the end so the
				// outer loop stops.
				for(int i=0;i< chars.size() ;i++){
					 
					this._doc.firstFieldContent = this._doc.firstFieldContent + "" + ((Character)chars.get(i)).charValue() ;
					
				}
				ch2 = ch2 + chars.size();
			}else if(SpecialCharacters.getSpecialCharactersCount(chars).size() == 0){
									
				// Only chunks without special characters become a text run, built from the whole
				// chunk.
				WmlRun textRun = TextRunMapper.constructTextRun(chars, this.inheritedRunProperties, chpx, this._doc);
				
				
				if(textRun != null){
					
					
					boolean fieldLabel = false;
					
					// Inside a field, a run whose text is exactly a quote followed by a space is
					// dropped.
					if(0 < this._doc.fieldDepth){
						
						if(0 < textRun.getContent().size()){
							
							// a lone quote run inside a field is not taken over
							if(textRun.getContent().get(0).getType() == RunContent.TYPE_TEXT_STRING){
								String content = (String)(textRun.getContent().get(0)).getContent();
								
								content.trim();
	
								if(content.equalsIgnoreCase("\" ")){
									fieldLabel = true;
								}
							}
						}
					}
					if(!fieldLabel ){
							this.runs.add(textRun);
		
						}
					}
					ch2 = ch2 + chars.size();
					
				}
			
		}
	
		}
		this.cp += chars.size();
		return true;
	
	}
	
	/**
	 * The first modifier in grpprl with one of the four checked opcodes decides; three of them
	 * force true and 0x0855 takes its first argument byte as a flag, while no match gives false.
	 */
	private boolean IsSpecialRun(CharacterPropertyExceptions chpx){
		boolean specialRun = false;
		for(int i=0; i < chpx.grpprl.size(); i++){
			SinglePropertyModifier sprm = chpx.grpprl.get(i);
			
			int opCode = sprm.OpCode;

			if(opCode == 27139 || opCode == 27154){
				specialRun =  true;
				break;
				
			}else if(opCode == 27145){ 
				specialRun =  true;
				break;
				
			}else if(opCode == 0x0855){ 
				// the flag argument decides whether the run is special
				specialRun = ByteUtils.ByteToBool(sprm.Arguments[0]);
				break;
			}			
		}
		
		return specialRun ;
		
		
	}

	/**
	 * @return the cp
	 */
	public int getCp() {
		return cp;
	}

	/**
	 * @return the chpxsIndex
	 */
	public int getChpxsIndex() {
		return chpxsIndex;
	}
	
	/**
	 * Returns the live list that process filled.
	 */
	public ArrayList getResultRuns(){
		return this.resultRuns;
	}
}
