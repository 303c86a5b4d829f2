package pdf.splitter;

import java.util.Set;

/**
 * Collects the names of the resources that a content stream uses.
 */
public interface ResourceGatherer
{
    /**
     * @return the resource names (COSName) seen so far; the set is live and keeps growing.
     */
    Set getUsedResources();
}
