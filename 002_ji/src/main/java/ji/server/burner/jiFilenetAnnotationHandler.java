/*
 * Turns annotation XML into INI text. saveAnnotations runs the input through a compiled XSL
 * stylesheet and reads the result with AnnotationParser. It then rebuilds INI text with
 * createAnnotString and copies it to the output in the requested encoding. The compiled stylesheet
 * is built once per handler under a lock and reused by later saves. The transformer factory comes
 * from the constructor, or from XMLTransformerFactory when none was passed. When annotation or
 * burn tracing is on, debugInfoServiceProvider, dumpInfo and getResourceAsStream log which
 * TransformerFactory provider each class loader reports.
 */
package ji.server.burner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ji.io.jiIOUtil;
import ji.logging.TraceLogger;
import ji.server.annotation.AnnotationParser;
import ji.server.annotation.Annotations;
import ji.server.annotation.jiAnnotationHandler;
import ji.server.util.cl.XMLTransformerFactory;

import valritor.logging.jiLogManager;

/**
 * This subclass of jiAnnotationHandler provides special handling for Filenet
 * annotations, which are specified in xml and converted to INI format.
 */
public class jiFilenetAnnotationHandler extends jiAnnotationHandler
{
    private static final boolean DEBUG = false;

    private AnnotXSLStreamProvider xslProvider;
    private TransformerFactory transformerFactory;
    /**
     * Compiled stylesheet shared by all saves on this handler; it is read and written only inside
     * the lock in getXSLTransformer.
     */
    private Templates cachedTransformer;

    public jiFilenetAnnotationHandler(AnnotXSLStreamProvider xslProvider, TransformerFactory transformerFactory, TraceLogger logger)
    {
        super(logger);

        this.xslProvider = xslProvider;
        filenet = true;
        this.transformerFactory = transformerFactory;
    }

    /**
     * Returns the cached Templates, or builds it from the provider's XSL stream on the first call;
     * a failed build leaves the cache null, so the next call tries again.
     */
    private Templates getXSLTransformer() throws IOException
    {
        // Locking on the handler stops concurrent first saves from each compiling the stylesheet
        // and overwriting the cache.
        synchronized (this)
        {
            if (null != cachedTransformer)
            {
                return cachedTransformer;
            }

            // The XSL stream is only requested when nothing is cached, so later calls never touch
            // the provider.
            InputStream xslStream = xslProvider.getAnnotXSLFileStream(logger);

            try
            {
                // The trace diagnostics sit inside a catch of Throwable, so any error in them
                // cannot stop the stylesheet from being built.
                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
                {
                	logger.traceLog(() -> "System property javax.xml.transform.TransformerFactory=" + System.getProperty("javax.xml.transform.TransformerFactory"));
                	debugInfoServiceProvider("META-INF/services/javax.xml.transform.TransformerFactory");
                }
            }
            catch (Throwable t) { }
            
            TransformerFactory transformerFactory = this.transformerFactory;
            // With no factory from the constructor, one is created here; a ClassCastException or
            // configuration error is only traced, and leaves the factory null for the check below.
            if (null == transformerFactory)
            {
            	try 
            	{
            		logger.traceLog(() -> "XML Transformer Factory NOT precreated.");
	            	transformerFactory = XMLTransformerFactory.getTransformerFactory(logger);
            	} 
            	catch (ClassCastException e) 
            	{
            		logger.traceLog(() -> "Caught ClassCastException trying to create TransformerFactory: " + e.getMessage());
            	} 
            	catch (TransformerFactoryConfigurationError e) 
            	{
            		logger.traceLog(() -> "Unable to create XSL transformer factory: " + e.getMessage());
            	}
            }
            else
            {
            	logger.traceLog(() -> "Using Pre-created XML Tranformer Factory.");
            }

            Templates transformer = null;

            if (null != transformerFactory)
            {
                try
                {
                    // Templates objects are thread-safe in JAXP, so one compiled stylesheet can
                    // serve every save, while each save makes its own Transformer.
                    transformer = transformerFactory.newTemplates(new StreamSource(xslStream));
                }
                catch (Exception e)
                {
                    fail("Parsing problem converting file from XML to INI", e);
                }
            }
            else
            {
                fail("Unable to create XSL transformer factory", null);
            }

            // The result is cached even when null, which keeps the retry behaviour described
            // above.
            cachedTransformer = transformer;
            return cachedTransformer;
        }
    }

    @Override
    public void saveAnnotations(boolean editable,
                                InputStream annotationsIn, OutputStream annotationsOut,
                                String annotationsInEncoding, String annotationsOutEncoding, boolean flagForPrompting) throws IOException
    {
        try
        {
            Templates xslTransformer = getXSLTransformer();
            ByteArrayOutputStream xmlContent = new ByteArrayOutputStream();
            // The incoming XML is wrapped so that DOCTYPE and ENTITY declarations are checked
            // before the stylesheet sees the data. The parser also refuses any document type
            // declaration, whatever the encoding of the input.
            ValidatingInputStream annotIn = new ValidatingInputStream(annotationsIn, "<!DOCTYPE", "<!ENTITY");

            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // This feature belongs to the Xerces parser; setFeature throws if the factory does not
            // support it, and the generic catch below reports that through fail.
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader annotReader = parserFactory.newSAXParser().getXMLReader();

            logger.traceLog(() -> "Starting transformation");
            // Transformer instances are not thread-safe, so a new one is taken from the shared
            // Templates for each call.
            Transformer xmlTransformer = xslTransformer.newTransformer();

            xmlTransformer.transform(new SAXSource(annotReader, new InputSource(annotIn)), new StreamResult(xmlContent));

            logger.traceLog(() -> "Finished transformation");
            byte[] xml = xmlContent.toByteArray();
            logger.traceLog(() -> xmlContent.toString());

            logger.traceLog(() -> "Updating FN specific attributes");

            // The transformed bytes are parsed into an Annotations model; a null result goes to
            // the else branch and nothing is written to the output.
            Annotations annotations = AnnotationParser.getAnnotations(xml, annotationsInEncoding, logger);
            if (annotations != null)
            {
                StringBuffer sb = new StringBuffer();

                createAnnotString(-1, sb, annotations);
                String iniData = sb.toString();
                // The INI text is encoded with the output encoding; an unknown encoding name
                // throws UnsupportedEncodingException, which reaches the generic catch.
                byte bytes[] = iniData.getBytes(annotationsOutEncoding);

                byte[] inputBytes = bytes;
                ByteArrayInputStream bis = new ByteArrayInputStream(inputBytes);

                // Copies the encoded bytes to the caller's stream in 4096-byte chunks.
                jiIOUtil.pipe(bis, annotationsOut, 1024*4);

                logger.traceLog(() -> "Annotation successfully saved");
            }
            else
            {
                fail("Problem parsing INI format annotation data", null);
                logger.traceLog(() -> new ByteArrayInputStream(xml).toString());
            }
        }
        catch (TransformerException e)
        {
            // Both catches report through fail with the same message and pass on the cause.
            fail("Transform problem converting file from XML to INI", e);
        }
        catch (Exception e)
        {
            fail("Transform problem converting file from XML to INI", e);
        }
    }
    
    /**
     * Looks up the service file in the thread context loader, then in this class's own loader,
     * then in system resources; all three lookups run only when a context loader exists.
     */
    public void debugInfoServiceProvider(String service)
    {
    	ClassLoader cl = null;
    	InputStream is = null;
    	
    	cl = Thread.currentThread().getContextClassLoader();
        if (null != cl)
        {
            final ClassLoader c = cl;
        	logger.traceLog(() -> "Thread context class loader: " + c.toString() + ": " + c.getClass().getName());
            is = getResourceAsStream(cl, service);
            dumpInfo(is, service + ": thread context");

            cl = jiFilenetAnnotationHandler.class.getClassLoader();
            if (null != cl)
            {
                final ClassLoader c1 = cl;
            	logger.traceLog(() -> "Local context class loader: " + c1.toString() + ": " + c1.getClass().getName());
                is = getResourceAsStream(cl, service);
                dumpInfo(is, service + ": local context");
            }
            
            is = getResourceAsStream(null, service);
            dumpInfo(is, service + ": system resource");
        }
    }

    /**
     * Logs only the first line of the resource, which in a service file names the provider class;
     * a null stream and an IOException are each logged as a missing provider.
     */
    public void dumpInfo(InputStream is, String service)
    {
    	if (null != is)
    	{
	    	BufferedReader inReader = null;
	        try
	    	{
	    		inReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	    	}
	    	catch (UnsupportedEncodingException e1)
	    	{
	    		// Falls back to the platform default charset if UTF-8 cannot be named.
	    		inReader = new BufferedReader(new InputStreamReader(is));
	    	}
	        
	        try 
	    	{
	    		String line = inReader.readLine();
	    		inReader.close();
	    		logger.traceLog(() -> service + "=" + line);
	    	} 
	        catch (IOException e)
	    	{
	    		logger.traceLog(() -> service + ": no provider found");
	    	}
    	}
    	else
    	{
    		logger.traceLog(() -> service + ": no provider input stream");
    	}
    }
    
    // Loads the resource from the given class loader, or from the system class loader when none is given
    InputStream getResourceAsStream(final ClassLoader cl, final String resource) 
    {
        // doPrivileged runs the lookup with this code's own permissions when a security manager is
        // installed.
        return AccessController.doPrivileged(new PrivilegedAction<InputStream>() 
        {
            @Override
			public InputStream run() 
            {
                return cl == null ? ClassLoader.getSystemResourceAsStream(resource) :
                    cl.getResourceAsStream(resource);
            }
        });
    }
}
