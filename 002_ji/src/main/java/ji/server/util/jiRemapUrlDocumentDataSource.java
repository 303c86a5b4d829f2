package ji.server.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ji.document.datasource.jiDocumentDataSource;

import valritor.logging.jiLogManager;

/**
 * jiDocumentDataSource implementation that re-maps URLs from local URL references
 * to external references using a jiURLRemapper.
 */
public class jiRemapUrlDocumentDataSource implements jiDocumentDataSource {

  /**
   * Every call is passed on to this source. Only the document, annotation and metadata URLs are
   * remapped.
   */
  private final jiDocumentDataSource dataSource;
  private final jiURLRemapper urlRemapper;
  private final String parentId;
                            
  public jiRemapUrlDocumentDataSource(final jiDocumentDataSource dataSource, final jiURLRemapper urlRemapper, final String parentId) {
    if ( dataSource == null ) {
      throw new IllegalArgumentException("Invalid argument - dataSource cannot be null");
    }
    this.dataSource = dataSource;
    // urlRemapper may be null. The remap methods then hit a NullPointerException, catch it, and
    // return null.
    this.urlRemapper = urlRemapper;
    this.parentId = parentId;
  }

  /**
   * Returns the annotation source.
   * @return A URI pointing to the annotation source.
   */
  @Override
  public URI getAnnotationSource() 
  {
    return remap(dataSource.getAnnotationSource());   
  }

  /**
   * Returns the source file source.
   * @return Returns a URI pointing to the source file.
   */
  @Override
  public List<URI> getDocumentSource()
  {
    List<URI> uriList = dataSource.getDocumentSource();
    if ( uriList != null ) {
      List<URI> remappedList = new ArrayList<URI>();
      for ( int i = 0; i < uriList.size(); i++ ) {
        // The list keeps its order and size. An entry that fails to remap becomes null instead of
        // being dropped.
        remappedList.add(i, remap(uriList.get(i)));
      }
      uriList = remappedList;
    }
    return uriList;
  }

  /**
   * Returns the page granularity of the source file.
   * @return What granularity model is in place for the Document.
   */
  @Override
  public Granularity getCompositeGranularity()
  {
    return dataSource.getCompositeGranularity();
  }

  /**
   * Returns the configuration string.
   * @return Returns configuration string.
   */
  @Override
  public String getConfiguration() throws MalformedURLException
  {
    return dataSource.getConfiguration();
  }

  
  /**
   * Returns the configuration as a string/string name/value pairs map.
   * @return Returns configuration Map.
   * @throws MalformedURLException
   */
  @Override
  public Map<String, String> getConfigurationMap() throws MalformedURLException
  {
    return dataSource.getConfigurationMap();
  }
  
  /**
   * Returns the document hash.
   * @return hash
   * @throws MalformedURLException
   */  
  @Override
  public String getHash() throws MalformedURLException
  {
    return dataSource.getHash();
  }

  
  /**
   * Fetch URL of document metadata store for current document.
   * @return the document metadata store URL or null if none defined.
   */
  @Override
  public URL getDocumentMetaData() {
    // Returns null when there is no URL or the remap fails. The failure is reported under parentId
    // and not thrown.
    URL remapped = null;
    final URL metaData = dataSource.getDocumentMetaData();
    final String urlString = metaData == null ? null : metaData.toString();
    try {
      if (urlString != null) {
        remapped = new URL( urlRemapper.remapExternalURL(urlString) );
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return remapped;
  }

  private URI remap(final URI uri) {
    URI remapped = null;
    try {
      if (uri != null) {
        // toASCIIString is used so non-ASCII characters come out percent-encoded before remapping.
        remapped = new URI( urlRemapper.remapExternalURL(uri.toASCIIString() ) );
      }
    } catch (Exception e) {
      jiLogManager.handleException(parentId, e);
    }
    return remapped;
  }
  
  /**
   * Returns true if this data source can fetch from multiple sources.
   * 
   * @return True if this data source can fetch from multiple sources,
   * false otherwise.
   */  
  @Override
  public boolean isMultiSource() {
    return dataSource.isMultiSource();

  }

}
