/*
 * Holds the cached state for one Ajax viewer client: document configs and data sources stored
 * under client-supplied hashes, plus the single document ID worked out from each data source. Each
 * map is concurrent, so request threads can read and write entries without outside locking.
 * setConfig must run for a hash before setRawConfig or getRawConfig uses it. lastUsed is refreshed
 * by touch and compared by the store's expiry thread against its expiry interval.
 */
package ji.streamer.servlet;

import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;
import ji.server.util.DocIdUtil;
import ji.server.util.InvalidPrototypeConfigurationException;

/**
 * Data about a client using the Ajax viewer.
 */
public class AjaxClientInfo {

    private final String key;
    private Map<String, jiDocumentDataSource> dataSources = new ConcurrentHashMap<>();
    private Map<String, String> ids = new ConcurrentHashMap<>();
    private Map<String, DocumentConfigInfo> configs = new ConcurrentHashMap<>();
    
    private URL codebase;
    private long lastUsed;
    
    /**
     * Constructor.
     */
    public AjaxClientInfo(String key) {
        this.key = key;
        this.lastUsed = System.currentTimeMillis();
    }
    
    /**
     * Called by the store on each successful lookup, so an entry in use keeps getting a fresh
     * timestamp and is not purged.
     */
    void touch() {
        this.lastUsed=System.currentTimeMillis();
    }
    
    public long getLastUsed() {
        return lastUsed;
    }
    

    public void setConfig(String hash, jiDocumentConfig config) {
        configs.put(hash, new DocumentConfigInfo(config));
    }

    public void setDataSource(String hash, jiDocumentDataSource dataSource, jiDocumentHandlingServlet servlet) throws ParseException, InvalidPrototypeConfigurationException {
        // Applies the servlet's document ID prototype to the data source and expects exactly one
        // source. If that throws, neither map is changed.
        String singleId = DocIdUtil.getExpectedSingleSource(DocIdUtil.getDocIdPrototypeAppliedValue(servlet.getParentId(), dataSource, servlet));
        ids.put(hash, singleId);
        dataSources.put(hash, dataSource);
    }
    
    public boolean hasDataSourceHash(String dataSourceHash) {
        return dataSources.containsKey(dataSourceHash);
    }
    
    public boolean hasConfigHash(String configHash) {
        return configs.containsKey(configHash);
    }

    public URL getCodebase() {
        return codebase;
    }

    public void setCodebase(URL codebase) {
        this.codebase = codebase;
    }    
    
    public String getId() {
        return key;
    }    
    
    public jiDocumentConfig getConfig(String hash) {
        // Unknown hashes yield null rather than an exception.
        if (configs.get(hash)==null) return null;
        return configs.get(hash).config;
    }
    
    public jiDocumentDataSource getDataSource(String hash) {
        return dataSources.get(hash);
    }
    
    public String getDocumentId(String hash) {
        return ids.get(hash);
    }

    public void setRawConfig(String docHash, Map<String, String> confInfo) {
        
        // Needs a prior setConfig for docHash; otherwise get returns null and this throws
        // NullPointerException, as does getRawConfig below.
        configs.get(docHash).rawConfig = confInfo;
        
    }
    
    public Map<String, String>  getRawConfig(String docHash) {
        
        return configs.get(docHash).rawConfig;
        
    }    
    
    private class DocumentConfigInfo {
        private jiDocumentConfig config;
        private Map<String, String> rawConfig;
        
        DocumentConfigInfo(jiDocumentConfig config) {
            this.config = config;
        }
    }

    @Override
    public String toString() {
        return "AjaxClientInfo [key=" + key + ", lastUsed=" + lastUsed + "]";
    }
    
}
