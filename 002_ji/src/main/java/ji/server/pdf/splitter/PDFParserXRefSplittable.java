/*
 * Parses a PDF from random access input into a SplittablePDDocument backed by a scratch file from
 * the given provider. load builds the parser, parses, and then casts the result of getPDDocument,
 * which is overridden to wrap the parsed document.
 */
package ji.server.pdf.splitter;

import java.io.IOException;

import ji.logging.jiLogger;
import ji.server.pdf.splitter.scratchfile.ScratchFileProvidable;

import pdf.io.RandomAccess;
import pdf.pdmodel.PDDocument;
import pdf.splitter.PDFParserXRef;

public class PDFParserXRefSplittable  extends PDFParserXRef
{
    private final ScratchFileProvidable scratchProvider;

    private PDFParserXRefSplittable(RandomAccess raf, ScratchFileProvidable scratchFileProvider, jiLogger l) throws IOException {
        // The stream argument to the superclass is null, and the input is kept in originatingRAF
        // instead.
        super(null, scratchFileProvider.createScratchFile(), l);
        originatingRAF=raf;
        logger = l;
        scratchProvider=scratchFileProvider;
    }

    public static SplittablePDDocument load(RandomAccess randomAccess,ScratchFileProvidable scratchFileProvider, jiLogger l) throws IOException
    {
        PDFParserXRefSplittable parser = new PDFParserXRefSplittable(randomAccess, scratchFileProvider, l);
        parser.setLogger(l);
        parser.parse();
        return (SplittablePDDocument) parser.getPDDocument();
    }

    /**
     * Each call builds a new wrapper around the same parsed document.
     */
    public PDDocument getPDDocument() throws IOException {
        return new SplittablePDDocument(getDocument(), logger, scratchProvider);
    }

}
