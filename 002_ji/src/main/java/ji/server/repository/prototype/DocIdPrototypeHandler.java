/*
 * Resolves the document-ID prototype for a destination path: the base class is built from the
 * DOC_ID_PROTOTYPE key, the given fallback and one internal upload entry, and its matcher picks
 * the array index whose key is returned.
 */
package ji.server.repository.prototype;

import ji.logging.jiLogger;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.cache.CacheAffectingPrototype;
import ji.util.jiCaseInsensitivePropertyMap;

public class DocIdPrototypeHandler extends MultiplePrototypeRegexHandler 
{
  public DocIdPrototypeHandler(jiCaseInsensitivePropertyMap map, String default_prototype, jiLogger jilog) 
    throws InvalidPrototypeConfigurationException 
  {
    super(map, CacheAffectingPrototype.DOC_ID_PROTOTYPE.getKey(), default_prototype, 
          PrototypeSetupValidator.createInternalPrototypeEntries(CacheAffectingPrototype.DOC_ID_PROTOTYPE), jilog);
  }

  public String getMatchingPrototype(String dstpath) throws InvalidPrototypeConfigurationException {
    int index = getMatchingProtocolInt(dstpath);
    return prototypeEntries[index].getKey();
  }
}
