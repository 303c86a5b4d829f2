package ji.res;

import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiVersionBaseUtils;

/**
 * A class to check the version of a java-code module against the version
 * expected by the viewer.
 *
 * <P>To check for a
 * library instantiate the appropriate subclass and then call the method
 * checkLibraryVersion.</P>
 */

public abstract class jiModuleVersionChecker
{
   protected String  parentId;

   /**
    * Returns the name of the java class that holds the version number of the module.
    */
   public abstract String getJavaCodeVersionClass();

   /**
    * Returns the name of the archive containing the module.
    */
   public abstract String getJavaCodeArchiveName();

   /**
    * Returns the name of the module, used for logging and messages.
    */
   public abstract String getModuleName();

   /**
    * Returns the version of the module.
    */
   public abstract int[] getVersion();

   public abstract boolean isLogging();

   public jiModuleVersionChecker(String logId)
   {
      parentId = logId;
   }


   /**
    * Gets the version information for the local library and compares to the one
    * on the server.
    * @return a description of the version difference or null if there is no
    * difference
    */
   public final String checkLibraryVersion(Object reserved, boolean bUpdateCache, boolean bQuery)
   {
      String lib = getModuleName();
      boolean bLog = isLogging();

      // The local version string is fetched before the try block so both error messages can quote
      // it even when the module check throws.
      String sLocal = jiVersionUtils.getCurrentViewerVersion(parentId, lib, bLog, bUpdateCache);

      try
      {
         /* check the module has a version number */
         if (!jiVersionUtils.hasVersionNumber(getJavaCodeVersionClass(), getJavaCodeArchiveName(), bUpdateCache, parentId))
         {
            if (bLog) jiLogManager.logText(parentId, lib + ": Module Version Number Not checked");
            return null;
         }

         int[] verserver = getVersion();

         String sServer = jiVersionUtils.getVersionStr(verserver);

         if (bLog) jiLogManager.logText(parentId, lib + ": Module Version " + sServer);

         // Only an exact match returns null; any difference, older or newer, produces a message.
         if (jiVersionBaseUtils.matchVersion(jiVersionUtils.getVersionClass(bUpdateCache), verserver))
         {
            /* No problems - both versions are the same */
            return null;
         }

         /* 1291: version mismatch message */
         String htmlerrmsg = jiMsg.strRes(jiMsgConstants.msgModuleVersionDifferentVersion, parentId);
         // Message 1291 carries both placeholders; each is replaced with the server and local
         // version strings.
         htmlerrmsg = jiUtil.strReplace(htmlerrmsg, "<VERSIONSERVER>", sServer);
         htmlerrmsg = jiUtil.strReplace(htmlerrmsg, "<VERSIONLOCAL>", sLocal);

         String s = lib + ": " + htmlerrmsg;
         if (bLog) jiLogManager.logText(parentId, lib + ": Version " + sServer + " of the module has been found on the server. Should be " +
                                        "using version " + sLocal);
         return s;
      }
      catch (UnsatisfiedLinkError e)
      {
         /* old version of the library... */
         jiLogManager.handleException(parentId, e);

         /* 1292: old module version message */
         String htmlerrmsg = jiMsg.strRes(jiMsgConstants.msgModuleVersionOldVersion, parentId);
         htmlerrmsg = jiUtil.strReplace(htmlerrmsg, "<VERSIONLOCAL>", sLocal);
         String s = lib + ": " + htmlerrmsg;
         if (bLog) jiLogManager.logText(parentId, lib + ": An old version of the module has been found on the server. Should be " +
                                        "using version " + sLocal);

         return s;
      }
      catch (Throwable t)
      {
         jiLogManager.handleException(parentId, t);

         String s = lib + ": Problem occurred checking version: ";
         // When the throwable has no message, its class name is used so the text is never empty.
         if (t.getMessage() != null) s += t.getMessage();
         else s += t.getClass().getName();
         if (bLog) jiLogManager.logText(parentId, s);
         return s;
      }
   }

}
