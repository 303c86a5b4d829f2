/*
 * Collects colour-space resource names referenced by content-stream operators. process adds names
 * to a set, and getUsedResources hands back that same live set.
 */
package ji.server.pdf.splitter.resourceremover;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pdf.cos.COSBase;
import pdf.cos.COSName;
import pdf.splitter.ResourceGatherer;
import pdf.util.ImageParameters;
import pdf.util.PDFOperator;
import pdf.util.operator.OperatorProcessor;

public class ColorSpaceGatherer
    extends OperatorProcessor
    implements ResourceGatherer
{

    public ColorSpaceGatherer()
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
                COSName color = (COSName)obj;
                res.add(color);
            }
        } else
        {
            // Operators with no operands, such as inline images, are checked through their image
            // parameters. The raw CS or ColorSpace entry is recorded only when resolving the
            // colour space throws, and only if that entry is a name.
            ImageParameters ip = operator.getImageParameters();
            if(ip != null)
                try
                {
                    ip.getColorSpace();
                }
                catch(IOException ex)
                {
                    COSBase base = ip.getDictionary().getDictionaryObject("CS", "ColorSpace");
                    if(base instanceof COSName)
                        res.add(base);
                }
        }
    }

    private final Set res;
}
