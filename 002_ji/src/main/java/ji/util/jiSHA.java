package ji.util;

/**
 *	<b>SHA Digest Code</b><br>
 * This class computes SHA message digests. It can either be used as a single
 * operation, passing it a byte array to digest, or as a continuous digest.<br>
 * To use it as a continuous digest:
 * <ol><li>Call reset()
 * <li>Update() the digest as many times as necessary.
 * <li>Call digest() to get the resulting digest.
 * </ol>
 */
public class jiSHA
{
	/** Total message length.*/
	int totalMessageLength;
	/** Message buffer.*/
	byte []inputBuffer;
	/** Message block.*/
	int []messageBlock;
	/** Position in the message buffer.*/
	int bufPos;
	
	/** Message scheduler.*/
	int []w;
	// 5 working integers for our “SHA” magic.
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	private int h4;
	
	//	for hexifying output
	/** Hexadecimal digits.*/
	String hexChars = "0123456789abcdef";
	
	//	for SHA buffers
	/** Temporary storage for digesting the bytes.*/
	byte []container = new byte[1];

	
	/**
	 * Creates a new jiSHA.
	 */
	public jiSHA()
	{
		// init components
		inputBuffer  = new byte[64];
		messageBlock = new int[16];
		
		// initialize the algorithm
		reset();
	}

	/**
	 * Converts int to hexadecimal.
	 * @param number Number to be converted to hexadecimal.
	 * @return String of the converted number.
	 */
	String hex(int number)
	{
		String result = "";
		for (int i = 7; i >= 0; i--)
		{
			result += hexChars.charAt((number >> (i*4)) & 0x0F);
		}
		
		return(result);
	}

	/**
	 *  Build a padded and final block of bytes and digest it.
	 */
	void updateLast()
	{
		int i = bufPos;
		// init to a zero block
		for (i = 0; i < messageBlock.length; i++)
		{
			messageBlock[i] = 0x00000000;
		}
		
		// append the payload to the block as bytes
		for (i = 0; i < bufPos; i++)
		{
			// Bytes are packed big-endian, four to a word: byte 0 fills the top 8 bits of word 0.
			messageBlock[i/4] |= (inputBuffer[i] & 0xFF) << ((3 - (i%4)) * 8);
		}
		
		// append the 'one' bit to the end block
		messageBlock[i/4] |= 0x80 << ((3 - (i%4)) * 8);
		
		// if we're past bit 448 (bits) we have an oveflow block 
		//	 which must be digested
		if (bufPos > 55)
		{
			processBlock(messageBlock);
			// clear the block
			for (i = 0; i < messageBlock.length; i++)
			{
				messageBlock[i] = 0x00000000;
			}
		}
		
		// append the length of the payload in bits as the least significant 32 bits
		messageBlock[15] = totalMessageLength * 8;
		// digest it
		processBlock(messageBlock);
	}

	/**
	 * Updates the digest with a whole byte array.
	 * @param inBytes Byte array used to update the digest.
	 */
	public void update(byte [] inBytes)
	{
		update(inBytes, 0, inBytes.length);
	}

	/**
	 * Updates the digest with a single byte.
	 * @param inByte Byte used to update the digest.
	 */
	public void update(byte inByte)
	{
		// The one-byte container is shared, so each call overwrites the previous byte.
		container[0] = inByte;
		update(container, 0, 1);
	}

	
	/**
	 * Update a continuous SHA digest.
	 * @param inBytes Byte array used to update the digest.
 	 * @param startPos Position inside byte array to start the update process.
 	 * @param length Length from startPos to the final position of the update process.
	 */
	public void update(byte [] inBytes, int startPos, int length)
	{
		if (inBytes == null)
		{
			return;
		}
		
		int transferLength = length;
		// The length is counted up front because the loop below may flush the buffer several
		// times.
		totalMessageLength += transferLength;
		int pos = 0;
		
		// now process blocks of bytes
		while (pos < transferLength)
		{
			// compute how much more we can write to the buffer
			int writeLength = Math.min(transferLength - pos, inputBuffer.length - bufPos);
			
			// write the new bytes to the end of our buffer
			System.arraycopy(inBytes, startPos + pos, inputBuffer, bufPos, writeLength);
			
			// increment our counters
			pos                += writeLength;
			bufPos             += writeLength;
			// clear the block
			for (int i = 0; i < messageBlock.length; i++)
			{
				messageBlock[i] = 0x00000000;
			}
			
			// if we're past the block size then digest it
			if (bufPos >= inputBuffer.length)
			{
				// append the payload to the block as ints
				for (int i = 0; i < bufPos; i++)
				{
					messageBlock[i/4] |= (inputBuffer[i] & 0xFF) << ((3 - (i%4)) * 8);
				}
				processBlock(messageBlock);
				// reset the buffer until we get some more data
				bufPos = 0;
			}
		}
	}

	int rotateLeft(int value, int offset)
	{
		// Offsets used here are 1, 5 and 30, all within 1 to 31.
		return(value << offset | (value >>> (32-offset)));
	}

	int funcT(int constant, int b, int c, int d)
	{
		if (constant < 20)
		{
			return (b & c) | (~b & d);
		}
		else if (constant < 40)
		{
			return (b ^ c ^ d);
		}
		else if (constant < 60)
		{
			return ((b & c) | (b & d) | (c & d));
		}
		else
		{
			return (b ^ c ^ d);
		}
	}

	int kt(int constant)
	{
		if (constant < 20)
		{
			return 0x5a827999;
		}
		else if (constant < 40)
		{
			return 0x6ed9eba1;
		}
		else if (constant < 60)
		{
			return 0x8f1bbcdc;
		}
		else
		{
			return 0xca62c1d6;
		}
	}

	/**
	 * Resets the digest to its initial state.
	 */
	public void reset()
	{
		// initial hash values
		h0 = 0x67452301;
		h1 = 0xefcdab89;
		h2 = 0x98badcfe;
		h3 = 0x10325476;
		h4 = 0xc3d2e1f0;
		
		w = new int[80];
		
		bufPos = 0;
		totalMessageLength = 0;
	}

	/**
	 * Return the sha digest of the data we've been sent.
	 * @return sha digest of the data we've been sent
	 */
	public byte[] digest()
	{
		// digest the last block
		updateLast();
		// build the digest (always 160 bits)
		byte [] digest = new byte[20];
		int i=0;
		i = populate(digest, i, h0);
		i = populate(digest, i, h1);
		i = populate(digest, i, h2);
		i = populate(digest, i, h3);
		i = populate(digest, i, h4);
		
		return(digest);
	}

	/**
	 * Populate a byte array from an integer starting at the specified index.
	 * @param digest byte array to populate
	 * @param i starting index
	 * @param value i to digest
	 * @return end index
	 */
	private int populate(byte [] digest, int i, int value)
	{
		// The digest is big-endian. The cast to byte keeps only the low 8 bits, so the first byte
		// needs no mask.
		digest[i++] = (byte) (value >> 24);
		digest[i++] = (byte) (value >> 16 & 0xFF);
		digest[i++] = (byte) (value >> 8  & 0xFF);
		digest[i++] = (byte) (value       & 0xFF);
		
		return (i);
	}

	/**
	 * Hash a block of 32-bit integers.
	 * @param blockData Blocks of 16 words - 32 bit integers - that are hashed into the working variables.
	 */
	protected void processBlock(int [] blockData)
	{
		// process each 16 word block
		for (int i = 0; i < blockData.length; i += 16)
		{
			// save the current hash values for this block
			int aa = h0;
			int bb = h1;
			int cc = h2;
			int dd = h3;
			int ee = h4;
			// loop through all 80 rounds
			for (int j = 0; j < 80; j++)
			{
				if (j < 16)
				{
					w[j] = blockData[j+i];
				}
				else
				{
					w[j] = this.rotateLeft((w[j-3] ^ w[j-8] ^ w[j-14] ^ w[j-16]), 1);
				}
				
				// compute the round value
				int t = rotateLeft(h0, 5) + funcT(j, h1, h2, h3) + h4 + w[j] + kt(j);
				// Int arithmetic already wraps modulo 2^32, so this mask leaves t unchanged.
				t &= 0xFFFFFFFF;
				h4 = h3;
				h3 = h2;
				h2 = rotateLeft(h1, 30);
				h1 = h0;
				h0 = t;
			}
			
			// add the result of this digestion to the total digest
			h0 = (h0 + aa) & 0xFFFFFFFF;
			h1 = (h1 + bb) & 0xFFFFFFFF;
			h2 = (h2 + cc) & 0xFFFFFFFF;
			h3 = (h3 + dd) & 0xFFFFFFFF;
			h4 = (h4 + ee) & 0xFFFFFFFF;
		}
	}
}
