package com.renririx.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StringUtils {
	
	
	/**
	 * Matching restarts at the mismatching element, so a partial match is not re-tried
	 * from its second character. An empty pattern throws on pattern[0]. The list must hold
	 * Character elements.
	 */
	public static ArrayList searchCharacterArrayListForString(ArrayList inputCharacterArrayList, String whatToSearch){
		int molecule = 0;
		ArrayList  output = new ArrayList();
		char[] pattern = whatToSearch.toCharArray();
		
		for(int a =0 ; a < inputCharacterArrayList.size() ; a++ ){
				
				
			// A full match is recorded one step late, at the start of the next element, so the
			// start index is a - pattern.length. Matches do not overlap.
			if(molecule == pattern.length){

				output.add( new Integer(a-pattern.length) );
				molecule =0;
			}
				
			if(pattern[molecule] == ( (Character)inputCharacterArrayList.get(a) ).charValue()){
				molecule++;
			}
			
			else{
				molecule = ( pattern[0] == ( (Character)inputCharacterArrayList.get(a) ).charValue() ) ? 1 : 0;
			}
	
		}
		// A match ending at the last element is only complete after the loop.
		if(pattern.length > 0 && molecule == pattern.length){
			output.add( new Integer(inputCharacterArrayList.size()-pattern.length) );
		}
			
		
		return output;
	}
	
    public static String bytesToUTF16LE(byte[] bytes) {
        try {
            return new String(bytes, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    
    public static String bytesToUSASCII(byte[] bytes) {
        try {
            return new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String ParseString(byte[] buffer)
    {
        try
        {
            // trim() runs before the NUL cut, so padding NUL characters at the end are removed by
            // trim itself.
            String temp = new String(buffer, "UTF-8").trim();
            char[] tempChars = temp.toCharArray();
            for (int i = 0; i<tempChars.length; i++)
                if (tempChars[i] == '\0')
                    return temp.substring(0, i);
 
            return temp;
        }
        catch (UnsupportedEncodingException e1)
        {
            return null;
        }
    }    

    public static String ReadXstz(byte[] buffer, int offset)
    {
         // The 16-bit little-endian prefix is read as a character count, and twice that many bytes
         // are taken and decoded as UTF-16LE. A negative prefix throws.
         int length = ByteUtils.ToInt16(buffer, offset);
         byte[] dst = new byte[length * 2];
         System.arraycopy(buffer, offset + 2, dst, 0, dst.length);
         
        try {
			return new String(dst, "UTF-16LE");
		} catch (Exception e) {
			 return null;
		}

    }    

    public  static String removeLeadingSlash(String val){
    	if (val.length()>0 && val.toCharArray()[0]=='/'){
    		   val = val.substring(1);
    	}
    	return val;
    }
    /**
     * Replaces all instances of oldString with newString in 
     * val.
     * @param val String from which to replace.
     * @param oldString String to replace.
     * @param newString String to replace with.
     * @return the String with replaced characters.
     */
    public static String replaceAll(String val, String oldString, String newString)  {
        if (val == null) {
            return null;
        }
       
        // if there is no work to do , produce no garbage!!!
        int i = val.indexOf(oldString);
        if (i == -1) {
        	return val;
        }
        
        // An empty oldString would match at the same index forever, so callers must pass a
        // non-empty one.
        int greaterLength = oldString.length();
        char[] line = val.toCharArray();
        StringBuffer buf = new StringBuffer( );
        int startIndex = 0;

        // While we have a lead
        while (i != -1) {
            buf.append(line, startIndex, i - startIndex);
            buf.append(newString);
            startIndex = i + greaterLength;
            i = val.indexOf(oldString, startIndex);
        }
        buf.append(line, startIndex, line.length - startIndex);
        return buf.toString();
    }
    
    /*
     * Replaces the single character at the given index of input with stringToBePlaced.
     * No error checks are performed.
     */
    public static String replaceAt( String input, int index, String stringToBePlaced ){
		// index must be within input; index+1 may equal the length, in which case nothing follows.
		StringBuffer output = new StringBuffer();
    	output.append( input.substring(0, index) );
    	output.append( stringToBePlaced );
    	output.append( input.substring(index+1) );
    	return output.toString();
    }
}
