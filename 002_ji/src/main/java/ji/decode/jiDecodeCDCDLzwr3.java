package ji.decode;

class jiDecodeCDCDLzwr3 extends jiDecodeCDCDConst
{
	public jiDecodeCDCDLzwr3(Object c, String resourceDir)
	{ 
		super(c, resourceDir);
	}

  /**
   * Returns the decompressed length or a negative CDCD_ERROR code. srcPos, dstPos and literals are
   * not reset here, so they start from their values at construction or after a previous call.
   */
  public int CDCD_Lzrw3_Decompress_Source(
	  int 		flag,
	  byte[] 	src,	/* the source (compressed) data */
	  byte[] 	dst,	/* destination (uncompressed) data */
	  int 	srcLen, /* end position of the compressed data in src */
	  Object c,
      String resourceDir
		)
  {
    if (this.srcPos >= src.length)
		return CDCD_ERROR_INBUFLEN;

    // uncompressed data: copy it without the flag byte
    if ((src[this.srcPos] &0x0FF &COMP_TYPE_MASK) == FLAG_COPY)
    {
		// Copy mode always starts at index 1, skipping the flag byte. For example, srcLen 100
		// yields 99 bytes.
		int copyLen = Math.min(srcLen, src.length) - 1;
		if (copyLen > dst.length)
			return CDCD_ERROR_OUTBUFLEN;
		System.arraycopy( src, 1, dst, 0, copyLen );
		return copyLen; 
    }

	// decompression works on a char copy of the destination
	char[] outBufString = new char[dst.length];
	// The bytes are widened to chars here. The final cast back to byte keeps only the low 8 bits,
	// so the round trip keeps each byte value.
	for (int i = 0; i < outBufString.length;i++) 
	{
		outBufString[i] = (char)dst[i];
	}
	this.hashTable = new char[ HASH_TABLE_SIZE ][];
	this.scratch = new char[ HASH_ELEMENT_SIZE ] ;	
	flagByte = src[this.srcPos++]&0x0ff;
	
    

    if ( flag == ASCII_STGS)
    {
		// Init hash table - set Flag filed of src string to HASH_FLAG_INITSTG
		for (int i=0; i < HASH_TABLE_SIZE; i++)
		{
			hashTable[i] = new char [HASH_ELEMENT_SIZE]; 
			hashTable[i][HASH_FLAG_INDEX] = HASH_FLAG_INITSTG;
			// Entry i points at offset i*8 in Init_Strings. Index 4095 starts at 32760, and a
			// longest copy of 18 chars ends at 32777, still below HASH_STRING_SIZE.
			hashTable[i][HASH_SRC_INDEX] = (char)(i*8);
		}
    }
	else if (flag == BV_STGS)
	{
		// Init hash table - set Flags to HASH_FLAG_NULL & Src to 0
		for (int i=0; i < HASH_ELEMENT_SIZE; i++)
		{
			this.scratch[i] = 0;
		}
		for (int i=0; i < HASH_TABLE_SIZE; i++)
		{
			hashTable[i] = new char [HASH_ELEMENT_SIZE]; 
			// Data chars are zeroed and the source is 0, so copies from these entries read zeros
			// from scratch, at most up to index 17.
			System.arraycopy(this.scratch,0,hashTable[i],0,HASH_FLAG_INDEX);
			hashTable[i][HASH_FLAG_INDEX] = HASH_FLAG_NULL;
			hashTable[i][HASH_SRC_INDEX] = 0;
		}
	}
	this.srcEnd = Math.min(srcLen, src.length);
	// 32 bytes is 16 items of at most 2 bytes each, the margin needed for a full unrolled pass.
	this.srcLimit16 = this.srcEnd - 32;
	this.control = 1 ;
	initArrays(c, resourceDir);

    while( this.srcPos != this.srcEnd)
    {
		// 0x10000 is a sentinel bit. After 16 shifts only it remains, so control == 1 means the
		// next 16-bit control word is due.
		if( this.control == 1 )
		{
			if (this.srcPos + 2 > this.srcEnd)
				return CDCD_ERROR_INBUFLEN;
			// fetch another two bytes, this is the control word
			control = 0x10000;
			// fetch the next source word (little endian as LZRW) : low/high
			control |= src[this.srcPos++] & 0x0FF;
			// The mask drops sign extension from the shifted byte.
			control |= ( src[this.srcPos++] << 8 ) & 0x0FF00;
		}
		// handle 16 items per pass while far enough from the end, else one
		this.unroll = ((this.srcPos < this.srcLimit16)) ? 16 : 1;
		
		while( this.unroll-- > 0 )
		{
	    	if( (this.control & 1) > 0 )
	    	{
				// copy item: high nibble of the first byte and the second byte
				// form the 12 bit hash index, the low nibble the extra length
				if (this.srcPos + 2 > this.srcEnd)
					return CDCD_ERROR_INBUFLEN;
				int 	thisSrcPos = this.dstPos;
				int tmp = src[this.srcPos++] & 0x0ff;
				// For example, bytes 0xA3, 0x5C give index 0xA5C and 3 extra chars, 6 chars copied
				// in all.
				int index = ((tmp & 0x0f0) << 4) | ( (src[this.srcPos++]) & 0x0ff ) ;
				int len = 0 ;
				len += (tmp & 0x0f);
				// Each copy is 3 plus the low nibble, 3 to 18 chars, matching the 18 data chars of
				// an element.
				if (this.dstPos + 3 + len > outBufString.length)
					return CDCD_ERROR_OUTBUFLEN;

				// work out where the previous similar string was
				this.srcType = hashTable[index][HASH_FLAG_INDEX];
				int ref;

      		switch (this.srcType)
			{
			case HASH_FLAG_INITSTG:
				// the stream is being used for ascii data - point into
				// Init_Strings
					ref = hashTable[index][HASH_SRC_INDEX];
					outBufString[this.dstPos++] = Init_Strings[ref++];
					outBufString[this.dstPos++] = Init_Strings[ref++];
					outBufString[this.dstPos++] = Init_Strings[ref++];
				break;
			case HASH_FLAG_DST:
					ref = hashTable[index][HASH_SRC_INDEX];
					// Copies one char at a time, so a source that overlaps the output repeats
					// chars already written in this copy.
					outBufString[this.dstPos++] = outBufString[ref++];
					outBufString[this.dstPos++] = outBufString[ref++];
					outBufString[this.dstPos++] = outBufString[ref++];
				break;

			case HASH_FLAG_NULL:
					ref = hashTable[index][HASH_SRC_INDEX];
					outBufString[this.dstPos++] = scratch[ref++];
					outBufString[this.dstPos++] = scratch[ref++];
					outBufString[this.dstPos++] = scratch[ref++];
				break;

    		// Any other flag means the element holds its data inline in chars 0..17.
    		default:
				// copy from the hash table entry itself
					ref = 0;
					outBufString[this.dstPos++] = hashTable[index][ref++];
					outBufString[this.dstPos++] = hashTable[index][ref++];
					outBufString[this.dstPos++] = hashTable[index][ref++];
				break;
			}

				while( len-- > 0 )
					switch (this.srcType)
					{
					case HASH_FLAG_INITSTG:
						outBufString[this.dstPos++] = Init_Strings[ref++];
						break;
					case HASH_FLAG_DST:
						outBufString[this.dstPos++] = outBufString[ref++];
						break;

					case HASH_FLAG_NULL:
						outBufString[this.dstPos++] = scratch[ref++];
						break;

					default:
						outBufString[this.dstPos++] = hashTable[index][ref++];
						break;
					}
				
				// One or two literals that never formed a group of three are hashed now, starting
				// just before this copy's output.
				if (this.literals > 0)
				{
					// hash the 1 or 2 pending literals
					this.matchStart = thisSrcPos - this.literals;
					this.hashIndex = CDCD_Util.HASH( outBufString, matchStart );
					hashTable[hashIndex][HASH_FLAG_INDEX] = HASH_FLAG_DST;
					hashTable[hashIndex][HASH_SRC_INDEX] = (char)matchStart;

					// have at least one more.
					if (this.literals == 2 )
					{
						this.matchStart += 1;
						this.hashIndex = CDCD_Util.HASH( outBufString, matchStart );
						hashTable[hashIndex][HASH_FLAG_INDEX] = HASH_FLAG_DST;
						hashTable[hashIndex][HASH_SRC_INDEX] = (char)matchStart;
					}
					this.literals = 0;
				}
				// the start of the string
				hashTable[index][HASH_FLAG_INDEX] = HASH_FLAG_DST;
				hashTable[index][HASH_SRC_INDEX] = (char)thisSrcPos;
			}
	    	else
	    	{
				// Literal
				if (this.srcPos >= this.srcEnd)
					return CDCD_ERROR_INBUFLEN;
				if (this.dstPos >= outBufString.length)
					return CDCD_ERROR_OUTBUFLEN;
				outBufString[this.dstPos++] = (char)(src[this.srcPos++] & 0x0ff);
				// lets do some hash table building
				this.literals += 1;
				// With three literals pending, the first is hashed and the last two stay pending.
				if (this.literals == 3 )
				{
		    		this.literalStart = this.dstPos - 3;
					this.hashIndex = CDCD_Util.HASH( outBufString, literalStart );
					hashTable[hashIndex][HASH_FLAG_INDEX] = HASH_FLAG_DST;
					hashTable[hashIndex][HASH_SRC_INDEX] = (char)literalStart;
					this.literals = 2; // the last two literals stay pending
				}
	    	}
	    	this.control >>= 1;
		}
    }

	// The whole buffer is written back, including positions past dstPos, which keep their original
	// dst values.
	for (int i = 0; i < outBufString.length;i++) 
	{
		dst[i] = (byte)outBufString[i];
	}
    return this.dstPos;    //length of decompressed data size
  }
    
  // variables for the decompression
  long control;
  int literalStart;
  int srcPos = 0;
  int dstPos = 0;
  int srcEnd;
  int dstEnd;
  int srcLimit16;
  int dstLen;
  int unroll;                           //unrolling factor
  int literals; // the number of consecutive literals (i.e. masked bytes)
  int ptr;
  int hashIndex;
  char hashTable[][];
  // each element of hashTable is array of 18 chars + flag + source index.
  
  char	scratch[];
  int matchStart;
  int bvectSize;
  int bvect;
  int bvectTotSize;
  int srcBvLen;
  int flagByte;
  int srcType = 0;

}
