package ji.streamer.client;

import com.ibm.dv.server.LicenseProvider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

import ji.document.datasource.jiDocumentDataSource;
import ji.document.jiDocumentConfig;

public class jiViewONEDataRequest extends InternalDocumentRequest {

    final private String newId;

    public jiViewONEDataRequest(String parentId, jiDocumentDataSource source, jiDocumentConfig setupConfig, Map<String, String> parms, LicenseProvider.LicenseType licType) {
        super(parentId, source, setupConfig, parms, licType, null);
        // A random UUID is drawn on each construction, so two requests over the same source never
        // share a document id.
        String uuid = UUID.randomUUID().toString();
        newId = "uuid://" + uuid;
    }

    @Override
    public String getDocumentId() {
        return newId;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        return null;
    }

    @Override
    public Map<String, Serializable> getSessionMap() {
        return null;
    }

    @Override
    public String getLanguage() {
        return null;
    }

}
