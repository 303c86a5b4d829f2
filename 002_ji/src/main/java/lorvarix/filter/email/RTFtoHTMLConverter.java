/*
 * Converts an RTF document to HTML through a converter class loaded by name from the given URL.
 * The constructor first runs a module version check, then builds the converter reflectively and
 * caches its convertToHTML method. convertToHTML streams a source document into a writable
 * document obtained from a factory and returns that document's source.
 */
package lorvarix.filter.email;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.filter.WritableDocumentSource;
import ji.filter.WritableLocalDocumentSourceFactory;
import ji.logging.jiLogger;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

/**
 * Converter implementation that converts an RTF file into HTML via reflection.
 */
public class RTFtoHTMLConverter {

  private static final String CLASS_NAME = "com.ibm.dv.extension.daejartf.RTFtoHTMLConverter";
  private static final String FILTER_NAME = "RTF";
  private static final String VERSION_CLASS = "com.ibm.dv.extension.daejartf.jiv2";
  /**
   * The converter instance and the method below are resolved once in the constructor and reused
   * for every conversion.
   */
  private final Object instanceConverter;
  private final Method convertToHTMLMethod;

  public RTFtoHTMLConverter(jiStatusListener jsl, String edjUrl, jiLogger logger, jiAttachmentData[] attachmentDataArray, String clientIdentifier, boolean disableLocalResources, boolean disableFileAttachments) throws Exception {
		installDependentLibraries(jsl, edjUrl, logger);
		try {
      // The reflective constructor must take exactly a logger, an attachment array, a String and
      // two booleans; the boolean arguments are autoboxed to match.
      instanceConverter = jiUtil.forName(CLASS_NAME, edjUrl).getConstructor(new Class[]{jiLogger.class, jiAttachmentData[].class, String.class, boolean.class, boolean.class}).newInstance(new Object[]{logger, attachmentDataArray, clientIdentifier, disableLocalResources, disableFileAttachments});
      convertToHTMLMethod = instanceConverter.getClass().getMethod("convertToHTML", new Class[]{InputStream.class, OutputStream.class});
    }
    catch (Exception ex) {
      logger.log("Decoder creation failed", ex);
      throw ex;
    }
    catch (Error ex) {
      logger.log("Decoder creation failed", ex);
      throw ex;
    }
  }

  public LocalDocumentSource convertToHTML(WritableLocalDocumentSourceFactory writableLocalDocumentSourceFactory, LocalDocumentSource localDocumentSource) throws Exception {
    final WritableDocumentSource writableLocalDocument = writableLocalDocumentSourceFactory.getWritableLocalDocument();
    final InputStream inputStream = localDocumentSource.getInputStream();
    try {
      OutputStream outputStream = writableLocalDocument.getOutputStream();
      try {
        // Exceptions thrown inside the converter reach the caller wrapped in an
        // InvocationTargetException.
        convertToHTMLMethod.invoke(instanceConverter, new Object[]{inputStream, outputStream});
      }
      finally {
        // The output is closed before the input, and the input is still closed if obtaining the
        // output fails.
        outputStream.close();
      }
    }
    finally {
      inputStream.close();
    }
    // The result is read only after the output stream has been closed.
    return writableLocalDocument.getLocalDocumentSource();
  }

  private static boolean installDependentLibraries(final jiStatusListener jsl, final String edjUrl, final jiLogger jiLogger) {
    // i limits the check to two attempts: 2 becomes 1 on the first pass, and a second failure
    // brings it to 0, which ends the loop.
    int i = 2;
    int retryCount = 0;
    boolean loadSuccess = false;
    while (!loadSuccess && i > 0 && !jiUtil.isUserAbortedDownload()) {
      try {
        i--;
        final String checkVersion = jiVersionUtils.isModuleClassVersionError(VERSION_CLASS, "galranix8.jar", CommonUtil.isServer(), false, edjUrl);
        // A null result means no version error was found.
        if (checkVersion == null) {
          loadSuccess = true;
        }
        else {
          jiLogger.log(checkVersion);
        }
      }
      catch (final Throwable t) {
        jiLogger.log(null, t);
      }
    }
    // A user abort overrides success: the retrieval text is cleared, status events are sent when a
    // listener exists, and false is returned.
    if (jiUtil.isUserAbortedDownload()) {
      jiUtil2.setRetrievalText(null);
      if (jsl != null) {
        jsl.statusChanged(new jiStatusEvent(jsl, jiStatusEvent.STATUS_TEXT, ""));
        jsl.statusChanged(new jiStatusEvent(jsl, 13, ""));
      }
      loadSuccess = false;
    }
    return loadSuccess;
  }
}
