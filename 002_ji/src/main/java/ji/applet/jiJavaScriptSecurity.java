package ji.applet;

import ji.io.Entitlement;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.util.jiParameterProvider;

/**
 * Security functionality of a javascript instance.
 * 
 * @noextend
 */
public class jiJavaScriptSecurity {

	private String myId;

	private MessageDisplay display;

	/**
	 * Javascript security classification: file operation
	 */
	public static final int JS_SECURITY_FILE = 1;

	/**
	 * Javascript security classification: load file operation
	 */
	public static final int JS_SECURITY_FILE_LOAD = 2;

	/**
	 * Javascript security classification: save file operation
	 */
	public static final int JS_SECURITY_FILE_SAVE = 3;

	/**
	 * Javascript security classification: GUI
	 */
	public static final int JS_SECURITY_GUI = 4;

	/**
	 * Javascript security classification: clipboard
	 */
	public static final int JS_SECURITY_CLIPBOARD = 5;

	/**
	 * Javascript security classification: print
	 */
	public static final int JS_SECURITY_PRINT = 6;

	/**
	 * Javascript security classification: event handler
	 */
	public static final int JS_SECURITY_EVENTHANDLER = 7;

	/**
	 * Javascript security classification: annotations
	 */
	public static final int JS_SECURITY_ANNOTATIONS = 8;

	/**
	 * Javascript security classification: general
	 */
	public static final int JS_SECURITY_GENERAL = 9;

	/**
	 * Javascript security classification: annotations set edit<BR>
	 * 
	 * Checked like {@link ji.applet.jiJavaScriptSecurity#JS_SECURITY_ANNOTATIONS JS_SECURITY_ANNOTATIONS}
	 * but without trace output.
	 * 
	 */
	public static final int JS_SECURITY_ANNOTATIONS_SET_EDIT = 10;

	/**
	 * Javascript security classification: image grab
	 */
	public static final int JS_SECURITY_IMAGE_GRAB = 11;

	/**
	 * Javascript security classification: custom app parameter
	 */
	public static final int JS_SECURITY_CUSTOM_APP_PARAMETER = 12;

	

	/**
	 * Checked only for the two annotation security types, together with
	 * annotationJavascriptExtensions.
	 */
	private final Entitlement license;

	/**
	 * Defaults to false, so annotation calls are denied unless the annotationJavascriptExtensions
	 * parameter enables them.
	 */
	private boolean annotationJavascriptExtensions = false;

	/**
	 * Master switch for the general type; the custom app parameter type also requires it.
	 */
	private boolean javascriptExtensions = false;

	/**
	 * The file, GUI, clipboard, print and event handler switches default to true, so those types
	 * are allowed unless a parameter turns them off.
	 */
	private boolean javascriptExtensionsFile = true;

	private boolean javascriptExtensionsFileSave = true;

	private boolean javascriptExtensionsFileLoad = true;

	private boolean javascriptExtensionsGUI = true;

	private boolean javascriptExtensionsClipboard = true;

	private boolean javascriptExtensionsPrint = true;

	private boolean javascriptExtensionsEventHandler = true;

	/**
	 * Defaults to false, but parse() reuses the parsed javascriptExtensions value as its default
	 * when no parameter is given.
	 */
	private boolean javascriptExtensionsImageGrab = false;

	/**
	 * Defaults to false, and parse() always falls back to false when the parameter is absent.
	 */
	private boolean javascriptExtensionsCustomAppParameter = false;

	/**
	 * Construct Javascript security for applet with given id
	 * 
	 * @param myId Applet identifier
	 * @param display Used to show Messages to End users
	 * @param license Reflecting the security with regard to annotations
	 * 
	 */
	public jiJavaScriptSecurity(String myId, MessageDisplay display, Entitlement license) {
		this.display = display;
		this.myId = myId;
		this.license = license;
	}

	/**
	 * Checks whether the given kind of Javascript operation is allowed.
	 * 
	 * @param methodName name of the Javascript method being called, used in messages
	 * @param securityType one of the JS_SECURITY constants
	 * @return true if the operation is allowed
	 */
	public boolean checkJavaScriptSecurity(final String methodName, final int securityType) {

		// Starts as false so that any type not matched by a case below is denied.
		boolean securityResult = false;

        switch (securityType) {

        case (JS_SECURITY_CUSTOM_APP_PARAMETER):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: application parameters");
            }

            // Requires both the specific switch and the general javascriptExtensions switch.
            securityResult = javascriptExtensionsCustomAppParameter && javascriptExtensions;
            break;

        case (JS_SECURITY_FILE):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: file");
            }
            securityResult = javascriptExtensionsFile;
            break;

        case (JS_SECURITY_FILE_LOAD):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: file load");
            }
            securityResult = javascriptExtensionsFileLoad;
            break;

        case (JS_SECURITY_FILE_SAVE):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: file save");
            }
            securityResult = javascriptExtensionsFileSave;
            break;

        case (JS_SECURITY_GUI):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: gui");
            }
            securityResult = javascriptExtensionsGUI;
            break;

        case (JS_SECURITY_CLIPBOARD):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: clipboard");
            }
            securityResult = javascriptExtensionsClipboard;
            break;

        case (JS_SECURITY_PRINT):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: print");
            }
            securityResult = javascriptExtensionsPrint;
            break;

        // Same test as JS_SECURITY_ANNOTATIONS but without the trace line.
        case (JS_SECURITY_ANNOTATIONS_SET_EDIT):
            // The license is consulted only when the flag is true, because the && short-circuits.
            securityResult = annotationJavascriptExtensions
                    && license.getLicensedModuleInfo(Entitlement.Module.ANNOTATIONS).isLicensed();
            break;

        case (JS_SECURITY_ANNOTATIONS):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: annotations");
            }
            securityResult = annotationJavascriptExtensions
                    && license.getLicensedModuleInfo(Entitlement.Module.ANNOTATIONS).isLicensed();
            break;

        case (JS_SECURITY_GENERAL):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: general");
            }
            securityResult = javascriptExtensions;
            break;

        case (JS_SECURITY_EVENTHANDLER):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: eventhandler");
            }
            securityResult = javascriptExtensionsEventHandler;
            break;

        case (JS_SECURITY_IMAGE_GRAB):
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: image grab");
            }
            securityResult = javascriptExtensionsImageGrab;
            break;

        // Unknown types leave securityResult false, so they are denied and the denial is logged.
        default:
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Checking security: *unrecognised*");
            }
            break;
        }

        // Every denial passes through logInsufficientPrivForJsMethod, which may also show a
        // message to the user.
        if (!securityResult) {
            // security error
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Security result: DENIED");
            }
            logInsufficientPrivForJsMethod(methodName, securityType);
        } 
        else {
            // authorised
            if (jiLogManager.isTrace(TraceParameter.TRACE_JAVASCRIPT)) {
                jiLogManager.logText(myId, ">JS: Security result: ALLOWED");
            }
        }

        return securityResult;
    }

	/**
	 * A method to print an error about attempting to run a javascript method
	 * with insufficient privileges.
	 * 
	 * @param method
	 *           A string representing the method name (such as "annotations")
	 * @param securityType One of the possible JS_SECURITY constants 
	 		  used to determine and aid in message display.
	 * 
	 */
	private final void logInsufficientPrivForJsMethod(String method, final int securityType) {

		// Any exception raised while logging or displaying is caught here, so
		// checkJavaScriptSecurity still returns its result.
		try {


			//If the method is attempting to access annotations and annotations is
			//throwing privilege errors, print related messages.
			if (securityType == JS_SECURITY_ANNOTATIONS || securityType == JS_SECURITY_ANNOTATIONS_SET_EDIT) {

				// When the flag is off, the message is logged and, if a display exists, shown to
				// the user.
				if (!this.annotationJavascriptExtensions) {

					final String message = "You do not have sufficient privileges to call the " + method
					      + "() Javascript method.";

					jiLogManager.logText(myId, message);
					if (this.display != null) {
						display.showMessage(message);
					}
				} else if (!license.getLicensedModuleInfo(Entitlement.Module.ANNOTATIONS).isLicensed()) {
					// When both the flag and the license are true this method is not reached for
					// annotations, so it reports nothing.
					jiLogManager.logText(myId, "You do not have sufficient privileges to call the " + method
					      + "() Javascript method." + " Annotations license: "
					      + license.getLicensedModuleInfo(Entitlement.Module.ANNOTATIONS).isLicensed()
						+ ". Annotations enabled: " + jiConfig.isSet(jiConfig.ALLOW_ANNOTATE, myId));
				}
			} else if (securityType == JS_SECURITY_EVENTHANDLER) {
				// the event handler denial is only logged, not displayed
				jiLogManager.logText(myId, "You do not have sufficient privileges to call the event handler");
			} else {
				//The operation here is targeted at not annotations or not a previous
				//condition.
				//Log text
				final String message = "You do not have sufficient privileges to call the " + method
				      + "() Javascript method.";
				jiLogManager.logText(myId, message);
				if (this.display != null) {
					display.showMessage(message);
				}
			}

		} catch (Exception e) {
			
			jiLogManager.handleException(myId, e);
			
		}

	}

	/**
	 * Notably reads applet parameters.<br>
	 * 
	 * @param provider Provider of parameters
	 * 
	 */
	public void parse(jiParameterProvider provider) {

		// javascript extensions
		try {
			// Each parameter is read as a boolean; an absent or unparsable value falls back to the
			// second argument, and an exception leaves the field unchanged.
			javascriptExtensionsFile = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsFile", null),
					javascriptExtensionsFile);
		} catch (Exception e) {
			// do nothing
		}

		// javascript extensions save file
		try {
			// Falls back to the file switch parsed just above, so the file switch must be parsed
			// first.
			javascriptExtensionsFileSave = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsFileSave", null),
					javascriptExtensionsFile);
		} catch (Exception e) {
			// do nothing
		}
		// javascript extensions load file
		try {
			// Like the save switch, this also falls back to the already parsed file switch.
			javascriptExtensionsFileLoad = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsFileLoad", null),
					javascriptExtensionsFile);
		} catch (Exception e) {
			// do nothing
		}

		// javascript extensions gui
		try {
			javascriptExtensionsGUI = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsGUI", null),
					javascriptExtensionsGUI);
		} catch (Exception e) {
			// do nothing
		}

		// javascript extensions clipboard
		try {
			javascriptExtensionsClipboard = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsClipboard", null),
					javascriptExtensionsClipboard);
		} catch (Exception e) {
			// do nothing
		}

		// javascript extensions print
		try {
			javascriptExtensionsPrint = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsPrint", null),
					javascriptExtensionsPrint);
		} catch (Exception e) {
			// do nothing
		}

		// javascript extensions eventhandler
		try {
			javascriptExtensionsEventHandler = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsEventHandler", null),
					javascriptExtensionsEventHandler);
		} catch (Exception e) {
			// do nothing
		}

		// javascript extensions
		try {
			// Must be parsed before the image grab switch, which uses it as its default.
			javascriptExtensions = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensions", null),
					javascriptExtensions);
		} catch (Exception e) {
			// do nothing
		}

		// javascript annotation extensions
		try {
			annotationJavascriptExtensions = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("annotationJavascriptExtensions", null),
					annotationJavascriptExtensions);

		} catch (Exception e) {
			// do nothing
		}

		// javascript image grab extensions
		try {
			// Falls back to javascriptExtensions rather than to its own current value.
			javascriptExtensionsImageGrab = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsImageGrab", null),
					javascriptExtensions);

		} catch (Exception e) {
			// do nothing
		}
		
		// javascript custom app parameter extensions
		try {
			// The fallback is the constant false, so this switch is enabled only by an explicit
			// parameter.
			javascriptExtensionsCustomAppParameter = jiUtilSimple.parseBoolean(provider.getParameterWithDefault("javascriptExtensionsCustomAppParameter", null),
					false);

		} catch (Exception e) {
			// do nothing
		}

	}

	
	/**
	 * Implementations receive denial messages for display; the display passed to the constructor
	 * may be null, and then nothing is shown.
	 */
	public interface MessageDisplay {
		/**
		 * Displays the given message in the End user interface
		 * @param message text to display
		 */
		public void showMessage(String message);
	}

}
