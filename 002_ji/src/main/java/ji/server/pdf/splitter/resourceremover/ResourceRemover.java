/*
 * Removes entries from a page's resource dictionary that its content does not reference, one
 * category at a time. For each category a gatherer is registered on the shared walker for the
 * operators that name that kind of resource. The walker then runs over the page content and any
 * Form XObject streams. Entries of that category missing from the gathered set are removed from
 * the category's sub-dictionary. Each category runs in its own try block, so a failure in one is
 * logged and the remaining categories still run.
 */
package ji.server.pdf.splitter.resourceremover;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;

import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSObject;
import pdf.cos.COSStream;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.common.PDStream;
import pdf.pdmodel.font.PDFont;
import pdf.pdmodel.graphics.PDExtendedGraphicsState;
import pdf.pdmodel.graphics.xobject.PDXObjectImage;
import pdf.splitter.PageWalker;
import pdf.splitter.ResourceGatherer;
import pdf.splitter.ResourceUtil;
import pdf.splitter.optstream.OptStreamWalker;
import pdf.util.PDFOperator;

public class ResourceRemover
{

    /**
     * The logger may be null; every use of it is guarded. The walker is reused by every step, each
     * of which registers its own operators before walking.
     */
    public ResourceRemover(PDResources res, OptStreamWalker optStreamWalker, jiLogger logger)
    {
        this.res = res;
        this.logger = logger;
        this.optStreamWalker = optStreamWalker;
    }

    /**
     * Order is fonts, images, graphics states, shadings, patterns, proc sets, properties, colour
     * spaces. Every step except proc sets runs its own full walk.
     */
    public void removeUnusedResources()
    {
        try
        {
            removeUnusedFonts(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #1, skipping step.", e);
        }
        try
        {
            removeUnusedImages(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #2, skipping step.", e);
        }
        try
        {
            removeUnusedGraphicsStates(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #3, skipping step.", e);
        }
        try
        {
            removeUnusedShadings(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #4, skipping step.", e);
        }
        try
        {
            removeUnusedPatterns(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #5, skipping step.", e);
        }
        try
        {
            removeUnusedProcSets(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #6, skipping step.", e);
        }
        try
        {
            removeUnusedProperties(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #7, skipping step.", e);
        }
        try
        {
            removeUnusedColorSpaces(res, optStreamWalker, logger);
        }
        catch(Exception e)
        {
            if(logger != null)
                logger.log("Error optimizing #8, skipping step.", e);
        }
    }

    private static void removeUnusedColorSpaces(PDResources resources, OptStreamWalker walker, jiLogger logger)
        throws IOException
    {
        ColorSpaceGatherer gatherer = new ColorSpaceGatherer();
        // The gatherer keeps a name first operand of the colour and shading operators, and falls
        // back to image parameters for operators given no operands.
        walker.setOps("CS, cs, SC, SCN, sc, scn, G, g, RG, rg, K, k, BI, sh", gatherer);
        removeUnusedObjects(resources, walker, gatherer, COSName.COLORSPACE, null, logger);
    }

    private static void removeUnusedFonts(PDResources resources, PageWalker walker, jiLogger logger)
        throws IOException
    {
        XObjectGatherer gatherer = new XObjectGatherer();
        // Tf names the font in its first operand, so the plain first-operand gatherer is enough.
        walker.setOps("Tf", gatherer);
        removeUnusedObjects(resources, walker, gatherer, COSName.FONT, PDFont.class, logger);
    }

    private static void removeUnusedGraphicsStates(PDResources resources, OptStreamWalker walker, jiLogger logger)
        throws IOException
    {
        XObjectGatherer gatherer = new XObjectGatherer();
        walker.setOps("gs", gatherer);
        // Only entries whose object is a PDExtendedGraphicsState are candidates for removal.
        removeUnusedObjects(resources, walker, gatherer, COSName.EXT_G_STATE, PDExtendedGraphicsState.class, logger);
    }

    private static void removeUnusedImages(PDResources resources, PageWalker walker, jiLogger logger)
        throws IOException
    {
        XObjectGatherer gatherer = new XObjectGatherer();
        walker.setOps("Do", gatherer);
        // Only entries whose object is a PDXObjectImage are candidates, so other XObject entries
        // are never removed here.
        removeUnusedObjects(resources, walker, gatherer, COSName.XOBJECT, PDXObjectImage.class, logger);
    }

    /**
     * Without a walker nothing counts as used, so every candidate in the category is removed; proc
     * sets take this path.
     */
    private static void removeUnusedObjects(PDResources resources, PageWalker walker, ResourceGatherer gatherer, COSName resourceKey, Class objClass, jiLogger logger)
        throws IOException
    {
        // A null resources object leaves nothing to do.
        if(resources == null)
            return;
        Set used = null;
        if(resources != null)
        {
            Map availableResources = ResourceUtil.getObjects(resources, resourceKey, true);
            boolean processFailed = false;
            // A walk that returns false clears the candidate map, so nothing in the category is
            // removed. With no walker, used stays null and every candidate is removed.
            if(walker != null)
                if(walker.process())
                {
                    // used is the gatherer's own set, so names found while walking Form streams
                    // below are added to it as well.
                    used = gatherer.getUsedResources();
                    // Form XObjects carry their own content streams, which are walked as well
                    COSDictionary xobjectDict = ResourceUtil.getXObjectCOSDictionary(resources);
                    if(xobjectDict != null)
                    {
                        List keys = xobjectDict.keyList();
                        if(keys != null)
                            for(int i = 0; i < keys.size(); i++)
                            {
                                Object key = keys.get(i);
                                if(key instanceof COSName)
                                {
                                    COSBase item = xobjectDict.getItem((COSName)key);
                                    COSDictionary dict = null;
                                    // An entry may be a direct dictionary, an indirect object, or
                                    // an indirect object wrapping another. Each form is unwrapped
                                    // to reach the dictionary.
                                    if(item instanceof COSDictionary)
                                    {
                                        dict = (COSDictionary)item;
                                    } else
                                    if(item instanceof COSObject)
                                    {
                                        if(((COSObject)item).getObject() instanceof COSDictionary)
                                        {
                                            dict = (COSDictionary)((COSObject)item).getObject();
                                        } else
                                        if(((COSObject)item).getObject() instanceof COSObject)
                                        {
                                            COSObject doubleObj = (COSObject)((COSObject)item).getObject();
                                            if(doubleObj.getObject() instanceof COSDictionary)
                                                dict = (COSDictionary)doubleObj.getObject();
                                        }
                                    }
                                    // Only stream entries with Subtype Form have content to walk;
                                    // any other entry is skipped.
                                    if(dict == null || !(dict instanceof COSStream))
                                        continue;
                                    COSBase val = dict.getItem(COSName.SUBTYPE);
                                    if(val instanceof COSName && ((COSName)val).equals(COSName.getPDFName("Form")))
                                    {
                                        PDStream stm = PDStream.createFromCOS((COSStream)dict);
                                        // The Form's content runs through the same walker and
                                        // gatherer as the page content.
                                        walker.processSubStream(null, stm.getStream());
                                        used.addAll(gatherer.getUsedResources());
                                    }
                                }
                            }

                    }
                } else
                {
                    processFailed = true;
                    availableResources = null;
                }
            if(availableResources != null)
            {
                // rsrc is the category's sub-dictionary, for example the Font dictionary; entries
                // are removed from it in place.
                COSDictionary rsrc = (COSDictionary)resources.getCOSDictionary().getDictionaryObject(resourceKey);
                Iterator iterator = availableResources.keySet().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    String key = String.valueOf(iterator.next());
                    Object obj = availableResources.get(key);
                    // Entries that do not match objClass are never removed. Example: F1 and F2
                    // present with used {F1} removes F2. With used empty, both are removed, since
                    // an empty result counts as nothing used.
                    if(obj != null && (objClass == null || objClass.isAssignableFrom(obj.getClass())))
                        if(used == null || used.size() == 0)
                            rsrc.removeItem(COSName.getPDFName(key));
                        else
                        if(!used.contains(COSName.getPDFName(key)))
                            rsrc.removeItem(COSName.getPDFName(key));
                } while(true);
                // After removal, the category must still hold at least as many entries as used
                // names and contain every used name. Otherwise the check logs and returns, and the
                // removals made above stay.
                if(!processFailed)
                {
                    boolean everythingIsStillHere = true;
                    if(used != null && used.size() > 0)
                    {
                        Map remainingResources = ResourceUtil.getObjects(resources, resourceKey, true);
                        if(remainingResources == null || remainingResources.size() < used.size())
                            everythingIsStillHere = false;
                        Iterator it = used.iterator();
                        while(everythingIsStillHere && it.hasNext()) 
                            if(!remainingResources.containsKey((COSName)it.next()))
                                everythingIsStillHere = false;
                    } else
                    if(used != null && used.size() > 0)
                        everythingIsStillHere = false;
                    if(!everythingIsStillHere)
                    {
                        if(logger != null)
                            logger.log((new StringBuilder()).append("Objects [").append(resourceKey).append("] would be missing in the split page - aborting").toString());
                        return;
                    }
                }
            }
        }
    }

    private static void removeUnusedPatterns(PDResources resources, OptStreamWalker walker, jiLogger logger)
        throws IOException
    {
        // Non-name last operands, such as the numeric components of SCN with no pattern, are
        // ignored by the gatherer.
        XObjectGatherer gatherer = lastOperandGatherer();
        // Pattern names are the last operand of the color operators that set a pattern color.
        walker.setOps("SCN,scn", gatherer);
        removeUnusedObjects(resources, walker, gatherer, COSName.PATTERN, null, logger);
    }

    private static void removeUnusedProcSets(PDResources resources, OptStreamWalker walker, jiLogger logger)
        throws IOException
    {
        removeUnusedObjects(resources, null, null, COSName.PROC_SET, null, logger);
    }

    private static void removeUnusedProperties(PDResources resources, OptStreamWalker walker, jiLogger logger)
        throws IOException
    {
        XObjectGatherer gatherer = lastOperandGatherer();
        // BDC and DP put the tag first and the properties operand last. Only a name in last place
        // is kept, so inline property dictionaries record nothing.
        walker.setOps("BDC,DP", gatherer);
        removeUnusedObjects(resources, walker, gatherer, COSName.PROPERTIES, null, logger);
    }

    /**
     * Records the last operand when it is a name: the name follows the components of an uncoloured
     * pattern and the tag of marked content.
     */
    private static XObjectGatherer lastOperandGatherer()
    {
        return new XObjectGatherer() {

            public void process(PDFOperator operator, List list)
                throws IOException
            {
                // A one-element sublist holding the last operand is handed to the first-operand
                // logic; an empty list passes through and records nothing. Example: operands 0.5,
                // 0.2, 0.1, /P1 yield P1.
                super.process(operator, list.isEmpty() ? list : list.subList(list.size() - 1, list.size()));
            }
        };
    }

    private static void removeUnusedShadings(PDResources resources, OptStreamWalker walker, jiLogger logger)
        throws IOException
    {
        XObjectGatherer gatherer = new XObjectGatherer();
        // sh takes the shading name as its operand.
        walker.setOps("sh", gatherer);
        removeUnusedObjects(resources, walker, gatherer, COSName.SHADING, null, logger);
    }

    /**
     * Resources edited in place by every step.
     */
    private final PDResources res;
    private final jiLogger logger;
    /**
     * Shared walker whose registered operators are replaced by each step.
     */
    private final OptStreamWalker optStreamWalker;
}
