/*
 * Exposes a cached document held in a ByteBufferProvider as a LocalDocumentSource. The provider is
 * taken from the CacheLifecycleHandler once, at construction, and is shared by every stream this
 * class creates. Reads go through ByteBufferRandomAccessStreamHelper, with the encrypt flag passed
 * on so bytes are run through EncryptionUtils as they are read. Deleting, replacing and
 * compressing the content are delegated to the handler. After delete() the provider field is null,
 * so exists() reports false.
 */
package ji.document.datasource;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.DeflaterInputStream;

import ji.io.jiFileRead;
import ji.io.jiFileReadOnlyByteBuffer;
import ji.io.jiRandomAccessExtended;
import ji.nio.ByteBufferProvider;
import ji.secure.EncryptionFilterOutputStream;
import ji.secure.EncryptionUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Simple wrapper for a java.nio.ByteBuffer object.
 * The contents of the ByteBuffer may be encrypted.
 */
public class ByteBufferLocalDocumentSource implements LocalDocumentSource {

    /**
     * Set to null by delete(); the methods that use it dereference it directly.
     */
    private ByteBufferProvider provider;
    private final CacheLifecycleHandler cacheHandler;
    private final boolean encrypt;
    private String label;

    public ByteBufferLocalDocumentSource(boolean encrypt, CacheLifecycleHandler cacheHandler) {
        this.cacheHandler = cacheHandler;
        this.encrypt = encrypt;
        this.provider = cacheHandler.getByteBufferProvider();
    }

    @Override
    public boolean isErrorPage() {
        return false;
    }

    @Override
    public String getExtension() {
        return "";
    }

    @Override
    public boolean isSameSource(String filename) {
        // The filename is matched against the provider's unique identifier, not against a path.
        return getUniqueIdentifier().equals(filename);
    }

    @Override
    public boolean exists(String string) {
        // The argument is not consulted: presence depends only on the provider still being held
        // and holding data.
        return provider != null && !provider.isEmpty();
    }

    @Override
    public boolean isEncrypted() {
        return encrypt;
    }

    @Override
    public long getLength() throws IOException {
        return provider.getLength();
    }

    @Override
    public String getLoggingName() {
        return "Internal Byte Array";
    }

    @Override
    public void delete(String string) throws IOException {
        cacheHandler.deleteOrigin();
        provider = null;
    }

    @Override
    public void copyToFilesystem(String destFile, String context, boolean bln) throws IOException {
        // The encrypted branch reads decoded bytes through getInputStream(), in 10 KiB chunks,
        // rather than copying the stored bytes.
        if (encrypt) {
            // Read through the decoding stream and write through an encrypting
            // stream so the copied file stays encrypted
            InputStream is = getInputStream();
            FileOutputStream fos = new FileOutputStream(destFile);
            OutputStream os = new EncryptionFilterOutputStream(fos);
            try {
                byte[] buf = new byte[ 10 * 1024];
                int ch;
                while ((ch = is.read(buf)) >= 0) {
                    os.write(buf, 0, ch);
                }
            } finally {
                // A failure closing the input is logged under the context and does not stop the
                // output from being closed.
                try {
                    is.close();
                } catch (IOException ex) {
                    jiLogManager.handleException(context, ex);
                }
                // The nested finally closes the FileOutputStream even if closing the encrypting
                // wrapper throws.
                try {
                    os.close();
                } finally {
                    fos.close();
                }
            }
        } else {
            // The unencrypted branch writes the provider's buffers straight to the file channel,
            // one buffer per pass.
            FileOutputStream fos = new FileOutputStream(destFile);
            FileChannel fc = fos.getChannel();
            try {
                long offset = 0;
                int amount = 0;

                do {
                    ByteBuffer buf = provider.getBufferForByte(offset);
                    // The loop ends on the first write that moves zero bytes, which is then the
                    // end of the copy.
                    amount = fc.write(buf);
                    offset += amount;
                } while (amount > 0);
            } finally {
                try {
                    // Close failures here are logged rather than rethrown, so a completed copy is
                    // still reported as success.
                    fc.close();
                    fos.close();
                } catch (IOException ex) {
                    jiLogManager.handleException(context, ex);
                }
            }
        }
    }

    @Override
    public String[] readFileAsStringList(boolean warnOnNoHeaders, Component parent, String defaultDelimiter,
            String context, boolean doHTML, boolean bln) throws IOException {
        try {
            // Always decodes the whole content into memory first; doHTML and the trailing flag are
            // not used.
            return jiUtil.convertToLines(getContentBytes(null), warnOnNoHeaders, parent, defaultDelimiter, null, context, false, true);
        } catch (Exception ex) {
            // Any failure, checked or not, is rethrown as an IOException that keeps only the
            // message.
            throw new IOException(ex.getMessage());
        }
    }

    @Override
    public jiRandomAccessExtended getRandomAccess() throws IOException {
        return new ByteBufferRandomAccessStreamHelper(provider, false, encrypt);
    }

    @Override
    public jiFileRead getJIFile(boolean forDeletion, boolean readOnly, int bufSize, String context, boolean serializationMode, boolean avoidExtraBuffering, boolean sequentialAccess) throws IOException {
        // Only context and encrypt are used; the access and buffering arguments have no effect.
        return new jiFileReadOnlyByteBuffer(context, encrypt, cacheHandler);
    }

    @Override
    public byte[] getContentBytes(String context) throws IOException {
        byte[] content = provider.getAllData().array();
        if (encrypt) {
            // When encrypt is set, the caller receives a processed copy of the whole array.
            content = EncryptionUtils.obfuscateCopy(content, 0, content.length);
        }
        return content;
    }

    @Override
    public LocalDocumentSource getGZippedVersion(boolean deleteOld, String context) throws Exception {
        // Content that is already zipped is returned as is, without recompressing.
        if (isZipped()) {
            return this;
        } else {
            if (deleteOld) {
                // The decoded stream is deflated and handed to the handler as the new content,
                // with useGZip set to true, so this same object now serves the compressed data.
                cacheHandler.replaceContents(new DeflaterInputStream(getInputStream()), true, null);
                return this;
            } else {
                // A compressed copy that keeps the original is not supported.
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public boolean isZipped() {
        return provider.isZipped();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteBufferRandomAccessStreamHelper(provider, false, encrypt);
    }

    public InputStream getInputStream(long offset, Long length) throws IOException {
        // Read-only window starting at offset; a null length reads to the end of the provider.
        return new ByteBufferRandomAccessStreamHelper(provider, offset, length, false, encrypt);
    }

    @Override
    public String getMimeType() {
        return provider.getMimeType();
    }

    @Override
    public void fullyReplaceContents(InputStream stream, String mimetype) throws IOException {
        // The mimetype argument is not passed on; the handler gets null for both the GZip flag and
        // the mimetype.
        cacheHandler.replaceContents(stream, null, null);
    }

    public ByteBufferProvider getProvider() {
        return provider;
    }

    @Override
    public String getOriginalSource() {
        return cacheHandler.getOriginalSource();
    }

    @Override
    public LocalDocumentSource getAnnotSource(jiDocumentDS parent, boolean doHeader) {
        return NullLocalDocumentSource.get();
    }

    @Override
    public String toString() {
        return "toString not valid on DocumentSource";
    }

    @Override
    public String getUniqueIdentifier() {
        return provider.getUniqueIdentifier();
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
