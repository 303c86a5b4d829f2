package valritor.util;

import java.util.Map;

/**
 * Specifies the base application environment.
 */
public interface BaseViewerEnvironment {

    /**
     *  If possible, this should set the parameter and return the previous value.
     *
     * @param strName the name of the parameter item.
     * @param strValue the value for the parameter item.
     * @return the old value of parameter in string format.
     */
    public abstract String setCustomAppParameter(String strName, String strValue);

    /**
     * Returns the application parameters as name and value pairs.
     */
    public abstract Map<String, String> getAppParams();
}
