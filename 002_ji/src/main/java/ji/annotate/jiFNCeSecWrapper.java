package ji.annotate;

/**
 * Calls the FileNet CE security library that the configuration names (or the default one), through
 * the same calls as {@link jiSecurityDialogWrapper}, under the CE security interface.
 */
public class jiFNCeSecWrapper extends jiSecurityDialogWrapper implements ji.annotate.api.jiFNCeSecWrapper {

    /**
     * The superclass instantiates library through its no-argument constructor; instanceKey becomes
     * its log id.
     */
    public jiFNCeSecWrapper(Class<?> library, String instanceKey) throws Exception {
        super(library, instanceKey);
    }
}
