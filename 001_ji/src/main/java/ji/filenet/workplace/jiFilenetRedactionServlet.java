package ji.filenet.workplace;

import com.ibm.dv.server.FileNETRedaction;

/**
 * Exposes the platform redaction servlet under this package name with no added behaviour.
 */
public class jiFilenetRedactionServlet extends FileNETRedaction {
    private static final long serialVersionUID = -9177462835688231862L;
}
