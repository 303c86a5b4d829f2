/*
 * Holds metadata for one cached file: names, URL, mime types, custom parameters, and connect and
 * download timings. It saves this data to, or loads it from, a companion file whose name is
 * derived from the key and the file name. The record is seven length-prefixed UTF-8 strings
 * followed by nine longs, ending with the key, which readFromFile compares to detect a mismatched
 * file. writeToFile and readFromFile must keep the same field order. addPerformanceData folds
 * another record's durations and counts into this one.
 */
package ji.net;

import java.io.File;
import java.net.URL;

import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
 * A class that holds extended data, performance times and other data associated
 * with a cached file.
 */
public class jiExtendedFileData {

  public long cStartTime; // connect start time
  public long cEndTime; // connect end time
  public long dStartTime; // download start time
  public long dEndTime; // download end time
  public long dataLength; // total downloaded data length
  public long totalNetworkTime; // network times
  public long networkByteCount; // byte count for all network times
  public long crc32checksum; // checksum of file
  public long key; // key identifying the extended data file
  public String filename; // internal filename
  public String url; // internal url
  public String strMime; // internal mime
  public String strFullMime; // full mime type
  public String customParameters; // custom parameters
  public String saveFilename; // original save filename
  public String displayName; // display name

  public jiExtendedFileData(long key) {
    this(key, null);
  }

  /**
   * Strings default to empty, except filename and displayName, which stay null; key is assigned
   * last, replacing the zero set above.
   */
  public jiExtendedFileData(long key, String saveFilename) {
    this.cStartTime = 0; // connect start time
    this.cEndTime = 0; // connect end time
    this.dStartTime = 0; // download start time
    this.dEndTime = 0; // download end time
    this.dataLength = 0; // total downloaded data length
    this.totalNetworkTime = 0; // network times
    this.networkByteCount = 0; // byte count for all network times
    this.crc32checksum = 0; // checksum of file
    this.key = 0;
    this.filename = null; // internal filename
    this.url = ""; // internal url
    this.strMime = ""; // internal mime
    this.strFullMime = ""; // full mime type
    this.customParameters = "";
    this.displayName = null;
    this.key = key;
    this.saveFilename = saveFilename;
  }

  /**
   * Errors while writing are logged and swallowed; errors while opening the file still reach the
   * caller.
   */
  public void writeToFile(String fileName) throws Exception {
    jiFile file = null;

    String extFileName = getExtendedDataFileName(key, fileName);
    file = jiFileFactory.get().createInstance(extFileName, true, false, 0, false,
            true, fileName, false, false, true);
    try {
      writeToFile(file);
    } catch (Exception e) {
      jiLogManager.handleException(fileName, e);
    } finally {
      if (file != null) {
        file.close();
      }
    }
  }

  /**
   * Deletes only when the file exists; delete errors are logged rather than thrown.
   */
  static final void removeExtendedDataFile(long key, String fileName) {
    String extFileName = getExtendedDataFileName(key, fileName);
    try {
      if (jiFileUtils.exists(extFileName)) {
        jiFileUtils.delete(extFileName, fileName);
      }
    } catch (Exception e) {
      jiLogManager.handleException(fileName, e);
    }
  }

  /**
   * The write, read, exists and delete helpers all derive their path here, so they address the
   * same file only when given the same key and fileName.
   */
  static String getExtendedDataFileName(long key, String fileName) {
    jiCacheFile cacheFile = jiCacheFile.getCacheFile(fileName);
    return cacheFile.getTempFilename(jiCacheFile.getTmpExtension(), true, key, "." + jiCacheFile.getExtendedPostFix());
  }

  static boolean hasExtendedDataFile(long key, String fileName) {
    String extFileName = getExtendedDataFileName(key, fileName);
    return jiFileUtils.exists(extFileName);
  }

  private synchronized void writeToFile(jiFile file) throws Exception {
    // Synchronized on this instance, so reads and writes through one object do not interleave.
    // Writing starts at offset 0 and overwrites any earlier record; leftover bytes from a longer
    // record are never read, because reading stops at the key.
    file.seek(0);

    // Null strings are written as empty, so they read back as "" rather than null.
    writeString(file, filename);
    writeString(file, url);
    writeString(file, strMime);
    writeString(file, strFullMime);
    writeString(file, customParameters);

    writeString(file, saveFilename);
    writeString(file, displayName);

    // The nine longs follow the strings in a fixed order; the key goes last and acts as the check
    // value on read.
    file.writeLong(cStartTime);
    file.writeLong(cEndTime);
    file.writeLong(dStartTime);
    file.writeLong(dEndTime);
    file.writeLong(dataLength);
    file.writeLong(totalNetworkTime);
    file.writeLong(networkByteCount);
    file.writeLong(crc32checksum);
    file.writeLong(key);
  }

  public void readFromFile(String fileName) throws Exception {
    jiFile file = null;

    String extFileName = getExtendedDataFileName(key, fileName);
    file = jiFileFactory.get().createInstance(extFileName, true, false, 0, false,
            true, fileName, false, false, true);

    try {
      readFromFile(file, fileName);
    } finally {
      if (file != null) {
        file.close();
      }
    }
  }

  private synchronized void readFromFile(jiFile file, String fileName) throws Exception {
    // An empty file leaves every field at its current value without error.
    if (file.length() > 0) {
      file.seek(0);
      filename = readString(file, fileName);
      url = readString(file, fileName);
      strMime = readString(file, fileName);
      strFullMime = readString(file, fileName);
      customParameters = readString(file, fileName);

      saveFilename = readString(file, fileName);
      displayName = readString(file, fileName);

      cStartTime = file.readLong();
      cEndTime = file.readLong();
      dStartTime = file.readLong();
      dEndTime = file.readLong();
      dataLength = file.readLong();
      totalNetworkTime = file.readLong();
      networkByteCount = file.readLong();
      crc32checksum = file.readLong();
      long checkKey = file.readLong();
      // The fields are already overwritten when this check runs, so on a mismatch this object
      // holds the other record's values when the exception is thrown.
      if (key != checkKey) {
        throw new Exception("Corrupted data: key mismatch");
      }
    }
  }

  /**
   * Adds the other record's connect and download durations to this record's end times only, so end
   * minus start grows by the same amount. For example, a record with cStartTime 10 and cEndTime 40
   * raises cEndTime by 30.
   */
  public void addPerformanceData(jiExtendedFileData ed) {
    if (ed != null) {
      cEndTime += (ed.cEndTime - ed.cStartTime);
      dEndTime += (ed.dEndTime - ed.dStartTime);
      dataLength += ed.dataLength;
      totalNetworkTime += ed.totalNetworkTime;
      networkByteCount += ed.networkByteCount;
    }
  }

  private final void writeString(jiFile file, String value) throws Exception {
    // Each string is stored as an int length followed by its UTF-8 bytes; for example, "ab" is
    // written as length 2 and then two bytes.
    byte[] arr = getSafeString(value).getBytes("UTF8");
    int length = arr.length;
    file.writeInt(length);
    file.write(arr);
  }

  private final String readString(jiFile file, String parentId) throws Exception {
    int length = file.readInt();
    // A length of 102400 bytes or more is treated as corruption: it is logged, and an empty string
    // is returned without reading the bytes.
    if (length < 100 * 1024) {
      byte[] xArr = new byte[length];
      file.read(xArr);
      return new String(xArr, "UTF8");
    } else {
      jiLogManager.logText(parentId, "*** Probable corrupted file, string too long (" + length + ") ***");
      return "";
    }
  }

  private final String getSafeString(String str) {
    if (str == null) {
      return "";
    } else {
      return str;
    }
  }

  /**
   * Looks for the stored internal filename in the cache directory for parentId; returns false when
   * no filename is recorded.
   */
  public boolean fileExists(String parentId) {
    if (filename != null) {
      jiCacheFile cachePath = jiCacheFile.getCacheFile(parentId);
      String fileName = cachePath.getCachePath() + File.separator + filename;
      return jiFileUtils.exists(fileName);
    } else {
      return false;
    }
  }

  public boolean matches(String url_) {
    if (url_ != null && url != null) {
      // The comparison is case-insensitive, and a null on either side never matches; the URL
      // overload below compares the URL's string form.
      return url_.equalsIgnoreCase(url);
    } else {
      return false;
    }
  }

  public boolean matches(URL url_) {
    if (url_ != null) {
      return this.matches(url_.toString());
    } else {
      return false;
    }
  }
}
