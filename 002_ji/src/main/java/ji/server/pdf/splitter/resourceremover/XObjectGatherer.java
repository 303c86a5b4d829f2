/*
 * Records the name given as the first operand of whichever operators it is registered for, such as
 * a font, XObject, graphics state or shading name. Empty operand lists and non-name first operands
 * are ignored. The returned set is the instance's own.
 */
package ji.server.pdf.splitter.resourceremover;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pdf.cos.COSName;
import pdf.splitter.ResourceGatherer;
import pdf.util.PDFOperator;
import pdf.util.operator.OperatorProcessor;

public class XObjectGatherer
    extends OperatorProcessor
    implements ResourceGatherer
{

    public XObjectGatherer()
    {
        res = new HashSet();
    }

    public Set getUsedResources()
    {
        return res;
    }

    public void process(PDFOperator operator, List list)
        throws IOException
    {
        if(list.size() >= 1)
        {
            Object obj = list.get(0);
            if(obj instanceof COSName)
            {
                COSName name = (COSName)obj;
                res.add(name);
            }
        }
    }

    private final Set res;
}
