package ji.document;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ji.awt.jiThreadFactory;
import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.net.multipart.jiFormData;
import ji.net.multipart.jiMultipartPost;
import ji.net.multipart.jiMultipartReceiver;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiValidationValueNode;
import ji.res.jiMsg;
import ji.util.jiArrayUtil;
import ji.util.jiLabelledData;
import ji.util.jiLabelledDataMap;
import ji.util.jiListMap;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2Simple;
import ji.util.jiViewerEnvironment;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.logging.jiLogManager.TraceParameter;
import valritor.res.jiMsgConstants;

/**
 * Functionally to interrogate the environment and find out if ViewONE Platform redaction and streaming services
 * are available and if they are available what are the parameters.
 * The checking is done in the background via a thread so that the display is not held up
 * while waiting for the server to respond.
 */
public class jiServerEnvironment implements Runnable{
	
	public static final String MY_SERVICE_NAME = "serverenv";
	// Server functions in serverfuncsavailable
	public static final String STREAM = "streamer";
	public static final String STANDALONE_PRINT = "standalone_print";
	public static final String STANDALONE_REDACTION = "standalone_redaction";
	public static final String REDACT_TO_FILE = "redacttofile";
	public static final String REDACT_TO_FILE_POLLING = "redacttofilepolling";
	public static final String REDACT_TO_REPOSITORY = "redacttorepository";
	public static final String REDACT_FOLDER = "redactfolder";
	public static final String BATCH_REDACT = "batchredact";
	public static final String BATCH_CANCEL = "batchcancel";
	public static final String BATCH_FINALISE = "batchfinalise";
	public static final String TEMPLATE_CREATE = "templatecreate";
	public static final String TEMPLATE_EDIT = "templateedit";
	public static final String TEMPLATE_DELETE = "templatedelete";
	public static final String TEMPLATE_SAVE = "templatesave";
	// Server functions from the old redsuper servlet 
	// Control Servlet functions
	public static final String GET_USER_PERMISSIONS = "getuserpermissions";
	public static final String GET_UPLOAD_PARAMETERS = "getuploadparams";
	public static final String GET_SERVER_FUNCTIONS = "getserverfuncs";
	public static final String GET_CONVERSATION_DATA = "getconversationdata";
	public static final String UPLOAD = "upload"; 
	// RedactionServlet functions
	public static final String SERVER_FUNCTION = "serverfuncsavailable";
	// document attributes from servlets
	public static final String USER_PERMISSION = "userpermission";
	public static final String USER_ROLE = "userrole";
	// end of old redsuper servlet section;
	public static final String LOCAL_FILE_UPLOAD =  "localupload";
	public static final String LOCAL_UPLOAD_TICKET = "localuploadticket";
	public static final String GET_TICKETED_DOCUMENT = "getdocwithticket";
	public static final String VALIDATE_UPLOAD_TICKETS = "validateuploadtickets";
	
	// Returned Parameters
	public static final String DOC_ID = "docId";
	public static final String REGISTERED_MIME_TYPE = "registeredmimetype";
	public static final String REDACTABLE_TYPE = "redactabletype"; 
	public static final String CURRENT_VERSION = "currentversion";
	public static final String RESERVED = "reserved";
	public static final String LOCKED = "locked"; 
	public static final String WRITABLE = "writable";
	public static final String ERROR_MESSAGE = "errormessage";
	public static final String MESSAGE = "message";
	public static final String CAN_MAJOR_VERSION = "canmajor"; 
	public static final String CAN_MINOR_VERSION = "canminor";
	public static final String CAN_ADD_TO_CONTAINER = "canaddtocontainer";
	public static final String CAN_DELETE_DOCUMENT = "candeletedoc";
	public static final String CLIENT_TYPE="clienttype";
	
	private int functionCheckCount;
	private boolean loadFunctions;
	private final String parentId;
	private final jiDocument parent;
	private jiLabelledDataMap documentParameters;
	/** Temp dir used by the post and receiver during sending of data. */
	private File tempDir;
		
	private final Set<String> permissionSet;
	private Set<String> roleSet;
	private final jiLogger logger;
	private String addressStr;
	private boolean setServerValid;
	private final Set<String> functionSet;
	private Boolean documentRedactable;
	
	private Boolean streamerAvailable;
	private Boolean redactToFileAvailable;
	private Boolean redactToFilePollingAvailable; 
	private Boolean redactToRepositoryAvailable;
	private Boolean batchRedactAvailable;
	private boolean controlServlet;
	private boolean viewOnePlatformServer;
	private final boolean invalidServerState;
	
	/*
	 *  Minimum version of the server needed:
		major, minor, revision
	 */
	private static int[] minServerVersionRequired = {4,0,4};
	
/**
 * Constructor for the environment access.
 * @param p(jiDocument) the parent jiDocument 
 */	
	public jiServerEnvironment( jiDocument p){
		parent = p;
		parentId = parent.getParentId();
		logger = new jiLogManagerProxy(parentId);
		loadFunctions = false;
		functionSet = new HashSet<String>();
		documentParameters = null;
		permissionSet = null;
		documentRedactable = null;
		
		// Checks Availability upon request
		redactToFileAvailable = null;
		redactToFilePollingAvailable = null; 
		redactToRepositoryAvailable =  null;
		batchRedactAvailable = null;
		controlServlet = false;
		viewOnePlatformServer = false;
		setServerValid = true;
		invalidServerState = false;
		final jiViewerEnvironment env = jiViewerEnvironment.getEnvironment(parentId);
		final String strURL =parent.getStr(jiDocumentConfig.BURNER_URL);
		final String viewOneServer = parent.getStr(jiDocumentConfig.VIEWONE_SERVER);
		final URL codebaseURL = env.getCodebase();
		// Codebase can be passed in some odd contexts so check for codebase context over-ride
		final boolean codebaseContext = !jiUtil.isEmpty(jiDocumentConfig.getStr(parentId, jiDocumentConfig.CODEBASE_CONTEXT));
		// If no burn url, no server option set and there is no code base to be used then there is no
		// server to check.
		// Check ViewONE Server parameter first.
		if (((jiUtil.isEmpty(viewOneServer)) &&  ((jiUtil.isEmpty(strURL)) && (codebaseURL == null)))){
				// With no address, functionCheckCount stays 0 and addressStr null, so
				// loadFunctionsAvailable() never contacts a server and every availability query
				// reports false.
				functionCheckCount = 0;	
				addressStr = null;
				if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    		jiLogManager.logText(parentId, "No server address found - please configure viewOneServer parameter to path configured for ViewONE Platform servlet."  );
		    	}
				
		}else if (jiUtil.isEmpty(viewOneServer) && ((jiUtil.isEmpty(strURL)) && (codebaseURL != null) && !codebaseContext)){
				// A codebase alone is not enough; it becomes a server address only when
				// codebaseContext is set, otherwise this branch behaves like the no-address branch
				// above.
				functionCheckCount = 0;	
				addressStr = null;
				if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    		jiLogManager.logText(parentId, "No server address found - please configure viewOneServer parameter to path configured for ViewONE Platform servlet, or use parameter codebaseContext to use the viewer codebase as source for building Platform address location. " );
		    	}
				
		} else{
			// Check the server in a background thread to prevent blocking the UI
			jiThreadFactory.createAndStart("ViewonePlatform Check", this, true);

		}
	}
	/**
	 * Runnable method to check the URL to the server 
	 */
	public void run(){
		// Holding the lock here makes callers that synchronize on this instance, such as
		// isLoaded(), wait until the address, temp dir and internal URLs are all set.
		synchronized (this) {
			final jiViewerEnvironment env = jiViewerEnvironment.getEnvironment(parentId);
			final URL codebaseURL = env.getCodebase();
			String platformURL = null;
			try{
				final String viewOneServer= parent.getStr(jiDocumentConfig.VIEWONE_SERVER);
				final String burnURL = jiDocumentConfig.getStr(parentId, jiDocumentConfig.BURNER_URL);
		   		if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		   			jiLogManager.logText(parentId, "ServerEnvironment: codebaseURL="+ codebaseURL);
		   			jiLogManager.logText(parentId, "ServerEnvironment: viewoneServer="+ viewOneServer);
		   			jiLogManager.logText(parentId, "ServerEnvironment: burnURL="+ burnURL);
		   			
		   		}
				// Build ViewONE Platform address 
				int docType = -1;
				// 3 possible address, server, burnurl, codebase 
				if (viewOneServer == null && burnURL == null ){
					// This is reached only when the constructor saw a codebase with
					// codebaseContext set; throwing here ends up in the catch below, which clears
					// addressStr.
					if (codebaseURL == null ) throw new IllegalStateException("No server address found. ");
					// If no ViewONE Server or BurnURL return the codebase value
					platformURL = codebaseURL.toExternalForm();
					docType = 2;
				} else if (viewOneServer == null && burnURL != null){
					// Fall back to the burnURL
					platformURL = jiURLParameterUtil.stripParams(burnURL);
					docType = 0;
				}else if (viewOneServer != null){
					// ViewONE Server, can have the FULL URL set to a specified string
					// Can have full ViewONE platform address set or can request to use the legacy parameter tacking
					platformURL = viewOneServer;
					docType = 1;
				} 
					
				// If the ViewONE server is built from the burn URL, changes needed to accept tickets upload
				final jiAbstractConfig.StringArrayConfig serverParamName = jiDocumentConfig.VIEWONE_SERVER_PARAM_NAME;
				
				final String [] viewOneServerParam = jiDocumentConfig.getStrArray(parentId, serverParamName);
				// If no parameters are to be carried from the burn URL and the burnURL has been used,
				// carry over the action and security_token parameters required for uploading of tickets.
				if (((viewOneServerParam == null) || (viewOneServerParam.length == 0))	&& (docType == 0)){
					final String opAction =jiURLParameterUtil.getParameter(burnURL, "action");
					if (opAction  != null){
						platformURL = jiURLParameterUtil.addParameter(platformURL, "action", opAction);
					}
					final String secureToken = jiURLParameterUtil.getParameter(burnURL, "security_token");
					if (secureToken != null){
						platformURL = jiURLParameterUtil.addParameter(platformURL, "security_token", secureToken);
					}
				}
				// Check to see if need to use legacy method to revert to older burner URL method
				if (docType == 1 &&  (jiDocumentConfig.isSet(parentId, jiDocumentConfig.USE_LEGACY_BURN_URL_BUILDING ))){
					if ((viewOneServerParam != null) && (viewOneServerParam.length != 0)){
					//If parameters provided can enumerate these parameters from the provided burnURL
						if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
				    		jiLogManager.logText(parentId, "ServerEnvironment: viewOneServerParam="+ jiArrayUtil.toString(viewOneServerParam)  );
				    	}
						
						int sz = viewOneServerParam.length;
						for (int p=0; p < sz; p++){
							final String key = viewOneServerParam[p];
							// Every listed key is added even if the burn URL lacks it, unlike the
							// macro branch below, which skips missing values.
							platformURL = jiURLParameterUtil.addParameter( platformURL, key, jiURLParameterUtil.getParameter(burnURL, key));
						}
					} else{
						if (burnURL != null){
							platformURL = jiUtil2Simple.getParsedURL(platformURL, burnURL, platformURL, "originalURL",null);
						}
					}
				} else if (viewOneServerParam != null && viewOneServerParam.length != 0){
					// build platform parameters as part of application macro provision
					if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
			    		jiLogManager.logText(parentId, "ServerEnvironment: adding parameters to application macro provision; viewOneServerParam="+ jiArrayUtil.toString(viewOneServerParam)  );
			    	}
					String val = null;
					int sz = viewOneServerParam.length;
					for (int i=0; i < sz; i++){
						val = viewOneServerParam[i];
						final String param = jiURLParameterUtil.getParameter(burnURL, val);
						if (param != null) {
							// Here the values are not put on the URL; they are stored as custom
							// application parameters, and performMacroSubstitution later applies
							// them when each request URL is built.
							env.setCustomAppParameter(val, param);
						}	
					}
				}
				
					
				// addressStr has to be set before checkServer(), because checkServer returns 0
				// attempts when no address is set.
				addressStr = platformURL;
				functionCheckCount = checkServer();
				// get valid server location for sending data over http to and from
				final jiCacheFile cf = jiCacheFile.getCacheFile(parentId);				
				tempDir = new File(cf.getCachePath());
				
				// loadFunctions must be true and tempDir set before the first load, since the
				// sender and receiver write into tempDir.
				loadFunctions = true;
				// Now check the server functions are available
				if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    		jiLogManager.logText(parentId, "ServerEnvironment: platformURL="+ platformURL  );
		    	}
				loadFunctionsAvailable();
				if (viewOnePlatformServer){
					String redactionURL = platformURL;
					// Polling redaction gets op=standalone_redaction and burn=true on the platform
					// URL. In every other case the internal redaction URL is the plain burn URL,
					// which may be null.
					if (isRedactToFilePollingAvailable()){
						redactionURL = jiURLParameterUtil.addOrReplaceParameter(platformURL, "op",  STANDALONE_REDACTION);
						redactionURL = jiURLParameterUtil.addOrReplaceParameter( redactionURL, "burn", "true");
						parent.setStr(jiDocumentConfig.REDACTION_URL_INTERNAL,  redactionURL );
					} else{
						// Use the burn URL
						parent.setStr(jiDocumentConfig.REDACTION_URL_INTERNAL, burnURL);
					}
					if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
			    		jiLogManager.logText(parentId, "ServerEnvironment: redactionURL="+ redactionURL  );
			    	}
					String streamURL = null;
					switch(docType){
						case 1:
						case 2:
							// When the streamer is available, the switch result is replaced,
							// because the streamer URL is always built from the full platformURL
							// with op=streamer and element=1.
							streamURL = platformURL;
							break;
						case 0:
						default:
							// Need to manipulate the burn server URL
							streamURL = jiURLParameterUtil.stripParams(platformURL);
							break;
					}
					if (isStreamerAvailable()){
						 streamURL = jiURLParameterUtil.addParameter(platformURL, "op", STREAM);
						  streamURL = jiURLParameterUtil.addParameter(streamURL, "element", "1");
						 parent.setStr(jiDocumentConfig.STREAMER_URL,  streamURL);
					} 
					if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
						
			    		jiLogManager.logText(parentId, "ServerEnvironment: streamerURL="+ streamURL  );
			    	}
				}else{
					// A server that did not identify itself as ViewONE Platform, or that could not
					// be reached, keeps the configured burn URL for redaction.
					parent.setStr(jiDocumentConfig.REDACTION_URL_INTERNAL, jiDocumentConfig.getStr(parentId, jiDocumentConfig.BURNER_URL));
				}
			} catch(Exception ex){
		   			jiLogManager.handleException(parentId, ex);
		   			if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
				    		jiLogManager.logText(parentId, "ServerEnvironment:  invalid address for ViewONE Platform: " + platformURL+"" );
				    		
				    }
		   			// A null addressStr marks the environment as having no usable server for later
		   			// requests.
		   			addressStr = null;
			}
		}
	}
	/**
	 * Check if the ViewONE Platform server version is correct
	 *
	 * @return true if a control servlet or ViewONE Platform server responded
	 */
	public boolean isServerVersionValid(){
				// Every query may trigger a server round trip until one load succeeds or the
				// attempts run out.
				if (loadFunctions) loadFunctionsAvailable();
				// Both flags come from response headers recorded by setValidServerVersion, fixed by
				// the first valid response.
				return (controlServlet || (viewOnePlatformServer));
				}

	
/**
 * Query Control Service Functions (which are otherwise server dependencies for many ViewONE Pro related capabilties)
 * @return true if the function getUserPermissions is supported!
 */
	public boolean isGetUserPermissionsAvailable() {
		return isServerVersionValid() && functionSet.contains(GET_USER_PERMISSIONS);
	}
	/**
	 * Check if any kind of redaction is available.
	 *
	 * @return true if redaction to file, redaction to file with polling or redaction to
	 * repository is available, otherwise false.
	 */

		public boolean isRedactionAvailable(){
		// Assumes all redaction types share the same parameters, no check on specialised redactions.
		return (isRedactToFileAvailable() || isRedactToFilePollingAvailable() || isRedactToRepositoryAvailable());
	}
	/**
	 * Check if the ViewONE Platform server available
	 *
	 * @return true if Server is ViewONE Server
	 */

	public boolean isViewOnePlatformServer(){
		loadFunctionsAvailable();
		return  viewOnePlatformServer;
	}
	
	
	/**
	 * Check if the streamer service is available. 
	 *
	 * @return true if a server is available and a streamer service is reported. 
	 */
	private boolean isStreamerAvailable(){
		// The result is cached once the function set has loaded; before that it is worked out
		// again on each call.
		if (streamerAvailable == null || loadFunctions){
			streamerAvailable =  (isServerVersionValid() && functionSet.contains(STREAM));
		}
	    return streamerAvailable;
	}	
	/**
	 * Note: supports either the redacttofile or the older redaction function
	 *
	 *
	 * @return true if Server redaction file parameters available 
	 */

public boolean isRedactToFileAvailable(){
		if (redactToFileAvailable == null || loadFunctions){
			// Older servers report the function as 'redaction'
			redactToFileAvailable =  (isServerVersionValid() && 
					(functionSet.contains(REDACT_TO_FILE)||functionSet.contains("redaction")) && isDocumentRedactable());
		}
	    return redactToFileAvailable;
	}
/**
 * Note: supports Standalone redaction only
 *
 *
 * @return true if Server redaction file parameters available 
 */

public boolean isRedactToFilePollingAvailable(){
	if (redactToFilePollingAvailable == null || loadFunctions){
		// Polling also needs the redaction polling option on the document; either the polling
		// function or standalone redaction from the server qualifies.
		redactToFilePollingAvailable =  (isServerVersionValid() &&
				(functionSet.contains(REDACT_TO_FILE_POLLING) || functionSet.contains(STANDALONE_REDACTION)) && isDocumentRedactable() && parent.isSet(jiDocumentConfig.REDACTION_POLLING_ENABLED));
	}
    return redactToFilePollingAvailable;
}




		/**
		*
		* @return true if Server redaction to repository parameters available 
		*/

		public boolean isRedactToRepositoryAvailable(){
			if (redactToRepositoryAvailable == null || loadFunctions){
				// isVersionDocAllowed() is always false, so this depends on the server function
				// and the add-to-container permission in documentParameters.
				redactToRepositoryAvailable =  (isServerVersionValid() && functionSet.contains(REDACT_TO_REPOSITORY) && isDocumentRedactable()  && 
						(isVersionDocAllowed() || isAddToCurrentFolderPermitted()));
			}
			return  redactToRepositoryAvailable;
		}

		/**
		* Check whether the document can be redacted; always true here.
		*
		* @return true if document can be redacted. 
		*/

		public boolean isDocumentRedactable(){
			return true;
		}
		/**
		 * Returns the document parameters.
		 * 
		 * @return the document parameters, or null if none have been set.
		 */
		public jiLabelledDataMap getDocumentParameters() {
			return documentParameters;
		}
		/**
		 * To get a nice list for debugging
		 *
		 * @return a list of setParameters localised. 
		 */
		public String getDisplayProperties() {
			final StringBuffer sb = new StringBuffer();
			if (documentParameters != null){
				// Only translatable entries are listed; each line has the form "label=value".
				for (final jiLabelledData data : (List<jiLabelledData>) documentParameters.getLabelledData()){
					if (!data.isTranslatable()) continue;
					sb.append(translateLabel(data)).append("=");
					if (REDACTABLE_TYPE.equals(data.getDataName()) ){
						// The redactable type is shown as a message instead of its number: 0 and 1
						// each have their own message, and any other value shares a third.
						switch(data.getInt()){
							case 0:
								sb.append(jiMsg.strRes(jiMsgConstants.FALSE, parentId));	
								break;
							case 1:
								sb.append(jiMsg.strRes(jiMsgConstants.TRUE, parentId));	
								break;
							default:
								sb.append(jiMsg.strRes(jiMsgConstants.UNKNOWN, parentId));
						}
					}else{
						sb.append(translateData(data));
					}
					sb.append("\n");
				}
			}
			return sb.toString();
		}
		
	/*
	 * Builds a summary of the validation value nodes in the map, starting with the given text.
 	*/
	private String getSummary( jiListMap map, String joiner){
		final StringBuffer sb = new StringBuffer(joiner);

		
		for (final Object key :map.keySet()){
			final Object val = map.get(key);
			final jiValidationValueNode node = (jiValidationValueNode)val;
			if (node !=null) {
				sb.append("\n\t").append(node);
			}
		}	

		return sb.toString();
	}
	
	
	/*
	 * Check is needed on intialisation of the ViewONE Server 
	 * and the server is configured to need to be checked  
	 * @return the number of attempts allowed for loading the server functions
	 */
	private int checkServer(){
		// Without the server check option, exactly one load attempt is allowed.
		int count = 1;
		if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.VIEWONE_SERVER_CHECK)){
			if (addressStr != null){
				count = jiDocumentConfig.getInt(parentId, jiDocumentConfig.VIEWONE_SERVER_CHECK_RETRY);
				// A retry count of 0 is treated as 1, so enabling the check always allows at least
				// one attempt.
				if (count == 0) count = 1;
			} else{
				// Zero attempts means loadFunctionsAvailable() never posts a request.
				count = 0;
				jiLogManager.logText(parentId, "ServerEnvironment: No server address has been set - unable to check server");
			}
			
		}
		return count;
	}
	
	private boolean isVersionDocAllowed(){
		return false;
	}
	
	private boolean isDeleteVersionsPermitted(){
		return(documentParameters != null  && isVersionDocAllowed() && (documentParameters.isTrue(CAN_DELETE_DOCUMENT)));
	}
	
	private boolean isAddToCurrentFolderPermitted(){
		return(documentParameters != null && (documentParameters.isTrue(CAN_ADD_TO_CONTAINER)));
	}
	private boolean isVersionable(){
		return (documentParameters != null) && (isMajorVersionable() || isMinorVersionable() );
	}
	
	/*
	 * Internal method for parsing minor version preference
	 */
	private boolean isMinorVersionable(){
		return (documentParameters != null) && (documentParameters.isTrue(CAN_MINOR_VERSION));
	}
	
	/**
	 * Internal method for parsing major version preference
	 * @return true if current element document can be committed.
	 */
	private boolean isMajorVersionable(){
		return (documentParameters != null) && (documentParameters.isTrue(CAN_MAJOR_VERSION));
	}
	

	/*
	 * Create a validation value. node with a default
	 * 
	 */
	private jiValidationValueNode makeValueNode(boolean defVal){
		final jiValidationValueNode vn = new jiValidationValueNode();
		if (defVal) {
			vn.setAttribute("default", true);
		}
		return vn;
	}
	
	private void loadFunctionsAvailable(){
		// Only the first successful load fills functionSet; after that loadFunctions is false and
		// later calls do nothing.
		if (loadFunctions && functionCheckCount > 0){
			// First successful call gets all information so after this loadFunctions is false
			if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    	jiLogManager.logText(parentId, "ServerEnvironment:  Loading..."  );
		    	}
			
			jiMultipartPost postp= null;
			try{
				final jiMultipartReceiver receiver = makeReceiver();
				postp = makeSender(receiver, GET_SERVER_FUNCTIONS);	
				// A failed or mismatched response still records the server type headers, which later
				// responses replace until a valid one fixes them.
				if (!validServiceProvided(GET_SERVER_FUNCTIONS, postp, receiver)){
					// what ever the reason not valid when Server has not started or online etc
					// or the server does not meet requirements
					setValidServerVersion(receiver, false );
					return;		
				}
				setValidServerVersion(receiver, true );
				final jiFormData fd = receiver.getFormData();
				if (fd !=null){
					final String[] funcs = fd.getParameterValues(SERVER_FUNCTION);
					for (int i=0;i < funcs.length;i++){
						functionSet.add(funcs[i]);
					}
				}
				
				// Reached only on success; an early return or an exception leaves loadFunctions
				// true, so a later query can retry while attempts remain.
				loadFunctions = false;
				if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    		 logSet("ServerEnvironment:  functions available = ", functionSet);
		    	}
				
			} catch (IOException io){
				jiLogManager.handleException(parentId, io);
				functionCheckCount--;
			    } catch(Exception ex){
					jiLogManager.handleException(parentId, ex);
					functionCheckCount--;
			    } finally{
			    	if (postp !=null){
			    		postp.close();
			    	}
					// The finally block counts down one attempt every time a load is tried,
					// whatever the outcome.
					functionCheckCount--;
			    }
		}
			
		}
	private jiMultipartPost makeSender(jiMultipartReceiver receiver,String service) throws IOException{
		// Every request goes to op=serverenv; the operation actually requested is passed through
		// setService.
		String serverAddress = jiURLParameterUtil.addOrReplaceParameter(addressStr, "op", "serverenv");
			// Macro substitution runs before URL parsing, so application parameters stored during
			// run() reach the request.
			final URL serverURL= new URL(performMacroSubstitution(serverAddress));
			if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    		jiLogManager.logText(parentId, "ServerEnvironment:  serverURL="+ serverURL  );
		    	}
			
			final jiMultipartPost post = new jiMultipartPost(parentId,serverURL, tempDir, logger, receiver);
			post.setTrace(jiLogManager.isTrace(TraceParameter.TRACE_SOURCE));
			post.addHttpHeader("Accept", "multipart/form-data");
			post.setService(MY_SERVICE_NAME, service);
			// A short timeout keeps an unresponsive server from stalling the check for long.
			post.setTimeout(5000);

		return post;
	}
	private jiMultipartReceiver makeReceiver(){
		final jiMultipartReceiver receiver =  new jiMultipartReceiver( parentId, tempDir, logger);
		receiver.setTrace(jiLogManager.isTrace(TraceParameter.TRACE_SOURCE));		
		return receiver;
	}
	
	/**
	 * Internal method to set the server type flags from each check until one is valid
	 * @param newValid new value
	 */
	private void setValidServerVersion(jiMultipartReceiver receiver,boolean newValid){
		// Every call sets the server type flags until one with newValid true; later calls leave
		// them unchanged.
		if (setServerValid == true){
			// Each flag is true only when its header value is exactly "true".
			controlServlet = "true".equals(receiver.getHTTPHeader("X-Galranix-Control"));
			viewOnePlatformServer = "true".equals(receiver.getHTTPHeader("X-Galranix-ViewOnePlatform"));
			if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
	    		jiLogManager.logText(parentId, "ServerEnvironment:  " +
	    				"valid="+ newValid +"; controlService="+ controlServlet +
	    				"; ViewONE Platform="+ viewOnePlatformServer);
	    	}
			setServerValid = !newValid;
		}
	}
	/**
	 *Using a multipart, checks the server response for the service
	 * @param service the required service
	 * @param postp a jiMultipartPost
	 * @param receiver a jiMultipartReceiver
	 * @return true if the matching function supported
	 */
	private boolean validServiceProvided(String service, jiMultipartPost postp, jiMultipartReceiver receiver) throws MalformedURLException, Exception{
		
		boolean res = false;
		jiMessageNode node = null;
		try{
			node = postp.postRequest();	
			final String value = receiver.getHTTPHeader("X-Op-Serviced");
			//Warning - comparison is case sensitive!!
			res = service.equals(value);
			if ((!res )&& jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
				if (node != null && jiLogManager.isTrace(TraceParameter.TRACE)){				
					jiLogManager.logText( parentId, node.getMessageWithParentId(parentId));
				}
		    	jiLogManager.logText(parentId, "ServerEnvironment:  the server did not respond correctly for the requested service:  "+ service +".  Responded with " + value );
		    	}
			
		} catch(Exception ex){
			if (jiLogManager.isTrace(TraceParameter.TRACE_SERVER_RESPONSE)){
		    	jiLogManager.logText(parentId, "ServerEnvironment not available:  "+ service );
		    	}
			jiLogManager.handleException(parentId, ex);
		}
		
		return res;
	}
	
	
	
	private void logSet(String txt, Set<String> set){
		jiLogManager.logText(parentId, txt+set);
	}

	private void logMessage(String txt, jiLabelledData data){
		jiLogManager.logText(parentId, translateLabel(data)+"; "+txt+"="+data.getData());
	}
	private String translateLabel(jiLabelledData data){
		String msg = null;
		if (data.isTranslatable()){
			msg = jiMsg.strRes(data.getTranslationCode(), parentId);
		}else{
			msg = data.getLabel();
		}
		// If neither a translation nor a label is available, the data name is used, so the result
		// is never null when the name is set.
		if (msg == null) msg = data.getDataName();
		return msg;
	}
	private String translateData(jiLabelledData data){
		String msg = null;
		// A data translation code of -1 means the raw value is shown untranslated.
		if (data.getDataTranslationCode() == -1){
			msg = data.getData();
		}else{
			msg = jiMsg.strRes(data.getDataTranslationCode(), parentId);			
		}
		return msg;
	}
	

	public boolean isLoaded(){
		synchronized(this){
			// The lock makes this wait for a running check; invalidServerState is final and false,
			// so once the lock is free this returns true.
			return !invalidServerState;
		}
	}
	
	/**
	 * Perform macro substitution on the specefied URL 
	 * @param url the URL substititon to be performed 
	 * @return the resulting URL 
	 */
	public String performMacroSubstitution(String url){
		final jiViewerEnvironment env = jiViewerEnvironment.getEnvironment(parentId);
		// Without a viewer environment, the URL is returned unchanged.
		if (env == null){
			return url;
		}
		return jiUtil2Simple.addApplicationParameters(parentId, url, env.getAppParams());
		
	}
}
