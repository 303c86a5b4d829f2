package ji.filter;

import java.awt.Component;
import java.io.File;

import ji.io.jiFileUtils;
import ji.util.jiInstallation;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Encapsulates the behaviour common to a set of native support libraries packaged in a v1 file.
 *
 */
public class jiV1FileLibraries {
	
	/**
	 * The name of the v1 file that packages the support libraries
	 */
	private String v1fileName;
	
	/**
	 * The log prefix to use when logging.
	 */
	private String logPrefix;
	
	/**
	 * The sub-directory within the runtime libraries directory containing the relevant libraries 
	 */
	private String librarySubdir;
	
	/**
	 * A single library to use instead of the full set of libraries. Might be null.
	 */
	private String singleLib;
	
	/**
	 * The set of libraries that should always be installed for a given v1 support library.
	 */
	private String[] libraries;
	
	/**
	 * The library file names to pre-load on Win2K.
	 */
	private String[] preloadWin2KSupportLibraries; 
	
	/**
	 * The names of any auxiliary files that should be removed when the files managed by these support libraries are removed.
	 */
	private String[] postRemoveSupportFiles;
	
	/**
	 * Additional libraries to remove.
	 */
	private String[] additionalRemoveLibraries;
	
	/**
	 * Whether supporting libraries should be loaded
	 */
	private boolean loadDeps=true;
	
	/**
	 * The array of libraries to load.
	 */
	private String[] librariesToLoad;

	/**
	 * Create helper for the v1 libraries built by a specific v1 build target.
	 * @param v1fileName the name of the v1 file to handle.
	 * @param logPrefix the prefix to use for log messages.
	 * @param librarySubdir the sub-directory containing the support libraries.
	 */
	public jiV1FileLibraries(final String v1fileName, final String logPrefix, final String librarySubdir) {
		this.v1fileName=v1fileName;
		this.logPrefix=logPrefix;
		this.librarySubdir=librarySubdir;
	}
	
	/**
	 * Set the single and multi library names
	 * @param singleLib a single library to use instead of the full set. Might be null.
	 * @param libraries all the family libraries that must be installed and validated.
	 * @param additionalRemoveLibraries additional libraries to remove. Might be null.
	 */
	public void setLibraries(final String singleLib, final String[] libraries, final String[] additionalRemoveLibraries) {
		this.singleLib=singleLib;
		this.libraries=libraries;
		this.additionalRemoveLibraries=additionalRemoveLibraries;
	}
	
	/**
	 * Set the names of the support files to use for pre and post processing.
	 * @param preloadWin2KSupportLibraries the libraries to pre-load on Win2K. Can be null.
	 * @param postRemoveSupportFiles the support files to be removed as a post-phase when we remove the v1 file.
	 */
	public void setSupportFiles(final String[] preloadWin2KSupportLibraries, final String[] postRemoveSupportFiles) {
		this.preloadWin2KSupportLibraries=preloadWin2KSupportLibraries;
		this.postRemoveSupportFiles=postRemoveSupportFiles;
	}
	
	/**
	 * Set whether we should load supporting libraries.
	 * @param loadDeps true if we should.
	 */
	public void setLoadDeps(boolean loadDeps) {
		this.loadDeps=loadDeps;
	}
	
	/**
	 * Get whether we should load supporting libraries for this v1 file.
	 * @return true if we should.
	 */
	public boolean getLoadDeps() {
		return loadDeps;
	}
	
	/**
	 * Get list of 3rd party libraries that should be loaded.
	 * @param family the decoder family we are loading.
	 * @return list of libraries to load.
	 */
	public String[] getLibrariesToLoad(final String family) {
		String[] ret=libraries;
		if (singleLib!=null) {
			// A single library replaces the whole set for loading, but validation still uses the
			// full list.
			ret=new String[] { singleLib };
		}
		return ret;
	}
	
	/**
	 * Get list of 3rd party libraries that should be validated.
	 * @param family the decoder family.
	 * @return list of libraries to validate.
	 */
	public String[] getLibrariesToValidate(final String family) {
		return libraries;
	}
	
	/**
	 * Get the name of the v1 zip file that packages these libraries.
	 * @return the name of the v1 zip file.
	 */
	public String getPackageName() {
		return v1fileName+".zip";
	}
	
	/**
	 * Get the log prefix to use.
	 * @return the prefix
	 */
	public String getLogPrefix() {
		return logPrefix;
	}

	/**
	 * Unload these libraries from a v1 deployment and remove the relevant files.
	 * @param parent the parent for any dialogs we present while unloading.
	 * @param family the decoder family for which the v1 libraries are to be removed.
	 * @param extraLibraries extra libraries that must be unloaded too.
	 */
	public void removeV1File(final Component parent, final String family, final String[] extraLibraries) {
		// Libraries are unloaded before their support files are deleted, since files still in use
		// may not be removable.
		unloadLibraries(parent, family, extraLibraries);
		removeSupportFiles(family);
	}

	/**
	 * Remove the support files for these libraries.
	 * @param family the decoder family.
	 */
	private void removeSupportFiles(final String family) {
		// Support files are optional; with none set, removal only unloads libraries.
		if (postRemoveSupportFiles!=null) {
			final String installDir=jiInstallation.getLibraryPath(librarySubdir, family);
			for (int i=0; i<postRemoveSupportFiles.length; i++) {
				final String supportFile=installDir+File.separator+postRemoveSupportFiles[i];
				// Each file is tried independently, and any exception is swallowed so one failure
				// does not stop removal of the rest.
				try {
					if (jiFileUtils.exists(supportFile)) {
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
							jiLogManager.logText(family, logPrefix+": Removing Runtime library file: "+supportFile);
						}
						// A failed delete is only logged when filter tracing is on; otherwise it
						// passes silently.
						if ((!jiFileUtils.delete(supportFile, family))&&(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))) {
							jiLogManager.logText(family, logPrefix+": Unable to delete: "+supportFile);
						}
					}
				} catch (final Exception e) {
					//failures to delete are ignored
				}
			}
		}		
	}

	/**
	 * Unload the relevant libraries from a v1 deployment.
	 * @param parent the parent for any UI dialogs we display.
	 * @param family the decoder family we are removing.
	 * @param extraLibraries other libraries that need to be unloaded too.
	 */
	private void unloadLibraries(final Component parent, final String family, final String[] extraLibraries) {
		//get the list of libraries to unload
		final int extraCount=extraLibraries!=null ? extraLibraries.length : 0;
		final int removeCount=additionalRemoveLibraries!=null ? additionalRemoveLibraries.length : 0;
		// The load order is reversed so libraries are unloaded in the opposite order to loading,
		// dependents before what they depend on.
		final String[] loadedDecs=jiUtil.reverseArray(getLibrariesToLoad(family));
		// Order in the combined array is extra libraries first, then the reversed loaded set, then
		// the additional remove list; e.g. 1 extra, 3 loaded and 2 to remove give a length of 6.
		final String[] allDecs=new String[extraCount+loadedDecs.length+removeCount];
		if (extraCount>0) {
			// Copies are skipped for null or empty inputs, so either optional array may be null.
			System.arraycopy(extraLibraries, 0, allDecs, 0, extraCount);
		}
		// This assumes the library list is non-null; with no singleLib and no libraries set, the
		// reverse or copy would fail.
		System.arraycopy(loadedDecs, 0, allDecs, extraCount, loadedDecs.length);
		if (removeCount>0) {
			System.arraycopy(additionalRemoveLibraries, 0, allDecs, extraCount+loadedDecs.length, additionalRemoveLibraries.length);
		}
		//remove them
		jiInstallation.allDllsOK(parent, family, null, librarySubdir, allDecs, true, true, false);
	}
}
