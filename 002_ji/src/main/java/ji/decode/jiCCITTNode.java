package ji.decode;

class jiCCITTNode
{
	public static final int	_EOLCode 	= 1;
	public static final int	_EOLValue	= 32000;	// must be distinct than any other
	public static final int	_EOLLength 	= 12;
	public static final int _NoCodeValue = -9;
	public static final int _MaxTeminatingCodeValue = 63;
	public static final int _MinMakeupCodeValue	= 64;
	public static final int _safetyMargin	= 50;

	//the table data
	public short tableLookup[][] = null;
	private int		maxCode = 0;		// largest code value (do not include EOL)
	public int 		maxLength = 0;		// largest code length (incl EOL)



	/**
	Take table of arrays of code value/length pairs and
	utilise them in a table
	*/
	protected final int initialiseTable(short rawCodes[])
	{
		// rawCodes holds triples of code, length and value. The table is built only once per
		// instance. The shortest code length is returned, or 999 if rawCodes is empty.
		int i;
		short minLength = 999;
		int ll;

		if (tableLookup == null)
		{
			maxCode = 0;
			maxLength = 0;
			for (i=0; i < rawCodes.length; i+=3)
			{
				if (maxLength < rawCodes [i+1])
				{
					maxLength = rawCodes[i+1];
				}
				if (maxCode < rawCodes [i])
				{
					maxCode = rawCodes[i];
				}
				if (minLength > rawCodes [i+1])
				{
					minLength = rawCodes[i+1];
				}
			}

			// The table must be wide enough to hold the EOL entry at length 12, even if every raw
			// code is shorter.
			if (maxLength < _EOLLength)	{ maxLength = _EOLLength;}
			if (maxCode < 1)			{ maxCode = 1;}

			// build the table and put in default values
			tableLookup = new short [maxCode+1+_safetyMargin] [maxLength+1+_safetyMargin];
			for (i=0; i < maxCode+1; i++)
			{
				for (ll=0; ll < maxLength+1; ll++)
				{
					tableLookup [i][ll] = (short) _NoCodeValue;
				}
			}
			// now state codes correct values
			for (i=0; i < rawCodes.length; i+=3)
			{
				// [code][length]
				tableLookup [(int)rawCodes[i]][(int)rawCodes[i+1]] = rawCodes[i+2];						
			}
			// Written after the raw codes, so EOL wins over any raw entry at [1][12].
			tableLookup [_EOLCode][_EOLLength] = (short) _EOLValue;
			// to allow for decoding errors where
			// only 0's are read (MaxLength of 0's)
			for (i=0; i < maxCode+1+_safetyMargin; i++)
			{
				for (ll=maxLength+1; ll< maxLength+1+_safetyMargin; ll++)
				{
					tableLookup [i][ll] = (short) _NoCodeValue;
				}
			}
			// Code 1 at any length from 12 up to the margin decodes as EOL. A longer run of zeros
			// before the final 1 is still accepted as EOL.
			for (ll=_EOLLength; ll< maxLength+1+_safetyMargin; ll++)
			{
				tableLookup [_EOLCode][ll] = (short) _EOLValue;
			}
		}

		return minLength;
	}
}
