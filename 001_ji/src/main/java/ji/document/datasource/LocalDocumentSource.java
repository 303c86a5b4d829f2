package ji.document.datasource;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import ji.io.jiFileRead;
import ji.io.jiRandomAccessExtended;

/**
 * Abstraction over a locally held document, addressed per page by a page-number string for
 * existence checks, deletion and copying.
 */
public interface LocalDocumentSource {
    boolean isErrorPage();

    String getExtension();

    boolean isSameSource(String page);

    boolean exists(String pageNo) throws IOException;

    boolean isEncrypted();

    long getLength() throws IOException;

    String getLoggingName();

    void delete(String pageNo) throws IOException;

    void copyToFilesystem(String pageNo, String tempFile, boolean isOrignal) throws IOException;

    String[] readFileAsStringList(boolean utf8, Component component, String inputLine, String tab, boolean blankLine, boolean inputinput) throws IOException;

    jiRandomAccessExtended getRandomAccess() throws IOException;

    jiFileRead getJIFile(boolean useLocalFile, boolean readOnly, int bufferSize, String password, boolean noTempFile, boolean allowCompression, boolean showErrorPages) throws IOException;

    /**
     * The original source string is passed in by the caller rather than taken from this object.
     */
    byte[] getContentBytes(String originalSource) throws UnsupportedEncodingException, IOException;

    /**
     * Returns another source holding gzipped content; may throw any checked exception.
     */
    LocalDocumentSource getGZippedVersion(boolean allowTransient, String originalSource) throws Exception;

    boolean isZipped();

    InputStream getInputStream() throws IOException;

    String getMimeType();

    /**
     * Replaces the whole content along with its mime type, not just a part of it.
     */
    void fullyReplaceContents(InputStream inputStream, String mimeType) throws IOException;

    String getOriginalSource();

    LocalDocumentSource getAnnotSource(jiDocumentDS docds, boolean annotStore);

    String getUniqueIdentifier();

    void setLabel(String label);
    
    String getLabel();
}
