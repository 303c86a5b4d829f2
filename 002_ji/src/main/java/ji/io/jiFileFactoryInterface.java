/*
 * Abstracts creating a jiFile from a path and a LocalDocumentSource from a string.
 */
package ji.io;

import ji.document.datasource.LocalDocumentSource;

public interface jiFileFactoryInterface {
    jiFile createInstance(String path, boolean create, boolean enableCache, int defaultCacheSize, String parentPath) throws Exception;
    LocalDocumentSource createSource(String s);
}
