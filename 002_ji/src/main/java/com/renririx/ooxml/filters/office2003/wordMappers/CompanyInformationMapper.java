package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.util.ByteUtils;
import com.renririx.util.StringUtils;

/**
 * The Class CompanyInformationMapper.
 */
public class CompanyInformationMapper {
	
	/** The Constant PIDSI_COMPANY. */
	private final static int PIDSI_COMPANY = 0x0F;
	
	/**
	 * Read com from virtual stream.
	 * 
	 * @param oleProperty the ole property
	 * @param context the context
	 * 
	 * @return the string
	 */
	public static String readComFromVirtualStream(VirtualStream oleProperty, RenderingContext context) {

		// Reads 4-byte property ids until one equals PIDSI_COMPANY; the 4 bytes after that id are
		// taken as the offset of its value.
		int numProp = 0;
		byte[] longBuffer = new byte[4];
		int count;

		boolean readNext = true;
		while (readNext) {
			// The loop ends only on a read of 0 bytes or on a match, so a stream without the id
			// returns null.
			count = oleProperty.Read(longBuffer);
			if (count == 0)
				break;

			int propId = ByteUtils.ToInt32(longBuffer, 0);
			if (propId == PIDSI_COMPANY) {
				byte[] offsetBuffer = new byte[4];
				count = oleProperty.Read(offsetBuffer);
				return readProperty(oleProperty, ByteUtils.ToInt32(offsetBuffer, 0), context);
			}
		}
		return null;
	}
	
	/**
	 * Read property.
	 * 
	 * @param oleProperty the ole property
	 * @param position the position
	 * @param context the context
	 * 
	 * @return the string
	 */
	private static String readProperty(VirtualStream oleProperty, int position, RenderingContext context) {
		//SkipPropertyHeader
		String strTitle = null;
		int count;
		long offset = oleProperty.getposition();

		// The seek lands 52 bytes (13 four-byte words) past the given offset, where a 4-byte
		// string length is expected.
		oleProperty.Seek(position + 4 * 13, 0);
		byte[] lengthBuffer = new byte[4];
		byte[] stringBuffer;

		count = oleProperty.Read(lengthBuffer);
		int strLength = ByteUtils.ToInt32(lengthBuffer, 0);
		// Only lengths from 1 to 128 are accepted; one byte fewer than the length is read, which
		// leaves out a trailing terminator.
		if (strLength > 128 || strLength < 1)
			return null;
		stringBuffer = new byte[strLength - 1];
		count = oleProperty.Read(stringBuffer);
		
		context.addKeyWord("company", StringUtils.ParseString(stringBuffer));

		return StringUtils.ParseString(stringBuffer);
	}
}
