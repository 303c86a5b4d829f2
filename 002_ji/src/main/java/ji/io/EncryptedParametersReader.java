package ji.io;

import com.ibm.dv.util.dataobscurer.Obscurer;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Properties;

import valritor.zip.jiZip;

/**
 * This class implements a storage for encrypted parameters.
 */
public class EncryptedParametersReader {

    /**
     * Parameters loaded in init, plus any added later through setParameter.
     */
    Properties p = new Properties();

    public EncryptedParametersReader(byte[] b) throws Exception {
        init(b);
    }

    private void init(byte[] b) throws Exception {
        byte[] content = new Obscurer().obfuscateByteArray(b);
        content = jiZip.unGzip(content, null);
        p.load(new ByteArrayInputStream(content));
    }

    public String getParameter(String name) {
        // The English locale keeps lower-casing independent of the default locale, for example
        // with Turkish dotted and dotless i.
        return p.getProperty(name.toLowerCase(Locale.ENGLISH));
    }

    public void setParameter(String name, String value) {
        p.put(name.toLowerCase(Locale.ENGLISH), value);
    }
}
