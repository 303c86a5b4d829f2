package valritor.logging;

/**
 * An interface for getting a trace parameter for reference initialisation.
 * 
 */
public interface jiTraceParameterProvider {

    /**
     * Returns the defaultValue when the key is absent.
     */
    public String getParameterWithDefault(String key, String defaultValue);
    
}
