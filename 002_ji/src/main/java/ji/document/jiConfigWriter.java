package ji.document;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import ji.document.jiAbstractConfig.Config;

/**
 * Writes the document configuration as XML: a documentConfig element holding one parameter
 * element (name, value) for each setting that differs from its default. Values are URL-encoded
 * in the given character encoding, the way the readers of the configuration decode them.
 */
public class jiConfigWriter implements IConfigWriter {

    private final String version;
    private final String encoding;
    private final StringBuilder body = new StringBuilder();
    private String output;

    /**
     * @param version the viewer version written on the root element, or null
     * @param encoding the character encoding values are URL-encoded in
     */
    public jiConfigWriter(String version, String encoding) throws UnsupportedEncodingException {
        if (encoding == null || !Charset.isSupported(encoding)) {
            throw new UnsupportedEncodingException(encoding);
        }
        this.version = version;
        this.encoding = encoding;
    }

    /** Adds text as it is inside the root element. */
    @Override
    public void write(String s) throws UnsupportedEncodingException, IOException {
        body.append(s);
        output = null;
    }

    /** Adds a parameter element for every setting of the configuration that is to be written. */
    @Override
    public void write(jiAbstractConfig conf) throws IOException {
        for (Config config : getConfigParameters(conf).values()) {
            Enumeration<?> pairs = config.getConfigPairs(conf);
            while (pairs.hasMoreElements()) {
                Config pair = (Config) pairs.nextElement();
                if (pair != null) {
                    Object value = pair.getValue(conf);
                    writeParameter(pair.getName(), value == null ? "" : value.toString());
                }
            }
        }
    }

    protected void writeParameter(String name, String value) throws IOException {
        body.append("<parameter name=\"").append(escape(name)).append("\" value=\"")
                .append(escape(URLEncoder.encode(value, encoding))).append("\"/>");
        output = null;
    }

    /**
     * The settings to write, by name: those registered, not blacklisted and changed from their
     * defaults. Subclasses filter further.
     */
    protected Map<String, Config> getConfigParameters(jiAbstractConfig mainConfig) throws IOException {
        Map<String, Config> configs = new LinkedHashMap<String, Config>();
        for (Config config : jiAbstractConfig.registeredParameters.values()) {
            if (!isFilterRequired(config, mainConfig)) {
                configs.put(config.getName(), config);
            }
        }
        return configs;
    }

    /** True when the setting is left out: blacklisted, or unchanged from its default. */
    protected boolean isFilterRequired(Config config, jiAbstractConfig mainConfig) throws IOException {
        return config.isBlacklisted() || !config.isChanged(mainConfig);
    }

    @Override
    public void flush() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(jiAbstractConfig.getRootNode());
        if (version != null) {
            sb.append(" version=\"").append(escape(version)).append('"');
        }
        sb.append('>').append(body).append("</").append(jiAbstractConfig.getRootNode()).append('>');
        output = sb.toString();
    }

    /** The XML written so far, complete with its root element. */
    @Override
    public String getOutput() throws IOException {
        if (output == null) {
            flush();
        }
        return output;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
