package ji.document.datasource;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import ji.io.RandomAccessFileReadImpl;
import ji.io.jiBufferedInputStreamWrapper;
import ji.io.jiFile;
import ji.io.jiFileImpl;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.io.jiPdfRandomAccessFile;
import ji.io.jiRandomAccessExtended;
import ji.secure.EncryptionFilterInputStream;
import ji.util.jiUtil;

import valritor.io.jiBaseIOUtil;
import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;

public class FileLocalDocumentSource implements LocalDocumentSource,
        FileBasedDocumentSource {

	 /**
	  * Path with any "#attach=" suffix removed; also the unique identifier, toString value and
	  * native filename.
	  */
	 protected final String file;
	    /**
	     * Null exactly for "V!RF" sources, which is why the equality and marker checks test it
	     * before use.
	     */
	    private final File internalFileForEquality;
	    /**
	     * Computed once in the constructor so hashCode() is constant and equals can reject
	     * mismatches cheaply.
	     */
	    private final int hashCode;

	    /**
	     * When true, the content is treated as encrypted even if the file name lacks the
	     * "xe...tmp" marker.
	     */
	    private final boolean forceEncrypted;
	    /**
	     * The "#attach=..." tail split from the path, or null; getOriginalSource appends it again.
	     */
	    protected final String attachmentRef;
	    private final String mimeType;
	    /**
	     * Only mutable field; it plays no part in equality or hashing.
	     */
	    private String label;
	 
    /**
     * Names of gzip files being written right now; a thread waits on this set until a name leaves
     * it before reading or writing that file.
     */
    private static Set<String> gzipping = new HashSet<String>();


    public FileLocalDocumentSource(File file)
    {
        this(file, null, false);
    }


    /**
     * The absolute path is never a "V!RF" string in practice, so this constructor always builds a
     * File for equality.
     */
    public FileLocalDocumentSource(File file, String mimeType,
            boolean forceEncrypted)
    {
        if (file == null)
            throw new IllegalArgumentException();

        String filearg = file.getAbsolutePath();
        if (filearg.length() == 0)
            throw new IllegalArgumentException();

        // For example "/tmp/a.pdf#attach=2" splits into "/tmp/a.pdf" and "#attach=2".
        String[] parse = splitFileAndReferences(filearg);
        this.file = parse[0];
        this.attachmentRef = parse[1];

        // Here with an absolute path, we don't need to worry about unusual
        // values
        this.hashCode = this.file.toLowerCase(Locale.ENGLISH).replace('\\', '/').hashCode();

        // The File for equality is built from the absolute path with any attachment suffix
        // stripped, matching this.file.
        this.internalFileForEquality = new File(this.file);

        this.mimeType = mimeType;
        this.forceEncrypted = forceEncrypted;
    }


    public FileLocalDocumentSource(String file, String mimeType,
            boolean forceEncrypted)
    {
        if (file == null || file.length() == 0)
            throw new IllegalArgumentException();

        String[] parse = splitFileAndReferences(file);
        this.file = parse[0];
        this.attachmentRef = parse[1];

        // "V!RF" strings keep a case-sensitive hash and no File, so they match only by exact
        // string.
        if (this.file.startsWith("V!RF"))
        {
            this.hashCode = this.file.hashCode();
            this.internalFileForEquality = null;
        }
        else
        {
            // For example "C:\Docs\A.PDF" and "c:/docs/a.pdf" both hash as "c:/docs/a.pdf", so
            // paths differing only in case or separator land in the same bucket.
            this.hashCode = this.file.toLowerCase(Locale.ENGLISH).replace('\\', '/').hashCode();
            this.internalFileForEquality = new File(this.file);
        }

        this.mimeType = mimeType;
        this.forceEncrypted = forceEncrypted;
        
    }


    public FileLocalDocumentSource(String file)
    {
        this(file, null, false);
    }


    public boolean isErrorPage()
    {
        return false;
    }


    public String getExtension()
    {
        return jiExtensionUtil.getExtension(this.file);
    }


    /**
     * Tries an exact string match first, then File equality, which follows the platform's rules
     * for case in path names.
     */
    public boolean isSameSource(String id)
    {
        if (id == null)
            return false;
        if (id.equals(this.file))
            return true;

        // Special code for V!RF... pages
        if (this.file.startsWith("V!RF"))
            return false;

        try
        {
            File other = new File(id);

            // Just need to check one side; we created our internal File, in the
            // same way as the filesystem, so the hashCode will always agree

            // No synchronisation fault: toString will always return the same
            // value, even if it is volatile
            return other.equals(this.internalFileForEquality);
        }
        catch (Throwable t)
        {
            jiLogManager.handleException("", t);
            return false;
        }
    }


    public boolean exists(String context)
    {
        // A "V!RF" source is always reported as existing because there is no file to look for.
        if (this.file.startsWith("V!RF"))
            return true;
        else
            return jiBaseIOUtil.isFile(this.file);
    }


    /**
     * The file is opened through jiPdfRandomAccessFile; any failure is logged and rethrown as an
     * IOException wrapping the cause.
     */
    public jiRandomAccessExtended getRandomAccess() throws IOException
    {
        try
        {
            jiPdfRandomAccessFile f = new jiPdfRandomAccessFile(this.file,
                    false);
            if (!isEncrypted())
                return f;
            else
                return new ObfuscatedRandomAccess(f);
        }
        catch (Exception e)
        {
            jiLogManager.handleException("", e);
            throw new IOException(e);
        }
    }


    public boolean isEncrypted()
    {
        // Encryption is either forced by the creator or implied by a file named "xe...tmp";
        // "V!RF" sources have no File, so only the forced flag applies to them.
        return this.forceEncrypted || (this.internalFileForEquality != null && isEncyptedMarker(this.internalFileForEquality));
    }


    /**
     * Throws NullPointerException for a null File, which "V!RF" sources have; isEncrypted does
     * not pass it.
     */
    private static boolean isEncyptedMarker(File f)
    {
    	String n = f.getName();
    	return n.startsWith("xe") && n.endsWith("tmp");
    }


    public long getLength() throws IOException
    {
        return jiBaseIOUtil.fileLength(this.file);
    }


    public String getLoggingName()
    {
        return jiUtil.getRamName(this.file);
    }


    public void delete(String context) throws IOException
    {
        jiFileUtils.delete(this.file, context);
    }


    /**
     * Reads through getInputStream, so an encrypted source is decoded first; the destination
     * stream is closed even when copying fails.
     */
    public void copyToFilesystem(String destFile, String context,
            boolean includeIncernalResources) throws IOException
    {
        OutputStream dest = new BufferedOutputStream(new FileOutputStream(
                destFile));
        try
        {
            InputStream is = getInputStream();
            // The marker is tested on the destination name, so whether the written file carries
            // the encryption filter depends on where it is copied to.
            boolean addMarker = isEncyptedMarker(new File(destFile));
            if (addMarker)
                is = new EncryptionFilterInputStream(is);
            try
            {
                // Copies in 400 KB chunks, the same size getGZippedFile uses.
                jiIOUtil.pipe(is, dest, 400 * 1024);
            }
            finally
            {
                jiIOUtil.closeQuietly(is);
            }
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }
        finally
        {
            jiIOUtil.closeQuietly(dest);
        }
    }


    public String[] readFileAsStringList(boolean deleteFile,
            Component progressAnnouncer, String context, String defaultEncoding,
            boolean checkBOM, boolean checkBOMonCreation) throws IOException
    {
        try
        {

            // "V!RF" strings go straight to jiUtil, since there is no file to open through
            // getJIFile.
            if (this.file.startsWith("V!RF"))
                return jiUtil.readFileAsStringList(this.file, deleteFile,
                        progressAnnouncer, context, defaultEncoding, checkBOM,
                        checkBOMonCreation);

            // Opens read-only with a 4 KB buffer and closes the handle after reading, even on
            // failure; any exception comes back as an IOException.
            jiFileRead fr = getJIFile(false, true, 4 * 1024, defaultEncoding,
                    false, false, false);
            try
            {
                return jiUtil.readFileAsStringList(fr, deleteFile,
                        progressAnnouncer, context, defaultEncoding, checkBOM,
                        checkBOMonCreation);
            }
            finally
            {
                fr.close();
            }
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }


    /**
     * The returned jiFileImpl is told whether it is an encrypted temp file, so it can decode while
     * reading.
     */
    public jiFile getJIFile(boolean forDeletion, boolean readOnly, int bufSize,
            String context, boolean serializationMode,
            boolean avoidExtraBuffering, boolean sequentialAccess)
            throws IOException
    {
        try
        {
            // Encrypted files are forced into serialization mode without extra buffering, whatever
            // the caller asked for, and are decoded as they are read.
            boolean encrypted = this.forceEncrypted || isEncrypted();
            if (encrypted)
            {
                serializationMode = true;
                avoidExtraBuffering = true;
            }

            jiFileImpl f = new jiFileImpl(this.file, forDeletion, readOnly,
                    bufSize, context, serializationMode, avoidExtraBuffering,
                    sequentialAccess);
            f.setEncryptedTempState(encrypted);
            return f;
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }


    @Override
    public String getFilenameForJavascript()
    {
        return this.file;
    }


    @Override
    public String getFileDocumentSourceFilename()
    {
        return this.file;
    }


    /** return file name which can be passed to OS programs. */
    public String getFilenameForNative()
    {
        return this.file;
    }


    /**
     * Returns the bytes of the path string itself, not the file content; "V!RFabc" yields the
     * bytes of "abc", in the platform default charset when enc is null.
     */
    public byte[] getContentBytes(String enc)
            throws UnsupportedEncodingException
    {
        String page = this.file;

        if (page.startsWith("V!RF"))
            page = page.substring("V!RF".length());

        if (enc != null)
            return page.getBytes(enc);
        else
            return page.getBytes();
    }


    /**
     * The new source keeps this source's MIME type.
     */
    public LocalDocumentSource getGZippedVersion(boolean deleteOld,
            String context) throws Exception
    {
        String newFilename = getGZippedFile(this.file, deleteOld, context);
        // Passing isEncrypted() as the forced flag keeps the gzip copy treated as encrypted even
        // if removeEncryptionMarker drops the marker from its name; the raw file bytes are
        // compressed without decoding.
        LocalDocumentSource nfds = new FileLocalDocumentSource(newFilename,
                getMimeType(), isEncrypted());
        return nfds;
    }


    /**
     * Returns the gzip filename; an existing copy is reused rather than rebuilt.
     */
    private static final String getGZippedFile(String oldFilename,
            boolean deleteOld, String context) throws Exception
    {
        boolean traceIO = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

        // Waits until no thread is building a gzip named like the source, so an unfinished file is
        // never read; the one-second timeout makes each wait recheck the set.
        synchronized (gzipping)
        {
            while (gzipping.contains(oldFilename))
                gzipping.wait(1000);
        }
        // A ".gz" input is returned unchanged when it exists; otherwise it is rejected.
        if (oldFilename.endsWith(".gz"))
        {
            if (new File(oldFilename).exists())
                return oldFilename;
            else
                throw new IllegalArgumentException(
                        "oldFilename ends in .gz but doesn't exist.");
        }

        String gzipFilename = jiFileUtils.removeEncryptionMarker(context,
                oldFilename) + ".gz";

        // Claims the target name inside the same lock used for waiting, so only one thread at a
        // time writes a given gzip file.
        synchronized (gzipping)
        {
            while (gzipping.contains(gzipFilename))
                gzipping.wait(1000);
            gzipping.add(gzipFilename);
        }
        try
        {

            File gzipFile = new File(gzipFilename);
            // A gzip file left by an earlier call is reused without comparing it to the source.
            if (!gzipFile.exists())
            {
                if (traceIO)
                    jiLogManager.logText(context, "GZipping page "
                            + gzipFilename);
                long start = System.currentTimeMillis();
                byte[] buffer = new byte[400 * 1024];

                FileInputStream fis = null;
                FileOutputStream fos = null;
                OutputStream zos = null;

                try
                {
                    fis = new FileInputStream(oldFilename);

                    fos = new FileOutputStream(gzipFilename);
                    zos = new GZIPOutputStream(fos);

                    int len;
                    while ((len = fis.read(buffer)) != -1)
                        zos.write(buffer, 0, len);
                    zos.flush();

                }
                finally
                {
                    // The gzip stream is closed first so its trailer is written before the file
                    // stream is closed.
                    if (zos != null)
                        zos.close();
                    if (fis != null)
                        fis.close();
                    if (fos != null)
                        fos.close();
                }
                if (traceIO)
                {
                    long timeTaken = System.currentTimeMillis() - start;
                    jiLogManager.logText(context,
                            "Time taken to gzip requested page: " + timeTaken
                                    + "ms");
                }
            }
            else
            {
                if (traceIO)
                    jiLogManager.logText(context,
                            "gzip not required, cached gzip copy available");
            }

        }
        finally
        {
            // Releases the name and wakes every waiting thread even if compression failed, so
            // waiters do not block until their timeout.
            synchronized (gzipping)
            {
                gzipping.remove(gzipFilename);
                gzipping.notifyAll();
            }
        }
        // The original is deleted only after the gzip file is complete or found cached.
        if (deleteOld)
            new File(oldFilename).delete();
        return gzipFilename;
    }


    public boolean isZipped()
    {
        // True only for a "gz" extension, in any case.
        return "gz".equalsIgnoreCase(getExtension());
    }


    /**
     * Opens the file read-only each call; the caller owns and must close the stream.
     */
    public InputStream getInputStream() throws IOException
    {
    	RandomAccessFile raf = new RandomAccessFile(file, "r");
    	RandomAccessFileReadImpl rafri = new RandomAccessFileReadImpl(raf);
    	InputStream input = new jiBufferedInputStreamWrapper(rafri, null);
        if (isEncrypted())
            input = new EncryptionFilterInputStream(input);
        return input;
    }


    public String getMimeType()
    {
        return this.mimeType;
    }


    /**
     * New content is written to a cache temp file first, so a failure while copying leaves the
     * original untouched.
     */
    public void fullyReplaceContents(InputStream in, String context)
            throws IOException
    {
        jiCacheFile tempFile = jiCacheFile.getCacheFile(context);
        String tempFilename = tempFile.getTempFilename();
        byte[] buffer = new byte[10 * 1024];
        OutputStream out = new BufferedOutputStream(new FileOutputStream(
                tempFilename));
        if (isEncrypted())
            in = new EncryptionFilterInputStream(in);
        int count;
        while ((count = in.read(buffer)) >= 0)
            out.write(buffer, 0, count);

        out.close();

        // The original is deleted before the rename, so a failed rename leaves neither the old
        // content at this path nor the new.
        jiFileUtils.delete(this.file, context);
        try
        {
            jiFileUtils.rename(tempFilename, this.file, context);
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }


    /**
     * Mismatched hashes return false before any type check.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        // Valid efficient test only if calculated in the same way; normally
        // will be, so this is worth doing
        int thisHashCode = this.hashCode;
        int otherHashCode = obj.hashCode();

        if (thisHashCode != otherHashCode)
            return false;
        else if (obj instanceof FileLocalDocumentSource)
        {
            // Compares File objects when available, and the raw strings for "V!RF" sources.
            if (this.internalFileForEquality != null)
                return this.internalFileForEquality
                        .equals(((FileLocalDocumentSource) obj).internalFileForEquality);
            else
                return this.file.equals(((FileLocalDocumentSource) obj).file);
        }
        else if (obj instanceof LocalDocumentSource)
        {
            // Other source types match when this source accepts their unique identifier, once the
            // hashes agree.
            return isSameSource(((LocalDocumentSource) obj)
                    .getUniqueIdentifier());
        }
        else
            return false;

    }


    @Override
    public int hashCode()
    {
        return this.hashCode;
    }


    public String toString()
    {
        return this.file;
    }


    @Override
    public String getOriginalSource()
    {
        // Rebuilds the full reference, for example "/tmp/a.pdf" plus "#attach=2".
        if (this.file != null && this.attachmentRef != null)
            return this.file + this.attachmentRef;
        return this.file;
    }


    /**
     * The annotation source uses only the path from jiDocumentDS, with no MIME type and no forced
     * encryption.
     */
    public LocalDocumentSource getAnnotSource(jiDocumentDS ds,
            boolean createFolders)
    {
        FileLocalDocumentSource x = new FileLocalDocumentSource(
                ds.getAnnotFilename(this.file, createFolders));
        return x;
    }


    /**
     * Only the first "#attach=" is split on; everything after it, including further markers, stays
     * in the reference.
     */
    private final String[] splitFileAndReferences(String value)
    {
        String[] results = { value, null };

        if (value == null || value.startsWith("V!RF"))
            // SPECIAL CASE: don't check for links
            return results;

        int idx = value.indexOf("#attach=");
        if (idx != -1)
        {
            results[0] = value.substring(0, idx);
            results[1] = value.substring(idx);
        }
        return results;

    }


    /**
     * Excludes the attachment reference, so sources differing only in attachment share an
     * identifier.
     */
    public String getUniqueIdentifier()
    {
        return this.file;
    }
    
    public void setLabel(String label) {	         
		this.label = label;
	}

	public String getLabel() {	                
        return label;
	}

}
