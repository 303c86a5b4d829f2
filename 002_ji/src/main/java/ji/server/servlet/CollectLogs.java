package ji.server.servlet;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ji.io.jiIOUtil;
import ji.res.jiMsg;
import ji.server.util.ServletPathUtil;
import ji.util.jiUtilSimple;
import ji.zip.ZipMultipleFiles;

import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;
import valritor.res.jiMsgConstants;

/**
 * Bundles the client log and the rotated server log files into one zip. Collections closer
 * together than logReplacementTime are refused.
 */
public class CollectLogs {

  final File zipLocation;
  final File serverLogsLoc;
  final long logReplacementTime;
  private long requestTime;

  /**
   * Collects the Server logs and Browser logs where available within a specified time interval.
   *
   * @param zipLocation The location and Name of zip file.
   * @param serverLogsLoc The location of the ServerLog File.
   * @param logReplacementTime The minimum time that must pass between two collections.
   * @throws IOException
   */
  public CollectLogs(File zipLocation, File serverLogsLoc, long logReplacementTime) throws IOException {
    this.zipLocation = zipLocation;
    this.serverLogsLoc = serverLogsLoc;
    this.logReplacementTime = logReplacementTime;
  }

  /**
   * Called before the zip operation, this function operates like a semaphore to allow the collect logs
   * operation to occur only after a pre-requisite time interval has passed.
   *
   * @return true if enough time is passed
   */
  private synchronized boolean timerAllowsCollectLogs() {
    // Every call resets requestTime, even a refused one, so repeated requests keep pushing the
    // next allowed collection further away. requestTime starts at 0, so the first call is allowed
    // whenever logReplacementTime is no greater than the current epoch millis.
    boolean enoughTimePass = System.currentTimeMillis() - requestTime >= logReplacementTime;
    requestTime = System.currentTimeMillis();
    return enoughTimePass;
  }

  /**
   * Collects the Server logs and Browser logs where available.
   *
   * @param clientLogFile The reference to the clientlog.log
   * @param parentId a parentId suitable for passing to jiMsg
   * @return a message indicating the success or failure of the log collecting.
   * @throws IOException
   */
  public String collectLogs(File clientLogFile, String parentId) throws IOException {

    String collectLogStatus = "";

    if (timerAllowsCollectLogs() == false) {
      return jiMsg.strRes(jiMsgConstants.preventSimultaneousCollection, parentId);
    }

    if (zipLocation != null) {
      String zipName = zipLocation.getName().toString();
      boolean zipExisted = zipLocation.exists();
      // The client log is copied to a fixed name "clientlog.log" in its own directory, so the zip
      // entry name does not depend on the source file name. A separate copy is deleted after zipping.
      File clientlogfile = new File(clientLogFile.getParentFile(), "clientlog.log");
      boolean isSeparateCopy = !clientlogfile.getAbsoluteFile().equals(clientLogFile.getAbsoluteFile());
      boolean isBrowserLog = clientLogFile.exists();

      if (isBrowserLog && isSeparateCopy) {
        jiIOUtil.copyFile(clientLogFile, clientlogfile, null);
      }

      File[] listLogFiles = {};

      if (serverLogsLoc != null) {
        String serverLogName = serverLogsLoc.getName();
        String extension = jiExtensionUtil.getExtension(serverLogName);
        String nameWithoutExtension = jiExtensionUtil.removeFileExtensionIfPresent(serverLogName);

        // Matches the base log and its rotated forms. For example, with "server.log" it matches
        // server.log, server.log1.log, server_2.log and server.log3_4.log. listFiles may return
        // null if the directory cannot be read.
        listLogFiles = serverLogsLoc.getParentFile().listFiles(jiIOUtil.filterFilesByName(nameWithoutExtension + "(\\." + extension + "\\d+)?(_\\d+)?\\." + extension));
      }

      List<File> filesLogOnly = Arrays.asList(listLogFiles);
      List<File> filesToBundle = new ArrayList<>();

      if (isBrowserLog) {
        filesToBundle.add(clientlogfile);
      }

      filesToBundle.addAll(filesLogOnly);

      int nameItemId;

      if (isBrowserLog) {
        nameItemId = 1966;
      } else {
        nameItemId = 1967;
      }

      if (filesToBundle.isEmpty()) {
        collectLogStatus = jiMsg.strRes(jiMsgConstants.failedZip, parentId);
      } else {

        int itemId;
        if (zipExisted) {
          itemId = 1971;

        } else {
          itemId = 1972;
        }

        // The existing zip is deleted first so the new archive replaces it rather than adding to
        // it. itemId records whether it was replaced or newly created.
        if (zipExisted) {
          zipLocation.delete();
        }

        try {
          ZipMultipleFiles.zipFiles(zipLocation, filesToBundle);
          // The count reported covers server log files only, not the client log.
          collectLogStatus = jiUtilSimple.convertLiteralCR(jiMsg.strRes(jiMsgConstants.successfulZip, parentId, new String[] {
              jiMsg.strRes(nameItemId, parentId),  jiMsg.strRes(jiMsgConstants.serverLogsTotal, parentId, new String[] { Integer.toString(filesLogOnly.size()) }), jiMsg.strRes(itemId, parentId, new String[] { zipName })}));

        } catch (IOException e) {

          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)) {
            jiLogManager.logText(parentId, "Failed to create zip of log files");
          }
          jiLogManager.handleException(parentId, e);
          collectLogStatus = jiMsg.strRes(jiMsgConstants.zipLogErrorOccured, parentId);
        }

        if (isSeparateCopy) {
          clientlogfile.delete();
        }
      }
    } else {
      collectLogStatus = jiMsg.strRes(jiMsgConstants.unsupportedCollection, parentId);
    }

    return collectLogStatus;
  }

  /**
   * Validates the given server log and zip paths and creates a CollectLogs for them.
   *
   * @param shouldCollectServerLogs Whether server logs are to be collected
   * @param shouldCreateZip Whether a zip location has been configured
   * @param serverLogPath The path of the ServerLog
   * @param zipPath The path of the zip file to be used
   * @param logReplacementTime The time interval between two submissions of Log information
   *
   * @return A CollectLogs for the validated server log and zip file locations.
   * @throws IOException Errors caught while trying to access a file's path within the CollectsLog.
   */
  public static CollectLogs validateAndInitialiseLocations(boolean shouldCollectServerLogs, boolean shouldCreateZip, String serverLogPath, String zipPath, long logReplacementTime)
      throws IOException {

    File serverLog = null;
    if (shouldCollectServerLogs) {

      // Standard-out logging and an empty path mean there is no server log file to collect. A null
      // path would throw here.
      if (!ServletPathUtil.isLogFileStandardOut(serverLogPath) && !serverLogPath.isEmpty()) {
        File copyServerLog = new File(serverLogPath);

        if (copyServerLog.isAbsolute() && copyServerLog.getParentFile() != null && copyServerLog.getParentFile().exists()) {
          if (isNameValid(copyServerLog)) {
            String eLogFileName = copyServerLog.getName();
            String nameWithoutExtensionServer = jiExtensionUtil.removeFileExtensionIfPresent(eLogFileName);
            String serverLogExtension = jiExtensionUtil.getExtension(eLogFileName);

            // Any name without a .txt or .log extension, including a name that is only an
            // extension, gets ".log" appended. For example, "server.out" becomes "server.out.log".
            if ((serverLogExtension == null || (!serverLogExtension.equalsIgnoreCase("txt") && !serverLogExtension.equalsIgnoreCase("log"))) || nameWithoutExtensionServer.isEmpty()) {
              eLogFileName = eLogFileName + ".log";
            }
            serverLog = new File(copyServerLog.getParentFile(), eLogFileName);
          }
        }
      }
    }

    File outputZipLocation = null;

    // An explicit zip path must be absolute, must name a file and must have an existing parent
    // directory. If no zip path is given, the zip goes next to the server log.
    if (shouldCreateZip) {
      if (zipPath == null || zipPath.isEmpty()) {
        throw new IOException("No Zip File location given. Ensure that the file location for your zip file is specified in the properties file.");
      }

      File zipLocation = new File(zipPath);

      if (zipLocation.isAbsolute() == false) {
        throw new IOException("File location given for the zip file is not an absolute path. Ensure that the full path location is given.");
      }
      if (zipLocation.getParentFile() == null) {
        throw new IOException("The Path specified is the root system disk folder. You have not specified a file name for your zip file.");

      }
      if (zipLocation.exists() && zipLocation.isDirectory()) {
        throw new IOException("File location given for the zip file is an existing directory. Ensure that the full path location is given and does not point to an exiting directory.");

      }
      if (zipLocation.getParentFile().exists() == false) {
        throw new IOException("The given zip file's parent location is not found. Please ensure that the file location for your zip file exist.");

      }

      String zipFileName = zipLocation.getName();

      String zipExtension = jiExtensionUtil.getExtension(zipFileName);

      String zipFileNameWithoutExtension = jiExtensionUtil.removeFileExtensionIfPresent(zipFileName);

      if (isNameValid(zipLocation) == false) {
        throw new IOException("The file name is invalid. Please ensure that the file name given contains valid characters and that it is a suitable file name.");

      }

      // Ensures a .zip extension. For example, "logs.tar" becomes "logs.tar.zip".
      if (zipExtension == null || (zipExtension.equalsIgnoreCase("zip") == false) || zipFileNameWithoutExtension.isEmpty()) {
        String zipFileNameWithExtension = zipFileName + ".zip";
        zipLocation = new File(zipLocation.getParentFile(), zipFileNameWithExtension);
      }

      outputZipLocation = zipLocation;

    } else if (serverLog != null) {
      outputZipLocation = new File(serverLog.getParentFile(), "ClientServerLogs.zip");
    }

    return new CollectLogs(outputZipLocation, serverLog, logReplacementTime);
  }

  /**
   * Tests a name by creating an empty file with that name in a fresh temporary directory. Any
   * IOException counts as invalid. The temporary directory itself is not removed.
   */
  public static boolean isNameValid(File file) throws IOException {
    boolean isValidLogName;

    try {

      File dir = Files.createTempDir();
      File testNameValidFile = new File(dir, file.getName());
      testNameValidFile.createNewFile();
      if ((testNameValidFile.exists() == false) || (testNameValidFile.isFile() == false)) {
        isValidLogName = false;
      } else {
        isValidLogName = true;
      }
      testNameValidFile.delete();
    } catch (IOException e) {
      isValidLogName = false;
    }

    return isValidLogName;
  }
}
