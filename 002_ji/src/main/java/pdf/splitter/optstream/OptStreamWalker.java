package pdf.splitter.optstream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pdf.cos.COSBase;
import pdf.cos.COSStream;
import pdf.pdfparser.PDFStreamParser;
import pdf.pdmodel.PDResources;
import pdf.splitter.PageWalker;
import pdf.util.PDFOperator;
import pdf.util.operator.OperatorProcessor;

/**
 * PageWalker that parses the content stream once and keeps its tokens, so that walking it again
 * for other operators costs no further parsing. Parsing stops with a failure when it takes longer
 * than the token parsing timeout.
 */
public class OptStreamWalker extends PageWalker
{
    private final COSStream stream;
    private final long tokenParsingTimeout;
    private List<Object> tokens;
    private boolean parseFailed;

    /**
     * @param stream the content stream.
     * @param tokenParsingTimeout the longest time in ms that parsing may take; 0 or less for no
     *            limit.
     */
    public OptStreamWalker(COSStream stream, long tokenParsingTimeout)
    {
        this.stream = stream;
        this.tokenParsingTimeout = tokenParsingTimeout;
    }

    @Override
    public boolean process()
    {
        // Once parsing has failed, later calls return false at once, so a stream that ran over the
        // timeout is not parsed again.
        if (parseFailed)
        {
            return false;
        }
        try
        {
            // Tokens are parsed on the first call only and reused, so later walks with other
            // operator processors cost no parsing.
            if (tokens == null)
            {
                tokens = parse(stream);
            }
            dispatch(tokens);
            return true;
        }
        catch (IOException e)
        {
            // Only a failure while parsing leaves tokens null and marks the walker failed; a
            // failure in a processor keeps the tokens, so a later call dispatches again.
            parseFailed = tokens == null;
            return false;
        }
        catch (RuntimeException e)
        {
            parseFailed = tokens == null;
            return false;
        }
    }

    @Override
    public void processSubStream(PDResources resources, COSStream subStream) throws IOException
    {
        if (subStream == null)
        {
            return;
        }
        // Sub streams are parsed on every call and their tokens are not kept.
        dispatch(parse(subStream));
    }

    private List<Object> parse(COSStream cosStream) throws IOException
    {
        List<Object> result = new ArrayList<Object>();
        if (cosStream == null)
        {
            return result;
        }
        // The limit covers this parse only and is checked after each token, so one slow token can
        // run past it; 0 or less turns the check off.
        long start = System.currentTimeMillis();
        PDFStreamParser parser = new PDFStreamParser(cosStream);
        try
        {
            Iterator<Object> it = parser.getTokenIterator();
            while (it.hasNext())
            {
                Object token = it.next();
                if (token != null)
                {
                    result.add(token);
                }
                if (tokenParsingTimeout > 0 && System.currentTimeMillis() - start > tokenParsingTimeout)
                {
                    throw new IOException("Content stream parsing exceeded " + tokenParsingTimeout + "ms");
                }
            }
        }
        finally
        {
            // Closed on the timeout path too.
            parser.close();
        }
        return result;
    }

    private void dispatch(List<Object> tokenList) throws IOException
    {
        // Operands since the previous operator; tokens that are neither operators nor COSBase are
        // ignored.
        List<COSBase> arguments = new ArrayList<COSBase>();
        for (Object token : tokenList)
        {
            if (token instanceof PDFOperator)
            {
                PDFOperator op = (PDFOperator)token;
                OperatorProcessor processor = operators.get(op.getOperation());
                if (processor != null)
                {
                    processor.process(op, arguments);
                }
                // A fresh list per operator, so a processor that keeps its list never sees later
                // operands; operators without a processor still drop theirs.
                arguments = new ArrayList<COSBase>();
            }
            else if (token instanceof COSBase)
            {
                arguments.add((COSBase)token);
            }
        }
    }
}
