/*
 * Maps product and edition codes to display names, a temp-directory name and a security-dialog jar
 * name, and normalizes raw codes. The two validators always return a code the other methods
 * recognize: an unknown system code becomes 1 and an unknown edition becomes 0.
 */
package valritor.util;

/**
 * Identifies the product branding and certain viewer behaviors.
 */
public class jiFilenetProduct {

	public static final int FILENET_IS = 0;	// default Filenet Product
	public static final int FILENET_CS = 1;	// Alternate Filenet product
	public static final int FILENET_CE_AE = 3;// Alternate Filenet product
	public static final int FILENET_CE_WORKPLACE_XT = 4;// Alternate Filenet product
	public static final int FILENET_EDITION_STANDARD = 0;	// default Filenet Edition
	public static final int FILENET_EDITION_PIE = 1;
	public static final int FILENET_EDITION_NEXUS = 2;
	/**
	 * The edition decides first, and editions 1 and 2 have fixed names whatever the product.
	 * Edition 0 or any unknown edition falls back to the product code. A product outside 0, 1, 3
	 * and 4 keeps the initial default name.
	 */
	private static final String getProductName(int product, int edition) {
		String ourProductName = "FileNet JavaView";
		switch (edition) {
			case FILENET_EDITION_PIE:
				ourProductName = "IBM Production Imaging Edition Viewer";
				break;
			case FILENET_EDITION_NEXUS:
				ourProductName = "FileNet Viewer";
				break;
			case FILENET_EDITION_STANDARD:
			default:
				switch (product) {
					case FILENET_IS:
					case FILENET_CS:
						ourProductName = "FileNet JavaView";
						break;
					case FILENET_CE_AE :
					case FILENET_CE_WORKPLACE_XT:
						ourProductName = "FileNet Image Viewer";
						break;
				}
				break;
		}
		return ourProductName;
	};

	/**
	 * Edition 1 gets its own directory name; every other edition uses the product name.
	 */
	public static final String getTempDirName(int product, int edition) {
		if (edition == FILENET_EDITION_PIE) {
			return "IBM PIE Viewer Pro";
		}
		return getProductName(product, edition);
	};

	/**
	 * 0 and 1 pass unchanged, and 3 and 4 pass through isFilenetCESystem with true; anything else,
	 * for example 2 or -1, becomes 1.
	 */
	public static final int getValidatedFilenetSystem(int suggestedFilenetCodeBase) {
		if (suggestedFilenetCodeBase == FILENET_IS) return suggestedFilenetCodeBase;
		if (suggestedFilenetCodeBase == FILENET_CS) return FILENET_CS;
		
		if (isFilenetCESystem(true, suggestedFilenetCodeBase)) return suggestedFilenetCodeBase;
		
		return FILENET_CS;
	}

	/**
	 * Only 1 and 2 are kept; for example, 5 gives 0.
	 */
	public static final int getValidatedFilenetEdition(int suggestedFilenetEdition) {
		int initialValidatedFilenetEditionCode = FILENET_EDITION_STANDARD;
		switch (suggestedFilenetEdition) {

			case FILENET_EDITION_PIE:
				initialValidatedFilenetEditionCode = suggestedFilenetEdition;
				break;
			case FILENET_EDITION_NEXUS:
				initialValidatedFilenetEditionCode = suggestedFilenetEdition;
				break;

		}
		return initialValidatedFilenetEditionCode;
	}

	/**
	 * True only when the flag is set and the code is 3 or 4.
	 */
	public static final boolean isFilenetCESystem(boolean hasFilenetCS, int validatedFilenetSystem) {
		if (!hasFilenetCS)
			return false;
		return (validatedFilenetSystem == FILENET_CE_AE || validatedFilenetSystem == FILENET_CE_WORKPLACE_XT);
	}

	/**
	 * Returns null for any code other than 3 or 4, so callers must handle null.
	 */
	public static String getFilenetSecurityDialogJar(int validatedFilenetSystem) {
		String jarName = null;

		if (validatedFilenetSystem == FILENET_CE_AE)
			jarName = "p8securityDlg.jar";
		else
			if (validatedFilenetSystem == FILENET_CE_WORKPLACE_XT)
				jarName = "viewer-security-dialog.jar";
		return jarName;
	}
}
