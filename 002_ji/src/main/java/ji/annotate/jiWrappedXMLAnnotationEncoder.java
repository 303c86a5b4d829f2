/*
 * Builds a UTF-8 "burnspec" XML request describing one document to burn with annotations.
 * getAnnotationStringBuffer appends its sections in a fixed order: the document configuration
 * taken from the config writer, the page or file location with optional metadata, base64-encoded
 * raw annotation bytes, document input parameters and an optional conversion format.
 * getAnnotationStream returns the same text as a byte stream. The with... methods return a
 * modified copy. Each copy shares config, annotations, raw bytes and the parameter-node builder,
 * but gets its own page array and a new config writer. hasUnburnableAnnotations tests the
 * annotation set against a burn filter.
 */
package ji.annotate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import ji.annotate.filter.jiAnnotationBurnFilter;
import ji.awt.jiKeyEnumeration;
import ji.document.IConfigWriter;
import ji.document.jiConfigWriter;
import ji.document.jiDocumentConfig;
import ji.parser.xml.jiDocumentParameterNodeXMLBuilderInterface;
import ji.util.jiBase64;
import ji.util.jiParameterMap;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;

public class jiWrappedXMLAnnotationEncoder extends AbstractXMLBurnTranslator
{
    public static final String BURNSPEC_VERSION = "1.3";
    
    /**
     * Raw annotation bytes sent as base64; null leaves out the annotations element entirely.
     */
    protected final byte[] rawAnnot;
    private final Object doc;
    /**
     * Per-page locations; when at least one entry is non-null they are written instead of doc.
     */
    private final Object[] pages;
    private final String annotationEncoding;
    private final String annotationFormat;
    private final boolean burningToPDF;
    private final jiDocumentParameterNodeXMLBuilderInterface docParamNodeBuilder;
    private final String viewerVersion;
    private final String conversionFormat;
    /**
     * Collects the config XML in appendDocConfig; its output is appended even when config is null,
     * so it must not be null.
     */
    private IConfigWriter writer;
    private boolean htmlView;
    
    /**
     * Optional; written as a metadata attribute on whichever location element is emitted.
     */
    private URI metaData;

    public jiWrappedXMLAnnotationEncoder(jiDocumentConfig config, ji.annotate.api.jiAnnotations annotations, byte [] rawAnnot, Object doc, Object [] pages, URI metaData,
                                         String annotationFormat, String annotationEncoding,
                                         jiDocumentParameterNodeXMLBuilderInterface docParamNodeBuilder,
                                         boolean burningToPDF, String viewerVersion, String conversionFormat, IConfigWriter writer)
    {
        super(config, annotations);

        this.rawAnnot = rawAnnot;
        this.doc = doc;
        this.metaData = metaData;
        this.pages = pages;
        this.annotationEncoding = annotationEncoding;
        this.annotationFormat = annotationFormat;
        this.docParamNodeBuilder = docParamNodeBuilder;
        this.burningToPDF = burningToPDF;
        this.viewerVersion = viewerVersion;
        this.conversionFormat = conversionFormat;
        this.writer = writer;
        this.htmlView = false;
    }

    public boolean includesConfiguration()
    {
        return true;
    }

    /**
     * IOExceptions pass through unchanged and any other exception is wrapped in one, so callers
     * only deal with IOException. The full XML is logged when burn or net tracing is on.
     */
    public StringBuffer getAnnotationStringBuffer() throws IOException
    {
        StringBuffer xmlData = null;

        try
        {
            xmlData = new StringBuffer(1024);

            xmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xmlData.append("<burnspec version=\"").append(BURNSPEC_VERSION).append("\">\n");

            appendDocConfig(xmlData);
            appendDocLocation(xmlData);
            appendAnnotationData(xmlData);
            appendDocInputData(xmlData);
            appendConversionFormat(xmlData);
            appendDocumentActions(xmlData);
            appendViewOutput(xmlData);

            xmlData.append("</burnspec>");
        }
        catch(IOException t)
        {
            throw t;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }

        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            jiLogManager.logText(parentId, "XML Data: " + xmlData.toString());

        return xmlData;

    }
    
    /**
     * Writes nothing when no conversion format is set; withConversionMimeType makes a copy with
     * one.
     */
    private void appendConversionFormat(StringBuffer xmlData) {
    	if( this.conversionFormat == null ) return;
    	xmlData.append("<conversionformat format=\"");
    	xmlData.append(this.conversionFormat);
    	xmlData.append("\"/>");
    }
    
    /**
     * Writes nothing here; an override adds its elements after conversionformat and before the
     * view output section.
     */
    protected void appendDocumentActions(StringBuffer xmlData) {
    	
    }
    
    protected void appendViewOutput(StringBuffer xmlData) {
    	
    }

    /**
     * Returns null after printing the stack trace if building or encoding fails, so callers must
     * check for null.
     */
    public InputStream getAnnotationStream()
    {

        InputStream is = null;
        StringBuffer sb = null;

        try
        {
            sb = getAnnotationStringBuffer();
            if( sb != null ) {
                try {
                    is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return is;
    }


    /**
     * Changes a copy so the shared config keeps its values. The copy has the burn-to-PDF flag set
     * from burningToPDF and low-memory support turned off. HTML view is only ever switched on
     * here, never forced off.
     */
    protected void appendDocConfig(StringBuffer xmlData) throws Exception, IOException
    {
        if(config != null)
        { 
            jiDocumentConfig doc_config_copy = jiDocumentConfig.createNew("", false);
            doc_config_copy.copyFrom(config);

            doc_config_copy.setBoolean(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF, burningToPDF);
            doc_config_copy.setBoolean(jiDocumentConfig.LOW_MEM_SUPPORT, false); // force disable low-mem
            if(isHtmlView())
                doc_config_copy.setBoolean(jiDocumentConfig.VIEW_HTML, true);            
            
            doc_config_copy.streamNonDefaultParamsAsXML(this.writer);
            
        }
        
        // Runs whether or not config was present, so a writer filled elsewhere still contributes
        // its output.
        xmlData.append(this.writer.getOutput());
    }

    /**
     * Pages are used first, then doc. If neither gives a location, an exception is thrown, which
     * getAnnotationStringBuffer rethrows as an IOException.
     */
    protected void appendDocLocation(StringBuffer xmlData) throws Exception
    {
        if(checkPages(pages))
        {
            // Counts array positions, not emitted pages. A null entry is skipped but still uses up
            // a number: {a, null, c} gives page numbers 1 and 3.
            int i = 1;
            xmlData.append("\n<pages");
            addMetaData(xmlData);
            xmlData.append(">\n");

            for(int p = 0; p < pages.length; p++)
            {
                Object page = pages[p];

                if(page != null)
                    xmlData.append("<page number=\"" + i + "\" url=\"" + jiUtilSimple.escape(page.toString()) + "\"/>\n");

                i++;
            }
            xmlData.append("</pages>\n");
        }
        else if (doc != null)
        {
            //document:
            xmlData.append("\n<filename url=\"" + jiUtilSimple.escape(doc.toString()) + "\"");
            addMetaData(xmlData);
            xmlData.append("/>\n");
        }
        else
            throw new Exception("Unable to determine document pages");

            
    }
    
    protected void addMetaData(StringBuffer xmlData) {
    	if( metaData != null ) {
    		xmlData.append(" metadata=\""+jiUtilSimple.escape(metaData.toString())+"\"");
    	}
    }
    
    /**
     * Base64 transfer encoding is always declared; encoding and format attributes are added only
     * when set. With format "xml" and no encoding the tag is <annotations
     * content-transfer-encoding="base64" format="xml">.
     */
    protected void appendAnnotationData( StringBuffer xmlData ) throws UnsupportedEncodingException
    {
        if(rawAnnot == null) return;
        
        StringBuilder extra = new StringBuilder(" content-transfer-encoding=\"base64\"");
        if (annotationEncoding != null) {
            extra.append(" encoding=\"" + annotationEncoding + "\"");
        }
        
        if (annotationFormat != null) {
            extra.append(" format=\"" + annotationFormat + "\"");
        }
 
        xmlData.append("<annotations" + extra.toString() + ">\n");
        xmlData.append(jiBase64.encodeBytes(rawAnnot));
        xmlData.append("</annotations>\n");
    }

    /**
     * A failure in getXML is logged, not thrown, so the burnspec is still produced without this
     * section.
     */
    protected void appendDocInputData(StringBuffer xmlData)
    {
        if(docParamNodeBuilder != null)
        {
            try
            {
                String xml = docParamNodeBuilder.getXML();
                if (xml!=null) xmlData.append(xml);
            }
            catch (Exception e)
            {
                jiLogManager.handleException(parentId, e);
            }
        }
    }

    /**
     * True only if the array has at least one non-null element. {null, null} gives false, so
     * appendDocLocation falls back to doc.
     */
    public static boolean checkPages(Object pages[])
    {
        if(pages == null) return false;
        if(pages.length == 0) return false;

        for(int i = 0; i < pages.length; i++)
        {
            if(pages[i] != null)
                return true;
        }
        return false;
    }

    public boolean hasAnnotationToStream()
    {
        return true;
    }

    public boolean hasExcludeAnnotations()
    {
        return false;
    }
    
    /**
     * Returns true as soon as one annotation the filter rejects is found. ANNOTINFO items are
     * skipped. Returns false when there are no annotations or when any exception occurs.
     */
    public boolean hasUnburnableAnnotations() {
        try {
            if(annotations != null && annotations.getCount() > 0)
            {
                jiKeyEnumeration keyenum = this.annotations.getKeys();
                boolean unburnable = false;
                boolean all_annot = false, include_burned = false;

                if(this.config != null)
                {
                    // Without a config, both flags stay false: the filter is built without
                    // all-annotations mode and burnt annotations are included.
                    all_annot = this.config.isSet(jiDocumentConfig.BURN_ALL_ANNOTS);
                    include_burned = this.config.isSet(jiDocumentConfig.ANNOTATION_BURN_INCREMENTAL);
                }

                jiAnnotationBurnFilter filter = new jiAnnotationBurnFilter(burningToPDF, all_annot);
                filter.setIncludeBurnt(!include_burned); // if include_burned (i.e. incremental) is true, we DON'T include burned

                while(keyenum.hasMoreElements())
                {
                    ji.annotate.api.jiAnnotationItem anno = this.annotations.getAnnotation(keyenum.nextElement());

                    // type 20 annotations are never considered
                    if(anno != null && anno.getType() != jiAnnotationItem.ANNOTINFO)
                    {
                        // The first rejection is enough, so the loop stops there.
                        if(!filter.accept(anno))
                        {
                            unburnable = true;
                            break;
                        }
                    }
                }
                return unburnable;
            }
            else
                return false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Needs a non-null docParamNodeBuilder. That builder is shared with every copy made by the
     * with... methods, so entries added here show up in their output too. An existing key is
     * overwritten.
     */
    public void addParameters(Map<String, String> params) {
    	jiParameterMap paramMap = this.docParamNodeBuilder.getParameterMap();
    	for (String key : params.keySet()) {
    		paramMap.put(key, params.get(key));
    	}
    }
    
    public boolean canRequestClientInfo() {
    	return true;
    }

    /**
     * A null url keeps the current doc. The page array is copied, so later page changes on the
     * copy leave this instance alone. If pages holds any non-null entry, appendDocLocation still
     * writes pages and ignores the new doc. Returns null if construction fails.
     */
    public jiWrappedXMLAnnotationEncoder withDocumentURL(URL url) {
    	Object newDoc;
    	if (url==null) {
    		newDoc = this.doc;
    	}
    	else {
    		newDoc = url;
    	}
    	// This is a shallow array copy: the page objects themselves stay shared.
    	Object newPages[] = this.pages == null? null: Arrays.copyOf(this.pages, this.pages.length);
    	jiWrappedXMLAnnotationEncoder encoder = null;
		try {
			jiConfigWriter writer = new jiConfigWriter(this.viewerVersion, "UTF-8");
			encoder = new jiWrappedXMLAnnotationEncoder(
					this.config, 
					this.annotations, 
					this.rawAnnot,
					newDoc, 
					newPages, 
					this.metaData,
					this.annotationFormat, 
					this.annotationEncoding,
					this.docParamNodeBuilder,
					this.burningToPDF,
					this.viewerVersion,
					this.conversionFormat,
					writer);
			encoder.setHtmlView(this.htmlView);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return encoder;
    }


    /**
     * pageNumber is 1-based: pageNumber 2 replaces index 1. A null url gives an unchanged copy. A
     * non-null url needs a non-null pages array and 1 <= pageNumber <= pages.length.
     */
    public jiWrappedXMLAnnotationEncoder withPageURL(URL url, int pageNumber) {
    	Object newPages[] = this.pages == null? null: Arrays.copyOf(this.pages, this.pages.length);
    	if( url != null )
    		newPages[pageNumber-1] = (Object)url;
    	jiWrappedXMLAnnotationEncoder encoder = null;
		try {
			jiConfigWriter writer = new jiConfigWriter(this.viewerVersion, "UTF-8");
	    	encoder = new jiWrappedXMLAnnotationEncoder(
					this.config, 
					this.annotations, 
					this.rawAnnot,
					this.doc, 
					newPages, 
					this.metaData,
					this.annotationFormat, 
					this.annotationEncoding,
					this.docParamNodeBuilder,
					this.burningToPDF,
					this.viewerVersion,
					this.conversionFormat,
					writer);
			encoder.setHtmlView(this.htmlView);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return encoder;
    }

    
    
    
    /**
     * The array length counts null entries too. A lone doc counts as 1 page.
     */
    public int getNumPages() {
    	if (this.pages != null)
    		return this.pages.length;
    	else if (doc != null)
    		return 1;
    	else
    		return 0;
    }
    
    /**
     * The copy drops metadata (null) and writes mimeType as its conversionformat. Everything else,
     * including HTML view, is carried over.
     */
    public jiWrappedXMLAnnotationEncoder withConversionMimeType(String mimeType) {
    	Object newPages[] = this.pages == null? null: Arrays.copyOf(this.pages, this.pages.length);
    	jiWrappedXMLAnnotationEncoder encoder = null;
		try {
			jiConfigWriter writer = new jiConfigWriter(this.viewerVersion, "UTF-8");
	    	encoder = new jiWrappedXMLAnnotationEncoder(
					this.config, 
					this.annotations, 
					this.rawAnnot,
					this.doc, 
					newPages, 
					null,
					this.annotationFormat, 
					this.annotationEncoding,
					this.docParamNodeBuilder,
					this.burningToPDF,
					this.viewerVersion,
					mimeType,
					writer);
			encoder.setHtmlView(this.htmlView);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return encoder;    	
    }


	public boolean isHtmlView() {
		return htmlView;
	}


	public void setHtmlView(boolean htmlView) {
		this.htmlView = htmlView;
	}

}
