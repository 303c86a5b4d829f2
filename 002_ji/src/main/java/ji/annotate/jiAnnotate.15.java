package ji.annotate;
import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ji.annotate.api.jiAnnotationFilter;
import ji.awt.jiKeyEnumeration;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.net.jiHttpResponse;
import ji.net.jiURLEncoder;
import ji.res.jiMsg;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiServerConnection;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.zip.jiZip;

import static valritor.logging.jiLogManager.TraceParameter.TRACE_ANNOT;

/**
 * jiAnnotate is a class for
 * annotating images.
 *
 */
public class jiAnnotate
{
    private final boolean userAdmin;
    private boolean sendWithErrors = false;
    private List<jiAnnotations> sendQueue = new ArrayList<>();
    private jiCacheFile fileCache;
    private jiAbstractAnnotateTranslator annTranslator;
    private static String annotationEncoding;
    private final String parentId;
    private String strSendErrors;
    private final int fnSystem;

    /**
     * Sends the annotations to the Server script given by the annotationSave
     * parameter, either streamed to a servlet or sent using POST.
     */
    private final boolean sendAnnotationsByServlet(ji.annotate.api.jiAnnotations annotations, URL aURL, String aHTTPMethod, jiDocument document, 
                                                   jiStatusListener listener, String aCharset, // use encoding
                                                   boolean includeEmpty, String aPostKey,
                                                   boolean[] pages, boolean[] cloneSettings, 
                                                   boolean lastDocumentToSave) {
        boolean sendOk = true;
        
        boolean useGET = true;
        jiServerConnection conn = null;
        byte[] anns = null;

        boolean inFileNET = false;
        String addDocId = "";

        jiStatusEvent sProg = null;

        boolean gzipData = false;
        
        boolean useCharsetWithPost = jiDocumentConfig.isSet(parentId,jiDocumentConfig.ANNOTATION_USE_ENCODING); 

        try {
            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "Sending annotations encoding : " + aCharset);
            }
            
            if (sendQueue != null) {
                // The method name is matched case-insensitively by prefix. A null value or
                // anything not starting with "post" uses the servlet stream.
                if (aHTTPMethod != null && jiUtil.toLowerCaseInCode(aHTTPMethod, 4, parentId).startsWith("post")) {
                    useGET = false;
                }
                
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (useGET) {
                        jiLogManager.logText(parentId, "Sending annotations to servlet " + aURL);
                    } else {
                        jiLogManager.logText(parentId, "Sending annotations using POST " + aURL);
                    }
                }
                setStatus(listener, strRes(487) + "...");

                // XML output is requested unless the annotation handler is "viewone".
                anns = getAnnotationsBytes(annotations, document, document, false,
                                           pages, aCharset, includeEmpty,
                                           !"viewone".equals(document.getStr(jiDocumentConfig.ANNOT_HANDLER)), 
                                           cloneSettings, lastDocumentToSave, null, false);

                //gzip the data being sent to the server if flag is set.
                if (!document.isSet(jiDocumentConfig.SEND_VIEWER_CONFIG)) {
                    if (document.isSet(jiDocumentConfig.ANNOTATION_GZIP)) {
                        anns = jiZip.gZip(anns);
                        if (jiLogManager.isTrace(TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, "Annotation Data is being sent with a GZIP content encoding.");
                            jiLogManager.logText(parentId, "GZipped Data: \n" + new String(anns));
                        }
                        gzipData = true;
                    }
                }

                String contentType;
                // if we are going to stream data in the send then an encoding must be provided.
                if (document.isSet(jiDocumentConfig.SEND_VIEWER_CONFIG)) {

                    String streamCharset = aCharset;
                    if (streamCharset == null) {
                        streamCharset = jiUtil.getDefaultEncoding(parentId);
                    }

                    String annMarkup = document.streamViewerConfig(streamCharset, 
                                                                   jiVersionUtils.getCodeVersionWithNull(parentId, CommonUtil.isServer()));

                    StringBuffer contentRaw = new StringBuffer();
                    // Builds a form body "viewerConfig=<encoded>&annotations=<encoded>". The final
                    // bytes replace anns, and their length is the one passed to the connection.
                    contentRaw.append("viewerConfig").append("=");
                    annMarkup = jiURLEncoder.getHtmlEncoded(new String(annMarkup.getBytes(), streamCharset), streamCharset);
                    contentRaw.append(annMarkup); //The viwer config data
                    contentRaw.append("&");
                    contentRaw.append("annotations").append("=");
                    String contentStr = new String(anns, streamCharset);
                    contentStr = jiURLEncoder.getHtmlEncoded(contentStr, streamCharset);
                    contentRaw.append(contentStr); //The ascii annotation string

                    //encode as a string to be able to get the bytes in the encoding format to be used
                    anns = contentRaw.toString().getBytes(streamCharset);
                    contentType = "application/x-www-form-urlencoded;charset=" + streamCharset;
                } else {
                    // A charset is always filled in so the content type names one. The same value
                    // is later passed to the POST send.
                    if (aCharset == null) {
                        aCharset = jiUtil.getDefaultEncoding(parentId);
                    }

                    contentType = "text/plain;charset=" + aCharset;
                }

                // anns.length must be taken after any gzip or form encoding, because it describes
                // the exact bytes written.
                conn = new jiServerConnection(aURL, parentId, useGET, contentType, anns.length, document, gzipData);

                String status = strRes(1100) + "...";
                sProg = new jiStatusEvent(document, 17, status);
                sProg.setAlwaysDisplay(true);
                sProg.setPercent(0);
                sProg.setText(status);
                setStatus(listener, sProg);

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Sending total of " + anns.length + " bytes...");
                }

                if (useGET) {
                    conn.sendToServlet(listener,anns);
                } else {
                    if ((document.isFileNET()) && (document.isAllowXML())) {
                        inFileNET = true;
                    } else {
                        inFileNET = false;
                    }

                    conn.annotationSendToPost(listener, anns, inFileNET, useCharsetWithPost, aCharset, aPostKey, gzipData);
                }

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (useGET) {
                        jiLogManager.logText(parentId, "Closing servlet stream...");
                    } else {
                        jiLogManager.logText(parentId, "Closing POST stream...");
                    }
                }
                // The output stream is closed before any response is read.
                conn.closeOutputStream();
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (useGET) {
                        jiLogManager.logText(parentId, "Closed servlet stream.");
                    } else {
                        jiLogManager.logText(parentId, "Closed POST stream.");
                    }
                }
                //Call the method to read the response
                 
                String response = "";

                //update the status
                status = strRes(1091) + "...";
                sProg = new jiStatusEvent(document, 17, status);
                sProg.setAlwaysDisplay(true);
                sProg.setPercent(0);
                sProg.setText(status);
                setStatus(listener, sProg);
                
                if(jiLogManager.isTrace(TRACE_ANNOT)){
                    jiLogManager.logText(parentId, "Waiting for reply...");
                }

                response = conn.getPostResponse();
                

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Header response: " + response);
                }

                String tidied = null;
                if (response != null) {
                    tidied = jiServerConnection.tidyResponse(response, parentId, false);
                }
                
                // The header response counts as failed only when it is present, not empty and not
                // an OK response. Only when it has not failed is the body read and checked below.
                boolean responseFailed = tidied != null;
                if (tidied != null) {
                    responseFailed &= !tidied.equals("") & !jiServerConnection.responseOK(tidied);
                }
                if (!responseFailed) { //try again
                    try {
                        response = conn.readInputStream(1024);
                    } catch(IOException ex){
                        // When the body cannot be read, the status line (header field 0), if any,
                        // is put into the thrown message.
                        String strHeader = conn.getConnection().getHeaderField(0);
                        if(strHeader!=null)
                            throw new IOException("Error saving annotations, server returned: " + strHeader);                    
                        else
                            throw new IOException("Error saving annotations");
                    }
                    
                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, "Response3: " + response);
                    }

                    //If the response is an HTML doctype, then fool the annotation processing to believe an <ok>
                    //was received (no error).
                    if (response != null) {
                        // An HTML page in the body is treated as success by replacing it with
                        // "<ok>". Otherwise any "docid" text, from that word to the end, is kept
                        // and appended to the "annotationsave: ok" event text.
                        if (jiUtil.toLowerCaseInCode(response, 4, parentId).indexOf("doctype html") >= 0) {
                            response = "<ok>";
                        } else if (response.indexOf("docid") != -1) {
                            addDocId = ", " + response.substring(response.indexOf("docid"));
                        }

                        if (jiLogManager.isTrace(TRACE_ANNOT)) {
                            jiLogManager.logText(parentId, "Response4: " + response);
                        }
                        
                        String strRespUC = response.toUpperCase();

                        if (strRespUC.startsWith("RESPONSE")){ // FileNET response
                            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                                jiLogManager.logText(parentId, "Replacing FileNET ID's");
                            }

                            // skip the separators that are followed by '#'
                            boolean firstAtt = false;
                            int ptr = 0;
                            while (!firstAtt) {
                                // Skips each "<N>" separator whose next character is '#' (35). ptr
                                // is set two past the match, so charAt(ptr + 1) is the first
                                // character after the three-character marker.
                                ptr = response.indexOf("<N>", ptr + 1);
                                ptr = ptr + 2;
                                if (ptr == -1 || response.charAt(ptr + 1) != 35) 
                                    firstAtt = true;                            
                            }

                            // The ID list starts right after the first "<N>" not followed by '#'.
                            // Pairs are read as "oldId=newId<N>" until a "status" key, a missing
                            // '=' or a missing "<N>". Example: "a1=123<N>a2=456<N>status=ok"
                            // replaces a1 with 123 and a2 with 456, then stops.
                            String subStr = response.substring(ptr + 1);
                            boolean finished = false;
                            String fnIDString;
                            String fnID;
                            int current = 0;

                            int indx;
                            int indx2;

                            do {
                                indx = subStr.indexOf('=', current);
                                indx2 = subStr.indexOf("<N>", current);

                                if (indx != -1) {
                                    fnIDString = subStr.substring(current, indx).trim();

                                    if (jiUtil.toLowerCaseInCode(fnIDString, 4, parentId).equals("status")) {
                                        finished = true;
                                    } else {
                                        if (indx2 != -1) {
                                            fnID = subStr.substring(indx + 1, indx2).trim();
                                        } else {
                                            fnID = subStr.substring(indx + 1).trim();
                                            finished = true;
                                        }
                                        // An empty new ID leaves the temporary ID on the
                                        // annotation unchanged.
                                        if (fnID.length() > 0) {
                                            replaceFNID(fnIDString, fnID, annotations);
                                        }
                                        // Adds 3 to step over the "<N>" marker, so the next key
                                        // search starts at the following pair.
                                        current = indx2 + 3;
                                    }
                                } else {
                                    finished = true;
                                }
                            } while (!finished);
                        } else {
                            tidied = jiServerConnection.tidyResponse(response, parentId, jiLogManager.isTrace(TRACE_ANNOT));
                            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                                jiLogManager.logText(parentId, "Response5: " + tidied);
                            }
                            // The result from the body replaces the one derived from the header. A
                            // FileNET "RESPONSE" body is never marked as failed here.
                            responseFailed = !tidied.equals("") && !jiServerConnection.responseOK(tidied);
                        }
                    }
                }

                if (responseFailed) {
                    // This method only ever sets sendWithErrors, never clears it. After one
                    // failure, later sends on this instance also report failure and skip the
                    // post-save clean-up below.
                    sendWithErrors = true;
                    sendOk = false;

                    String tmpStr = jiUtil.toLowerCaseInCode(tidied, 4, parentId);
                    String servMsg = null;

                    if (tidied != null && tmpStr.indexOf("<dialog>") > -1) {
                        // The index comes from the lowercased copy but is applied to tidied, so
                        // "<dialog>" matches in any case. The 8 skips the tag, and the server text
                        // after it becomes the error message.
                        servMsg = tidied.substring(tmpStr.indexOf("<dialog>") + 8);
                    }

                    if (servMsg != null) {
                        // Error text is appended, never replaced, so messages from several sends
                        // accumulate in strSendErrors.
                        strSendErrors += servMsg;
                    } else {
                        jiLogManager.logText(parentId, "Annotation Save: Server response: " + tidied);

                        strSendErrors += strRes(1197);
                    }

                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, strSendErrors);
                        if(jiUtil.isEmpty(response)){
                            jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                        }
                        else{
                            jiLogManager.logText(parentId, "Reply received (" + response.length() + " bytes): " + response);
                        }
                    }

                    if (document.getStr(jiDocumentConfig.SERVICE_ANNOTATION_ERROR) != null) {
                        if (tidied != null) {
                            if (tidied.equals("")) {
                                jiUtil2.logAnnotationError("<EMPTY>", document, parentId);
                            } else {
                                jiUtil2.logAnnotationError(tidied, document, parentId);
                            }
                        }
                    }
                } else {
                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        if (useGET) {
                            if(jiUtil.isEmpty(response)){
                                jiLogManager.logText(parentId, "Reply received: <EMPTY>");
                            }
                            else{
                                jiLogManager.logText(parentId, "Reply received (" + response.length() + " bytes): " + response);
                            }
                        }
                    }
                }

                conn.closeInputStream();

                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    if (sendWithErrors) {
                        jiLogManager.logText(parentId, "Send failed");
                    } else {
                        jiLogManager.logText(parentId, "Sent OK");
                    }
                }

                setPercent(listener, 0);
                if (sendWithErrors) {
                    setStatus(listener, strRes(486) + ".");
                    jiUtil2.setRetrievalText(strRes(486));
                    // Event 9 is sent in both cases. Event 27 is added only on failure.
                    listener.statusChanged(new jiStatusEvent(this, 9, ""));
                    listener.statusChanged(new jiStatusEvent(this, 27, ""));
                } else {
                    setStatus(listener, strRes(480) + ".");
                    jiUtil2.setRetrievalText(strRes(480));
                    listener.statusChanged(new jiStatusEvent(this, 9, ""));
                }

                // Post-processing and clearing happen only after a send without errors. A failed
                // save keeps the modified-page list, deleted annotations and displayed state for
                // the next attempt.
                if (!sendWithErrors) {
                    if (annTranslator != null) {
                        annTranslator.postProcess(annotations, fnSystem, lastDocumentToSave, parentId);
                    }
                    // This order matters. The updated-page list selects the diff pages in
                    // getAnnotationsBytes, so clearing it here makes the next save send only pages
                    // changed after this one.
                    document.clearUpdatedAnnotationPagesWithUpdate(); // remove the pages in the annotation modified list  after processing them all            
                    document.clearDeletedAnnotations(); //once the pages have been saved, clear the deleted annotations
                    document.syncAnnotationsDisplayed(); //now lets update the annotation state map with the saved annotations.
                }
            } else {
                // With no send queue, nothing is sent and the instance is marked as failed.
                sendWithErrors = true;
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Send aborted");
                }
            }
        } catch (Exception ex) {
            // Any exception ends this send as failed. It is not rethrown, so the JavaScript event
            // below is still fired.
            ex.printStackTrace();
            strSendErrors += ex.toString();
            sendWithErrors = true;
            sendOk = false;

            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                jiLogManager.logText(parentId, "Annotation send failed...");
            }
            
            if(listener!=null){
                listener.statusChanged(new jiStatusEvent(this, 1, jiMsg.strRes(486, parentId) + "."));
            }            
            
            try{
                jiLogManager.logText(parentId, aURL.toString());
            } catch(Exception e){
                jiLogManager.handleException(parentId, e);
            }

            try {
                if (conn != null) {
                    String strMsg = jiHttpResponse.getReponseCodeAndMessage(conn.getConnection(), parentId);
                    jiLogManager.logText(parentId,strMsg);
                    if (jiHttpResponse.isCode()) {
                        // Messages in this thread are suppressed only while a response code is
                        // present. The finally block always turns them back on.
                        jiUtil.setAllowMessageInThread(false);
                    }
                }
            } catch(Exception e){
                jiLogManager.handleException(parentId, e);
            } finally{
                jiUtil.setAllowMessageInThread(true);
            }
        }
        finally {
            setPercent(listener, 0);
            try {
                if (conn != null) {
                    // Connection resources are released on every path, including after an
                    // exception.
                    conn.releaseResources(); // release the connection resources
                }
            } catch(IOException e){
                e.printStackTrace();
            }
        }

        // The JavaScript event is fired after the connection has been released. The "ok" text
        // carries any docid suffix.
        if (sendOk) {
            document.fireJSEvent(this, 24, "annotationsave: ok" + addDocId, 1, 1, 0, 0);
        } else {
            document.fireJSEvent(this, 25, "annotationsave: failed", 1, 1, 0, 0);
        }
        return sendOk;
    }

    /**
     * Replace a temporary FNID identifier with a real one.
     *
     * @param inOld The old (temporary) identifier
     * @param inNew The new identifier
     * @return if it was replaced.
     */
    private final boolean replaceFNID(String inOld, String inNew, ji.annotate.api.jiAnnotations aAnns) {
        // Only the first annotation whose FNID equals inOld is changed; the loop stops there. The
        // method returns false when there are no annotations or no match.
        int count = aAnns.getCount();
        boolean replaced = false;

        if (jiLogManager.isTrace(TRACE_ANNOT)) {
            jiLogManager.logText(parentId, "Replacing ID:" + inOld + " with:" + inNew);
        }

        if (count > 0) {
            jiKeyEnumeration anns = aAnns.getKeys();
            Object elem = null;
            jiAnnotationItem ann;
            String fnID = null;

            while (anns.hasMoreElements() && !replaced) {
                elem = anns.nextElement();
                ann = (jiAnnotationItem) aAnns.getAnnotation(elem);
                if (ann != null) {
                    fnID = ann.getFnId();
                    if (fnID != null) {
                        if (fnID.equals(inOld)) {
                            ann.setFnId(inNew);
                            replaced = true;
                        }
                    }
                }
            }
        }
        return (replaced);
    }

    /**
     * Sends the annotations to the Server script given by the annotationSave
     * parameter. Annotations are sent in a disk file using GET.
     */
    private final boolean sendAnnotationsByGet(jiAnnotations inAnns, URL inURL, Component inCompLog, jiDocument inDocLog,
                                        jiStatusListener inListener, String inEncoding,
                                        boolean[] allowAnns, boolean[] cloneSettings) {
        String tmpFile = null;
        boolean sendOk = true;
        
        if (sendQueue!=null) {
            try {
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Sending annotations");
                }
                setStatus(inListener, strRes(487) + "...");

                // Only ANNOTATION_GZIP_GET compresses the file sent by GET. ANNOTATION_GZIP alone
                // has no effect here and is only logged.
                boolean gzipData = inDocLog.isSet(jiDocumentConfig.ANNOTATION_GZIP_GET);
                
                tmpFile = getTextFile(inAnns, inDocLog, true, null, allowAnns, inEncoding, inDocLog.isMultiPageSingleFile(),cloneSettings,gzipData,false);                

                if (inDocLog.isSet(jiDocumentConfig.ANNOTATION_GZIP) &&
                    !inDocLog.isSet(jiDocumentConfig.ANNOTATION_GZIP_GET)) {
                    if (jiLogManager.isTrace(TRACE_ANNOT)) {
                        jiLogManager.logText(parentId, "Annotation Data not gzipped by the annotationGZip parameter when using annotationSave parameter.");
                    }
                }
                
                sendOk = jiServerConnection.sendFileAsGet(inURL.toString(), tmpFile, parentId, inListener, this, inDocLog);

            } catch (Exception e) {
                e.printStackTrace();
                sendOk = false;
            }

            try {
                // The temporary file is deleted whether the send succeeded, failed or threw.
                if ((tmpFile != null) && jiFileUtils.exists(tmpFile)){
                    jiFileUtils.delete(tmpFile, parentId);
                }
            } catch(Exception ex){
                jiLogManager.handleException(parentId, ex);
            }
        } else {
            // Nothing is sent without a send queue. sendOk is left as initialised.
            sendWithErrors = true;
            strSendErrors += "Send aborted";
            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                jiLogManager.logText(parentId, strSendErrors);
            }
        }
        return (sendOk);
    }

      /*
    * Get the annotations which would be sent to the server
    * for the current page or for all pages.
    *
    * @param aAnn API to the annotations
    * @param aCharset The charset that was requested to be used,
    *                 This can be null if not set and the caller is trying to determine the userEncoding
    * @param inUseXML True to send XML, otherwise text
    * @return The encoded annotations.
    */
    public final byte[] getAnnotationsBytes(ji.annotate.api.jiAnnotations aAnn, Component inCompLog, jiDocument inDocLog, boolean inSingle,
                                         boolean[] inAllowAnnsTypes, String aCharset, boolean includeEmpty, boolean inUseXML, boolean[] cloneSettings,
                                         boolean retrieveDeletedAtnns, jiAnnotationFilter annotationFilter,
                                         boolean aAsText) throws Exception{

            if (aCharset == null) {
                aCharset = jiUtil.getDefaultEncoding(parentId);
            }
            // The charset is stored in a static field, so the last call from any instance sets it.
            // Trace output below decodes the bytes with it.
            jiAnnotate.annotationEncoding = aCharset; 			
            // The translator is rebuilt on every call. XML is used only when it is requested and
            // the document allows it.
            this.initTranslator(inDocLog, inUseXML && inDocLog.isAllowXML(), inDocLog.isFileNET(), fnSystem);
            byte[] annotationBinary = null;
            boolean useDiff = false;
            // Diff mode applies only when annotation streaming is enabled and some pages are
            // marked as updated. Only those pages are sent; aAnn is then ignored.
            if (jiUtil2.isAnnotationStreamEnabled(inDocLog.getParentId())) {
                List<Integer> modifiedPage = inDocLog.getUpdatedAnnotationPages();
                if (modifiedPage != null && !modifiedPage.isEmpty()) {
                    useDiff = true;
                    // Duplicate page numbers in the updated list are collapsed, so each page is
                    // loaded once.
                    Set<Integer> modifiedPages = new HashSet<>(modifiedPage);
                    jiAnnotations modifiedAnnotations = new jiAnnotations(parentId);
                    for (int page : modifiedPages) {
                        // Pages whose retrieval is not cached are left out of the update.
                        if (jiAnnotateUtils.isAnnotationRetrievalCached(page, parentId, inDocLog, false)) {
                            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                                jiLogManager.logText(parentId, "Sending update for annotations on page: " + page);
                            }
                            if (jiAnnotateUtils.loadAnnotationsFromCache(page, inDocLog.getCurrentDoc(), modifiedAnnotations, parentId, inDocLog, false)) {
                                // A page that was loaded but has no annotations left gets a remove
                                // marker. Without it the server would not learn that the page was
                                // emptied.
                                if (modifiedAnnotations.getCount(page) == 0) {
                                    // a page without annotations left gets a remove marker
                                    jiAnnotationItem annotation;
                                    annotation = (jiAnnotationItem) jiAnnotationFactoryJava.getInstance().createRemove(inDocLog);
                                    annotation.setCustomDrawType(18, null);
                                    annotation.setPageNumber(page);
                                    annotation.setStatus(1);
                                    modifiedAnnotations.addAnnotation(annotation, inDocLog);
                                }
                            }
                        }
                    }
                    // The diff collection is marked as saving before translation.
                    modifiedAnnotations.setSaving(true);
                    annotationBinary = annTranslator.getTranslation(modifiedAnnotations, inDocLog, inSingle, inAllowAnnsTypes, aCharset, includeEmpty, userAdmin, cloneSettings, retrieveDeletedAtnns, annotationFilter, aAsText);
                }
            }
            
            // Without diff mode, or with no updated pages, the full annotation set is translated.
            if(!useDiff){
                annotationBinary = annTranslator.getTranslation(aAnn, inDocLog, inSingle, inAllowAnnsTypes, aCharset, includeEmpty, userAdmin, cloneSettings, retrieveDeletedAtnns, annotationFilter, aAsText);
            }

            if (jiLogManager.isTrace(TRACE_ANNOT)) {
                String logString;
                if ((inDocLog.isFileNET()) && (inDocLog.isAllowXML())) {
                    logString = new String(annotationBinary, annotationEncoding);
                    logString = jiUtil.unescape(logString);
                    jiLogManager.logText(parentId, "Sending Unescape for Reference:\n" + logString);
                } else {
                    logString = new String(annotationBinary, annotationEncoding);
                    jiLogManager.logText(parentId, "Sending:\n" + logString);
                }
            }
            
            return annotationBinary;
    }
    
    /**
     * Maps the translator output format to a name: 0 gives "ini" and 1 gives "fnxml". Any other
     * format, or no translator, gives null.
     */
    public String getAnnotationFormat(){
        if(annTranslator!=null){
            switch(annTranslator.getOutputFormat()){
                case 0:
                    return "ini";
                case 1:
                    return "fnxml";
            }
        }
        return null;
    }
            
    /**
     * Get the string of annotations which would be sent to the server for the
     * current page.
     *
     * @param aAnn - API to the annotations
     * @param path - If not null, then this is where the file string should be
     * saved to (hence path to file), otherwise it will be saved in a temp file.
     * @return the path of the written file, or null if there were no annotation bytes
     * @throws Exception
     */
    public final String getTextFile(jiAnnotations aAnn, jiDocument inDocLog, boolean inSingle,
                                    String path,
                                    boolean[] inAllowAnnTypes, String inCharset,
                                    boolean isMultiPage,
                                    boolean[] cloneSettings, boolean gzipData,
                                    boolean restoreDeletedAnns) throws Exception                                                                                                         
    {
        // Text output is always requested here, never XML.
        byte[] annotationsBytes = getAnnotationsBytes(aAnn, inDocLog, inDocLog, inSingle,
                                                      inAllowAnnTypes, inCharset, isMultiPage,
                                                      false, cloneSettings, false,
                                                      null,
                                                      restoreDeletedAnns);

        if (annotationsBytes != null) {

            // Compression is applied after translation and before writing, so the file holds the
            // gzipped bytes.
            if (gzipData) {
                annotationsBytes = jiZip.gZip(annotationsBytes);
                if (jiLogManager.isTrace(TRACE_ANNOT)) {
                    jiLogManager.logText(parentId, "Annotation Data saved to file is being gzipped.");
                    jiLogManager.logText(parentId, "GZipped Data: \n" + new String(annotationsBytes));
                }
            }
            
            // Save to file
            if (path == null) {
                // The cache file is obtained once and reused for later temporary names on this
                // instance.
                if (fileCache == null) {
                    fileCache = jiCacheFile.getCacheFile(parentId);
                }
                path = fileCache.getTempFilename();
            }
            
            // Any existing file at the path is removed before it is created again and written.
            if(jiFileUtils.exists(path))
                jiFileUtils.delete(path, parentId);
                
            jiFile f = jiFileFactory.get().createInstance(path, true, false, 0, false, parentId);
            f.write(annotationsBytes);
            f.close();

            return path;
            
        } else {
            // Null means no annotation bytes were produced and no file was written.
            return null;
        }
    }  
}
