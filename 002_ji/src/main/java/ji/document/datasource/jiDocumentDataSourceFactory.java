package ji.document.datasource;

import java.net.URL;

import ji.logging.jiLogger;
import valritor.util.jiParameterProvider;

/**
 * Makes document data sources from request parameters: a COLD source when a COLD template is
 * given, the default source otherwise.
 */
public final class jiDocumentDataSourceFactory {

    private static final String COLD_TEMPLATE = "fileNetCOLDTemplateResource";

    private jiDocumentDataSourceFactory() {
    }

    public static jiDocumentDataSource create(URL codebase, jiParameterProvider params, jiLogger applicationLog,
            jiLogger debugLog) {
        return create(codebase, params, applicationLog, debugLog, false);
    }

    public static jiDocumentDataSource create(URL codebase, jiParameterProvider params, jiLogger applicationLog,
            jiLogger debugLog, boolean spaceCheckEnabled) {
        jiDefaultDocumentDataSource source = params.getParameterWithDefault(COLD_TEMPLATE, null) != null
                ? new jiCOLDDocumentDataSource() : new jiDefaultDocumentDataSource();
        source.parse(codebase, params, applicationLog, debugLog, spaceCheckEnabled);
        return source;
    }

    /**
     * Takes the settings the parameters give into an existing source, for example after its document was
     * cached under a new name. Sources of other kinds are left as they are.
     */
    public static void update(jiDocumentDataSource source, jiParameterProvider params, jiLogger applicationLog,
            jiLogger debugLog) {
        if (source instanceof jiDefaultDocumentDataSource) {
            ((jiDefaultDocumentDataSource) source).update(params, applicationLog, debugLog);
        }
    }
}
