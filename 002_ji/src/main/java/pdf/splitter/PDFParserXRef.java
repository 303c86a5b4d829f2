package pdf.splitter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ji.logging.jiLogger;

import pdf.io.PushBackInputStream;
import pdf.io.RandomAccess;
import pdf.io.RandomAccessFileInputStream;
import pdf.pdfparser.BaseParser;
import pdf.pdfparser.PDFParser;
import pdf.pdmodel.PDDocument;

/**
 * PDF parser that reads its document from random access storage (originatingRAF) rather than from
 * a stream, keeping the stream data in a scratch file.
 */
public class PDFParserXRef extends PDFParser
{
    private static final int BUFFER_SIZE = 65536;

    /**
     * The document source; when set it is read instead of the stream given to the constructor.
     */
    protected RandomAccess originatingRAF;

    protected jiLogger logger;

    /**
     * @param input the document as a stream, or null when originatingRAF is set before parse().
     * @param scratchFile storage for the stream data of the document.
     * @param logger for diagnostics, may be null.
     * @throws IOException the parser could not be set up.
     */
    public PDFParserXRef(InputStream input, RandomAccess scratchFile, jiLogger logger) throws IOException
    {
        super(input == null ? new ByteArrayInputStream(new byte[0]) : input, scratchFile);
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
        parser.originatingRAF = source;
        parser.parse();
        return parser.getPDDocument();
    }

    public void setLogger(jiLogger logger)
    {
        this.logger = logger;
    }

    @Override
    public void parse() throws IOException
    {
        long start = System.currentTimeMillis();
        if (originatingRAF != null)
        {
            pdfSource.close();
            originatingRAF.seek(0);
            InputStream in = new RandomAccessFileInputStream(originatingRAF, 0, originatingRAF.length());
            pdfSource = new PushBackInputStream(new BufferedInputStream(in, BUFFER_SIZE),
                    Integer.getInteger(BaseParser.PROP_PUSHBACK_SIZE, BUFFER_SIZE).intValue());
        }
        super.parse();
        if (logger != null)
        {
            logger.log("PDF parsed in " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
