/*
 * Holds one name and value string, either given directly or split from a "name=value" text.
 */
package ji.util;

/**
 * Simple class to hold name/value pairs (one specific instance of variable binding)
 */
public class jiNameValue {

    private String name;
    private String value;
    
    public jiNameValue(String nameValuePair) {
        if (nameValuePair == null) {
            name = null;
            value = null;
        } else {
            // Only the first "=" splits, so "a=b=c" gives name "a" and value "b=c"; both "a" and
            // "a=" give an empty value, and null input leaves both fields null.
            int index = nameValuePair.indexOf("=");
            if (index == -1) { // name only
                name = nameValuePair;
                value = "";
            } else {
                name = nameValuePair.substring(0, index);
                index++;
                value = "";
                if (index < nameValuePair.length()) {
                    value = nameValuePair.substring(index);
                }
            }
        }
    }
    
    public jiNameValue(String name, String value) {
    	this.name = name;
        this.value = value;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A pair built from null prints as "null=null".
        return name + "=" + value;
    }
    
}
