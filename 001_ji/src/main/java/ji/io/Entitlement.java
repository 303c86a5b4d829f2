package ji.io;

import ji.info.LicenseInfo;

/**
 * Read-only view of the installed license, including module entitlements and rebranding details.
 */
public interface Entitlement {

	/**
	 * Readable names for the boolean constructor arguments of Module.
	 */
	static final boolean PRO_ONLY_FALSE = false;

	static final boolean PRO_ONLY_TRUE = true;

	static final boolean INVALID_ON_LEGACY = false;

	static final boolean VALID_ON_LEGACY = true;

	/**
	 * Named flag value; nothing in this interface reads it.
	 */
	static final boolean PRE_RELEASE = true;

	boolean isTrialLicense();

	String getLicenseEndDate();

	String getLicenseNumber();

	String getCompany();

	String getCountry();

	boolean isSupport();

	boolean isPro();

	LicenseInfo getLicensedModuleInfo(Entitlement.EntitlementModule module);

	boolean isLicenseExpired();

	int getLicenseType();

	String getRebrandCertificate();

	String getRebrandWebsite();

	String getRebrandEmail();

	String getRebrandCompany();

	String getRebrandProduct();

	boolean isRebrandAllowIgnorePro();

	String getContact();

	boolean isModuleLicenseAvailable(Entitlement.Module module);

	boolean isTestBuild();

	boolean isLegacyFeatures();

	public boolean isLicensed();

	String getStartDate(Entitlement.EntitlementModule module);

	String getEndDate(Entitlement.EntitlementModule module);

	void blockLicense(Module m);
	
	public String getServerError(String Flex_GetLicense_File);

	/**
	 * Licensable modules. Each has a display name, a long code, a one-character short code and a
	 * pro-only flag, plus a flag for whether it is allowed under legacy features.
	 */
	public static enum Module implements Entitlement.EntitlementModule {
		/**
		 * The empty display name is intentional for the base viewer entry.
		 */
		VIEWER("", "license", "1", PRO_ONLY_FALSE, VALID_ON_LEGACY),
		HTMLVIEWER("HTML viewer", "htmlview", "2", PRO_ONLY_FALSE, VALID_ON_LEGACY),
		HTML_TOUCHDEVICE("HTML viewer touch", "htmltouch", "3", PRO_ONLY_FALSE, VALID_ON_LEGACY),

		ANNOTATIONS("Annotations", "annotate", "4", PRO_ONLY_FALSE, VALID_ON_LEGACY),

		PDF("PDF", "pdf", "5", PRO_ONLY_TRUE, VALID_ON_LEGACY),

		COLD("COLD", "cold", "6", PRO_ONLY_FALSE, VALID_ON_LEGACY),

		JPEG2000("JPEG2000", "v3jp2k", "7", PRO_ONLY_TRUE, VALID_ON_LEGACY),
		PNG("PNG", "v3png", "8", PRO_ONLY_FALSE, VALID_ON_LEGACY),

		PRO("Pro", "pro", "9", PRO_ONLY_FALSE, VALID_ON_LEGACY),

		EMAIL("Email", "email", "A", PRO_ONLY_TRUE, VALID_ON_LEGACY),

		DOCX("Word", "msword", "B", PRO_ONLY_TRUE, VALID_ON_LEGACY),
		XSLX("Excel", "msexcel", "C", PRO_ONLY_TRUE, VALID_ON_LEGACY),
		PPTX("PowerPoint", "mspowerpoint", "D", PRO_ONLY_TRUE, VALID_ON_LEGACY),
		UV("Univeral Viewing", "stellent", "E", PRO_ONLY_TRUE, VALID_ON_LEGACY),
		BURN("Burn","burn","F",PRO_ONLY_TRUE,VALID_ON_LEGACY),
		STREAM("Streamer", "streamer", "G", PRO_ONLY_TRUE, VALID_ON_LEGACY),
		PRINTACC("Print Accelerator", "printAccel", "I", PRO_ONLY_FALSE, VALID_ON_LEGACY),
		ENC("EncConfig","encryptedConfigParameter","L",PRO_ONLY_FALSE,VALID_ON_LEGACY),
		RBR("autoredact","autoredact","M",PRO_ONLY_FALSE,VALID_ON_LEGACY),
		/**
		 * The only module that is not available when legacy features are on.
		 */
		PDFRE("PDF Rendition Engine","PDFRE","N",PRO_ONLY_FALSE,INVALID_ON_LEGACY);
		
		private final String name;
		private final String code;
		private final String shortCode;

		private final boolean requiresPro;
		private final boolean unreleased;
		private final boolean legacySupported;

		/**
		 * Modules built through this constructor are never unreleased.
		 */
		Module(String name, String code, String shortCode, boolean proOnly, boolean legacySupported) {
			this(name, code, shortCode, proOnly, legacySupported, false);
		}
		
		Module(String name, String code, String shortCode, boolean proOnly, boolean legacySupported, boolean unreleased) {
			this.name = name;
			this.code = code;
			this.shortCode = shortCode;
			this.requiresPro = proOnly;
			this.unreleased = unreleased;
			this.legacySupported = legacySupported;
		}

		@Override
		public boolean isRequiresPro() {
			return requiresPro;
		}


		public String getName() {
			return name;
		}

		@Override
		public String getCode() {
			return code;
		}

		@Override
		public String getShortCode() {
			return shortCode;
		}

		/**
		 * Returns the long code, so string concatenation and logging show values like "pdf" rather
		 * than the enum name.
		 */
		@Override
		public String toString() {
			return code;
		}

		/**
		 * Matches the long code exactly and is case-sensitive. Returns null for an unknown code or
		 * a null argument.
		 */
		public static Module getModule(String moduleString) {
			for (Module m : values()) {
				if (m.getCode().equals(moduleString)) {
					return m;
				}
			}
			return null;

		}

		@Override
		public boolean isUnreleased() {
			return unreleased;
		}

		/**
		 * The legacy setting overrides the prerelease check, so an unreleased module is still
		 * supported under legacy features if its legacy flag is set.
		 */
		@Override
		public boolean isSupported(boolean legacyFeatures, boolean prerelease) {
			if(legacyFeatures)
				return legacySupported;
			
			if(unreleased && !prerelease)
				return false;
			
			return true;
		}
	}

	/**
	 * Common contract for licensable modules, implemented by Module.
	 */
	static interface EntitlementModule {

		boolean isUnreleased();

		boolean isRequiresPro();

		String getCode();

		String getShortCode();

		boolean isSupported(boolean isLegacyFeatures, boolean isTestBuild);

	}

}
