package pdf.splitter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;

import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSDocument;
import pdf.cos.COSName;
import pdf.cos.COSObject;
import pdf.cos.COSObjectLazyLoad;
import pdf.cos.COSStream;
import pdf.io.PushBackInputStream;
import pdf.io.RandomAccess;
import pdf.io.RandomAccessBuffer;
import pdf.io.RandomAccessFileInputStream;
import pdf.io.RandomAccessRead;
import pdf.pdfparser.BaseParser;
import pdf.pdfparser.PDFObjectStreamParser;
import pdf.pdfparser.PDFParser;
import pdf.pdmodel.PDDocument;
import pdf.persistence.util.COSObjectKey;

/**
 * PDF parser for random access storage (originatingRAF). It reads only the header, the cross
 * reference sections and the trailer; each object is read from its cross reference offset when it
 * is first used (COSObjectLazyLoad), so that single pages of large documents can be taken out
 * without parsing the whole file. Stream data goes to the scratch file. A document whose cross
 * reference cannot be read is parsed from start to end instead.
 */
public class PDFParserXRef extends PDFParser
{
    /**
     * Read once from a system property; 65536 when the property is not set.
     */
    private static final int PUSHBACK_SIZE = Integer.getInteger(BaseParser.PROP_PUSHBACK_SIZE, 65536).intValue();
    /**
     * Bytes at the end of the file searched for startxref.
     */
    private static final int TAIL_SIZE = 2048;

    /**
     * The document source; when set it is read instead of the stream given to the constructor.
     */
    protected RandomAccess originatingRAF;

    protected jiLogger logger;

    /**
     * The same SharedScratchFile that the superclass and every stream use.
     */
    private final RandomAccess scratchFile;

    /**
     * Set while the cross reference is read: no object can be loaded before it is complete.
     */
    private boolean readingCrossReference;

    /**
     * @param input the document as a stream, or null when originatingRAF is set before parse().
     * @param scratchFile storage for the stream data of the document.
     * @param logger for diagnostics, may be null.
     * @throws IOException the parser could not be set up.
     */
    public PDFParserXRef(InputStream input, RandomAccess scratchFile, jiLogger logger) throws IOException
    {
        // Wrapped so that every COSStream shares the one scratch file; see SharedScratchFile.
        this(input, new SharedScratchFile(scratchFile), logger);
    }

    private PDFParserXRef(InputStream input, SharedScratchFile scratchFile, jiLogger logger) throws IOException
    {
        // With a null input the parser holds an empty stream, so parse() then needs
        // originatingRAF.
        super(input == null ? new ByteArrayInputStream(new byte[0]) : input, scratchFile);
        this.scratchFile = scratchFile;
        this.logger = logger;
    }

    /**
     * Parses a document from random access storage.
     *
     * @param source the document.
     * @param scratchFile storage for the stream data of the document.
     * @param logger for diagnostics, may be null.
     * @return the document.
     * @throws IOException the document could not be parsed.
     */
    public static PDDocument load(RandomAccess source, RandomAccess scratchFile, jiLogger logger) throws IOException
    {
        PDFParserXRef parser = new PDFParserXRef(null, scratchFile, logger);
        // Must be set before parse(); otherwise the empty input would be parsed.
        parser.originatingRAF = source;
        parser.parse();
        return parser.getPDDocument();
    }

    public void setLogger(jiLogger logger)
    {
        this.logger = logger;
    }

    private void log(String message, Throwable t)
    {
        if (logger != null)
        {
            if (t == null)
            {
                logger.log(message);
            }
            else
            {
                logger.log(message, t);
            }
        }
    }

    @Override
    public void parse() throws IOException
    {
        // Without random access the whole stream is parsed as usual.
        if (originatingRAF == null)
        {
            super.parse();
            return;
        }
        long start = System.currentTimeMillis();
        try
        {
            // On success only the header, cross reference and trailer have been read.
            parseCrossReference();
            log("PDF cross reference read in " + (System.currentTimeMillis() - start) + "ms", null);
            return;
        }
        catch (IOException e)
        {
            log("Cross reference not usable, parsing the whole document", e);
        }
        catch (RuntimeException e)
        {
            log("Cross reference not usable, parsing the whole document", e);
        }
        // the partly read document is dropped unclosed: closing it would close the shared scratch file
        document = null;
        // A fresh resolver, so the sections read by the failed attempt are not mixed into the full
        // parse.
        xrefTrailerResolver = new pdf.pdfparser.XrefTrailerResolver();
        // The full parse reads the whole source from byte 0.
        InputStream in = new RandomAccessFileInputStream(originatingRAF, 0, originatingRAF.length());
        pdfSource = new PushBackInputStream(new BufferedInputStream(in, 65536), PUSHBACK_SIZE);
        super.parse();
        log("PDF parsed in " + (System.currentTimeMillis() - start) + "ms", null);
    }

    /**
     * The catalog's /Version is read only once the cross reference is complete: an object loaded
     * earlier would be looked up in an empty table and stay empty.
     */
    @Override
    protected void readVersionInTrailer(COSDictionary trailer)
    {
        // Skipped while reading the cross reference; parseCrossReference calls it again once the
        // table is set.
        if (!readingCrossReference)
        {
            super.readVersionInTrailer(trailer);
        }
    }

    private void parseCrossReference() throws IOException
    {
        readingCrossReference = true;
        try
        {
            readCrossReference();
        }
        finally
        {
            // Cleared in the finally, so a failed read does not stop the full parse from reading
            // the version.
            readingCrossReference = false;
        }
        readVersionInTrailer(document.getTrailer());
    }

    private void readCrossReference() throws IOException
    {
        SourceStream source = new SourceStream(originatingRAF);
        // The superclass parsing methods read through pdfSource, so it must point at the source
        // before parseHeader.
        pdfSource = new PushBackInputStream(source, PUSHBACK_SIZE);
        LazyCOSDocument doc = new LazyCOSDocument(scratchFile, originatingRAF);
        document = doc;
        setDocument(doc);
        // The header comes first; the cross reference sections are then reached by seeking.
        parseHeader();

        long startXref = findStartXref(source);
        Set<Long> done = new HashSet<Long>();
        long offset = startXref;
        // The sections are followed through their Prev offsets. An offset of 0 or less ends the
        // chain; the set stops a loop, so a section whose Prev points to itself is read once.
        while (offset > 0 && done.add(Long.valueOf(offset)))
        {
            pdfSource.seek(offset);
            skipSpaces();
            // An 'x' starts an "xref" table; anything else must be a cross reference stream
            // object.
            if (pdfSource.peek() == 'x')
            {
                if (!parseXrefTable(offset))
                {
                    throw new IOException("Invalid cross reference table at " + offset);
                }
                skipSpaces();
                if (!parseTrailer())
                {
                    throw new IOException("Missing trailer after cross reference table at " + offset);
                }
                COSDictionary trailer = xrefTrailerResolver.getCurrentTrailer();
                long xrefStm = trailer.getLong(COSName.XREF_STM);
                // A table section may also name a cross reference stream under XRefStm, and that
                // stream is read as well.
                if (xrefStm > 0)
                {
                    parseXrefStream(doc.parseIndirectStream(xrefStm), xrefStm, false);
                }
                offset = trailer.getLong(COSName.PREV);
            }
            else
            {
                COSStream xrefStream = doc.parseIndirectStream(offset);
                parseXrefStream(xrefStream, offset);
                offset = xrefStream.getLong(COSName.PREV);
            }
        }
        // The resolver is given the start offset before the merged trailer and table are asked
        // for.
        xrefTrailerResolver.setStartxref(startXref);
        COSDictionary trailer = xrefTrailerResolver.getTrailer();
        // Without a Root the cross reference is not usable; parse() then reads the whole document.
        if (trailer == null || trailer.getItem(COSName.ROOT) == null)
        {
            throw new IOException("No document catalog in the trailer");
        }
        doc.setTrailer(trailer);
        doc.addXRefTable(xrefTrailerResolver.getXrefTable());
        doc.setStartXref(startXref);
        // Set last: until then xref is null and load refuses to read objects. setXref copies the
        // table.
        doc.setXref(xrefTrailerResolver.getXrefTable());
    }

    /**
     * Reads the offset after the last "startxref" near the end of the file.
     */
    private static long findStartXref(SourceStream source) throws IOException
    {
        long length = source.length();
        // A file shorter than the tail is searched whole: a length of 1000 gives a tail of 1000
        // read from offset 0.
        int tail = (int)Math.min(TAIL_SIZE, length);
        byte[] buf = new byte[tail];
        source.seek(length - tail);
        int read = 0;
        // Looped because one read may return fewer bytes than asked.
        while (read < tail)
        {
            int n = source.read(buf, read, tail - read);
            if (n < 0)
            {
                break;
            }
            read += n;
        }
        // ISO-8859-1 maps each byte to one char, so indexes in the text are byte positions in the
        // tail.
        String text = new String(buf, 0, read, StandardCharsets.ISO_8859_1);
        // The last startxref is used; with incremental updates it points to the newest section.
        int at = text.lastIndexOf("startxref");
        if (at < 0)
        {
            throw new IOException("No startxref found");
        }
        int i = at + "startxref".length();
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
        {
            i++;
        }
        int digits = i;
        while (i < text.length() && Character.isDigit(text.charAt(i)))
        {
            i++;
        }
        if (i == digits)
        {
            throw new IOException("No offset after startxref");
        }
        // Only digits reach the parse. A number too long for a long throws NumberFormatException,
        // which parse() also treats as an unusable cross reference.
        long offset = Long.parseLong(text.substring(digits, i));
        // The offset must point inside the file; 0 is refused as well.
        if (offset <= 0 || offset >= length)
        {
            throw new IOException("startxref offset out of range: " + offset);
        }
        return offset;
    }

    /**
     * COSDocument whose objects are read on first use from their cross reference offsets. Objects
     * that lie in object streams are taken from the parsed stream.
     */
    static final class LazyCOSDocument extends COSDocument implements COSObjectLazyLoad.Loader
    {
        private final RandomAccess source;
        /**
         * One object per key, so every reference to a key shares a single load.
         */
        private final Map<COSObjectKey, COSObjectLazyLoad> pool = new HashMap<COSObjectKey, COSObjectLazyLoad>();
        private Map<COSObjectKey, Long> xref;

        LazyCOSDocument(RandomAccess scratchFile, RandomAccess source)
        {
            super(scratchFile, false);
            this.source = source;
        }

        void setXref(Map<COSObjectKey, Long> table)
        {
            xref = new HashMap<COSObjectKey, Long>(table);
        }

        @Override
        public COSObject getObjectFromPool(COSObjectKey key) throws IOException
        {
            // Synchronized so that each key still gets only one object when lookups come from
            // several threads.
            synchronized (pool)
            {
                COSObjectLazyLoad obj = pool.get(key);
                if (obj == null)
                {
                    obj = new COSObjectLazyLoad(key, this);
                    pool.put(key, obj);
                }
                return obj;
            }
        }

        @Override
        public COSObject removeObject(COSObjectKey key)
        {
            synchronized (pool)
            {
                return pool.remove(key);
            }
        }

        /**
         * All objects of the cross reference; this reads every one of them.
         */
        @Override
        public List<COSObject> getObjects()
        {
            List<COSObject> all = new ArrayList<COSObject>();
            try
            {
                for (COSObjectKey key : new ArrayList<COSObjectKey>(xref.keySet()))
                {
                    COSObject obj = getObjectFromPool(key);
                    // Forces the load; this reads every object of the document.
                    obj.getObject();
                    all.add(obj);
                }
            }
            catch (IOException e)
            {
                // Wrapped because getObjects declares no IOException.
                throw new IllegalStateException(e);
            }
            return all;
        }

        @Override
        public List<COSObject> getObjectsByType(COSName type) throws IOException
        {
            List<COSObject> found = new ArrayList<COSObject>();
            for (COSObject obj : getObjects())
            {
                // Already loaded by getObjects, so this reads nothing again.
                COSBase real = obj.getObject();
                if (real instanceof COSDictionary && type.equals(((COSDictionary)real).getItem(COSName.TYPE)))
                {
                    found.add(obj);
                }
            }
            return found;
        }

        @Override
        public List<COSObject> getObjectsByType(String type) throws IOException
        {
            return getObjectsByType(COSName.getPDFName(type));
        }

        @Override
        public COSObject getObjectByType(COSName type) throws IOException
        {
            List<COSObject> found = getObjectsByType(type);
            return found.isEmpty() ? null : found.get(0);
        }

        @Override
        public COSObject getObjectByType(String type) throws IOException
        {
            return getObjectByType(COSName.getPDFName(type));
        }

        /**
         * Called by the objects under this document's lock (see COSObjectLazyLoad).
         */
        @Override
        public synchronized COSBase load(COSObjectLazyLoad object) throws IOException
        {
            // Synchronized on the document, the same lock COSObjectLazyLoad takes, so the objects
            // of one document load one at a time; nested loads take it again in the same thread.
            COSObjectKey key = new COSObjectKey(object);
            // xref stays null until readCrossReference sets it at the end.
            if (xref == null)
            {
                // the object would stay empty; the parser falls back to reading the whole document
                throw new IllegalStateException("Object " + key + " read before the cross reference is complete");
            }
            Long offset = xref.get(key);
            if (offset == null)
            {
                // Without an exact match, any entry with the same object number is taken, whatever
                // its generation. Example: 12 0 R is asked for and the table holds 12 1.
                for (Map.Entry<COSObjectKey, Long> e : xref.entrySet())
                {
                    if (e.getKey().getNumber() == key.getNumber())
                    {
                        offset = e.getValue();
                        break;
                    }
                }
            }
            if (offset == null)
            {
                return null; // not in the document: the null object
            }
            // A negative offset holds the number of the object stream that contains the object: -7
            // means object stream 7.
            if (offset.longValue() < 0)
            {
                return loadFromObjectStream(-offset.longValue(), key);
            }
            return new ObjectReader(source, offset.longValue(), this).readObject(key);
        }

        private COSBase loadFromObjectStream(long streamNumber, COSObjectKey key) throws IOException
        {
            // The object stream is looked up under generation 0.
            COSBase streamObject = getObjectFromPool(new COSObjectKey(streamNumber, 0)).getObject();
            if (!(streamObject instanceof COSStream))
            {
                throw new IOException("Object stream " + streamNumber + " not found for " + key);
            }
            PDFObjectStreamParser parser = new PDFObjectStreamParser((COSStream)streamObject, this);
            parser.parse();
            COSBase result = null;
            for (COSObject next : parser.getObjects())
            {
                COSObjectKey nextKey = new COSObjectKey(next);
                // Matched on the object number only, as in load.
                if (nextKey.getNumber() == key.getNumber())
                {
                    result = next.getObject();
                    continue;
                }
                // other objects of the stream are filled in when the stream holds them
                Long at = xref.get(nextKey);
                // Only objects whose entry points to this same stream are filled in; an object
                // whose entry points elsewhere keeps its own load.
                if (at != null && at.longValue() == -streamNumber)
                {
                    COSObjectLazyLoad other = (COSObjectLazyLoad)getObjectFromPool(nextKey);
                    // Objects already loaded or set keep their content.
                    if (!other.isLoaded())
                    {
                        other.setObject(next.getObject());
                    }
                }
            }
            // Null when the stream does not hold the object.
            return result;
        }

        /**
         * Reads an indirect stream object (a cross reference stream) at an offset.
         */
        COSStream parseIndirectStream(long offset) throws IOException
        {
            // No expected key: the object number at a cross reference offset is not known
            // beforehand.
            COSBase obj = new ObjectReader(source, offset, this).readObject(null);
            if (!(obj instanceof COSStream))
            {
                throw new IOException("No stream at " + offset);
            }
            return (COSStream)obj;
        }
    }

    /**
     * Parser of one indirect object, reading the source from the object's offset through its own
     * stream, so that objects read while it works do not disturb it.
     */
    private static final class ObjectReader extends BaseParser
    {
        ObjectReader(RandomAccess source, long offset, COSDocument doc) throws IOException
        {
            super();
            // Each reader has its own SourceStream and position, so a nested load cannot move this
            // reader.
            SourceStream in = new SourceStream(source);
            in.seek(offset);
            pdfSource = new PushBackInputStream(in, PUSHBACK_SIZE);
            setDocument(doc);
        }

        COSBase readObject(COSObjectKey expected) throws IOException
        {
            try
            {
                skipSpaces();
                long number = readObjectNumber();
                int generation = readGenerationNumber();
                readExpectedString("obj");
                // Only the number is checked; the generation is read but not compared.
                if (expected != null && number != expected.getNumber())
                {
                    throw new IOException("Object " + number + " " + generation + " found where " + expected + " was expected");
                }
                skipSpaces();
                COSBase obj = parseDirObject();
                skipSpaces();
                // After a dictionary, an 's' may start the stream keyword.
                if (obj instanceof COSDictionary && pdfSource.peek() == 's')
                {
                    String keyword = readString();
                    // The keyword is pushed back with a space in front of it, so parseCOSStream
                    // reads " stream" as it finds it in the file.
                    pdfSource.unread(keyword.getBytes(StandardCharsets.ISO_8859_1));
                    pdfSource.unread(' ');
                    if ("stream".equals(keyword))
                    {
                        obj = parseCOSStream((COSDictionary)obj, document.getScratchFile());
                    }
                }
                return obj;
            }
            finally
            {
                // Closes only this reader's streams; SourceStream.close leaves the source open.
                pdfSource.close();
            }
        }
    }

    /**
     * The scratch file as PDFBox's COSStream takes it: a COSStream keeps a RandomAccessFile as it
     * is and copies a RandomAccessBuffer (any other RandomAccess fails its cast). This one is a
     * RandomAccessBuffer only in type: every stream shares it, as with a RandomAccessFile, and all
     * calls go to the scratch file given.
     */
    private static final class SharedScratchFile extends RandomAccessBuffer
    {
        private final RandomAccess file;

        SharedScratchFile(RandomAccess file)
        {
            this.file = file;
        }

        @Override
        public RandomAccessBuffer clone()
        {
            // Returning itself makes each COSStream share this scratch file instead of copying it.
            return this;
        }

        @Override
        public void close() throws IOException
        {
            // This closes the shared scratch file, which is why parse() drops a partly read
            // document without closing it.
            file.close();
        }

        @Override
        public void seek(long position) throws IOException
        {
            file.seek(position);
        }

        @Override
        public long getPosition() throws IOException
        {
            return file.getPosition();
        }

        @Override
        public int read() throws IOException
        {
            return file.read();
        }

        @Override
        public int read(byte[] b, int offset, int length) throws IOException
        {
            return file.read(b, offset, length);
        }

        @Override
        public long length() throws IOException
        {
            return file.length();
        }

        @Override
        public void write(int b) throws IOException
        {
            file.write(b);
        }

        @Override
        public void write(byte[] b, int offset, int length) throws IOException
        {
            file.write(b, offset, length);
        }
    }

    /**
     * Buffered, seekable view of the source with a position of its own.
     */
    private static final class SourceStream extends InputStream implements RandomAccessRead
    {
        private final RandomAccess source;
        private final long length;
        private final byte[] buffer = new byte[16384];
        private long bufferStart;
        private int bufferLength;
        private long position;

        SourceStream(RandomAccess source) throws IOException
        {
            this.source = source;
            // Every SourceStream of a source locks the source, so one stream's seek and read
            // cannot interleave with another's.
            synchronized (source)
            {
                this.length = source.length();
            }
        }

        private boolean fill() throws IOException
        {
            if (position >= length)
            {
                return false;
            }
            // A position still in the buffer needs no access to the source.
            if (position >= bufferStart && position < bufferStart + bufferLength)
            {
                return true;
            }
            synchronized (source)
            {
                source.seek(position);
                // At most the buffer size, and no more than is left: at length - 100 only 100
                // bytes are asked for.
                int want = (int)Math.min(buffer.length, length - position);
                int n = 0;
                while (n < want)
                {
                    int r = source.read(buffer, n, want - n);
                    // A short or empty read ends the fill. Fewer bytes may be buffered, and none
                    // means the end.
                    if (r <= 0)
                    {
                        break;
                    }
                    n += r;
                }
                bufferStart = position;
                bufferLength = n;
            }
            return bufferLength > 0;
        }

        @Override
        public int read() throws IOException
        {
            if (!fill())
            {
                return -1;
            }
            // The mask gives 0 to 255, keeping -1 for the end.
            return buffer[(int)(position++ - bufferStart)] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
            {
                return 0;
            }
            if (!fill())
            {
                return -1;
            }
            // Never more than is left in the buffer, so a read may return fewer bytes than asked.
            int n = (int)Math.min(len, bufferStart + bufferLength - position);
            System.arraycopy(buffer, (int)(position - bufferStart), b, off, n);
            position += n;
            return n;
        }

        @Override
        public long skip(long n)
        {
            // Clamped to what is left; a negative n skips nothing.
            long skipped = Math.max(0, Math.min(n, length - position));
            position += skipped;
            return skipped;
        }

        @Override
        public int available()
        {
            // Capped at Integer.MAX_VALUE for sources larger than an int.
            return (int)Math.min(Integer.MAX_VALUE, length - position);
        }

        @Override
        public long getPosition()
        {
            return position;
        }

        @Override
        public void seek(long pos)
        {
            // Only the position moves; the buffer is refilled on the next read when needed, and
            // past the end reads return -1.
            position = pos;
        }

        @Override
        public long length()
        {
            return length;
        }

        /**
         * The source belongs to the caller and stays open.
         */
        @Override
        public void close()
        {
        }
    }
}
