package valritor.util;

/*
* This class holds product branding information.
*/
public class ProductBranding extends CopyrightText {
	public static final String productNameMessageMacro = "<productname>";
	
	public static final String companyName = "Acme Limited";

	public static final String productStandardName = "Acme Orbis ViewONE";
	private static final String productStandardMacro = productNameMessageMacro;
	/**
	 * Both edition placeholders start with the plain placeholder, so after the first substitution
	 * the placeholder is still there for the second pass in convertProductName.
	 */
	public static final String productProMacro = productStandardMacro  + " Professional";
	public static final String productVirtualMacro = productStandardMacro  + " Virtual";
	
	public static final String tempDir = "viewone";
	public static final String websiteAddress = "http://www.acme.example/support";
	public static final String emailAddress = "support@orbis.example";

	public static final String copyright = "\u00A9 Copyright Acme Limited 1997, 2019";
	
	public enum ProductType { 
		JAVA, JAVASCRIPT;
	}
	
	// Product type
	private static ProductType productType = ProductType.JAVA;
	
	/**
	 * Each stays null until its setter receives a non-blank value other than "-".
	 */
	public static String brandedCompanyName, brandedProductName, brandedWebSite, brandedEmailAddress;
	/**
	 * Only setBrandedProductName sets this, and nothing here sets it back to false; while it is
	 * true the Professional suffix is left out.
	 */
	public static boolean brandingAllowIgnorePro = false;
	
	// Product version
	private static boolean isPro = false;
	
	public static String newTempDirName = null;
	
	private static boolean v1Loading = false;
	private static boolean showCopy = true;
	private static boolean licRebrand = false;

	public static final void setProductType (ProductType productType) {
		ProductBranding.productType = productType;
	}
	
	public static final void setPro(boolean pro) {
		isPro = pro;
	}
	
	public static final void setBrandedTempDir(String aTmpDirName) {
		newTempDirName = aTmpDirName;
	}
	
	/**
	 * mtype is not read. When isCN is false the fixed name is returned; otherwise the branded name
	 * is used, with the fixed name as the fallback when it is empty.
	 */
	public static final String getCompany(String mtype, boolean isCN) {
		if (!isCN) return companyName;
		String sCompany = getBrandedCompanyName();
		if (jiBaseUtil.isEmpty(sCompany)) sCompany = companyName;
		return sCompany;
	}

	public static final String getWebAddress(String mtype, boolean isCN) {
		if (!isCN) return websiteAddress;
		String sWeb = getBrandedWebSite();
		if (jiBaseUtil.isEmpty(sWeb)) sWeb = websiteAddress;
		return sWeb;
	}
	
	public static final void setBrandedProductName(String productName, boolean allowIgnorePro) {
		String productNameTrimmed = jiBaseUtil.strTrim(productName);
		// A blank value or a lone "-" keeps the previous branded name, so "-" cannot clear a name
		// that was already set.
		if (!(jiBaseUtil.isEmpty(productNameTrimmed) || productNameTrimmed.equals("-"))) {
			brandedProductName = productNameTrimmed;
			if (allowIgnorePro == true) {
				// Ignore the Professional suffix in the product name
				brandingAllowIgnorePro = true;
			}
		}
	}

	public static final String getBrandedProductName() {
		return brandedProductName;
	}

	public static final void setBrandedCompanyName(String companyName) {
		String companyNameTrimmed = jiBaseUtil.strTrim(companyName);
		if (!(jiBaseUtil.isEmpty(companyNameTrimmed) || companyNameTrimmed.equals("-"))) {
			brandedCompanyName =  companyNameTrimmed;
		}
	}

	public static final String getBrandedCompanyName() {
		return brandedCompanyName;
	}

	public static final void setBrandedWebSite(String companyWebSite) {
		String companyWebSiteTrimmed = jiBaseUtil.strTrim(companyWebSite);
		if (!(jiBaseUtil.isEmpty(companyWebSiteTrimmed) || companyWebSiteTrimmed.equals("-"))) {
			brandedWebSite =  companyWebSiteTrimmed;
		}
	}

	public static final String getBrandedWebSite() {
		return brandedWebSite;
	}

	public static final void setBrandedEmailAddress(String emailAddress) {
		String emailAddressTrimmed = jiBaseUtil.strTrim(emailAddress);
		if (!(jiBaseUtil.isEmpty(emailAddressTrimmed) || emailAddressTrimmed.equals("-"))) {
			brandedEmailAddress =  emailAddressTrimmed;
		}
	}

	public static final String getBrandedEmailAddress() {
		return brandedEmailAddress;
	}

	private static final String convertProductName(String message, boolean convertProductNameMacro) {
		// The flag picks the about-box form with registered-mark characters instead of the plain
		// name; a rebranded licence with a branded name overrides both.
		String retVal = convertProductNameMacro ? productAboutBoxStandardName : productStandardName;
		if (isLicRebrand() && !jiBaseUtil.isEmpty(brandedProductName)) {
			// Use the branded name if the license rebrands the product
			retVal = brandedProductName;
		}
		String temp = productStandardMacro;
		if (isPro && brandingAllowIgnorePro == false) temp = productProMacro;
		// Checked after the Professional test, so the JavaScript type wins even when isPro is set.
		if (productType == ProductType.JAVASCRIPT) temp = productVirtualMacro;
		// First add the edition suffix to the macro, then replace the macro by the name
		message = jiStringReplacer.replaceCaseSensitive(message, productNameMessageMacro, temp);
		// Example with isPro true and the suffix not ignored: "Welcome to <productname>" becomes
		// "Welcome to <productname> Professional" after the first pass, then "Welcome to " plus
		// the chosen name plus " Professional".
		return jiStringReplacer.replace(message, productNameMessageMacro, retVal);
	}
	
	public static final String getAboutBoxProductName() {
		return convertProductName(productNameMessageMacro, true);
	}

	public static final String productSpecific(String message) {
		return convertProductName(message, false);
	}

	public static final void setV1Loading(boolean v) {
		v1Loading = v;
	}
	
	public static final void setShowCopy(boolean v) {
		showCopy = v;
	}
	
	public static final boolean isShowCopy() {
		return showCopy;
	}

	public static final boolean isCanReplaceLogo() {
		return !isShowCopy() || v1Loading;
	}

	public static final void setLicRebrand(boolean val) {
		licRebrand = val;
	}

	public static final boolean isLicRebrand() {
		return licRebrand;
	}

	/**
	 * Returns null unless setBrandedTempDir supplied a name; tempDir is not used as a fallback.
	 */
	public static final String getTempDirName() {
		if (newTempDirName != null) {
			return newTempDirName;
		}

		return null;
	}
	
	public static final String getCopyright() {	
		return copyright;
	}
	
	public static final String getProductCopyright() {	
		StringBuffer retVal = new StringBuffer();
		
		if (isLicRebrand()) {
			// In rebrand mode the OEM licence comes first, with the placeholder replaced by the
			// branded company name, so setBrandedCompanyName should have been given a usable value
			// beforehand.
			retVal.append(jiStringReplacer.replace(oemLicense + "\n\n", companyNameMacro, getBrandedCompanyName()));
			retVal.append(productCopyright1);
			retVal.append(productCopyright2);
		}
		else
		{
			retVal.append(productCopyright1);
			retVal.append(productCopyright2);
			// productCopyright2 has no trailing space, so one is added before the licence text.
			retVal.append(" ");
			retVal.append(ibmLicense);
		}
		return retVal.toString();
	}
}
