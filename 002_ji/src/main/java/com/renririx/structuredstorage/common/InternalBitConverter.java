package com.renririx.structuredstorage.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;

/**
* Provides conversion methods from a byte array
* to its value type.
*/

public class InternalBitConverter
{
	/**
	* Defines if the data is little endian or not.
	*/
	private boolean _IsLittleEndian = true;

	/**
	* Defines if the native byte order is little endian.
	*/
	private boolean IsLittleEndian = false;


	/**
	* The constructor of the class.
	* @param littleEndian defines if the data is little endian.
	*/
    public InternalBitConverter(boolean littleEndian){
		this._IsLittleEndian = littleEndian;
    }


	 /**
	 * Converts a byte array to an UInt64
	 * @param bytearray is the byte array to convert.
	 * @return the converted UInt64 value.
	* */
	 public final long ToUInt64(byte[] bytearray)
	 {
		// IsLittleEndian is always false, so little-endian data is reversed, in the caller's own
		// array. BigInteger is signed: a top byte of 0x80 or more gives a negative long.
		if (IsLittleEndian ^ _IsLittleEndian)
            this.ArrayReverse(bytearray);
		BigInteger bi = new BigInteger(bytearray);
	    return bi.longValue();
	 }


	/**
	* Converts a byte array to an UInt32
	* @param value is the byte array to convert.
	* @return the converted UInt32 value.
	* */
	public final long ToUInt32(byte[] value)
	{
		// Reads only the first four bytes; a shorter array throws ArrayIndexOutOfBoundsException.
		// The mask keeps results in 0..4294967295, so little-endian {0xFE,0xFF,0xFF,0xFF} gives
		// 4294967294, ENDOFCHAIN.
		long returnValue = 0;
		long v1 = (long) (0xFF & value[0]);
		long v2 = (long) (0xFF & value[1]);
		long v3 = (long) (0xFF & value[2]);
		long v4 = (long) (0xFF & value[3]);

		if (IsLittleEndian ^ _IsLittleEndian)
		{
			long difcSectNoResult = v4 << 24 | v3 << 16 | v2 << 8 | v1;
			returnValue = difcSectNoResult & 0xffffffffL;

		}
		else
		{
			long difcSectNoMtdResult = (v1 << 24 | v2 << 16 | v3 << 8
					| v4);
			returnValue = difcSectNoMtdResult & 0xffffffffL;

		}
		return returnValue;
	}

	 /**
	 * Converts a byte array to an UInt16
	 * @param value is the byte array to convert.
	 * @return the converted UInt16 value.
	* */

	public final char ToUInt16(byte[] value)
	{
		int v1 = 0;
		int v2 = 0;
		char returnValue;

		v1 = 0xFF & value[0];
		v2 = 0xFF & value[1];

		if (IsLittleEndian ^ _IsLittleEndian)
		{
			// Little-endian {0x34,0x12} gives 0x1234; the result is unsigned through char.
			returnValue = (char) (v2 << 8 | v1);
		}
		else
		{
			returnValue = (char) ((char) v1 << 8 | (char) v2);
		}
		return returnValue;
	}


	/**
	 * Converts a byte array to a String.
	 * @param byte[] chain is the byte array to convert.
	 * @return String the converted String.
	 * */
	public final String ToString(byte[] chain)
	{
		// Decodes with the reader's default charset and drops every NUL character. An unsupported
		// charset leaves str empty, so the result is "".
		InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(
			chain));

		String str = new String("");
	    StringBuffer sb = new StringBuffer();
		String s = new String("");
	    try {
	        str = new String(chain, isr.getEncoding());
	    } catch (UnsupportedEncodingException e) {
	    }
	    for (int i = 0; i < str.length(); i++)
	    	if (str.charAt(i) != 0)
		    	sb.append(str.charAt(i)); 
		s = new String(sb); 
	    return s;
	}
	
	
	/**
	* Converts an Int16 value to a byte array.
	* @param value is the Int16 value to convert.
	* @return the converted byte array.
	* */
	public final byte[] getBytes(short value)
	{		
		// DataOutputStream writes big-endian, so for little-endian data (short)0x1234 becomes
		// {0x34,0x12}.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 

		try {
			dos.writeShort(value);
			dos.flush();
			} 
		catch (IOException e) {
			}		
		byte [] returnedByteArray = baos.toByteArray();

		if (IsLittleEndian ^ _IsLittleEndian)
			this.ArrayReverse(returnedByteArray);

		return returnedByteArray;
	}


	/**
	* Converts an Int32 value to a byte array.
	* @param value is the Int32 value to convert.
	* @return the converted byte array.
	* */
	public final byte[] getBytes(int value)
	{		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		DataOutputStream dos = new DataOutputStream(baos); 
		
		try {
			dos.writeInt(value);
			dos.flush();
			} 
		catch (IOException e) {
			}		
		byte [] returnedByteArray = baos.toByteArray();
	
		if (IsLittleEndian ^ _IsLittleEndian)
			this.ArrayReverse(returnedByteArray);

		return returnedByteArray;

	}

	
	/**
	 * Converts an Int64 value to a byte array.
	 * @param value is the Int64 value to convert.
	 * @return the converted byte array.
	* */
	public final byte[] getBytes(long value)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			dos.writeLong(value);
			dos.flush();
		}

		catch (IOException e)
		{
		}

		byte[] returnedByteArray = baos.toByteArray();
		if (IsLittleEndian ^ _IsLittleEndian)
		    this.ArrayReverse(returnedByteArray);
		return returnedByteArray;

	}


	/**
	* Converts an ArrayList of Int32 values to a list of bytes.
	* @param values is a list of Int32 values to convert.
	* @return the converted list of bytes.
	* */
	public final ArrayList<Byte> getBytes(ArrayList values)
	{
		// Every element must be an Integer, or the cast throws. Each value adds four bytes.
		ArrayList<Byte> arrayOfBytes = new ArrayList<Byte>(); 
				
		for (int i = 0; i < values.size(); i++)
		{
			byte[] sab = getBytes((int) (Integer) (values.get(i)));
			for (int ii = 0; ii < sab.length; ii++)
			{
				arrayOfBytes.add(new Byte(sab[ii]));
			}
		}
		return(arrayOfBytes);		
    }

	 /**
	  * Reverse the value of the original table.
	  */
	byte[] ArrayReverse(byte[] original)
	{
		// Reverses in place and returns the same array it was given.
		byte[] temp = new byte[original.length];

		int j = original.length - 1;

		for (int i = 0; i < original.length; i++)
			temp[j--] = original[i];
		for (int i = 0; i < original.length; i++)
			original[i] = temp[i];
		return original;
	}
}
