package com.ibm.dv.email;

import com.ibm.dv.util.EmailByteBuffer;

import lorvarix.filter.email.jiEmailImageHandlerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;

public class ImageTagSwapStream extends InputStream{

	// fields
	private boolean eof;
	private InputStream inStream;
	private int bufferIndex;
	private EmailByteBuffer buffer;
	private EmailByteBuffer srcBuffer;
	private HashMap<String,String> imageRefLookup;
	
	// values for searchStatus
	private int searchStatus;
	private final int imgTagSearch = 1;
	private final int srcAttrSearch = 2;
	private final int closingQuotSearch = 3;
	@SuppressWarnings("unused")
	private final int closeingQuotFound = 4;

	// buffer for search fragments.
	private final byte quote = getByte("\"");			
	private final byte [] imgTag = {getByte("<"),getByte("i"),getByte("m"),getByte("g"),getByte(" ")};
	private final byte [] imgTagAlt = {getByte("<"),getByte("I"),getByte("M"),getByte("G"),getByte(" ")};
	private final byte [] srcAttr = {getByte(" "), getByte("s"), getByte("r"), getByte("c"), getByte("="), quote};
	private final byte [] srcAttrAlt = {getByte(" "), getByte("S"), getByte("R"), getByte("C"), getByte("="), quote};
	private final byte spaceByte = " ".getBytes()[0];

	// search status
	private boolean srcAttrFound;
	private int imgTagFoundStatus;
	private int srcAttrFoundStatus;
	private HashSet<String> embeddedImageSet;

	ImageTagSwapStream(InputStream in, String encoding, HashMap<String,String> map, HashSet<String> imageSet) throws UnsupportedEncodingException{
		inStream = in;
		imageRefLookup = map;
		this.embeddedImageSet = imageSet;
		// buffer holds bytes waiting to be returned; srcBuffer collects the src value until its
		// closing quote.
		buffer = new EmailByteBuffer(100, 10, encoding);
		srcBuffer = new EmailByteBuffer(100, 10, encoding);
		bufferIndex = 0;

		imgTagFoundStatus = 0;
		srcAttrFoundStatus = 0;

		eof = false;

		searchStatus = imgTagSearch;
	}


	@Override
	public int read() throws IOException {
		if(buffer.isEmpty()){
			try {
				fillBuffer();
			} catch (Exception e) {
				if(e instanceof IOException){
					throw (IOException) e;
				}else{
					throw new IOException(e);
				}
			}
		}

		return buffer.next();
	}

	// reads until a complete byte run is buffered: outside a partial match, after a match, or after a replaced src value.
	private void fillBuffer() throws Exception{
		int byteRead = 0;
		while((byteRead = inStream.read())!= -1){

			switch(searchStatus){
			case imgTagSearch:
				buffer.add(byteRead);
				if(isImgTagFound( byteRead)){
					// move to srcAttr search
					searchStatus = srcAttrSearch;
					imgTagFoundStatus = 0;
					srcAttrFoundStatus = 1;
					return;
				}
				if(imgTagFoundStatus == 0){
					return;
				}
				break;

			case srcAttrSearch:

				buffer.add(byteRead);
				if(isSrcAttrFound(byteRead)){
					// move to closing quote search
					searchStatus = closingQuotSearch;
					return;
				}
				if(srcAttrFoundStatus == 0){
					return;
				}
				break;

			case closingQuotSearch:

				// The quoted value is sanitized before lookup; unknown references are written back
				// in sanitized form, not as in the original.
				if(byteRead == quote){
					// close attr search and add the closing quote
					String origVal = srcBuffer.toString();
					srcBuffer.reset();
					String ref = jiEmailImageHandlerImpl.sanitize(origVal);
					if(imageRefLookup.containsKey(ref)){
						buffer.addBytes(imageRefLookup.get(ref));
						// Recording the hit here is what later limits exported images to those the
						// html uses.
						embeddedImageSet.add(ref);
					}else{
						buffer.addBytes(ref);
					}
					buffer.add(byteRead);
					searchStatus = imgTagSearch;
					srcAttrFoundStatus = 0;
					return;
				}
				// Always true here, because the quote case returned above.
				if(byteRead != quote){
					srcBuffer.add(byteRead);
				}
				break;

			}
		}
	}


	private final byte getByte(String str){
		try {
			return str.getBytes("UTF-8")[0];
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
	}


	/**
	 * 
	 * @param newCharInt
	 * @return true once the whole img tag has been matched
	 */
	private boolean isImgTagFound(int newCharInt) {
		imgTagFoundStatus = isFound(imgTagFoundStatus, newCharInt, imgTag, imgTagAlt);
		// isFound returns length + 2 as its "complete" marker, which no partial count can reach.
		return imgTagFoundStatus == imgTag.length + 2;
	}

	/**
	 * 
	 * @param newCharInt
	 * @return true once the whole src attribute start has been matched
	 */
	private boolean isSrcAttrFound(int newCharInt) {

		// Whitespace and control bytes must not reset a partial src match at states 1, 4 or 5;
		// from state 0 they start a new match at the leading space.
		if(newCharInt <= 32){
			switch(srcAttrFoundStatus){
			
			case 4:
				break;
			
			case 5:
				break;
			
			case 0:
				srcAttrFoundStatus = 1;
				break;
			
			case 1:
				break;

			default:
				srcAttrFoundStatus = isFound(srcAttrFoundStatus, newCharInt, srcAttr, srcAttrAlt);
			}

		}else{
			srcAttrFoundStatus = isFound(srcAttrFoundStatus, newCharInt, srcAttr, srcAttrAlt);
		}

		return srcAttrFoundStatus == srcAttr.length + 2;
	}
	
	/**
	 * Returns the new match count: count + 1 on a match, length + 2 when complete, 0 on a
	 * mismatch; case is matched only as all lower or all upper per position.
	 */
	private int isFound(int count, int newCharInt, byte[] tagArr, byte[] altTagArr){

		// force int to byte
		byte newChar = (byte) ( newCharInt & 0x000000ff);
		
		// At the last position, extra spaces move the count to length, which then waits for the
		// final byte so that "src= \"" still completes.
		if(count == tagArr.length - 1){
			if(newChar == tagArr[count]){
				return tagArr.length+2;
			}else if(newChar == spaceByte){
				return count + 1;
			}else{
				return 0;
			}
		}else if(count == tagArr.length){
			if(newChar == tagArr[tagArr.length - 1]){
				return tagArr.length+2;
			}else{
				return count;
			}
		}
		
		if(newChar == tagArr[count] || newChar == altTagArr[count]){
			return count + 1;
		}
		
		return 0;
	}

}
