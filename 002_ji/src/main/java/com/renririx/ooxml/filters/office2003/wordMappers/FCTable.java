package com.renririx.ooxml.filters.office2003.wordMappers;

/**
 * The Class FCTable.
 */
public class FCTable {
	
	/** The fc records. */
	private int[] fcRecords = null;
	
	/** The count. */
	private int count = 0;

	/**
	 * Gets the count.
	 * 
	 * @return the count
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * Inits the.
	 * 
	 * @param size the size
	 */
	public void init(int size) {
		fcRecords = new int[size];
	}

	/**
	 * Put.
	 * 
	 * @param c the c
	 * @param f the f
	 */
	public void put(int c, int f) {
		// Out-of-range indexes are ignored silently, and so is a put before init.
		try {
			// The first nonzero f for an index wins, and count grows only on that first store;
			// storing 0 leaves the slot open.
			if (fcRecords[c] == 0) {
				fcRecords[c] = f;
				count++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Gets the f.
	 * 
	 * @param characterIndex the character index
	 * 
	 * @return the f
	 */
	public int getF(int characterIndex) {
		return fcRecords[characterIndex];
	}

	/**
	 * Gets the c.
	 * 
	 * @param fileIndex the file index
	 * 
	 * @return the c
	 */
	public int getC(int fileIndex) {
		// The reverse lookup is a linear scan; an unmatched fileIndex returns 0, the same as
		// character 0.
		for (int i = 0; i < fcRecords.length; i++) {
			if (fcRecords[i] == fileIndex) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Clear.
	 */
	public void clear() {
		fcRecords = null;
	}

}
