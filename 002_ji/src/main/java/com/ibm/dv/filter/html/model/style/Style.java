/*
 * Extends the StyleBase property set with one int code for a generic font family, read and written
 * through plain accessors.
 */
package com.ibm.dv.filter.html.model.style;

public class Style extends StyleBase {

    private int genericFontFamily;

    @Override
    public void finalize() throws Throwable {

    }

    /**
     * @return the genericFontFamily
     */
    public int getGenericFontFamily() {

        return genericFontFamily;
    }

    /**
     * @param genericFontFamily
     *        the genericFontFamily to set
     */
    public void setGenericFontFamily(int genericFontFamily) {

        this.genericFontFamily = genericFontFamily;
    }

}
