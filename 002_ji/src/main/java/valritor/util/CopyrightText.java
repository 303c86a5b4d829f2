package valritor.util;

/**
* CopyrightText supplies common copyright strings used by the various
* products.
*/
public class CopyrightText extends Object
{
	public static final String productAboutBoxStandardName  = "Acme\u00AE Orbis\u00AE ViewONE\u00AE";
	/**
	 * Placeholder inside oemLicense; ProductBranding.getProductCopyright replaces it with the
	 * branded company name.
	 */
	public static final String companyNameMacro  = "<companyname>";

	/**
	 * Ends with a space, so productCopyright2 can be appended straight after it.
	 */
	public static final String productCopyright1  = "Licensed Materials - Property of Acme Ltd. 5725-Q02, 5725-Q03, 5725-Q04 \u00A9 Copyright 1997, 2019 Acme Limited. Acme, the Acme logo, Orbis and ViewONE are trademarks of Acme Limited, registered in many jurisdictions worldwide. ",
	productCopyright2  = "Other product and service names might be trademarks of Acme or other companies.",

	ibmLicense	 = "This Program is licensed under the terms of the license agreement accompanying the Program. "
						+ "This license agreement may be either located in a Program directory folder or library "
						+ "identified as \"License\" or \"Non_Acme_License\", if applicable, or provided as a printed "
						+ "license agreement. Please read this agreement carefully before using the Program. By using "
						+ "the Program, you agree to these terms.",

	oemLicense	 = "This Program is licensed under the terms of the license agreement from <companyname> "
						+ "accompanying the Program.";
}
