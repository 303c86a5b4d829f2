/*
 * Supplies the application title from the product branding lookup.
 */
package ji.res;

import valritor.util.ProductBranding;

public class jiVersionText {
    public static final String getAppTitle(String sTitle) {
        return ProductBranding.productSpecific("<productname>");
    }

}
