/*
 * Rewrites object references for a font resource, passing every object on to ReferenceRewriter
 * while inspecting font dictionaries along the way. addObjectToProcess unwraps a VirtualCOSObject
 * and then a COSObject to reach the dictionary and read its Subtype.
 */
package ji.server.pdf.splitter;

import java.util.Map;

import ji.logging.jiLogger;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSObject;
import pdf.exceptions.COSVisitorException;
import pdf.splitter.VirtualCOSObject;

class FontReferenceRewriter extends ReferenceRewriter
{
    public FontReferenceRewriter(jiLogger host, String tempDir, COSDictionary child, COSName childname, Map<COSBase, VirtualCOSObject> pdimap)
    {
        super(host, tempDir,child,childname,pdimap);
    }

    @Override
    public Object visitFromArray(COSArray array) throws COSVisitorException
    {
        return super.visitFromArray(array);
    }

    @Override
    public void addObjectToProcess(COSBase o)
    {
        // Type 3 fonts are detected here but currently receive no special handling.
        COSBase original=o;
        // Unwrapping changes only the local variable o, and original keeps the wrapper so the
        // superclass receives exactly what was passed in.
        if (o instanceof VirtualCOSObject)
        {
            VirtualCOSObject vop=(VirtualCOSObject)o;
            o=vop.getObject();
        }
        if (o instanceof COSObject)
        {
            COSObject wrapper=(COSObject)o;
            COSBase child=wrapper.getObject();
            if (child instanceof COSDictionary)
            {
                COSDictionary cop=(COSDictionary)child;
                // A Subtype that is missing or is not a name becomes null, which never equals
                // TYPE3.
                COSName subtype = cop.getDictionaryObject(COSName.SUBTYPE) instanceof COSName ? (COSName)cop.getDictionaryObject(COSName.SUBTYPE) : null;

                if (COSName.TYPE3.equals(subtype))
                {
                }
            }
        }
        super.addObjectToProcess(original);
    }


}
