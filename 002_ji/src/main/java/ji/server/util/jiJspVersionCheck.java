package ji.server.util;

import java.util.HashMap;

import valritor.logging.jiLogManager;

/**
 * Perform consistency and version checking on updated java server pages.  <p>
 * 
 * The jsp version check scheme should provide some basic detection of inconsistancy
 * between server application code (etc.) and the jsp page.  <p>
 */
public class jiJspVersionCheck {
	
	final private static String id = "JSPVersionCheck";
	
	/**
	 * Static table - contains entries of valid jsp versions.  <p>
	 */
	private static HashMap versionCheck;
	
	
	/**
	 * Initialisation flag - used to record if the static versioning table 
	 * needs to be created.  <p>
	 */
	private static volatile boolean initialise = true;
	
	
	/**
	 * Version data organised by module and string based version data.<p>
	 * 
	 * Additions require an update to this list, along with an update to 
	 * the corresponding jsp page specifying the current version.   <p>
	 */
	final private static String[][] versioning = new String[][] {
			 { "burnstatusC", "2 Jul 2010 16:10:50" }
			,{ "redactionconsoleC", "2 Jul 2010 16:09:34" }
			,{ "redactionpoliciesC", "2 Jul 2010 16:10:15" }
			,{ "schedredactC", "2 Jul 2010 16:26:26" }
			,{ "schedredactconfirmC", "2 Jul 2010 16:31:45" }
			,{ "schedredactqueryC", "2 Jul 2010 16:32:22" }
			,{ "WcmJavaViewerBurnerC", "2 Jul 2010 16:33:18" }
			,{ "WcmJavaViewerBurnerFC", "2 Jul 2010 16:33:51" }
			,{ "WcmJavaViewerStreamerC", "2 Jul 2010 16:34:36" }
			,{ "WcmRedactionPolicyC", "2 Jul 2010 16:35:13" }
			,{ "WcmRedactWithPolicyC", "2 Jul 2010 16:35:44" }

			,{ "redactionconsoleM", "2 Jul 2010 16:36:30" }
			,{ "redactiontemplate", "2 Jul 2010 16:37:04" }
			,{ "burnstatus", "2 Jul 2010 16:37:38" }
			,{ "redactionconsole", "2 Jul 2010 16:38:05" }

			,{ "redactionpolicies", "2 Jul 2010 16:40:44" }
			,{ "schedredact", "2 Jul 2010 16:41:09" }
			,{ "schedredactconfirm", "2 Jul 2010 16:41:39" }
			,{ "schedredactquery", "2 Jul 2010 16:42:00" }
			,{ "WcmJavaViewerBurner", "2 Jul 2010 16:42:34" }
			,{ "WcmJavaViewerBurnerF", "2 Jul 2010 16:43:08" }
			,{ "WcmJavaViewerStreamer", "2 Jul 2010 16:43:36" }
			,{ "WcmRedactionPolicy", "2 Jul 2010 16:44:17" }
			,{ "WcmRedactWithPolicy", "2 Jul 2010 16:44:55" }
		
			,{ "redactionconfiguration", "29 Jul 2010 10:24:05" }
			,{ "redactionconfigurationC", "29 Jul 2010 10:24:05" }
			,{ "filelistC", "08 Sep 2010 15:51" }
			,{ "filelist", "08 Sep 2010 15:51" }
			
			
	};

	
	/**
	 * Sets up a version checking service for jsp pages.  <p>
	 * 
	 */
	public jiJspVersionCheck() throws Exception {
		// Double-checked start-up. The lock is taken on the class, so two instances built at
		// the same time set up the shared table only once.
		if (initialise) synchronized(jiJspVersionCheck.class) { if (initialise) {
			
			versionCheck = new HashMap();
				
			for (int i = 0; i < versioning.length; i++) {
				// A name listed twice in versioning is treated as a configuration error and
				// nothing more is set up.
				if (versionCheck.containsKey(versioning[i][0]))
					throw new Exception("Invalid JSP version configuration: " + i + " - " + versioning[i][0]);
				versionCheck.put(versioning[i][0], new JspData(versioning[i][1]));
			}
			initialise = false;
		}}
	}
	

	/**
	 * The given version must equal the listed value exactly. An unknown page name and a wrong
	 * version both throw.
	 */
	public void setVersion(final String jspName, final String version) throws Exception {
		JspData version_data = (JspData)versionCheck.get(jspName);
		if (version_data == null) {
			jiLogManager.logText(id, "Unknown or deprecated jsp:  " + jspName);
			throw new Exception("JSP obsolete or version setting missing: " + jspName + ": " + version);
		}
		// The result is stored on the shared JspData entry, so the last caller for a page decides
		// its current state.
		version_data.setActual(version);
		
		if (!version_data.isCurrent())
			throw new Exception("Incorrect version of JSP page: " + jspName + ": " + version);
	}
	

	private class JspData {
		String correctVersion;
		String actualVersion;
		boolean current;
		
		JspData(String correctVersion) {
			this.correctVersion = correctVersion;
			this.current = false;
		}
		
		void setActual(String actualVersion) {
			this.actualVersion = actualVersion;
			this.current = this.correctVersion.equals(this.actualVersion);
		}
		
		boolean isCurrent() {
			return current;
		}
		
	}	
}
