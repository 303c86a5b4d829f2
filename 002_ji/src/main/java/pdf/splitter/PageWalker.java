package pdf.splitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pdf.cos.COSStream;
import pdf.pdmodel.PDResources;
import pdf.util.operator.OperatorProcessor;

/**
 * Walks the operators of a page content stream and hands the chosen ones to a processor.
 */
public abstract class PageWalker
{
    /**
     * Operator name to processor, as set by the last setOps call.
     */
    protected final Map<String, OperatorProcessor> operators = new HashMap<String, OperatorProcessor>();

    /**
     * Chooses the operators to report; earlier choices are dropped.
     *
     * @param ops operator names, separated by commas, e.g. "CS, cs, Do".
     * @param processor receives each chosen operator with its operands.
     */
    public void setOps(String ops, OperatorProcessor processor)
    {
        // Cleared first, so a null or empty list leaves no operator chosen instead of keeping the
        // earlier ones.
        operators.clear();
        if (ops == null)
        {
            return;
        }
        // Names are split on commas only and trimmed. Empty pieces from doubled or trailing commas
        // are skipped, e.g. "CS,,Do," gives CS and Do. A repeated name is kept once.
        for (String op : ops.split(","))
        {
            op = op.trim();
            if (op.length() > 0)
            {
                operators.put(op, processor);
            }
        }
    }

    /**
     * Walks the page content.
     *
     * @return false when the content could not be walked completely.
     */
    public abstract boolean process();

    /**
     * Walks another content stream (e.g. of a form XObject) with the same operators.
     *
     * @param resources the resources of the stream, may be null.
     * @param stream the content stream.
     * @throws IOException the stream could not be walked completely.
     */
    public abstract void processSubStream(PDResources resources, COSStream stream) throws IOException;
}
