/*
 * Loads a license's key/value entries into a jiMessagesCrypt store, checks the license type, dates
 * and server rules, and answers per-module feature questions. initAndDownload reads the entries
 * through downloadAndReadLicense and readLicense under a lock shared by all instances, logs
 * features that are close to expiry, and pushes branding values into the static ProductBranding.
 * validateLicense then checks encryption, type, server state, the trial window and dates, and sets
 * validated when it succeeds; isLicensed needs both loaded and validated. Trial licenses keep a
 * key string in a per-parent cache file, written by setLocalKey and read by getLocal, so the trial
 * window survives restarts. Module answers are cached in map on first lookup, so later blocks or
 * date changes do not alter a module that was already looked up.
 */
package ji.io;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ji.document.jiDocumentConfig;
import ji.info.LicenseInfo;
import ji.info.LicenseInfoImpl;
import ji.res.jiMessagesCrypt;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.util.CalendarUtil;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.io.TestBuildConstant;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.ProductBranding;
import valritor.util.jiBaseUtil;

/**
 * Checks End Dates and Features
 */

public class EntitlementImpl implements Entitlement
{
    /**
     * License type codes, compared against the "type" entry by getLicenseType. When the store is
     * missing, lcDisabled is the value returned, and it is also the fallback passed to parseInt.
     */
    public static final int lcTrial = 0;
    public static final int lcApplet = 1;
    public static final int lcDemo = 2;
    public static final int lcToolkit = 3;
	public static final int lcApp = 4;
	public static final int lcDisabled = 5;
	public static final int lcLocal = 6;
	public static final int lcCD = 7;
	public static final int lcServlet = 8;
    public static final int lcTrialServlet = 9;

    /**
     * Trial type codes read from "trialType", with lcRelative as the fallback. Relative runs from
     * today for firstTrialDays, absolute uses the license's viewer start and end dates, and
     * unlimited stores no window at all.
     */
    public static final int lcAbsolute = 0;
    public static final int lcRelative = 1;  
    public static final int lcUnlimited = 2;

    private static final int lcRegRequired = -10;
	/**
	 * sf parses the yyyyMMdd dates stored in the license, and df formats them for log lines.
	 * SimpleDateFormat is not thread-safe, so logExpiredFeatures holds df's monitor while it uses
	 * both.
	 */
	private static final SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");	
	private String parentId;
	private final boolean isApplet;

	public boolean serverLicenseAlreadyCompletelyDone = false;

	/**
	 * Set true only after a read with no error and after setupGlobals has run. validateServer and
	 * validateTimeStamp clear it on failure, which makes validateLicense report message 18
	 * afterwards.
	 */
	private boolean loaded = false;
	private boolean validated = false;
	/**
	 * Once validateServer succeeds it returns null immediately on every later call, until a new
	 * instance is made.
	 */
	private boolean serverValidated = false;
	/**
	 * Store of license entries. Null means nothing has been read yet, and getCode then yields "".
	 * Instances made by createInstanceLicense share this same object.
	 */
	private jiMessagesCrypt codes = null;

    private final String [] domains = null;
    private final String [] paths = null;
    private final String [] clientDomains = null;

    /**
     * Trial window decoded from the local key by checkTrialKey. It stays null for unlimited trial
     * types and when no key could be read or written.
     */
    private GregorianCalendar trialStartDate = null;
    private GregorianCalendar trialEndDate = null;

    private final String serverSiteDomainsNoLicensed = null;
	/**
	 * Lock shared by every instance so that only one license read runs at a time across the
	 * process.
	 */
	private static Object READ_LICENSE = new Object ();

	private final String licensePath;
	private final String licenseName;
	/**
	 * True for copies made by createInstanceLicense. Such copies never release the shared store on
	 * reload, and they read only when the shared store is still empty.
	 */
	private boolean instanceLicense = false;
	private String strLoadingError = null;
	/**
	 * Module codes that blockLicense forces to unlicensed. The set is only checked when
	 * getLicensedModuleInfo builds a result that is not cached yet.
	 */
	private final Set<String> blockedLicenseSet;
	private final String versionNumber;
        private final FeatureVersion featureVersion;
    /**
     * Cache of LicenseInfo per module, filled by getLicensedModuleInfo. Nothing here removes
     * entries, so the first computed answer for a module is kept for the life of the instance.
     */
    Map<EntitlementModule, LicenseInfo> map = new ConcurrentHashMap<EntitlementModule, LicenseInfo>();

	public EntitlementImpl(String licenseName,
            String licensePath, boolean isApplet, String versionNumber, FeatureVersion featureVersion)
	{
		this.isApplet = isApplet;
		this.licensePath = licensePath;
		this.licenseName = licenseName;
		this.versionNumber = versionNumber;
                this.featureVersion=featureVersion;
		blockedLicenseSet = new HashSet<String>();
	}

	/**
	 * Builds a sibling that shares this object's entry store. If no store exists yet, an empty one
	 * is created and shared, so whichever instance reads first fills it for both. loaded and the
	 * loading error are copied, but validated and serverValidated are not, so the copy still needs
	 * its own validateLicense call.
	 */
	public EntitlementImpl createInstanceLicense(String parentId)
	{
		EntitlementImpl newLicense = new EntitlementImpl(licenseName, licensePath, isApplet, versionNumber, featureVersion);
		newLicense.parentId = parentId;
		if (codes == null)
		{
			codes = new jiMessagesCrypt(parentId, "licMessages");
		}
		newLicense.codes = codes;
		newLicense.instanceLicense = true;
		newLicense.loaded = loaded;
		newLicense.strLoadingError = strLoadingError;
		return newLicense;
	}

	public String getLicensePath()
	{
		return licensePath;
	} 

    public final boolean isApplet() 
	{
		return isApplet;
	}

    /**
     * Records parentId before reading, because the date and config lookups use it. Branding is set
     * and loaded is turned on only when the read returns no error. An exception becomes message 18
     * plus the exception text. Any error is prefixed with the viewer code when that entry is
     * present.
     */
    public final void initAndDownload(String parentId, jiStatusListener status, byte[] licData, boolean reload)
    {
		this.parentId = parentId;
		try 
		{
			strLoadingError = downloadAndReadLicense(parentId, status, licData, reload);
			if (strLoadingError==null) 
			{
				setupGlobals();
				loaded = true;
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			strLoadingError = jiMsg.strRes(18, parentId) + "\n" + e.toString();
		}
		if (strLoadingError != null && 
			!jiBaseUtil.isEmpty(getLicenseNumber()))
		{
			strLoadingError = getLicenseNumber() + " \n" + strLoadingError;
		}     
    } 

    public final String getLoadingError()
    {
		return strLoadingError;
    }

    /**
     * Checks run in a fixed order and the first failure wins. Not loaded gives message 18. For
     * applets, the ENC feature must match the encrypted flag. Then come rebrand detection, the
     * disabled type, the type whitelist and server checks for non-applets, the trial window, and
     * finally the viewer dates. Only a null result sets validated.
     */
    public final String validateLicense(String parentId, URL documentBase, boolean encrypted)
    {
		String strRet = null;
		try 
		{
			if (loaded) 
			{
				if (isApplet) 
				{

	                // A license with the encryption feature rejects plain documents with 1008, and
	                // a license without it rejects encrypted documents with 1009.
	                if (isFeature(Module.ENC))
	                {
	                    if (!encrypted)
	                    {
	                        return jiMsg.strRes(1008, parentId);
	                    }
	                }
	                else if (encrypted)
	                {
	                    return jiMsg.strRes(1009, parentId);
	                }
				}

	                // A rebrand value of "-" (after trim) means explicitly blank. Only real,
	                // non-empty values switch the global rebrand flag on.
	                String brandProduct = getRebrandProduct();
	                if (brandProduct != null && "-".equals(brandProduct.trim()))
	                {
	                    brandProduct = "";
	                }

	                String brandWeb = getRebrandWebsite();
	                if (brandWeb != null && "-".equals(brandWeb.trim()))
	                {
	                    brandWeb = "";
	                }

	                String brandEmail = getRebrandEmail();
	                if (brandEmail != null && "-".equals(brandEmail.trim()))
	                {
	                    brandEmail = "";
	                }
	                
	                if (!jiBaseUtil.isEmpty(brandProduct) ||
	                    !jiBaseUtil.isEmpty(brandWeb) ||
	                    !jiBaseUtil.isEmpty(brandEmail))
	                {
	                    ProductBranding.setLicRebrand(true);
	                }

				if (isLicenseDisabled()) 
				{
					strRet = jiMsg.strRes(39, parentId);
				} 
				else 
				{
			        if (!isApplet())
					{
                        // For non-applet use, only trial, local (including CD), app, toolkit,
                        // servlet and trial-servlet types are accepted; any other type yields
                        // message 53.
                        if (!isTrialLicense() &&
                            !isLocalLicense() &&
                            !isAppLicense() &&
                            !isToolkitLicense() && 
                            !isServletLicense() &&
                            !isTrialServletLicense())
                        {
                            strRet = jiMsg.strRes(53, parentId);
                        }
                        
                        // On a server, the result of validateServer with startup=true is assigned
                        // to strRet in place of the earlier value.
                        if (CommonUtil.isServer())
                        {
                            String val = validateServer(true, parentId);
                            strRet = val;
                        }                        
					}

                    if (strRet == null && (isTrialLicense() || isTrialServletLicense()))
                    {
                        strRet = validateTrialLicense(parentId);
                    }
					
					// Dates are optional here: an empty date passes. A start date in the future
					// yields 43 plus that date; otherwise the failure is on the end date and
					// yields 44 plus the end date.
					if (strRet == null && !isDateOK(Module.VIEWER, false))
					{
                        if (!isStartDateOK(Module.VIEWER, false))
						{
							strRet = jiMsg.strRes(43, parentId) + getDisplayDate(getStartDate(Module.VIEWER));
						}
						else 
						{
							strRet = jiMsg.strRes(44, parentId) + getDisplayDate(getEndDate(Module.VIEWER));
						}
					}
				}
			} 
			else 
			{
				strRet = jiMsg.strRes(18, parentId);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			strRet = jiMsg.strRes(18, parentId) + "\n" + e.toString();
		}
		// Failures are prefixed with the license number so the message names the license. Success
		// is the only path that sets validated.
		if (strRet != null) 
		{
			if (!jiBaseUtil.isEmpty(getLicenseNumber()))
			{
				strRet = getLicenseNumber() + " \n" + strRet;
			}
		} 
		else 
		{
			validated = true;
		}
		return strRet;
    }


    /**
     * useNewTime is isTrialChanged, so a missing local key, or a stored hash that differs from the
     * current entries, makes checkTrialKey build a fresh key. A TrialEntitlementException message
     * is returned as the error. When the window fails, an end year before 1971 selects the
     * three-line message 62 to 64; otherwise a future start gives 67 and a past end gives 68.
     */
    protected String validateTrialLicense(String parentId)
    {
        String retVal = null;
        try
        {
             checkTrialKey(false, true, isTrialChanged(parentId), parentId);
        }
        catch (TrialEntitlementException e)
        {
            retVal = e.getMessage();
            return retVal;
        }

        if ((trialStartDate != null || trialEndDate != null) && !CalendarUtil.isDateOK(trialStartDate, trialEndDate))
        {
            if (trialEndDate.get(Calendar.YEAR) < 1971)
            {
                retVal = jiMsg.strRes(62, parentId) + "\n" +
                                    jiMsg.strRes(63, parentId) + "\n" +
                                    jiMsg.strRes(64, parentId);
            }
            else if (!CalendarUtil.isStartDateOK(trialStartDate))
            {
                retVal = jiMsg.strRes(67, parentId) + getDisplayDate(trialStartDate);
            }
            else
            {
                retVal = jiMsg.strRes(68, parentId) + getDisplayDate(trialEndDate);
            }
        }

        return retVal;
    }
	
	
	/**
	 * ProductBranding is static, so these values apply process-wide and the last instance to load
	 * successfully sets them.
	 */
	private void setupGlobals()
	{
		ProductBranding.setShowCopy(isShowCopy());
		ProductBranding.setBrandedCompanyName(getRebrandCompany());
		ProductBranding.setBrandedProductName(getRebrandProduct(), isRebrandAllowIgnorePro());
		ProductBranding.setBrandedWebSite(getRebrandWebsite());
		ProductBranding.setBrandedEmailAddress(getRebrandEmail());
	}

	/**
	 * On reload, a non-instance license releases and drops its store so a fresh read happens. A
	 * new store is always followed by a read. An instance license reads into the shared store only
	 * while it holds zero messages. In every other case the existing entries are kept and null is
	 * returned.
	 */
	private String downloadAndReadLicense(String parentId, jiStatusListener status, byte[] licData, boolean reload) throws Exception
	{
		String strError = null;
		try 
		{
			if (!instanceLicense) 
			{
				if (reload) 
				{
					if (codes != null)
					{
						codes.releaseResources();
						codes = null;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			jiLogManager.handleException(parentId, e);
		}
		if (codes == null)
		{
			codes = new jiMessagesCrypt(parentId, "licMessages");
			strError = readLicense(status, licData, parentId);
		}
		else if (instanceLicense)
		{
			if (codes.getNumMessages ()==0)
			{
				strError = readLicense(status, licData, parentId);
			}
		}
		return strError;
	}


    /**
     * Current time in milliseconds modulo qnum, as a decimal string. A qnum of zero throws
     * ArithmeticException.
     */
    private String qHash(int qnum)
    {
        long qlong = System.currentTimeMillis();
        qlong = qlong % qnum;
        return (qlong + "");
    }
	
   /**
    * Public entry point that runs the non-startup rules, so a servlet license without start or end
    * dates fails here.
    */
   public String validateServer(String parentId) 
	{
		return validateServer(false, parentId);
	}
	
	@Override
	public String getServerError(String parentId) 
	{
		return validateServer(parentId);
	}
	
	/**
	 * Synchronized so that concurrent callers see serverValidated consistently. A servlet or
	 * trial-servlet license must pass the timestamp check if it has dates; at startup an undated
	 * one passes, but later calls reject it with 1693. Any other type except trial fails with
	 * 1352. Every failure clears loaded.
	 */
	private synchronized String validateServer(boolean startup, String parentId) 
	{
		if (serverValidated) 
		{
			return null;
		}
		String strError = null;
		
		if (isServletLicense()) 
		{
			if (startup) 
			{
				if (isTimeStampedLicense()) 
				{
					strError = validateTimeStamp(parentId);
					if (!jiBaseUtil.isEmpty(strError)) 
					{
						loaded = false; // this is a deal breaker
					}
				}
			} 
			else
			{
				if (isTimeStampedLicense()) 
				{
					strError = validateTimeStamp(parentId);
					if (!jiBaseUtil.isEmpty(strError)) 
					{
						loaded = false; // this is a deal breaker
					}
				} 
				else 
				{
					String str1 = jiMsg.strRes(1693, parentId);
					strError = str1 + " - [ <NONE> ]"; 
					loaded = false; // this is a deal breaker
				}
			}
		} 
		else if (!isTrialLicense()) 
		{
			strError = jiMsg.strRes(1352, parentId);
			loaded = false; // this is a deal breaker
		}
		
		if (strError == null) 
		{
			serverValidated = true; // once it is validated ok we don't really need to again
		}
		return strError;
	}
	
	/**
	 * A license is timestamped when the viewer start date or end date is present.
	 */
	private boolean isTimeStampedLicense() 
	{
		if (jiBaseUtil.isEmpty(getEndDate(Module.VIEWER)) && 
			jiBaseUtil.isEmpty(getStartDate(Module.VIEWER))) 
		{
			return false;
		} 			
		return true;	
	}
	
	/**
	 * Both viewer dates are required here, so an empty date fails. The start date is checked
	 * first. An empty date is shown as "- - -" in the message. A failure also clears loaded.
	 */
	private String validateTimeStamp(String parentId) 
	{
		String strError = null;
		if (!isStartDateOK(Module.VIEWER, true)) 
		{
			String displayDate = getDisplayDate(getStartDate(Module.VIEWER));
			if (jiBaseUtil.isEmpty(displayDate)) 
			{
				displayDate = "- - -";
			}
			strError = jiMsg.strRes(43, parentId) + displayDate;
			loaded = false;
		} 
		else if (!isEndDateOK(Module.VIEWER, true)) 
		{
			String displayDate = getDisplayDate(getEndDate(Module.VIEWER));
			if (jiBaseUtil.isEmpty(displayDate)) 
			{
				displayDate = "- - -";
			}
			strError = jiMsg.strRes(44, parentId) + displayDate;		
			loaded = false;
		}
		return strError;	    	
    }	

    /**
     * With no bytes supplied, entries are loaded from licenseName and licensePath through
     * repository type 15, and only that path yields an error string. Supplied bytes are parsed as
     * UTF8 instead. Expiry logging runs while the global lock is still held.
     */
    private final String readLicense(jiStatusListener status, byte[] licData, String parentId) throws Exception
    {
        String strError = null;
        synchronized (READ_LICENSE)
        {
        	if (licData==null) 
			{
	            strError = codes.loadWithRepositoryType(15, 
	                                                    licenseName, 
	                                                    null, 
	                                                    licensePath,
	                                                    true, 
	                                                    status, 
	                                                    null,
	                                                    false, 
	                                                    0);
			}
			else
			{
				codes.processResource(null,
						              licData, 
						              "UTF8");
			}
                
            logExpiredFeatures();
        }
        return strError;
    }
	
	/**
	 * Warns when an end date falls before ten days from now: an end date seven days ahead is
	 * logged, one twelve days ahead is not. The Pro line needs only a Pro end date, not the Pro
	 * flag. Only ParseException is caught here, so an IllegalArgumentException from getCode for an
	 * unreleased module propagates out through readLicense.
	 */
	private void logExpiredFeatures()
	{
		final String parentId = codes.getParentId();
		try
		{
			synchronized(df)
			{
				GregorianCalendar tenDaysFromNow = new GregorianCalendar();
				tenDaysFromNow.add(Calendar.DAY_OF_MONTH, 10);
				
				if (!jiBaseUtil.isEmpty(getEndDate(Module.VIEWER)) &&
					CalendarUtil.getDate(getEndDate(Module.VIEWER)).before(tenDaysFromNow))
				{
					jiLogManager.logText(parentId, "*** This license will expire on " + 
													df.format(sf.parse(getEndDate(Module.VIEWER))) + " ***");
				}
				
				if (!jiBaseUtil.isEmpty(getEndDate(Module.PRO)))
				{
					if (isDateOK(Module.PRO, false))
					{
						if (!jiBaseUtil.isEmpty(getEndDate(Module.PRO)) &&
							CalendarUtil.getDate(getEndDate(Module.PRO)).before(tenDaysFromNow))
						{
							jiLogManager.logText(parentId, "*** The Pro Features in this license will expire on " + 
															df.format(sf.parse(getEndDate(Module.PRO))) + " ***");
						}
					}
					else
					{
						jiLogManager.logText(codes.getParentId(), "*** The Pro Features in this license are enabled but expired on " + 
												df.format(sf.parse(getEndDate(Module.PRO))) + " ***");
					}
				}
				
				for (Module module : Module.values())
				{
					// Entries are lowercased by getCode, so "TRUE" also counts as enabled. Modules
					// that are switched on but fail their date check are logged as expired.
					boolean featureOn = getCode(module).equals("true");
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
					{
						jiLogManager.logText(parentId, "Feature code: " + module.getCode() + ", name: " + module.getName() + ", enabled: " + featureOn + ", date valid: " + isDateOK(module, false));
					}
					if (featureOn)
					{
						if (isDateOK(module, false))
						{
							if (!jiBaseUtil.isEmpty(getEndDate(module)) &&
								CalendarUtil.getDate(getEndDate(module)).before(tenDaysFromNow))
							{
								jiLogManager.logText(codes.getParentId(), "*** Feature " + module.getName() + " will expire on " + 
																		df.format(sf.parse(getEndDate(module))) + " ***");
							}
						}
						else
						{
							jiLogManager.logText(codes.getParentId(), "*** Feature " + module.getName() + " is enabled but expired on " + 
												df.format(sf.parse(getEndDate(module))) + " ***");
						}
					}
				}	
			}
		}
		catch (ParseException e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}
	
	public final boolean isAnnotateNoDate() 
	{	
		return getCode(Module.ANNOTATIONS).equals("true");
	}	
	
	/**
	 * Unreleased modules must be keyed as code:version. For example, code "x" with versionNumber
	 * "5" reads "x:5". If only the plain "x" entry exists, it throws instead of accepting it. A
	 * null versionNumber throws before any lookup.
	 */
	private final String getCode(EntitlementModule module)
	{
		final String code = module.getCode();
		if (module.isUnreleased())
		{
			if (versionNumber == null)
			{
				throw new IllegalArgumentException("Cannot validate unreleased module, missing version number: " + code);
			}
			final String genericModule = getCode(code);
			final String trueModule = getCode(code + ":" + versionNumber);
			if (jiUtil.isEmpty(trueModule) && !jiUtil.isEmpty(genericModule))
			{
				//Admin is unlocking a feature, we need to force them to get exact license
				throw new IllegalArgumentException("Incorrect version specified (generic) for an unreleased feature: "	+ code + " (should be " + versionNumber + ")");
			}
			return trueModule;
		}
		return getCode(code);
	}

	private final boolean isBurnTrial() 
	{	
		return getCode("burntrial").equals("true");
	}

	/**
	 * Empty or null input is returned unchanged. Otherwise one lowercase brand word is replaced by
	 * its capitalised spelling.
	 */
	private String strCaseConvert (String str)
	{
		String strRet = str;
		if (jiBaseUtil.isEmpty (str))
		{
			return strRet;
		}
		strRet = jiUtilSimple.strReplace (strRet, "filenet", "FileNet");
		return strRet;
	}
	
	@Override
	public final String getCompany() 
	{	
		return strCaseConvert (getCode("company", true));
	}
        
	@Override
	public final String getRebrandProduct() 
	{
		return strCaseConvert (getCode("rebrandproduct", true));
	}

	@Override
	public final String getRebrandCompany() 
	{	
		return strCaseConvert (getCode("rebrandcompany", true));
	}

	@Override
	public final String getRebrandEmail() 
	{
		return getCode("rebrandemail", true);
	}


	@Override
	public final String getRebrandWebsite() 
	{	
		return getCode("rebrandweb", true);
	}

	public final String getRebrandCertificate() 
	{	
		return getCode("rebrandcert", true);
	}
	
	@Override
	public final String getContact() 
	{	
		return getCode("contact", true);
	}
        

	@Override
	public final String getCountry() 
	{	
		return getCode("country", true);
	}
     
	
	private String getCode(String code) 
	{	
		return getCode(code, false);
	}

	private final String strYesNo(boolean bVal) 
	{	
		String strRet = "Yes";
		if (!bVal)
		{
			strRet = "No";
		}

		return strRet;
	}

	/**
	 * Never returns null: a missing store or a missing key yields "". Unless case-sensitive is
	 * requested, values are lowercased with the English locale, which is why flag checks compare
	 * against lowercase "true".
	 */
	private String getCode(String code, boolean bCaseSensistive) 
	{	
		String strRet = "";
		if (codes != null) 
		{	    
	 		if ((strRet = codes.strMessage(code)) != null) 
			{
				if (bCaseSensistive) 
				{
					return strRet;
				} 
				else 
				{
					strRet = strRet.toLowerCase(Locale.ENGLISH);
				}
			} 
			else 
			{
				strRet = "";
			}
		}
		return strRet;
	}
	
	/**
	 * The fallback value passed to parseInt is lcDisabled, so a missing type entry is treated as
	 * disabled by the isLicenseDisabled check.
	 */
	public final int getLicenseType()
	{
		int type = lcDisabled;
		if (codes != null)
		{
			type = jiBaseUtil.parseInt(getCode("type"), type);
		}
		return type;
	}

	public final int getTrialType()
	{
		int type = lcRelative;
		if (codes != null)
		{
			type = jiBaseUtil.parseInt(getCode("trialType"), lcRelative);
		}
		return type;
	}

	
	public final boolean isLicenseDisabled()   
	{  
		return getLicenseType() == lcDisabled; 
	}
       

   /**
    * A CD license counts as local.
    */
   public final boolean isLocalLicense()      
   {
	   return ((getLicenseType() == lcLocal) || isCDLicense());
   }

   @Override
   public final boolean isTrialLicense()      
   { 
	   return getLicenseType() == lcTrial;
   }

   public final boolean isTrialServletLicense()      
   { 
	   return getLicenseType() == lcTrialServlet; 
   }   

   public final boolean isCDLicense()          
   { 
	   return getLicenseType() == lcCD; 
   }

   public final boolean isToolkitLicense()          
   { 
	   return getLicenseType() == lcToolkit; 
   }
   
	/**
	 * Trial-servlet licenses count as servlet licenses here, so validateServer applies the
	 * timestamp rules to them too.
	 */
	private final boolean isServletLicense() 
	{
		return getLicenseType() == lcServlet || getLicenseType() == lcTrialServlet;
	}

   private final boolean isOfflineServerLicense() 
   {
	 return getCode("offlineServer").equals("true");
   }


   public final boolean isAppLicense()         
   { 
	 return getLicenseType() == lcApp; 
   }
   
   public final boolean isAppletLicense()         
   { 
	   return getLicenseType() == lcApplet;
   }

   public final boolean isResetTrial() 
   {	
       return getCode("resetTrial").equals("true");
   }


   @Override
   public final boolean isSupport() 
   {	
       return getCode("support").equals("true");
   }

   public final boolean isShowCopy() 
   {	
	   return getCode("showCopy").equals("true");
   }

   public final boolean isShowLogo() 
   {	
	   return !(getCode("showLogo").equals("false")); //any value other than "false" will show logo
   }

   public final boolean isShowResellersLogo() 
   {	
	   return getCode("showResellersLogo").equals("true"); 
   }

   @Override
   public final boolean isRebrandAllowIgnorePro() 
   {	
       return getCode("rebrandignorepro").equals("true");
   }

   public final boolean isHTMLViewer() 
   {	
	   return isFeature(Module.HTMLVIEWER); 
   }

   public final boolean isHTMLViewerTouchDevice() 
   {	
	   return isHTMLViewer() && isFeature(Module.HTML_TOUCHDEVICE);
   }


   public final boolean isPrintAccelNoDate() 
   {	
       return getCode(Module.PRINTACC).equals("true");
   }

    /**
     * The HTML viewer feature also grants Pro. getLicensedModuleInfo relies on this for COLD and
     * for modules that require Pro.
     */
    @Override
    public final boolean isPro()
    {
        if (isFeature(Module.PRO))
        {
            return true;
        }
        else if (isFeature(Module.HTMLVIEWER))
        {
            return true;
        }

        return false;
    }

    public final String getSerialNumber()
   {
		return getCode("serial");
   }

   @Override
   public final String getLicenseNumber()     
   {	
       return getCode(Module.VIEWER);
   }

    /**
     * For trial licenses the window from the local key is used once checkTrialKey has set it;
     * otherwise the viewer end date is used. An empty display string becomes null.
     */
    @Override
    public final String getLicenseEndDate()
    {
		String endDate = null;
		if (isTrialLicense() && trialEndDate != null)
		{
			endDate = getDisplayDate(trialEndDate);
		}
		else
		{
			endDate = getDisplayDate(getEndDate (Module.VIEWER)); 
		}

		if (endDate != null)
		{
			return endDate.length() > 0 ? endDate : null;
		}
		return null;
    }


   @Override
   public final boolean isLicensed () 
   {  
	   return loaded && validated;
   }
   
    /**
     * Checks if a Module is available for the respective module.
     * Firstly it checks if a Feature is available in the getLicensedModuleInfo method
     * secondly it checks if it is Supported module based on Version of the license
     * and the feature Version
     * 
     * @param module Module which is checked against the respective feature
     * @return true if a module is Available
     */
    @Override
    public boolean isModuleLicenseAvailable(Module module)
    {
        LicenseInfo licInfo = getLicensedModuleInfo(module);
        if (licInfo==null)
            return false;
        // Both the cached licensed flag and version support for the current feature set are
        // required.
        if (licInfo.isLicensed() && 
                (module.isSupported(featureVersion.isLegacyFeatures(), true)))
            return true;
        return false;
    }


   private final boolean isFeature(Module module) 
   {  
       return isModuleLicenseAvailable(module);
   }


	//datesRequired: flag to require the dates in the license
   private final boolean isDateOK (EntitlementModule module, boolean datesRequired) 
   { 
	   // The end date is only checked when the start date passes.
	   boolean isOK = true;
	   
	   if (!isStartDateOK(module, datesRequired))
	   {
		   isOK = false;
	   }
	   else
	   {
		   if (!isEndDateOK(module, datesRequired))
		   {
			   isOK = false;
		   }
	   }
	   
	   return isOK;
   }
   
   /**
    * With datesRequired, an empty date fails. Without it, an empty date passes and only a present
    * date is compared against today.
    */
   private final boolean isStartDateOK (EntitlementModule module, boolean datesRequired) 
   {
	   boolean datesOK = true;
	   
	   String strStartDate = getStartDate(module);
	   if (datesRequired && jiBaseUtil.isEmpty(strStartDate))
	   {
		   return false;
	   }
	   
	   if (!jiBaseUtil.isEmpty(strStartDate))
	   {
		   datesOK = CalendarUtil.isStartDateOK(CalendarUtil.getDate(strStartDate));
	   }
	   
	   return datesOK;
   }
   
   private final boolean isEndDateOK (EntitlementModule module, boolean datesRequired) 
   { 	
	   boolean datesOK = true;
	   
	   String strEndDate = getEndDate(module);
	   if (datesRequired && jiBaseUtil.isEmpty(strEndDate))
	   {
		   return false;
	   }
	   
	   if (!jiBaseUtil.isEmpty(strEndDate))
	   {
		   datesOK = CalendarUtil.isEndDateOK(CalendarUtil.getDate(strEndDate));
	   }
	   
	   return datesOK;
   } 

    /**
     * Key is code + "StartDate". Unreleased modules add ":" plus the code version from
     * jiVersionUtils, e.g. "x:5StartDate". This version source differs from versionNumber, which
     * getCode(module) uses.
     */
    @Override
    public final String getStartDate(EntitlementModule module)
   {
        String code = module.getCode();
        if (module.isUnreleased())
        {
            code += ":" + jiVersionUtils.getCodeVersionNoNull(parentId, CommonUtil.isServer());
        }

        return getCode(code + "StartDate");
    }

    @Override
    public final String getEndDate(EntitlementModule module)
   {
        String code = module.getCode();

        if (module.isUnreleased())
        {
            code += ":" + jiVersionUtils.getCodeVersionNoNull(parentId, CommonUtil.isServer());
        }  

        return getCode(code + "EndDate");
    }

	/**
	 * An empty date string gives "" rather than null.
	 */
	private final String getDisplayDate (String strDate) 
	{ 
		String strRetVal = "";
		
		if (!jiBaseUtil.isEmpty(strDate))
		{
			strRetVal = getDisplayDate(CalendarUtil.getDate(strDate));
		}
		
		return strRetVal;
	}

	/**
	 * Full month name in the default locale, then day and year, e.g. "<month> 5, <year>". The day
	 * is not zero-padded.
	 */
	private final String getDisplayDate (GregorianCalendar calDate) 
	{ 
		String strRetVal = "";
		
		if (calDate != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMM");
			
			strRetVal = dateFormat.format(calDate.getTime()) +
						" " + calDate.get(Calendar.DAY_OF_MONTH) + ", " +
						calDate.get(Calendar.YEAR);
		}
		
		return strRetVal;
	}

   /**
    * Defaults to 14 days when firstTrialDays is missing or not a number.
    */
   private final int getTrialdays() 
   { 
       int trialDays = jiBaseUtil.parseInt(getCode("firstTrialDays"), 14);
       return trialDays;
   }

    /**
     * Only plain trial licenses are checked; trial-servlet licenses always return false. A missing
     * local hash, a stored hash that differs from the current entries, or any exception counts as
     * changed.
     */
    public final boolean isTrialChanged(String parentId)
    {
		boolean changed = false;
     
		try
		{
			if (isTrialLicense())
			{
				String localKey = getLocalHash(parentId);
				if (localKey != null)
				{
					String keyHash = getKeyHash();
					if (keyHash != null && !keyHash.equals(localKey))
					{
						changed = true;
					}
				}
				else
				{
					changed = true;
				}
			}
		}
		catch (Exception e)
		{
			changed=true; // consider this an error
		}
		
		return changed;
    }


    /**
     * The key layout puts the hash after 29 fixed characters: one type char and three 8-char
     * dates, each followed by a dash. Shorter keys give null, and a key of exactly 29 characters
     * gives "".
     */
    private final String getLocalHash(String parentId) throws Exception
    {
		try
		{
	   		String localKey = getLocal(parentId);
			if (localKey == null)
			{
				return null;
			}

			if (localKey.length() > 28)
			{
	    		return localKey.substring(29,localKey.length());
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

    /**
     * Keeps the stored trial window only when the key has an issue date, no new time is requested,
     * and that date equals the license's issueDate. Otherwise the key is rebuilt and rewritten.
     * For relative trials this restarts the window at today. The window fields are then decoded
     * into trialStartDate and trialEndDate. Only TrialEntitlementException escapes; other errors
     * are logged and leave the dates unchanged.
     */
    protected final void checkTrialKey(boolean override, boolean errorMessage,
                                 boolean useNewTime, String parentId) throws TrialEntitlementException 
    {
 	    try
		{
	 		String localKey = getLocal(parentId);
	
			//verify license date and trial key date...
			//the first time the key was used the trial should be set depending on type ..

	 		if (localKey != null)
	 		{
	 			String exDate = getKeyParameter(1, localKey);
	 			String isDate = getCode("issueDate");
	 			
	 			if (exDate == null)
	 			{
	 				localKey = null;
	 			}
	 			else
	 			{
	 				if (useNewTime)
	 				{
	 					localKey = null;
	 				}
	 			}

	 			
	 			if (localKey != null)
	 			{
	                boolean issueDateChanged = true;
	 				if (isDate != null &&
	                    isDate.equals(exDate))
	                {
	                    issueDateChanged = false;
	                }

	 				if (issueDateChanged) 
	 				{
                        if (isResetTrial() || override)
                        {
                            localKey = null;
                        }
                        else
                        {
                            if (getTrialType() == lcUnlimited)
                            {
                                localKey = createKey(lcTrial, CalendarUtil.getDate(isDate),
                                                     null, null);
                            }
                            else if (getTrialType() == lcRelative)
                            {
                                localKey = createKey(lcTrial, CalendarUtil.getDate(isDate),
													 CalendarUtil.getToday(),
													 CalendarUtil.getToday(getTrialdays ()));
                            }
                            else //absolute
                            {
                                localKey = createKey(lcTrial, CalendarUtil.getDate(isDate),
													 CalendarUtil.getDate(getStartDate(Module.VIEWER)),
													 CalendarUtil.getDate(getEndDate(Module.VIEWER)));
                            }

                            setLocalKey(localKey, "9qs8ych", parentId); 
                        }
	 				}
	 			}
	 		}

	 		// Relative trials run from today to today plus getTrialdays, e.g. 14 days by default.
	 		// Absolute trials copy the viewer dates. Unlimited trials store no window.
	 		if (localKey == null)
	 		{
                if (getTrialType() == lcUnlimited)
                {
                    localKey = createKey(lcTrial, CalendarUtil.getDate(getCode("issueDate")),
                                         null, null);
                }
                else if (getTrialType() == lcRelative)
                {
                    localKey = createKey(lcTrial, CalendarUtil.getDate(getCode("issueDate")),
										 CalendarUtil.getToday(),
										 CalendarUtil.getToday(getTrialdays ()));
                }
                else //absolute
                {
                    localKey = createKey(lcTrial, CalendarUtil.getDate(getCode("issueDate")),
										 CalendarUtil.getDate(getStartDate(Module.VIEWER)),
										 CalendarUtil.getDate(getEndDate(Module.VIEWER)));
                }

	 			setLocalKey(localKey, "9qs8ych", parentId);
	 		}
	 		
	 		// Unlimited keys carry no usable window, so the trial dates stay as they were.
	 		if (localKey != null && getTrialType() != lcUnlimited)
	 		{
	 			trialStartDate = CalendarUtil.getDate(getKeyParameter(2, localKey));
	 			trialEndDate = CalendarUtil.getDate(getKeyParameter(3, localKey));
	 		}
		}
 	    catch (TrialEntitlementException e)
 	    {
 	        throw e;
 	    }
		catch (Exception e) 
		{
   		 jiLogManager.handleException(parentId, e);
		}
    }

    /**
     * Writes only when id equals the fixed token that both callers pass. A missing cache file
     * raises TrialEntitlementException; other I/O errors are printed and ignored.
     */
    protected final void setLocalKey(String key, String id, String parentId) throws TrialEntitlementException 
    {
		try
		{
			if (id != null && id.equals("9qs8ych"))
			{

		   		jiCacheFile cacheFile = jiCacheFile.getCacheFile (parentId);
				if (cacheFile==null)
				{
					throw new TrialEntitlementException();
				}
				String localKey = cacheFile.localFile();
		   		RandomAccessFile raf = new RandomAccessFile(localKey, "rw");

				try
				{
		 			this.writeEncryptStr(raf, key);
				}
				finally
				{
		   			raf.close();
				}
			}
		}
 	    catch (TrialEntitlementException e)
 	    {
 	        throw e;
 	    }

		catch (Exception e) 
		{
   			e.printStackTrace(); 
		}
    }

    /**
     * Writes the length, then each char from last to first. Each char is preceded by a random int
     * from 0 to 7, which readers skip, and is stored as 255 minus its code. For example, "ab"
     * stores 157 then 158. The file is opened "rw" without truncation, so readers rely on the
     * length prefix.
     */
    private final void writeEncryptStr(RandomAccessFile os, String value)
    {
		try
		{
	        if (value != null)
	        {
				os.writeInt(value.length());
	            for(int i = value.length()-1; i >= 0; i--)
	            {
	                char c = value.charAt(i);
	                int jitter = (int)(Math.random() * 7.941);
	                os.writeInt(jitter);
	                os.writeChar(255 - c);
	            }
			}
		}
		catch (Exception e) 
		{
   			e.printStackTrace(); 
		}
     }

    /**
     * Reverses writeEncryptStr: each value is undone from 255 minus the char, and each char is
     * prepended, which restores the original order. On a read error the chars decoded so far are
     * returned.
     */
    private final String readEncryptStr(RandomAccessFile s)
    {
		String value = null;

		try
		{
			value = "";
			int len = s.readInt();
	        for(int i = 0; i < len; i++)
	        {
	            int skip = s.readInt();
	            char c = s.readChar();
	            c = (char)(255 - c);
	            value = c + value;
	        }
		}
		catch (Exception e) 
		{
   			e.printStackTrace(); 
		}

		return value;
    }


    /**
     * Returns null when the cache file does not exist or when reading fails (the failure is
     * logged). A missing cache file object throws TrialEntitlementException instead.
     */
    protected final String getLocal(String parentId) throws Exception 
    {
		String strRetVal = null;
   		jiCacheFile cacheFile = null;
		
		try
		{
   		cacheFile = jiCacheFile.getCacheFile (parentId);
			if (cacheFile==null)
			{
				throw new TrialEntitlementException();
			}
			String localKey = cacheFile.localFile();
   		if (new File(localKey).exists()) 
		  {
            RandomAccessFile raf = null;
			try
			{
	     		raf = new RandomAccessFile(localKey, "r");
	        	raf.seek(0);
                strRetVal = readEncryptStr(raf);
			}
			finally
			{
				if (raf != null)
				{
            		raf.close();
				}
			}
        }
		}
 	    catch (TrialEntitlementException e)
 	    {
 	        throw e;
 	    }
		catch (Exception e) 
		{
			 jiLogManager.handleException(parentId, e);
		}

	return strRetVal;

	}

    /**
     * Produces "type-issue-start-end-hash". The fixed offsets in getKeyParameter and getLocalHash
     * assume each packed date is 8 characters, so the hash starts at index 29.
     */
    private final String createKey(int trialtype, GregorianCalendar issuedate,
																	 GregorianCalendar startDate, GregorianCalendar endDate)
    {
        String str = "";
		str +=  "" + trialtype; //1
        str += "-" + CalendarUtil.getDatePacked(issuedate); //8
		str += "-" + CalendarUtil.getDatePacked(startDate); //8
        str += "-" + CalendarUtil.getDatePacked(endDate); //8
        str += "-" + getKeyHash();
        return str;
    }
    
	/**
	 * Parameter 0 is the type, 1 to 3 are the issue, start and end dates, and 4 is the hash. A
	 * null key or a key that is too short gives "", with the failure logged.
	 */
	private final String getKeyParameter (int param, String key) 
	{
		String strKeyCode = "";

		try 
		{
			if (key == null)
			{
				return strKeyCode;
			}
			
			switch (param) 
			{
				case 0: 	strKeyCode = key.substring (0,1); break; //1
				case 1: 	strKeyCode = key.substring (2,10); break; //8
				case 2: 	strKeyCode = key.substring (11,19); break; //8
				case 3: 	strKeyCode = key.substring (20,28); break; //8
				case 4: 	strKeyCode = key.substring (29,key.length()); break; 
		    }
		} 
		catch (Exception e) 
		{
 			jiLogManager.handleException(parentId, e);
		    
		}
		
		return strKeyCode; 
	}

    /**
     * Hash of all loaded entries as a decimal string. Because the trial key embeds it, any change
     * to the license entries makes isTrialChanged report a change.
     */
    private final String getKeyHash()
    {
         return "" + codes.getHashOfMessages();
    }

    /**
     * A CD license compares trimmed values without regard to case against the viewer code, and a
     * null key gives false through the catch. Other types use the checksum in decodeKey.
     */
    public final boolean isUserKeyOK(String userKey)
	{
		boolean bRet = false;

        if (isCDLicense())//ignore casing
        {

            try
            {
                bRet = jiBaseUtil.strTrim(getLicenseNumber()).toLowerCase().equals(jiBaseUtil.strTrim(userKey.toLowerCase()));
            }
            catch (Exception e)
            {
                bRet = false;
            }
        }
        else
        {
            bRet = decodeKey(userKey);
        }

        return bRet;
    }

    /**
     * Needs at least 14 chars. Positions 4 and 9 of the input are not used, and the rest are moved
     * into 12 slots. The codes of the first ten slots are summed, and the sum's last two digits,
     * zero-padded, must equal slots 10 and 11: a sum of 1234 expects "34" and a sum of 7 expects
     * "07". Short or null input gives false.
     */
    private boolean decodeKey(String userKey)
	{
		boolean bRet = false;

		try
		{
			if (userKey != null)
			{
				char[] chars = userKey.toCharArray();
				char[] newChars = new char[12];
				
				newChars[4] = chars[0];
				newChars[6] = chars[1];
				newChars[9] = chars[2];
				newChars[11] = chars[3];
				newChars[5] = chars[5];
				newChars[0] = chars[6];
				newChars[3] = chars[7];
				newChars[2] = chars[8];
				newChars[7] = chars[10];
				newChars[1] = chars[11];
				newChars[10] = chars[12];
				newChars[8] = chars[13];
				
				String strKey = "";
				for (int x=0; x<9; x++)
				{
					strKey += newChars[x];
				}
				
				long lSum = 0;
				for (int x=0; x<10; x++)
				{
					lSum += newChars[x];
				}
				
				String strCheck = "" + lSum;
				if (strCheck.length() > 2)
				{
					strCheck = strCheck.substring(strCheck.length()-2, strCheck.length());
				}
				if (strCheck.length() < 2)
				{
					strCheck = "00" + strCheck;
					strCheck = strCheck.substring(strCheck.length()-2, strCheck.length());
				}
				
				char[] checkArr = strCheck.toCharArray();
				if (checkArr[0] == newChars[10] && checkArr[1] == newChars[11])
				{
					bRet = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return bRet;
	}
	


    /**
     * The first call per module computes and caches the result. The base flag is "not blocked and
     * code true"; BURN with burntrial, PNG (always) and COLD under Pro then turn it on. Version
     * support, or a Pro requirement without Pro, turns it off last. When featureVersion is null,
     * only the Pro rule applies.
     */
    @Override
    public LicenseInfo getLicensedModuleInfo(EntitlementModule module)
    {
        if (map.containsKey(module))
            return map.get(module);
        LicenseInfoImpl licInfo = new LicenseInfoImpl(module);
        licInfo.setLicensed(!blockedLicenseSet.contains(module.getCode())
                ? getCode(module).equals("true") : false);
        licInfo.setEndDate(getEndDate(module));
        licInfo.setStartDate(getStartDate(module));
        // Receives isDateOK with dates required, so a module that lacks either date gets false
        // here.
        licInfo.setLicenseExpired(isDateOK(module, true));
        if (Module.BURN.equals(module))
        {
            if (isBurnTrial())
            {
                licInfo.setLicensed(true);
                licInfo.setInstalled("t");
            }
        }
        else if (Module.PNG.equals(module))
        {
            licInfo.setLicensed(true);
            if (!jiConfig.isSet(jiDocumentConfig.PNG, parentId))
            {
                licInfo.setInstalled("n");
            }
        }
        else if (Module.COLD.equals(module))
        {
            if (isPro())
            {
                licInfo.setLicensed(true);
            }
        }
        
        if (featureVersion!=null && 
                !module.isSupported(featureVersion.isLegacyFeatures(), true) 
                || (module.isRequiresPro() && 
                !isPro()))
        {
            licInfo.setLicensed(false);
        }
        map.put(module, licInfo);
        return licInfo;
    }
    
    /**
     * Has no effect on a module that getLicensedModuleInfo has already cached.
     */
    @Override
    public void blockLicense(Module module)
    {
        blockedLicenseSet.add(module.getCode());
    }


    /**
     * True whenever the license either failed to load or has not passed validateLicense.
     */
    public boolean isLicenseExpired()
    {
        return !isLicensed();
    }
    
    @Override
    public boolean isTestBuild()
    {
        return TestBuildConstant.isTestBuild();
    }

    @Override
    public boolean isLegacyFeatures()
    {
        return this.featureVersion.isLegacyFeatures();
    }

}
