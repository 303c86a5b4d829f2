/*
 * Accepts CBF header data as an MSG header only with a valid signature and a matching class id.
 */
package lorvarix.filter.email.msg;

import lorvarix.cbf.jiCBFHeader;

public class jiMSGHeader extends jiCBFHeader
{
    private static final String CLSID = "00000000-0000-0000-0000-000000000000";

    public jiMSGHeader(byte[] data)
    {
        super(data);
    }

    public boolean isValid()
    {
        // Uses case-sensitive String.equals, so a null clsid gives false.
        return validSignature && CLSID.equals(clsid);
    }
}
