/*
 * Turns the XFA packets of an AcroForm dictionary into per-page form widgets. The constructor
 * splits the XFA entry into config, template, datasets and localeSet bytes, and drops them unless
 * dynamic rendering applies. It then parses the template, expands prototypes, merges data, grows
 * heights for wrapped text, computes container heights and global positions, cuts the flow into
 * pages with a break map, and builds XFAField objects per page. Most steps store values through
 * XBox custom setters that later steps read back, so the step order is fixed. Static helpers
 * measure text and paint check and radio appearances.
 */
package com.fenrevia.pdf.acroforms.xfa;

import com.fenrevia.pdf.acroforms.xfa.objects.XFADraw;
import com.fenrevia.pdf.acroforms.xfa.objects.XFAField;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jpedal.examples.handlers.DefaultImageHelper;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.io.NameLookup;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.AcroRendererXFA;
import org.jpedal.objects.acroforms.FormTypes;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.raw.FontObject;
import org.jpedal.objects.raw.FormAppearanceObject;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.objects.raw.StreamObject;
import org.jpedal.parser.FontResolver;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.parser.XFAStreamDecoder;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.SecureDocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XFAFormStream decode XFA form from AcroForm dictionary to a byte arrays.
 */
public final class XFAFormStream extends FormStream {

    /**
     * Parse, script and image errors are caught and dropped silently unless this flag, copied once
     * from LogWriter.isRunningFromIDE when the class loads, is true.
     */
    private static final boolean showScriptErrors = LogWriter.isRunningFromIDE;
    private static final boolean showXFAdata = false;
    /**
     * Deep copy of the template taken after prototype expansion but before data merge and layout,
     * so no layout attributes added later reach it. Only handleImages edits it, and
     * getAlteredTemplateBytes serializes it. It stays null when there is no template or parsing
     * fails before the copy is made.
     */
    private Document copiedDocument;
    /**
     * Keyed by 1-based page number. generateCarpet fills it, and each value holds the pageArea
     * node for that page plus the widget and exclGroup nodes placed on it.
     */
    private final HashMap<Integer, XFAPageContent> pageMapXFA = new HashMap<>();

    /** holds list of all widgets for each page */
    private final HashMap<Integer, FormObject[]> pageFormMap = new HashMap<>();

    /**
     * When true, readXFA keeps the XFA packets even when the config's dynamicRender value is empty
     * or "forbidden".
     */
    private final boolean alwaysUseXFA;

    public XFAFormStream(final PdfObject acroFormObj, final PdfObjectReader inCurrentPdfFile, AcroRendererXFA formRenderer) {
        // Must be set before readXFA runs, because readXFA reads it to decide between dynamic and
        // legacy handling.
        alwaysUseXFA = formRenderer.alwaysuseXFA();
        // readXFA resolves array-form XFA references through currentPdfFile, so the reader has to
        // be stored first.
        currentPdfFile = inCurrentPdfFile;
        readXFA(acroFormObj);
        PdfFontFactory fontFactory = new PdfFontFactory(currentPdfFile);
        // One decoder and one font factory are shared by the text-measuring steps, so fonts
        // embedded in the PDF are found through the decoder's object cache.
        XFAStreamDecoder decoder = new XFAStreamDecoder(inCurrentPdfFile, null, formRenderer);
        
        // getXFA returns null for every packet once readXFA has fallen back to legacy mode. In
        // that case the whole layout pipeline below is skipped and both page maps stay empty.
        byte[] template = getXFA(PdfDictionary.XFA_TEMPLATE); // template
        byte[] dataRoot = getXFA(PdfDictionary.XFA_DATASET); // datasets
        if (template != null) {
            try {
                SecureDocumentBuilderFactory factory = new SecureDocumentBuilderFactory();
                factory.setIgnoringElementContentWhitespace(true);
                // Namespace awareness is off, so prefixed names such as "dd:dataDescription" and
                // "xfa:datasets" stay literal tag names. getElementsByTagName matches them as
                // plain strings, and renamePrefixRecursive strips prefixes by string handling.
                factory.setNamespaceAware(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document templateDoc = builder.parse(new ByteArrayInputStream(template));
                
                Document dataDoc = null;
                if (dataRoot != null) {
                    try{
                        // If the datasets fail to parse, dataDoc stays null and the template is
                        // laid out without data. An exception after a successful parse keeps the
                        // parsed document as it stands.
                        dataDoc = builder.parse(new ByteArrayInputStream(dataRoot));
                        // Only the first data description element is removed, so data matching
                        // works on the data content alone.
                        NodeList list = dataDoc.getElementsByTagName("dd:dataDescription");
                        if (list.getLength() > 0) {
                            Node parent = list.item(0).getParentNode();
                            parent.removeChild(list.item(0));
                        }
                        // Local names without prefixes let the data nodes match template field
                        // names during the merge.
                        renamePrefixRecursive(dataDoc.getDocumentElement());
                    } catch (Exception e){
                        if(showScriptErrors)
                        LogWriter.writeLog("XFAFormStream : this XFA file contains bad dataset "+e);
                    }
                }
                // Prototypes are expanded before the copy is taken, so the copied template already
                // holds every merged attribute and child, and the proto element is gone from it.
                handleProtoTypes(templateDoc);
                copiedDocument = builder.newDocument();
                // importNode with deep=true copies the whole tree into the new document. Later
                // changes to templateDoc (data values, heights, positions) therefore never reach
                // copiedDocument.
                Node copiedRoot = copiedDocument.importNode(templateDoc.getDocumentElement(), true);
                copiedDocument.appendChild(copiedRoot);
                // Images are inlined on the copy only, because the layout steps below never read
                // image content.
                handleImages(copiedDocument, currentPdfFile);
                // Data is merged before any measuring, because the text heights below depend on
                // the filled-in values.
                XQuery.combineDataWithTemp(templateDoc, dataDoc);
                // Height growth from rich and plain text runs before fillWidgetHeight, which
                // records each widget's final height from these h and minH values.
                adjustTextDrawings(templateDoc, decoder, fontFactory);
                adjustCaptionFields(templateDoc, decoder, fontFactory);
                // Every field and draw gets a recorded height here. fillDynamicFormHeight then
                // sums those heights into container heights, so the two calls must keep this
                // order.
                fillWidgetHeight(templateDoc);
                fillDynamicFormHeight(templateDoc);
                // Position layouts such as top-to-bottom read the container heights recorded just
                // above. Pre-order traversal gives parents a position before their children ask
                // for it.
                fillGlobalPosition(templateDoc);
                // Page breaks are computed from global positions, so this call needs
                // fillGlobalPosition to have run first.
                generateCarpet(templateDoc, pageMapXFA);
                // Widgets are created last, from the page contents that generateCarpet assigned.
                fillPageFormMap(pageMapXFA, currentPdfFile, pageFormMap);
            } catch (Exception e) {
                // Any failure aborts the remaining steps. The page maps keep whatever was filled
                // before the exception.
                if(showScriptErrors)
                LogWriter.writeLog("XFAFormStream : this XFA file contains unrecognized tags " + e);
            }
        }
    }

    /**
     * Depth-first, strips a "prefix:" from each element and attribute name unless the name starts
     * with "xfa:", giving it a null namespace. For example, "ns:field" becomes "field", while
     * "xfa:data" is left alone.
     */
    private static void renamePrefixRecursive(Node node) {
        Document document = node.getOwnerDocument();
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String ss = node.getNodeName();
            int nsIndex = ss.indexOf(':');
            // Everything up to and including the first colon is dropped. For example, "a:b:c"
            // becomes "b:c".
            if (nsIndex != -1 && !ss.startsWith("xfa:")) {
                ss = ss.substring(nsIndex + 1);
                document.renameNode(node, null, ss);
            }

            NamedNodeMap nnm = node.getAttributes();
            int len = nnm.getLength();
            for (int i = 0; i < len; i++) {
                Node temp = nnm.item(i);
                ss = temp.getNodeName();
                nsIndex = ss.indexOf(':');
                if (nsIndex != -1 && !ss.startsWith("xfa:")) {
                    ss = ss.substring(nsIndex + 1);
                    document.renameNode(temp, null, ss);
                }
            }
        }
        // Text and other non-element children are visited too. They fail the element test and have
        // no children, so the recursion stops there.
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            renamePrefixRecursive(list.item(i));
        }
    }

    /**
     * Serializes copiedDocument with a default identity Transformer. If the transform fails, the
     * stack trace is printed and whatever bytes were written so far are returned, possibly none.
     */
    public byte[] getAlteredTemplateBytes() {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(copiedDocument);
            StreamResult result = new StreamResult(bos);
            transformer.transform(source, result);
            bos.close();
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * For each draw, only the first image element below it is converted. The image is rewritten as
     * base64 PNG text with contentType image/png, so the serialized copy carries self-contained
     * image data.
     */
    private static void handleImages(Document dom, PdfObjectReader currentPdfFile) {
        NodeList draws = dom.getElementsByTagName("draw");
        for (int i = 0; i < draws.getLength(); i++) {
            NodeList images = ((Element) draws.item(i)).getElementsByTagName("image");
            // Draws without an image element are left untouched.
            if (images.getLength() > 0) {
                Element image = (Element) images.item(0);
                String cType = image.getAttribute("contentType");
                String href = image.getAttribute("href");
                // getAttribute returns an empty string for a missing attribute, so this one test
                // covers both an absent and an empty href.
                if (!href.isEmpty()) {
                    NameLookup nameLookup = currentPdfFile.getNamesLookup();
                    // The href is looked up in the PDF's name lookup. An href with no entry there
                    // leaves the image element unchanged.
                    if (nameLookup.containsKey(href)) {
                        byte[] dataBytes = (byte[]) nameLookup.get(href);
                        try {
                            // ImageIO.read returns null for formats it cannot read. The write that
                            // follows then throws, and the catch leaves the element as it was.
                            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(dataBytes));
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            ImageIO.write(bi, "png", bos);
                            bos.close();
                            bos.flush();
                            image.setTextContent(Base64.getEncoder().encodeToString(bos.toByteArray()));
                            image.setAttribute("contentType", "image/png");
                            // href is removed because the image data is now inline. A reader of
                            // the copy would otherwise still resolve the external reference.
                            image.removeAttribute("href");
                        } catch (Exception e) {
                            if (showScriptErrors) {
                                System.err.println("XFA embedded image not recognized in XFAFormStream " + e);
                            }
                        }
                    }
                } else if (cType != null && cType.equals("image/tif")) {
                    // decode64 first drops line breaks and other characters outside the base64
                    // alphabet that the text content may hold.
                    byte[] dataBytes = decode64(image.getTextContent());
                    try {
                        BufferedImage bi = DefaultImageHelper.read(dataBytes);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ImageIO.write(bi, "png", bos);
                        bos.close();
                        bos.flush();
                        image.setTextContent(Base64.getEncoder().encodeToString(bos.toByteArray()));
                        image.setAttribute("contentType", "image/png");
                    } catch (Exception e) {
                        if (showScriptErrors) {
                            System.err.println("XFA embedded image not recognized in XFAFormStream " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only base64 alphabet characters ('+', '/', '=', letters and digits) and decodes the
     * rest with the basic decoder. For example, "QUJD\nRA==" is filtered to "QUJDRA==" and decodes
     * to the bytes of "ABCD". After filtering, the decoder throws IllegalArgumentException if the
     * length or padding is invalid.
     */
    public static byte[] decode64(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // The test uses the code point at each index. A surrogate pair therefore yields a code
            // point outside the alphabet and is dropped, along with its second half.
            int cp = str.codePointAt(i);
            char cc = str.charAt(i);
            if (cp == '+' || cp == '=' || cp == '/' || (cp >= 'A' && cp <= 'Z') || (cp >= 'a' && cp <= 'z') || (cp >= '0' && cp <= '9')) {
                sb.append(cc);
            }
        }
        return Base64.getDecoder().decode(sb.toString());
    }

    /**
     * Loads every script child of every variables element into the shared engine. Named scripts
     * are wrapped so that their top-level names become properties of one global object carrying
     * the script's name attribute. Scripts with attributes but no name attribute are skipped.
     */
    private static void initializeScriptVariables(Document templateDoc, ScriptEngine engine) {
        NodeList list = templateDoc.getElementsByTagName("variables");
        for (int i = 0; i < list.getLength(); i++) {
            Node variableNode = list.item(i);
            for (int j = 0; j < variableNode.getChildNodes().getLength(); j++) {
                Node varChild = variableNode.getChildNodes().item(j);
                switch (varChild.getNodeName()) {
                    case "script":
                        if (varChild.hasAttributes()) {
                            Node scriptNameNode = varChild.getAttributes().getNamedItem("name");
                            if (scriptNameNode != null) {
                                String name = scriptNameNode.getNodeValue();
                                String script = varChild.getTextContent();
                                // A throwaway engine runs the script once so that its bindings
                                // list the top-level names the script defines. That list drives
                                // the wrapper built next.
                                ScriptEngine temp = XFAScript.getJavaScriptEngine();
                                try {
                                    temp.eval(script);
                                    Bindings binds = temp.getBindings(ScriptContext.ENGINE_SCOPE);
                                    StringBuilder inputScript = new StringBuilder(script);
                                    // Worked example: name "util" with a script defining function
                                    // f gives the script, then "function UTIL(){ this.f = f; };",
                                    // then "var util = new UTIL();". Template scripts can then
                                    // call util.f().
                                    inputScript.append("\nfunction ").append(name.toUpperCase()).append("(){\n");
                                    for (String s : binds.keySet()) {
                                        // Bindings whose names contain "context" are left out of
                                        // the wrapper.
                                        if (!s.contains("context")) {
                                            inputScript.append("this.").append(s).append(" = ").append(s).append(";\n");
                                        }
                                    }
                                    inputScript.append("};\nvar ").append(name).append(" = new ").append(name.toUpperCase()).append("();\n");
                                    // The combined text passes through
                                    // XFAScript.replacePropertyEvents with true before the shared
                                    // engine evaluates it.
                                    engine.eval(XFAScript.replacePropertyEvents(inputScript.toString(), true));
                                } catch (Exception e) {
                                    if(showScriptErrors)
                                    LogWriter.writeLog("XFAFormStream : script parsing error " + e);
                                } catch (StackOverflowError e) {
                                    if(showScriptErrors)
                                    LogWriter.writeLog("XFAFormStream : script parsing error " + e);
                                }
                            }
                        } else {
                            try {
                                // Script children without attributes are evaluated directly in the
                                // shared engine, with no wrapper object.
                                engine.eval(varChild.getTextContent());
                            } catch (Exception e) {
                                if(showScriptErrors)
                                LogWriter.writeLog("XFAFormStream : script parsing error " + e);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs the scripts of change events in an ECMAScript engine over a SOM-renamed view of the
     * template, then restores the original tag names. A template without event elements is
     * returned at once, unchanged.
     */
    private Document executeEventsJXML(Document templateDoc) {
        NodeList eventList = templateDoc.getElementsByTagName("event");
        if (eventList.getLength() == 0) {
            return templateDoc;
        }
        ArrayList<Element> changeEvents = new ArrayList<>();
        // Only change events are collected. An initialize event matches a case that does nothing,
        // and other activities are ignored.
        for (int i = 0; i < eventList.getLength(); i++) {
            Element eventEle = (Element) eventList.item(i);
            String activity = eventEle.getAttribute("activity");
            switch (activity) {
                case "initialize":
                    break;
                case "change":
                    changeEvents.add(eventEle);
                    break;
            }
        }

        ScriptEngine engine = XFAScript.getEcmaScriptEngine();
        // Variable scripts must be loaded before the events run, since event scripts may call the
        // objects they define.
        initializeScriptVariables(templateDoc, engine);
        // Renaming elements to their SOM names lets the JXML wrapper reach nodes as properties, as
        // in xfa.layout.form1.field1. decodeToSom at the end undoes the renaming.
        encodeToSom(templateDoc, templateDoc.getDocumentElement(), new ArrayList<>());
        try {
            // The resource script defines the model used on the next lines (XFAModel and JXML) and
            // must be evaluated before them.
            engine.eval(getEcmaScriptDOM());
            engine.eval("var xfa = new XFAModel();");
            // engine.put exposes the DOM root to scripts as jxmlTemp, which the JXML constructor
            // then wraps.
            engine.put("jxmlTemp", templateDoc.getDocumentElement());
            String jxmlScript = "xfa.layout = new JXML(jxmlTemp);";
            engine.eval("xfa.layout = new JXML(jxmlTemp);");

           engine.eval("xfa.layout.generateECMA()");
            for (Element eventEle : changeEvents) {
                Element eventSrc = (Element) eventEle.getParentNode();
                Element srcParent = (Element) eventSrc.getParentNode();
                // className exists only on elements that encodeToSom renamed, and it holds their
                // original tag. Only events whose source sits directly in such a renamed exclGroup
                // are run.
                if (!srcParent.getAttribute("className").equals("exclGroup")) {
                    continue;
                }
                // The event's source element is wrapped as jpedalThisData, which stands in for
                // "this" in the rewritten script.
                engine.put("src", eventSrc);
                String srcScript = "var jpedalThisData = new JXML(src);";
                engine.eval(srcScript);

                Element somParent = (Element) XBox.getVisibleSomParent(eventSrc);

                if (somParent != null) {
                    String somName = XQuery.getSomBindName(somParent);
                    for (int z = 0; z < somParent.getChildNodes().getLength(); z++) {
                        Node child = somParent.getChildNodes().item(z);
                        // For each child of the visible SOM parent, a global variable of the same
                        // name is declared. For example, somName "form1.sub" and child
                        // "TextField1" give "var TextField1 = xfa.layout.form1.sub.TextField1;".
                        String exec = "var " + child.getNodeName() + " = " + "xfa.layout." + somName + '.' + child.getNodeName() + ';';
                        engine.eval(exec);
                    }
                }

                XFAEvent event = new XFAEvent(eventEle);
                String script = event.getScriptData();
                script = XFAScript.replacePropertyEvents(script, false);
                try {
                    // Rewrites each "this." that follows a line break. For example,
                    // "x=1\nthis.rawValue=2" becomes "x=1; jpedalThisData.rawValue=2".
                    script = script.replaceAll("\\nthis\\.", "; jpedalThisData.");
                    engine.eval(script + ';');
                } catch (Exception e) {
                    // A failing event script is logged and skipped, so the remaining change events
                    // still run.
                    LogWriter.writeLog("XFAFormStream : script parsing error " + e);
                }
            }
        } catch (ScriptException e) {
            LogWriter.writeLog("XFAFormStream : script parsing error " + e);
        }

        // Runs even after a ScriptException, so the template always gets its original tag names
        // back before it is returned.
        decodeToSom(templateDoc, templateDoc.getDocumentElement(), new ArrayList<>());
        return templateDoc;
    }

    /**
     * Pre-order walk that renames each element with a non-empty, space-free jSomSingle attribute
     * to that value. The original tag is stored in className so decodeToSom can restore it. Every
     * visited element is appended to list.
     */
    private static void encodeToSom(Document template, Node nodeToParse, List<Node> list) {
        if (nodeToParse.getNodeType() == Node.ELEMENT_NODE) {
            Element nodeEle = (Element) nodeToParse;
            String somValue = nodeEle.getAttribute("jSomSingle");
            // A value containing a space is not a valid single tag name, so such elements keep
            // their tag.
            if (!somValue.isEmpty() && !somValue.contains(" ")) {
                nodeEle.setAttribute("className", nodeToParse.getNodeName());
                template.renameNode(nodeToParse, null, somValue);
            }
            list.add(nodeToParse);
            NodeList setOfNodes = nodeToParse.getChildNodes();
            for (int i = 0; i < setOfNodes.getLength(); i++) {
                encodeToSom(template, setOfNodes.item(i), list);
            }
        }
    }

    /**
     * Inverse of encodeToSom: any element carrying className is renamed back to that value and the
     * attribute is removed. Traversal is pre-order over elements only.
     */
    private static void decodeToSom(Document template, Node nodeToParse, List<Node> list) {
        if (nodeToParse.getNodeType() == Node.ELEMENT_NODE) {
            Element nodeEle = (Element) nodeToParse;
            String renameValue = nodeEle.getAttribute("className");
            if (!renameValue.isEmpty()) {
                template.renameNode(nodeToParse, null, renameValue);
                nodeEle.removeAttribute("className");
            }
            list.add(nodeToParse);
            NodeList setOfNodes = nodeToParse.getChildNodes();
            for (int i = 0; i < setOfNodes.getLength(); i++) {
                decodeToSom(template, setOfNodes.item(i), list);
            }
        }
    }

    /**
     * Expands use and useHref references on subform, field and draw elements into copies of their
     * prototypes, then deletes the first proto element. Only that first proto element is checked
     * for content; if it has no children, nothing is expanded.
     */
    private static void handleProtoTypes(Document template) {
        NodeList protoList = template.getElementsByTagName("proto");
        if (protoList.getLength() > 0) {
            Node protoNode = protoList.item(0);
            if (!protoNode.hasChildNodes()) {
                return;
            }
            String[] names = {"subform", "field", "draw"};
            for (String query : names) {
                NodeList list = template.getElementsByTagName(query);
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    if (node.hasAttributes()) {
                        Node useAtr = node.getAttributes().getNamedItem("use");
                        // use takes precedence. useHref is consulted only when use is absent.
                        useAtr = (useAtr != null) ? useAtr : node.getAttributes().getNamedItem("useHref");
                        if (useAtr != null) {
                            String value = useAtr.getNodeValue();
                            String lookupAtr = "name";
                            // Only the part after the last dot is kept, and a leading '#' then
                            // switches the lookup from name to id. For example,
                            // "$template.proto.textField" looks up name "textField", "#tf1" looks
                            // up id "tf1", and "#p.tf" becomes "tf" looked up by name.
                            if (value.contains(".")) {
                                value = value.substring(value.lastIndexOf('.') + 1);
                            }
                            if (value.startsWith("#")) {
                                value = value.substring(1);
                                lookupAtr = "id";
                            }
                            // The match is searched in the whole template, not only inside proto.
                            Node found = XQuery.findNodeWithAttrAndValue(template, lookupAtr, value);
                            if (found != null) {
                                Element nodeEle = (Element) node;
                                // A deep clone is merged, so the prototype node itself stays
                                // unchanged for other users.
                                Element protoEle = (Element) found.cloneNode(true);
                                mergeTwoNodes(nodeEle, protoEle);
                            }
                        }
                    }
                }
            }
            // The proto element is removed after all references are resolved, so its contents are
            // never laid out as real content.
            protoNode.getParentNode().removeChild(protoNode);
        }
    }

    /**
     * Copies missing attributes from the prototype clone, then appends clones of its direct
     * children whose tag names main lacks. A child main already has wins whole; the two are not
     * merged level by level.
     */
    private static void mergeTwoNodes(Node main, Node protoClone) {
        mergeAttributes(main, protoClone);
        ArrayList<Node> listToAdd = new ArrayList<>();
        for (int i = 0; i < protoClone.getChildNodes().getLength(); i++) {
            Node child = protoClone.getChildNodes().item(i);
            // Names are compared by String.hashCode, and only against main's direct children.
            final Node mainChild = lookForChild(main, child.getNodeName().hashCode());
            if (mainChild == null) {
                // Candidates are collected first and appended afterwards, so matching always runs
                // against main's original children. Two prototype children with the same name are
                // therefore both added when main has none.
                listToAdd.add(child.cloneNode(true));
            }
        }
        for (Node item : listToAdd) {
            main.appendChild(item);
        }
    }

    /**
     * Copies each prototype attribute that the fixed element lacks, except id, use, name and
     * usehref. getAttribute returns an empty string both when an attribute is missing and when it
     * is set to an empty value, so both cases take the prototype value.
     */
    private static void mergeAttributes(Node fixed, Node merge) {
        if (fixed.getNodeType() == Node.ELEMENT_NODE) {
            Element fixedEle = (Element) fixed;
            Element mergeEle = (Element) merge;
            for (int i = 0; i < mergeEle.getAttributes().getLength(); i++) {
                Node atr = mergeEle.getAttributes().item(i);
                switch (atr.getNodeName()) {
                    case "id":
                        break;
                    case "use":
                        break;
                    case "name":
                        break;
                    case "usehref":
                        break;
                    default:
                        if (fixedEle.getAttribute(atr.getNodeName()).isEmpty()) {
                            fixedEle.setAttribute(atr.getNodeName(), atr.getNodeValue());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Grows draw heights to fit their text. Draws with rich-text exData are measured by
     * XFADraw.getHtmlDataHeight; plain value draws use font size times the wrapped line count. One
     * font cache is shared by both passes and cleared at the end.
     */
    private static void adjustTextDrawings(Document template, PdfStreamDecoder decoder, PdfFontFactory fontFactory) {
        HashMap<String, PdfFont> fontCacheMap = new HashMap<>();
        List<Node> htmlDrawlist = XQuery.findDrawsContainsHTML(template);
        for (Node current : htmlDrawlist) {
            // singleNodePicker searches the whole subtree and returns the first match in document
            // order, so a nested exData or font is found too.
            Node exNode = singleNodePicker(current, -1290477827); // exData
            Node fontNode = singleNodePicker(current, 3148879); // font
            XFontInfo fontInfo;
            if (fontNode == null) {
                // A draw without a font element is measured with a 10-point default face.
                fontInfo = new XFontInfo("Arial", 10, 0);
            } else {
                fontInfo = XFontInfo.getFontInfoFromNode(fontNode);
            }
            if (exNode != null) {
                String exData = "";
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    StringWriter buffer = new StringWriter();
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    // Only the first child of exData is serialized, without an XML declaration,
                    // and that string is what gets measured.
                    transformer.transform(new DOMSource(exNode.getFirstChild()),
                            new StreamResult(buffer));
                    exData = buffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final XBox drawBox = new XBox(current);
                // The coordinate array is ordered x, y, w, h, taken from the draw's XBox.
                final double[] coords = {drawBox.getX(), drawBox.getY(), drawBox.getW(), drawBox.getH()};
                // 3317767 is the hash of "left"
                double estimH = XFADraw.getHtmlDataHeight(coords, drawBox, fontInfo, exData, 3317767, decoder, fontCacheMap, fontFactory);
                // Height is only ever increased. When it grows, top and bottom margins are added
                // on top of the text height; for example, text 40 with margins 2 and 3 gives h
                // "45.0pt".
                if (estimH > drawBox.getH()) {
                    estimH += (drawBox.getMarginBottom() + drawBox.getMarginTop());
                    Element currentEle = (Element) current;
                    currentEle.setAttribute("h", estimH + "pt");
                }
            }
        }
        List<Node> normalDrawlist = XQuery.findDrawsContainsNormal(template);
        for (Node current : normalDrawlist) {
            XFontInfo fontInfo = new XFontInfo("Arial", 10, 0);
            Node fontNode = singleNodePicker(current, 3148879); // font
            if (fontNode != null) {
                fontInfo = XFontInfo.getFontInfoFromNode(fontNode);
            }

            // Plain draws take their text from a direct value child only. Draws without one are
            // skipped.
            Node valueNode = lookForChild(current, 111972721); // value
            if (valueNode != null) {
                XBox drawBox = new XBox(current);
                // A draw with an explicit h keeps it, and its text is not measured.
                if (drawBox.hasH) {
                    continue;
                }
                String data = valueNode.getTextContent();
                int lines = 1;
                // With a minimum width present, the text is treated as one line; otherwise
                // getTotalLines wraps it at the box width.
                if (!drawBox.hasMinW) {
                    lines = getTotalLines(drawBox.getW(), data, fontInfo, decoder, fontCacheMap, fontFactory).size();
                }
                // Height is font size times line count, with no extra leading. For example, size
                // 10 with 3 lines gives 30; against a box height of 20 with margins 2 and 2, it
                // writes "34.0pt".
                double size = fontInfo.getSize() * lines;
                if (size > drawBox.getH()) {
                    size += drawBox.getMarginBottom() + drawBox.getMarginTop();
                    Element currentEle = (Element) current;
                    String atrName = "h";
                    if (currentEle.hasAttributes()) {
                        Node hNode = currentEle.getAttributes().getNamedItem("h");
                        // The h attribute is updated when present; otherwise minH is set.
                        atrName = (hNode != null) ? "h" : "minH";
                    }
                    currentEle.setAttribute(atrName, size + "pt");
                }
            }
        }
        fontCacheMap.clear();
    }

    /**
     * Grows a field's height when its caption text, wrapped inside the caption's reserve width, is
     * taller than the field. Only captions with a non-zero reserve are considered, and only left
     * or right placements with plain value text are measured.
     */
    private static void adjustCaptionFields(Document template, PdfStreamDecoder decoder, PdfFontFactory fontFactory) {
        NodeList captionlist = template.getElementsByTagName("caption");
        for (int i = 0; i < captionlist.getLength(); i++) {
            Node caption = captionlist.item(i);
            String captionData = null;
            // Rich-text exData is preferred; the value child is used only when there is no exData.
            Node exNode = lookForChild(caption, -1290477827); // exData
            if (exNode != null) {
                try {
                    TransformerFactory transFactory = TransformerFactory.newInstance();
                    Transformer transformer = transFactory.newTransformer();
                    StringWriter buffer = new StringWriter();
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    transformer.transform(new DOMSource(exNode.getFirstChild()),
                            new StreamResult(buffer));
                    captionData = buffer.toString();
                } catch (Exception e) {
                    LogWriter.writeLog("XFAFormStream : exdata reading exception "+e);
                }
            } else {
                Node valueNode = lookForChild(caption, 111972721); // value
                if (valueNode != null) {
                    captionData = valueNode.getTextContent();
                }
            }
            if (captionData != null) {
                Node field = caption.getParentNode();
                int capPlace = 3317767; // left
                double reserveValue = 0.0;
                // The font comes from the caption first, then from the field's direct font child,
                // and otherwise the XFontInfo defaults.
                Node fontNode = lookForChild(caption, 3148879); // font
                XFontInfo fontInfo = new XFontInfo();
                if (fontNode == null) {
                    fontNode = lookForChild(field, 3148879);
                }
                if (fontNode != null) {
                    fontInfo = XFontInfo.getFontInfoFromNode(fontNode);
                }
                if (caption.hasAttributes()) {
                    Node reserveAtr = caption.getAttributes().getNamedItem("reserve");
                    Node placeAtr = caption.getAttributes().getNamedItem("placement");
                    if (reserveAtr != null) {
                        reserveValue = XFAUtils.convertToPoints(reserveAtr.getNodeValue());
                    }
                    if (placeAtr != null) {
                        // Placement is compared by String.hashCode, with the hash of "left" as the
                        // default. An explicit placement of "left" therefore behaves the same as
                        // no placement attribute.
                        capPlace = placeAtr.getNodeValue().hashCode();
                    }
                    if (reserveValue != 0.0) {
                        XBox fieldBox = new XBox(field);
                        // A negative reserve becomes the field width minus 12 when the field
                        // contains a checkButton. Otherwise its absolute value is used.
                        if (reserveValue < 0.0) {
                            Node checkBtnNode = singleNodePicker(field, 282923610); // checkButton
                            if (checkBtnNode != null) {
                                reserveValue = (fieldBox.getW() - 12);
                            } else {
                                reserveValue = Math.abs(reserveValue);
                            }
                        }

                        HashMap<String, PdfFont> fontCacheMap = new HashMap<>();

                        // Worked example: reserve 50, font size 9, and a caption that wraps into 3
                        // lines gives 27. Against a field height of 20, that writes h or minH as
                        // "27.0pt". Unlike draws, no margins are added here.
                        double size = fontInfo.getSize();

                        // left or right caption with plain text
                        if ((capPlace == 3317767 || capPlace == 108511772) && exNode == null) {
                            int lines = getTotalLines(reserveValue, captionData, fontInfo, decoder, fontCacheMap, fontFactory).size();
                            size = size * lines;

                            if (size > fieldBox.getH()) {
                                String atrName = "h";
                                final Element fieldEle = (Element) field;
                                if (field.hasAttributes()) {
                                    Node hNode = field.getAttributes().getNamedItem("h");
                                    atrName = (hNode != null) ? "h" : "minH";
                                }
                                fieldEle.setAttribute(atrName, size + "pt");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns XFA_DYNAMIC or XFA_LEGACY, whichever readXFA chose.
     */
    public Enum<FormTypes> getPDFFormType() {
        return formType;
    }

    /*
    Added XFA variables
     */
    private byte[] config;
    /**
     * Raw packet bytes, filled by readXFA. Each stays null when its packet is absent, and all four
     * are cleared in legacy mode.
     */
    private byte[] dataset;
    private byte[] template;
    private byte[] localeSet;

    /**FormTypes XFA type*/
    private Enum<FormTypes> formType = FormTypes.XFA_DYNAMIC;

    private void toDocument(byte[] xmlString) {
    }

    /**
     * @param type - type  of XFA
     * @return byte[] containing file data
     */
    @Override
    public byte[] getXFA(final int type) {
        // Returns the stored array itself, not a copy. Any type other than the four packet
        // constants gives null.
        byte[] returnValue = null;

        switch (type) {
            case PdfDictionary.XFA_CONFIG: // config
                returnValue = config;
                break;
            case PdfDictionary.XFA_DATASET: // datasets
                returnValue = dataset;
                break;
            case PdfDictionary.XFA_TEMPLATE: // template
                returnValue = template;
                break;
            case PdfDictionary.XFA_LOCALESET: // localeSet
                returnValue = localeSet;
                break;
        }

        return returnValue;
    }

    /**
     * @param acroFormObj - the main AcroForm dictionary
     */
    private void readXFA(final PdfObject acroFormObj) {
        // The XFA entry is read either as one XDP stream, split by text search, or as an array of
        // packet-name and stream-reference pairs. The config then decides between dynamic and
        // legacy handling.
        PdfArrayIterator XFAasArray = null;

        final PdfObject XFAasStream = acroFormObj.getDictionary(PdfDictionary.XFA);
        //if not a stream - see if it is an array
        if (XFAasStream == null) {
            XFAasArray = acroFormObj.getMixedArray(PdfDictionary.XFA);

            if ((XFAasArray != null) && (XFAasArray.getTokenCount() == 0)) {
                XFAasArray = null;
            }
        }

        //its a stream
        if (XFAasStream != null) {

            // new String(byte[]) decodes with the platform default charset before the packets are
            // cut out by searching for their tags.
            final byte[] decodedStream = XFAasStream.getDecodedStream();

            String xdpString = new String(decodedStream);

            //seperate out config
            int configStart = xdpString.indexOf("<config");

            // Each packet runs from its opening tag up to the matching closing tag, with the
            // closing tag appended again; for example, "<config>x</config>" yields exactly those
            // bytes. An opening tag without any closing tag makes substring throw. readXFA runs
            // outside the constructor's try block, so that exception leaves the constructor.
            if (configStart != -1) {
                int configEnd = xdpString.indexOf("</config");

                String configString = xdpString.substring(configStart, configEnd) + "</config>";

                config = configString.getBytes();
                //remove config from string so doesn't conflict with template
                String xdpSuffix = xdpString.substring(0, configStart);
                String xdpPrefix = xdpString.substring(configEnd);

                xdpString = xdpSuffix + xdpPrefix;
            }

            int templateStart = xdpString.indexOf("<template");

            if (templateStart != -1) {
                // The template uses the first opening tag and the last closing tag, so nested
                // template tags stay inside it. Datasets use first-to-first, and localeSet uses
                // last-to-last.
                int templateEnd = xdpString.lastIndexOf("</template");

                String templateString = xdpString.substring(templateStart, templateEnd) + "</template>";

                template = templateString.getBytes();
                toDocument(template);
            }

            //datasets
            int dataSetStart = xdpString.indexOf("<xfa:datasets");

            if (dataSetStart != -1) {
                int dataSetEnd = xdpString.indexOf("</xfa:datasets");

                String dataSetString = xdpString.substring(dataSetStart, dataSetEnd) + "</xfa:datasets>";
                dataset = dataSetString.getBytes();
            }

            //local set
            int localeSetStart = xdpString.lastIndexOf("<localeSet");

            if (localeSetStart != -1) {
                int localeSetEnd = xdpString.lastIndexOf("</localeSet");
                String localeSetString = xdpString.substring(localeSetStart, localeSetEnd) + "</localeSet>";
                localeSet = localeSetString.getBytes();
            }
        } else { //its an array
            while ((XFAasArray != null) && XFAasArray.hasMoreTokens()) {
                // The array alternates a packet name, read as a PdfDictionary constant, with a
                // reference to its stream. A repeated name overwrites the earlier packet, and
                // unknown names are read but ignored.
                final int type = XFAasArray.getNextValueAsConstant(true);

                //get obj ref and render
                final PdfObject obj = new StreamObject(XFAasArray.getNextValueAsString(true));
                // The reference is resolved through currentPdfFile, which is why the constructor
                // stores the reader before calling readXFA.
                currentPdfFile.readObject(obj);

                byte[] objData = obj.getDecodedStream();

                switch (type) {
                    case PdfDictionary.XFA_CONFIG: // config
                        config = objData;
                        break;
                    case PdfDictionary.XFA_DATASET: // datasets
                        dataset = objData;
                        break;
                    case PdfDictionary.XFA_TEMPLATE: // template
                        template = objData;
                        toDocument(objData);
                        break;
                    case PdfDictionary.XFA_LOCALESET: // localeSet
                        localeSet = objData;
                        break;
                    default:
                        break;
                }
            }
        }
        if (this.config != null) {
            // A config that fails to parse or has no config element with an xmlns attribute leaves
            // dynamicRender empty. That selects legacy mode unless alwaysUseXFA is set.
            Node configNode = xfaConfigToNode(this.config);
            if (configNode != null) {
                parseConfig(configNode);
            }
        }
        // Worked example: a config with dynamicRender "required" keeps the packets as XFA_DYNAMIC.
        // "forbidden", or no value at all, clears every packet and the page map and sets
        // XFA_LEGACY, unless alwaysUseXFA overrides it.
        if(!alwaysUseXFA&&(dynamicRender.isEmpty()||dynamicRender.equals("forbidden"))){
            dataset = null;
            config = null;
            template = null;
            localeSet = null;
            pageMapXFA.clear();
            formType = FormTypes.XFA_LEGACY;
            isXFA = false;
        } else {
            isXFA = true;
            formType = FormTypes.XFA_DYNAMIC;
        }
    }

    /**
     * Parses the config bytes and returns the first config element that carries a non-empty xmlns
     * attribute. It returns null on a parse failure or when no such element exists.
     */
    private static Node xfaConfigToNode(byte[] decodedStream) {
        Document document;
        SecureDocumentBuilderFactory factory = new SecureDocumentBuilderFactory();
        try {
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(decodedStream));
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e);
            return null;
        }
        NodeList nodes = document.getElementsByTagName("config");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String att = element.getAttribute("xmlns");
            if(!att.isEmpty()){
                return element;
            }
        }
        return null;
    }

    @Override
    public boolean hasXFADataSet() {
        // False when there was no datasets packet, and also after the legacy fallback cleared it.
        return dataset != null;
    }

    /**
     * Returns the widgets of a 1-based page in tab order. An unknown page gives an empty array.
     */
    public FormObject[] createAppearanceString(int pageNumber) {
        return dynamiceFormPicker(pageNumber);
    }

    /**
     * Fill pageFormMap
     * <p>
     * This method create xfa widgets (XFAField) and add them to the list with page number
     * </p>
     *
     * @param pageMapXFA  store data of XFA layout with relevant nodes for each page
     * @param pageFormMap store form objects for each page
     */
    private static void fillPageFormMap(HashMap<Integer, XFAPageContent> pageMapXFA, PdfObjectReader currentPdfFile, HashMap<Integer, FormObject[]> pageFormMap) {
        // Builds widgets page by page, for keys 1 to pageMapXFA.size(). Fields anywhere under the
        // page's pageArea come first, then the fields fillPageMap placed on the page. All widgets
        // share one font cache for the duration of the call.
        Map<String, PdfFont> fontCache = new HashMap<>();
        for (int z = 0; z < pageMapXFA.size(); z++) {
            ArrayList<XFAField> formList = new ArrayList<>();
            ArrayList<Node> fieldList = new ArrayList<>();
            XFAPageContent xpc = pageMapXFA.get(z + 1);
            if (xpc != null) {
                Node pageAreaNode = xpc.getPageAreaNode();
                //add the nodes that overlay the whole area
                nodePicker(pageAreaNode, 97427706, fieldList, new ArrayList<>(), 0); // field
                //add nodes that computed each after parent compute
                for (Node node : xpc.getNodeList()) {
                    // The page content also holds draws and exclGroups. Only elements named field
                    // become widgets here.
                    if (node.getNodeName().hashCode() == 97427706) {
                        fieldList.add(node);
                    }
                }
                for (Node fn : fieldList) {
                    // The page number passed is 1-based, matching the key the array is stored
                    // under.
                    XFAField xfw = new XFAField(null, fn, pageAreaNode, z + 1, null, currentPdfFile, xpc, null, fontCache);
                    formList.add(xfw);
                }
            }
            final FormObject[] f = formList.toArray(new FormObject[0]);
            pageFormMap.put((z + 1), f);
        }
        fontCache.clear();
    }

    /**
     * Sort the list of field in the final map
     * <pre> replacement for AcroRenderer.createAppearanceString() in casting the same behavior</pre>
     *
     * @param pageNumber the page number it want to grab the form list
     * @return formObject[]
     */
    private FormObject[] dynamiceFormPicker(final int pageNumber) {

        // Widgets are grouped into rows by the exact Y of their tab rectangle, each row is sorted
        // by bounding-box x, and rows are emitted from the largest Y key to the smallest.
        final FormObject[] formObject = pageFormMap.get(pageNumber);
        if (formObject == null) {
            return new FormObject[0];
        }

        final HashMap<Double, ArrayList<FormObject>> tabMap = new HashMap<>();
        double maxY = 0;
        for (FormObject obj : formObject) {
            // Null entries are skipped but the output keeps the input length, so their slots stay
            // null at the end of the array.
            if (obj != null) {
                final int x = obj.getBoundingRectangle().x;
                final Double y = obj.getBounding2DRectangleForTabbing().getY();
                maxY = Math.max(y, maxY);
                // Only exactly equal Double Y values share a row. A Y differing by any fraction
                // starts its own row.
                if (tabMap.containsKey(y)) {
                    ArrayList<FormObject> fList = tabMap.get(y);
                    int insertion = -1;
                    // The new widget goes just after the last entry with a smaller x. For example,
                    // x 30 into [10, 50] lands between them, while x 5 or an equal x 10 goes to
                    // the front.
                    for (int z = 0; z < fList.size(); z++) {
                        int nextX = fList.get(z).getBoundingRectangle().x;
                        if (nextX < x) {
                            insertion = z;
                        }
                    }
                    if (insertion == -1) {
                        fList.add(0, obj);
                    } else {
                        fList.add(insertion + 1, obj);
                    }
                } else {
                    final ArrayList<FormObject> list = new ArrayList<>();
                    list.add(obj);
                    tabMap.put(y, list);
                }
            }
        }

        final FormObject[] finalList = new FormObject[formObject.length];
        int objCount = 0;
        Object[] keys = new Object[tabMap.size()];
        int cc = 0;
        for (Object k : tabMap.keySet().toArray()) {
            keys[cc] = k;
            cc++;
        }
        // Keys are Doubles, so they sort numerically. The loop below then walks them from the end
        // to emit rows in descending Y.
        Arrays.sort(keys);
        for (int k = keys.length; k > 0; k--) {
            ArrayList<FormObject> objList = tabMap.get(keys[k - 1]);
            if (objList != null) {
                for (FormObject f : objList) {
                    finalList[objCount] = f;
                    objCount++;
                }
            }
        }
        return finalList;
    }

    /**
     * Builds an AP dictionary whose N and R entries each hold On and Off FormAppearanceObjects,
     * all under the widget's object reference. isSelected picks the normal on-state name.
     */
    public static void setupAppearances(final XFAField xf, final boolean isSelected) {
        boolean isOn = isSelected;

        if (isOn) {
            xf.setNormalOnState("On");
        } else {
            xf.setNormalOnState("Off");
        }

        xf.setAppreancesUsed(isOn);

        // Whatever isSelected was, appearances end up marked as used.
        xf.setAppreancesUsed(true);

        final String ref = xf.getObjectRefAsString();

        final FormObject AP = new FormObject(ref);
        final FormObject N = new FormObject(ref);
        final FormObject R = new FormObject(ref);

        AP.setDictionary(PdfDictionary.N, N); // N
        AP.setDictionary(PdfDictionary.R, R); // R

        xf.setDictionary(PdfDictionary.AP, AP); // AP

        final FormAppearanceObject on = new FormAppearanceObject(ref);
        copyInParms(on, xf);

        final FormAppearanceObject off = new FormAppearanceObject(ref);
        copyInParms(off, xf);

        N.setDictionary(PdfDictionary.On, on); // On
        N.setDictionary(PdfDictionary.Off, off); // Off

        final FormAppearanceObject rOn = new FormAppearanceObject(ref);
        copyInParms(rOn, xf);

        final FormAppearanceObject rOff = new FormAppearanceObject(ref);
        copyInParms(rOff, xf);

        R.setDictionary(PdfDictionary.On, rOn);
        R.setDictionary(PdfDictionary.Off, rOff);

        //setup and use
        on.setSelected(true);
        // Normal On is the selected image and Off the unselected one. The R pair is the same with
        // the rollover flag set.
        off.setSelected(false);

        rOn.setRollover(true);
        rOn.setSelected(true);

        rOff.setRollover(true);
        rOff.setSelected(false);
    }

    /**
     * copy params common to both On and Off or rollover
     */
    private static void copyInParms(final FormAppearanceObject obj, final XFAField xf) {

        // Subtype, border stroke, background and size are copied, so decodeApperanceObject can
        // draw each state from the appearance object alone.
        obj.setSubtype(xf.getSubtype());

        // check button shape and mark only for subtypes 8 and 9
        switch (xf.getSubtype()) {
            case 8:
            case 9:
                // Shape and mark are read from the widget only for these two subtypes. Other
                // appearances keep their defaults.
                obj.setXfaCheckButtonShapeType(xf.getCheckButtonShape());
                obj.setXFACheckButtonMarkType(xf.getCheckButtonMarkType());
                break;
            default:
                break;
        }

        obj.setBorderStroke(xf.getBorderStroke());

        // The widget must already hold an MK dictionary; the background array is read from it
        // unguarded.
        obj.setFloatArray(PdfDictionary.BG, xf.getDictionary(PdfDictionary.MK).getFloatArray(PdfDictionary.BG));

        final Rectangle rect = xf.getBoundingRectangle();
        // Width and height come from the bounding rectangle. decodeApperanceObject scales them to
        // size its image.
        obj.setWidth(rect.width);
        obj.setHeight(rect.height);
    }

    /**
     * Pre-order walk from nodeToParse itself: every node whose name hash equals type goes into
     * requiredList, and every visited node into tempList. A null start node adds nothing.
     */
    public static void nodePicker(Node nodeToParse, int type, ArrayList<Node> requiredList, ArrayList<Node> tempList, int indent) {
        if (nodeToParse == null) {
            return;
        }
        if (nodeToParse.getNodeName().hashCode() == type) {
            requiredList.add(nodeToParse);
        }
        tempList.add(nodeToParse);
        NodeList setOfNodes = nodeToParse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            nodePicker(setOfNodes.item(i), type, requiredList, tempList, indent + 3);
        }
    }

    /**
     * Returns the first node in document order, the start node included, whose name hash matches
     * type, or null when there is none.
     */
    public static Node singleNodePicker(final Node nodeToParse, final int type) {
        final ArrayList<Node> requiredList = new ArrayList<>();
        singleNodeIterator(nodeToParse, type, requiredList, new ArrayList<>());
        if (!requiredList.isEmpty()) {
            return requiredList.get(0);
        } else {
            return null;
        }
    }

    private static void singleNodeIterator(Node nodeToParse, int type, ArrayList<Node> requiredList, ArrayList<Node> tempList) {
        if (!requiredList.isEmpty()) {
            return;
        }
        if (nodeToParse.getNodeName().hashCode() == type) {
            requiredList.add(nodeToParse);
        }
        tempList.add(nodeToParse);
        NodeList setOfNodes = nodeToParse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            nodePicker(setOfNodes.item(i), type, requiredList, tempList, 0);
        }
    }

    /**
     * <p>get coordinates of give page</p>
     * <p> the width and height given based on the PDF bottom-left origin coordinate</p>
     *
     * @param pageAreaNode "pageArea" node in the XFA
     * @return [x, y, w, h]
     */
    private static double[] getFullPageCoords(Node pageAreaNode) {
        // Reads page size and orientation from the medium child and the content area from
        // contentArea. When several of either appear, the last one wins. Without a contentArea,
        // the result starts from zeros.
        double longVal = 0, shortVal = 0;
        boolean isLandscape = false;

        double[] temp = new double[4];
        /*
        [x, y, w, h]
         */
        NodeList pgList = pageAreaNode.getChildNodes();//medium or contentAries
        for (int z = 0; z < pgList.getLength(); z++) {//scan medium and contentArea
            String str = pgList.item(z).getNodeName();
            switch (str) {
                case "medium":
                    final NamedNodeMap nm = pgList.item(z).getAttributes();
                    for (int q = 0; q < nm.getLength(); q++) {//scan atr of medium
                        String value = nm.item(q).getNodeValue();
                        switch (nm.item(q).getNodeName()) {
                            case "long":
                                longVal = XFAUtils.convertToPoints(value);
                                break;
                            case "short":
                                shortVal = XFAUtils.convertToPoints(value);
                                break;
                            case "orientation":
                                switch (value) {
                                    case "landscape":
                                        isLandscape = true;
                                        break;
                                    default:
                                        break;
                                }
                        }
                    }
                    break;
                case "contentArea":
                    temp = getCoordsXYWH(pgList.item(z));
                    break;
            }
        }
        // Width and height become the content area's right and bottom edges, and the medium size
        // then takes over when larger. For example, contentArea 18, 18, 576, 756 gives edges 594
        // and 774, and a medium of short 612 and long 792 returns width 612 and height 792.
        temp[2] = temp[0] + temp[2];
        temp[3] = temp[1] + temp[3];
        if (longVal > 0) {
            temp[3] = (longVal > temp[3]) ? longVal : temp[3];
            temp[2] = (shortVal > temp[2]) ? shortVal : temp[2];
        }
        // Landscape swaps the medium sides: width becomes long and height becomes short, each only
        // when greater than zero. The example above would then return 792 by 612.
        if (isLandscape) {
            temp[2] = (longVal > 0) ? longVal : temp[2];
            temp[3] = (shortVal > 0) ? shortVal : temp[3];
        }
        return temp;
    }

    /**
     * Uses the requested page's own pageArea when the map has one, otherwise page 1's. Without a
     * page 1 entry, all four values are zero.
     */
    private static double[] getPageCoordsXYWH(int pageNumber, HashMap<Integer, XFAPageContent> pgMap) {
        double[] coords = new double[4];
        if (pgMap.get(1) != null) {
            Node pgNode1 = pgMap.get(1).getPageAreaNode();
            if (pageNumber > 1) {
                Node pgNode = null;
                if (pgMap.containsKey(pageNumber)) {
                    pgNode = pgMap.get(pageNumber).getPageAreaNode();
                }
                pgNode1 = (pgNode != null) ? pgNode : pgNode1;
            }
            coords = getFullPageCoords(pgNode1);
        }
        return coords;
    }

    /**
     * Records a global height for every field and draw. A multi-line field with a minimum height
     * and text is measured with AWT metrics; every other widget records its box height.
     */
    private static void fillWidgetHeight(final Document template) {
        final List<Node> list = XQuery.findAllFieldsAndDraws(template);
        for (final Node parse : list) {
            final int nameHash = parse.getNodeName().hashCode();
            boolean inserted = false;
            XBox box = new XBox(parse);
            if (nameHash == 97427706 && box.isContainMultiline()) { // field
                // Custom data, such as text left over from a page split, takes precedence over the
                // value child.
                String data = XBox.getCustomData(parse);
                if (data == null) {
                    final Node valueChild = lookForChild(parse, 111972721); // value
                    if (valueChild != null) {
                        data = valueChild.getTextContent();
                    }
                }
                if (data != null && box.hasMinH) {
                    final double lineHeight = getJavaLineHeight(box.getFormFontInfo(), data);
                    // Text wraps inside the width minus the left and right margins. For example, 4
                    // lines at a line height of 12.5 give 50, which replaces a box height of 30.
                    final double availableWidth = box.getW() - box.getMarginLeft() - box.getMarginRight();
                    final HashMap<Integer, String> lineMap = getTotalLinesMap(availableWidth, data, box.getFormFontInfo());
                    final int size = lineMap.size();
                    final double dataHeight = size * lineHeight;
                    if (dataHeight > box.getH()) {
                        XBox.addCustomGlobalHeight(parse, dataHeight);
                        inserted = true;
                    }
                }
            }
            // When the measured text fits, the plain box height is recorded instead, so every
            // widget ends up with some recorded height.
            if (!inserted) {
                XBox.addCustomGlobalHeight(parse, box.getH());
            }
        }
    }

    /**
     * Converts a node's box to bottom-left page coordinates via y' = page height − y − h. For
     * example, with page height 792, y 100 and h 20, the result is 672.
     */
    public static double[] getDynamicCoordsBottom(Node node, Node pageAreaNode) {
        final XPageArea xPageArea = new XPageArea(pageAreaNode);
        final XBox box = new XBox(node);
        final double[] pgCoords = xPageArea.getContentAreaCoords();
        final double[] fullCoords = xPageArea.getFullPageCoords();

        double[] temp = box.getXYWH();

        // Nodes from the pageArea family are positioned against the full page, not the content
        // area.
        if (XBox.isPageAreaFamily(node)) {
            XRect rect = XBox.getCustomGlobalPosition(node);
            if (rect != null) {
                temp = new double[]{rect.getX(), rect.getY(), temp[2], temp[3]};
            }
            temp[1] = fullCoords[3] - temp[1] - temp[3];
            return temp;
        }
        double[] coords = XBox.getCustomCoords(node);
        // Other nodes take their page-local coordinates from fillPageMap and are offset by the
        // content area origin before the flip.
        coords[0] = pgCoords[0] + coords[0];
        coords[1] = pgCoords[1] + coords[1];
        coords[1] = fullCoords[3] - coords[1] - coords[3];

        return coords;
    }

    private static Node getSpecificPageArea(String id, ArrayList<Node> pageAreaNodeList) {
        // When the id contains '#', the first character is removed. For example, "#page2" matches
        // a pageArea whose id is "page2".
        if (id != null && id.contains("#")) {
            id = id.substring(1);
        }
        for (final Node node : pageAreaNodeList) {
            final XPageArea pageArea = new XPageArea(node);
            if (pageArea.getId() != null && pageArea.getId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    private static Node getSpecificPageArea(String id, ArrayList<Node> pageAreaNodeList, int targetType) {
        String pid = null;
        if (id != null) {
            // A dotted target keeps only the part before the first dot and forces the pageArea
            // search. For example, "#Page1.content" looks up "Page1" by id or name.
            pid = (id.contains("#")) ? id.substring(1) : id;
            if (pid.contains(".")) {
                final String[] spl = pid.split("\\.");
                pid = spl[0];
                targetType = 858900412;
            }
        }
        // One target type searches pageAreas by id, then by name; the other searches by content
        // area id, then name. Any other type, or a null id, returns null.
        switch (targetType) {
            case 858900412:
                for (final Node node : pageAreaNodeList) {
                    final XPageArea pageArea = new XPageArea(node);
                    if (pageArea.getId() != null && pageArea.getId().equals(pid)) {
                        return node;
                    }
                    if (pageArea.getName() != null && pageArea.getName().equals(pid)) {
                        return node;
                    }
                }
                break;
            case -389704538:
                for (final Node node : pageAreaNodeList) {
                    final XPageArea pageArea = new XPageArea(node);
                    if (pageArea.getContentAreaId() != null && pageArea.getContentAreaId().equals(pid)) {
                        return node;
                    }
                    if (pageArea.getContentAreaName() != null && pageArea.getContentAreaName().equals(pid)) {
                        return node;
                    }
                }
                break;
        }
        return null;
    }

    private static boolean isContainer(final Node node) {
        boolean isContainer = false;
        // Container and widget tests compare String.hashCode of the tag name with precomputed
        // hashes of the names noted beside them.
        final int type = node.getNodeName().hashCode();
        // exclGroup, subform, subformSet, area
        if (type == 1644111747 || type == -1867994364 || type == 471239358 || type == 3002509) {
            isContainer = true;
        }
        return isContainer;
    }

    private static boolean isFormContainer(final Node node) {
        final int type = node.getNodeName().hashCode();
        // subform, subformSet
        return type == -1867994364 || type == 471239358;
    }

    private static boolean isWidget(final Node node) {
        boolean isWidget = false;
        final int type = node.getNodeName().hashCode();
        // draw, field
        if (type == 3091780 || type == 97427706) {
            isWidget = true;
        }
        return isWidget;
    }

    public static boolean isField(final Node node) {
        boolean isWidget = false;
        final int type = node.getNodeName().hashCode();
        if (type == 97427706) {
            isWidget = true;
        }
        return isWidget;
    }

    public static boolean isDraw(final Node node) {
        boolean isWidget = false;
        final int type = node.getNodeName().hashCode();
        if (type == 3091780) {
            isWidget = true;
        }
        return isWidget;
    }

    private static boolean isExclGroup(final Node node) {
        boolean isWidget = false;
        final int type = node.getNodeName().hashCode();
        if (type == 1644111747) {
            isWidget = true;
        }
        return isWidget;
    }

    /**
     * Checks direct children only, comparing the hash of each child's name, and returns the first
     * match or null.
     */
    public static Node lookForChild(Node node, int nodeType) {
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            String cName = node.getChildNodes().item(z).getNodeName();
            if (cName.hashCode() == nodeType) {
                return node.getChildNodes().item(z);
            }
        }
        return null;
    }

    private static double[] getCoordsXYWH(final Node node) {
        final XBox box = new XBox(node);
        return box.getXYWH();
    }

    /**
     * Returns the live map, so callers see and can change the same entries the widgets were built
     * from.
     */
    public HashMap<Integer, XFAPageContent> getPageMapXFA() {
        return pageMapXFA;
    }

    /**
     * Warning ; requires page map fill before this call
     */
    public void updatePageData(final PdfPageData pageData) {
        // Must follow the constructor's layout, because an empty map leaves pageData untouched.
        // Each page's media and crop box are set from its pageArea size, and page 1's pageArea is
        // used when a page has none.
        for (int z = 0; z < pageMapXFA.size(); z++) {
            double[] coords;
            coords = getPageCoordsXYWH(z + 1, pageMapXFA);
            //set PageData
            pageData.setMediaBox(new float[]{0, (float) coords[3], (float) coords[2], 0});
            pageData.setCropBox(new float[]{0, (float) coords[3], (float) coords[2], 0});
            pageData.setPageRotation(0, 1);
            pageData.checkSizeSet(z + 1);
        }
    }

    /**
     * The field initializer runs before the constructor body. The value is therefore empty when
     * readXFA tests it, unless parseConfig found a dynamicRender element.
     */
    private String dynamicRender = "";

    /**
     * Depth-first over all descendants. Each dynamicRender element overwrites the value, so the
     * last one in document order wins.
     */
    private void parseConfig(Node config) {
        NodeList setOfNodes = config.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            Node childNode = setOfNodes.item(i);
            String name = childNode.getNodeName();
            if (childNode.hasChildNodes()) {
                parseConfig(setOfNodes.item(i));
            }
            if (name.equals("dynamicRender")) {
                dynamicRender =  childNode.getTextContent();
            }
        }
    }

    /**
     * Finds the first pageSet, collects its direct pageArea children in order, and seeds the break
     * map with key 0 mapped to the first pageArea. A pageSet without a pageArea makes get(0)
     * throw, which ends the constructor's pipeline.
     */
    private static void generateCarpet(final Node root, final HashMap<Integer, XFAPageContent> pageMapXFA) {
        Node pageSet = singleNodePicker(root, -803560621); // pageSet
        if (pageSet != null) {
            final ArrayList<Node> pageAreaList = new ArrayList<>();
            for (int z = 0; z < pageSet.getChildNodes().getLength(); z++) {
                final Node pageSetChild = pageSet.getChildNodes().item(z);
                switch (pageSetChild.getNodeName().hashCode()) {
                    case 858900412://pagearea family
                        pageAreaList.add(pageSetChild);
                        break;
                    default:
                        break;
                }
            }

            // Break map keys are global y offsets where a page starts, and values are the pageArea
            // used from that offset on. TreeMap keeps the keys sorted for the interval search in
            // fillPageMap.
            final TreeMap<Integer, Node> breakMap = new TreeMap<>();
            final Node firstPageArea = pageAreaList.get(0);
            breakMap.put(0, firstPageArea);

            // Breaks must all be known before widgets are assigned, since each widget's page
            // depends on every break above it.
            fillPageBreakPointsNew(root, pageAreaList, breakMap, new ArrayList<>());
            fillPageMap(root, breakMap, pageMapXFA);

        }
    }

    /**
     * Assigns each visible widget and exclGroup to a page and records page-local coordinates.
     * Breaks {0, 700, 1400} put global y 750 on page 2 at local y 50. The whole tree is walked,
     * including below nodes that were skipped.
     */
    private static void fillPageMap(Node parse, TreeMap<Integer, Node> breakMap, HashMap<Integer, XFAPageContent> pageMapXFA) {
        final XBox parseBox = new XBox(parse);
        if ((isWidget(parse) || isExclGroup(parse)) && !XBox.hiddenOrInactive(parse)) {
            // pageArea-family nodes only get their global x and y as coordinates and are not added
            // to the page map. fillPageFormMap picks up their fields from the pageArea itself.
            if (XBox.isPageAreaFamily(parse)) {
                XRect parseRect = XBox.getCustomGlobalPosition(parse);
                if (parseRect != null) {
                    XBox.addCustomCoords(parse, new double[]{parseRect.getX(), parseRect.getY(), 0, 0});
                }
            } else {
                XRect parseRect = XBox.getCustomGlobalPosition(parse);
                XRect marginRect = XBox.getHierachyMarginRect(parse);
                if (parseRect != null) {
                    // Margins inherited from enclosing containers shift the global position before
                    // the page lookup.
                    parseRect.moveFromX(marginRect.getX());
                    parseRect.moveFromY(marginRect.getY());
                    int count = 0;
                    Node pgAreaNode = breakMap.firstEntry().getValue();
                    int lastKey = 0;
                    Object[] keys = breakMap.keySet().toArray();
                    for (int z = 0; z < keys.length; z++) {
                        count++;
                        int key = (int) keys[z];
                        lastKey = (int) keys[z];
                        pgAreaNode = breakMap.get(key);
                        int nextKey = (z < keys.length - 1) ? (int) keys[z + 1] : Integer.MAX_VALUE;
                        // The page is the interval [key, next key) holding y, and count is its
                        // 1-based index. A y below zero matches no interval, so the loop runs out
                        // on the last page.
                        if (parseRect.getY() >= key && parseRect.getY() < nextKey) {
                            break;
                        }
                    }
                    // Height uses the calculated height, which can include growth from wrapped
                    // text.
                    XBox.addCustomCoords(parse, new double[]{parseRect.getX(), parseRect.getY() - lastKey, parseBox.getW(), parseBox.getCalculatedHeight()});
                    // Only displayable nodes are added. The first node on a page creates its
                    // XFAPageContent with that break's pageArea.
                    if (parseBox.canDisplayWidget(parse)) {
                        if (pageMapXFA.containsKey(count)) {
                            XFAPageContent xpc = pageMapXFA.get(count);
                            xpc.getNodeList().add(parse);
                            pageMapXFA.put(count, xpc);
                        } else {
                            XFAPageContent xpc = new XFAPageContent();
                            xpc.setPageAreaNode(pgAreaNode);
                            xpc.getNodeList().add(parse);
                            pageMapXFA.put(count, xpc);
                        }
                    }
                }
            }
        }
        NodeList setOfNodes = parse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            fillPageMap(setOfNodes.item(i), breakMap, pageMapXFA);
        }
    }

    /**
     * Adds page breaks while walking the template in pre-order, so a container's breaks are known
     * before its children are checked. subformCount is a shared list used as a counter of form
     * containers visited so far.
     */
    private static void fillPageBreakPointsNew(final Node parse, final ArrayList<Node> pageAreaList, final TreeMap<Integer, Node> breakMap, ArrayList<Integer> subformCount) {
        if (isFormContainer(parse)) {
            subformCount.add(1);
            final XSubForm xForm = new XSubForm(parse);
            //******************** detect breakBefore or Break/breakBefore
            if (subformCount.size() == 1 || subformCount.size() == 2) {
                if (xForm.hasBreak_BreakBefore || xForm.hasBreakBefore) {
                    if (xForm.beforeTargetStr != null) {
                        final Node firstPageArea = getSpecificPageArea(xForm.beforeTargetStr, pageAreaList);
                        if (firstPageArea != null) {
                            breakMap.put(0, firstPageArea);
                            XPageArea.addOccurConsume(firstPageArea);
                        }
                    }
                }
            } else {
                XRect formRect = XBox.getCustomGlobalPosition(parse);
                final double formHeight = xForm.getCalculatedHeight();
                double hierTop = XBox.getHeirachyMarginTop(parse);
                Node lastAreaNode = breakMap.get(breakMap.lastEntry().getKey());
                if (xForm.hasBreakBefore && formRect != null) {
                    XPageArea lastPageArea = new XPageArea(lastAreaNode);
                    double contentEnd = lastPageArea.getContentEndPlace();
                    // The current page ends at the last break key plus the content end of its
                    // pageArea, and the form ends at its y plus the inherited top margin plus its
                    // height. For example, a page ending at 756 and a form at 700 with height 80
                    // gives 780, which forces a break at 700.
                    int lastContentEnd = (int) (breakMap.lastEntry().getKey() + contentEnd);
                    int formEndPoint = (int) (formRect.getY() + hierTop + formHeight);
                    boolean canDisplayNext = true;
                    // For this keepNext value, the first later sibling form or widget with a
                    // different keepNext value and a known position decides. It fits only when its
                    // y, height, margins and 1 fall short of the page's end measured from the
                    // content area's top.
                    if (xForm.keepNext == -389704538) {
                        for (Node iter = parse.getNextSibling(); iter != null; iter = iter.getNextSibling()) {
                            final XBox iterBox = new XBox(iter);
                            if (iterBox.keepNext != -389704538 && (isFormContainer(iter) || isWidget(iter))) {
                                final int areaEnd = (int) (lastContentEnd - lastPageArea.getContentAreaRect().getY());
                                XRect iterRect = XBox.getCustomGlobalPosition(iter);
                                if (iterRect != null) {
                                    double iterH = iterBox.getCalculatedHeight();
                                    double iterTop = XBox.getHeirachyMarginTop(iter);
                                    double iterBot = XBox.getHeirachyMarginBottom(iter);
                                    final double iterEnd = iterRect.getY() + iterH + iterTop + iterBot + 1;
                                    canDisplayNext = iterEnd < areaEnd;
                                    break;
                                }
                            }
                        }
                    }
                    // A new page starts when startNew is set, when the form overruns the page,
                    // when the next sibling would not fit under the keepNext rule, or when the
                    // break targets a pageArea.
                    if (xForm.startNew != null || formEndPoint > lastContentEnd ||
                            (xForm.keepNext == -389704538 && !canDisplayNext) ||
                            (xForm.targetType != null && xForm.targetType.equals("pageArea"))) {
                        fillStartNewBreak(xForm, lastPageArea, lastAreaNode, hierTop, formRect, pageAreaList, breakMap);
                    }
                } else if (xForm.hasBreak_BreakBefore && formRect != null) {
                    fillBreakBreakBefore(xForm, lastAreaNode, hierTop, formRect, pageAreaList, breakMap);
                }
                if (xForm.hasBreakAfter && formRect != null) {
                    //find breakAfter target
                    Node tempArea;
                    if (xForm.targetType != null) {
                        tempArea = getSpecificPageArea(xForm.afterTargetStr, pageAreaList, xForm.targetType.hashCode());
                    } else {
                        tempArea = getSpecificPageArea(xForm.afterTargetStr, pageAreaList);
                    }
                    if (tempArea == null) {
                        tempArea = breakMap.get(breakMap.lastEntry().getKey());
                    }
                    // A breakAfter starts the next page at the form's bottom edge, on the target
                    // area or else on the current one.
                    breakMap.put((int) (formRect.getY() + hierTop + formHeight), tempArea);
                } else if (xForm.hasBreak_BreakAfter && formRect != null) {
                    Node tempArea;
                    tempArea = getSpecificPageArea(xForm.afterTargetStr, pageAreaList);
                    if (tempArea == null) {
                        tempArea = breakMap.get(breakMap.lastEntry().getKey());
                    }
                    breakMap.put((int) (formRect.getY() + hierTop + formHeight), tempArea);
                }
            }
        }
        if (isExclGroup(parse) || isWidget(parse)) {
            // Widgets and exclGroups may add a break at the page bottom, and a multi-line field
            // may be split across it.
            fillPointsInExclOrWidget(parse, breakMap);
        }
        NodeList setOfNodes = parse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            fillPageBreakPointsNew(setOfNodes.item(i), pageAreaList, breakMap, subformCount);
        }
    }

    /**
     * Adds a break at the form's top edge. Without a resolvable target, the current area is reused
     * when startNew is set without a before-target and it has occurrences left. Otherwise the area
     * following it in pageAreaList is used, or the last area when none follows. For example,
     * maxOccur 2 with 1 occurrence used reuses the current area.
     */
    private static void fillStartNewBreak(XSubForm xForm, XPageArea lastPageArea, Node lastAreaNode, double hierTop, XRect formRect, ArrayList<Node> pageAreaList, TreeMap<Integer, Node> breakMap) {
        Node tempArea;
        if (xForm.targetType != null) {
            tempArea = getSpecificPageArea(xForm.beforeTargetStr, pageAreaList, xForm.targetType.hashCode());
        } else {
            tempArea = getSpecificPageArea(xForm.beforeTargetStr, pageAreaList);
        }
        if (tempArea == null) {
            int maxOccur = lastPageArea.getMaxOccur();
            int consumeMax = XPageArea.getOccurConsume(lastAreaNode);
            if (xForm.startNew != null && xForm.beforeTargetStr == null && consumeMax < maxOccur) {
                tempArea = lastAreaNode;
            } else {
                int pos = 0;
                for (int z = 0; z < pageAreaList.size(); z++) {
                    if (lastAreaNode.isSameNode(pageAreaList.get(z))) {
                        pos = z;
                        break;
                    }
                }
                if (pageAreaList.size() > pos + 1) {
                    tempArea = pageAreaList.get(pos + 1);
                } else {
                    tempArea = lastAreaNode;
                }
            }
        }
        breakMap.put((int) (formRect.getY() + hierTop), tempArea);
        // The chosen area's occurrence count grows by one, which the maxOccur test reads for the
        // next break.
        XPageArea.addOccurConsume(tempArea);
    }

    /**
     * Same break at the form's top as fillStartNewBreak, without occurrence counting. If the
     * current area is not in the list, the search position stays 0 and the second pageArea is
     * chosen.
     */
    private static void fillBreakBreakBefore(XSubForm xForm, Node lastAreaNode, double hierTop, XRect formRect, ArrayList<Node> pageAreaList, TreeMap<Integer, Node> breakMap) {
        Node tempArea = getSpecificPageArea(xForm.beforeTargetStr, pageAreaList);
        if (tempArea == null) {
            int pos = 0;
            for (int z = 0; z < pageAreaList.size(); z++) {
                if (lastAreaNode.isSameNode(pageAreaList.get(z))) {
                    pos = z;
                    break;
                }
            }
            if (pageAreaList.size() > pos + 1) {
                tempArea = pageAreaList.get(pos + 1);
            } else {
                tempArea = lastAreaNode;
            }
        }
        breakMap.put((int) (formRect.getY() + hierTop), tempArea);
    }

    /**
     * Compares a widget's bottom with the current page bottom, which is the last break key plus
     * the content area height. A widget that crosses it adds a break, and a multi-line field with
     * custom data is split into two nodes.
     */
    private static void fillPointsInExclOrWidget(Node parse, TreeMap<Integer, Node> breakMap) {
        Node tempArea = breakMap.get(breakMap.lastEntry().getKey());
        XRect lastRect = new XPageArea(tempArea).getContentAreaRect();
        int key = breakMap.lastEntry().getKey();
        final XBox parseBox = new XBox(parse);
        if (!XBox.isPageAreaFamily(parse) && !XBox.hiddenOrInactive(parse)) {
            XRect parseRect = XBox.getCustomGlobalPosition(parse);
            double hierTop = XBox.getHeirachyMarginTop(parse);
            if (parseRect != null) {
                parseRect.moveFromY(hierTop);
                // The bottom is truncated to an int before the comparison.
                double currentWidEnd = (int) (parseRect.getY() + parseBox.getCalculatedHeight());
                if (currentWidEnd > (key + lastRect.getH())) {
                    String data = XBox.getCustomData(parse);
                    if (parseBox.isContainMultiline() && data != null) {
                        final double lineHeight = getJavaLineHeight(parseBox.getFormFontInfo(), data);
                        final double availableWidth = parseBox.getW() - parseBox.getMarginLeft() - parseBox.getMarginRight();
                        final HashMap<Integer, String> lineMap = getTotalLinesMap(availableWidth, data, parseBox.getFormFontInfo());
                        final double overFlow = currentWidEnd - (key + lastRect.getH());
                        // Lines that still fit stay on this page. With key 0, content height 700,
                        // a field at y 650 with height 100 and line height 10, the overflow is 50
                        // and 5 lines stay.
                        final int curDraw = (int) ((parseBox.getCalculatedHeight() - overFlow) / lineHeight);
                        final StringBuilder curData = new StringBuilder();
                        final StringBuilder nextData = new StringBuilder();
                        for (int z = 1; z <= lineMap.size(); z++) {
                            String str = lineMap.get(z);
                            if (z <= curDraw) {
                                curData.append(str).append('\n');
                            } else {
                                nextData.append(str).append('\n');
                            }
                        }
                        // The clone takes the leftover lines and is inserted as the next sibling.
                        // The parent's live child list then visits it next, so it can split again
                        // on the following page.
                        Node clone = parse.cloneNode(true);
                        insertAfterCurrent(clone, parse);
                        XBox.addCustomData(clone, nextData.toString());
                        XBox.addCustomGlobalHeight(clone, parseBox.getCalculatedHeight() - (curDraw * lineHeight));
                        XBox.addGivenCoords(clone, "y", 0.0);
                        XRect rect = XBox.getCustomGlobalPosition(parse);
                        if (rect != null) {
                            // The clone starts 1 below the page bottom, which puts it after the
                            // new break. Its name gets "[stub]" plus the key and height
                            // concatenated as text; for example, 0 and 700.0 give "[stub]0700.0".
                            XBox.addCustomGlobalPosition(clone, rect.getX(), key + lastRect.getH() + 1);
                            XBox.addCustomName(clone, XBox.getCustomName(parse) + "[stub]" + key + lastRect.getH());
                            XBox.addCustomGlobalHeight(parse, curDraw * lineHeight);
                            XBox.addCustomData(parse, curData.toString());
                            breakMap.put((int) (key + lastRect.getH()), tempArea);
                        }
                    } else {
                        // A widget that starts above the bottom moves whole to the next page,
                        // breaking at its top. One starting at or below the bottom breaks at the
                        // page bottom.
                        if (parseRect.getY() < (key + lastRect.getH())) {
                            breakMap.put((int) parseRect.getY(), tempArea);
                        } else {
                            breakMap.put((int) (key + lastRect.getH()), tempArea);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pre-order, so parents get a global position before children compute theirs from it. Ordinary
     * nodes are positioned only once; pageArea-family nodes are recomputed each time.
     */
    private static void fillGlobalPosition(Node parse) {
        if (XBox.getCustomGlobalPosition(parse) == null && !XBox.isPageAreaFamily(parse) && (isContainer(parse) || isWidget(parse))) {
            XRect relativeRect = findRelativePosition(parse);
            if (relativeRect != null) {
                XBox.addCustomGlobalPosition(parse, relativeRect.getX(), relativeRect.getY());
            }
        } else if (XBox.isPageAreaFamily(parse) && (isContainer(parse) || isWidget(parse))) {
            XRect relativeRect = findPageAreaFamilyRelativePosition(parse);
            if (relativeRect != null) {
                XBox.addCustomGlobalPosition(parse, relativeRect.getX(), relativeRect.getY());
            }
        }
        NodeList setOfNodes = parse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            fillGlobalPosition(setOfNodes.item(i));
        }
    }

    /**
     * Nodes whose pageSet comes before their parent keep their own x and y.
     */
    private static XRect findPageAreaFamilyRelativePosition(final Node node) {
        if (XBox.isPageSetBeforeParent(node)) {
            XBox box = new XBox(node);
            return new XRect(box.getX(), box.getY());
        }
        return findRelativePosition(node);
    }

    /**
     * Position = parent's global position + offset from the parent layout. No visible parent form
     * returns the node's own x and y. A hidden or inactive parent returns null, so the node gets
     * no global position and later steps skip it.
     */
    private static XRect findRelativePosition(final Node node) {
        final Node parentForm = XBox.getVisibleParentForm(node);
        if (parentForm == null) {
            XBox box = new XBox(node);
            return new XRect(box.getX(), box.getY());
        }
        if (XBox.hiddenOrInactive(parentForm)) {
            return null;
        }
        XBox.XLayout layout = XBox.findLayout(parentForm);
        XRect formRect;
        if (isExclGroup(node.getParentNode())) {
            Node exclNode = node.getParentNode();
            formRect = XBox.getCustomGlobalPosition(exclNode);
            if (formRect == null) {
                return null;
            }
            // Inside a left-to-right exclGroup, the widths of the earlier widget siblings are
            // added to x. The enclosing form's layout still decides the offset.
            if (XBox.findLayout(exclNode) == XBox.XLayout.LEFTRIGHTTB) {
                final NodeList pChild = exclNode.getChildNodes();
                for (int z = 0; z < pChild.getLength(); z++) {
                    final Node current = pChild.item(z);
                    if (isWidget(current)) {
                        if (node.isSameNode(current)) {
                            break;
                        }
                        final XBox temp = new XBox(current);
                        formRect.moveFromX(temp.getW());
                    }
                }
            }
        } else {
            // parent is an area
            if (node.getParentNode().getNodeName().hashCode() == 3002509) {
                // A node inside an area is laid out by the area's own layout and position.
                formRect = XBox.getCustomGlobalPosition(node.getParentNode());
                layout = XBox.findLayout(node.getParentNode());
            } else {
                formRect = XBox.getCustomGlobalPosition(parentForm);
            }
        }

        XRect boxRect;
        switch (layout) {
            case LEFTRIGHTTB:
                boxRect = findLocationLeftToRight(node);
                break;
            case RIGHTLEFTTB:
                boxRect = findLocationRightToLeft(node);
                break;
            case TB:
                boxRect = findLocationTB(node);
                break;
            case POSITION:
                boxRect = findLocationPosition(node);
                break;
            case TABLE:
                boxRect = findLocationTable(node);
                break;
            case ROW:
                boxRect = findLocationRow(node);
                break;
            default:
                boxRect = new XRect();
                break;
        }
        // Offsets are relative to the parent, so the parent's position is added. For example, a
        // parent at 36, 100 and an offset of 0, 50 give 36, 150.
        if (formRect != null && boxRect != null) {
            boxRect.moveFromX(formRect.getX());
            boxRect.moveFromY(formRect.getY());
        }
        return boxRect;
    }

    /**
     * Y is the sum of the heights of every earlier child of the visible parent form, and x stays
     * 0. Form containers add their recorded global height, and other children their calculated
     * height. For example, earlier heights 20 and 30 give y 50.
     */
    private static XRect findLocationTB(final Node node) {
        final Node parentFormNode = XBox.getVisibleParentForm(node);
        final XRect rect = new XRect();
        if (parentFormNode != null) {
            for (int z = 0; z < parentFormNode.getChildNodes().getLength(); z++) {
                final Node iter = parentFormNode.getChildNodes().item(z);
                final XBox iterBox = new XBox(iter);
                if (iter.isSameNode(node)) {
                    return rect;
                }
                if (isFormContainer(iter)) {
                    rect.moveFromY(XBox.getCustomGlobalHeight(iter));
                } else {
                    rect.moveFromY(iterBox.getCalculatedHeight());
                }
            }
        }
        return rect;
    }

    /**
     * Lays children out in rows of the usable width, which is the parent's width minus its
     * margins. prev holds the current row's next x, top y and tallest height. A usable width of 0
     * never wraps.
     */
    private static XRect findLocationLeftToRight(final Node node) {
        final Node parentFormNode = XBox.getVisibleParentForm(node);
        if (parentFormNode == null) {
            return null;
        }
        final XBox xForm = new XBox(parentFormNode);
        // first child is a pageSet
        if (parentFormNode.getFirstChild().getNodeName().hashCode() == -803560621 &&
                XBox.getVisibleParentForm(parentFormNode) == null && !xForm.hasW) {
            // A form whose first child is a pageSet, with no visible form above it and no width,
            // is laid out top to bottom instead.
            return findLocationTB(node);
        }
        final double allowW = xForm.getW() - xForm.getMarginLeft() - xForm.getMarginRight();
        final XRect rect = new XRect();
        final XRect prev = new XRect();
        for (int z = 0; z < parentFormNode.getChildNodes().getLength(); z++) {
            final Node iter = parentFormNode.getChildNodes().item(z);
            if (isContainer(iter) || isWidget(iter)) {
                final XBox iterBox = new XBox(iter);
                double w = 0.0;
                double h = 0.0;
                final int code = iter.getNodeName().hashCode();
                switch (code) {
                    case 1644111747: // exclGroup
                        if (iterBox.getW() == 0.0) {
                            for (int i = 0; i < iter.getChildNodes().getLength(); i++) {
                                final XBox exChild = new XBox(iter.getChildNodes().item(i));
                                w += exChild.getW();
                            }
                        } else {
                            w = iterBox.getW();
                        }
                        if (iterBox.getH() == 0.0) {
                            for (int i = 0; i < iter.getChildNodes().getLength(); i++) {
                                final XBox exChild = new XBox(iter.getChildNodes().item(i));
                                h = (h > exChild.getCalculatedHeight()) ? h : exChild.getCalculatedHeight();
                            }
                        } else {
                            h = iterBox.getH();
                        }
                        break;
                    case 471239358: // subformSet
                    case -1867994364: // subform
                        w = findFormWidth(iter);
                        h = findFormHeight(iter);
                        break;
                    default:
                        // Hidden or inactive widgets take no space in the row.
                        w = (!iterBox.isHidden && !iterBox.isInactive) ? iterBox.getW() : 0;
                        h = (!iterBox.isHidden && !iterBox.isInactive) ? iterBox.getCalculatedHeight() : 0;
                        break;
                }
                if (iter.isSameNode(node)) {
                    // If the node does not fit after the current row, it starts the next row at x
                    // 0. With usable width 200 and three widths of 80 at height 20, the third goes
                    // to 0, 20.
                    if (((int) (prev.getX() + w) > allowW)&& allowW != 0.0) {
                        rect.moveFromY(prev.getY() + prev.getH());
                    } else {
                        rect.moveFromX(prev.getX());
                        rect.moveFromY(prev.getY());
                    }
                    return rect;
                }
                // Wrapping moves the row down by its height and starts the new row with this
                // child's width and height; otherwise x grows and the row height becomes the
                // larger of the two. The comparison truncates to int.
                if (((int) (prev.getX() + w) > allowW && allowW != 0.0)) {
                    prev.moveFromY(prev.getH());
                    prev.setH(h);
                    prev.setX(w);
                } else {
                    prev.moveFromX(w);
                    prev.setH((h > prev.getH()) ? h : prev.getH());
                }
            }
        }
        return rect;
    }

    /**
     * Uses the same row arithmetic as findLocationLeftToRight, with three differences. exclGroup
     * heights use raw h, hidden widgets keep their size, and the node's own x is added to its
     * place in the row.
     */
    private static XRect findLocationRightToLeft(final Node node) {
        final Node parentFormNode = XBox.getVisibleParentForm(node);
        if (parentFormNode == null) {
            return null;
        }
        final XBox xForm = new XBox(parentFormNode);
        final double allowW = xForm.getW() - xForm.getMarginLeft() - xForm.getMarginRight();
        final XRect rect = new XRect();
        final XRect prev = new XRect();
        for (int z = 0; z < parentFormNode.getChildNodes().getLength(); z++) {
            final Node iter = parentFormNode.getChildNodes().item(z);
            if (isContainer(iter) || isWidget(iter)) {
                final XBox iterBox = new XBox(iter);
                double w = 0.0;
                double h = 0.0;
                final int code = iter.getNodeName().hashCode();
                switch (code) {
                    case 1644111747: // exclGroup
                        if (iterBox.getW() == 0.0) {
                            for (int i = 0; i < iter.getChildNodes().getLength(); i++) {
                                final XBox exChild = new XBox(iter.getChildNodes().item(i));
                                w += exChild.getW();
                            }
                        } else {
                            w = iterBox.getW();
                        }
                        if (iterBox.getH() == 0.0) {
                            for (int i = 0; i < iter.getChildNodes().getLength(); i++) {
                                final XBox exChild = new XBox(iter.getChildNodes().item(i));
                                h = (h > exChild.getH()) ? h : exChild.getH();
                            }
                        } else {
                            h = iterBox.getH();
                        }
                        break;
                    case 471239358: // subformSet
                    case -1867994364: // subform
                        w = findFormWidth(iter);
                        h = findFormHeight(iter);
                        break;
                    default:
                        w = iterBox.getW();
                        h = iterBox.getCalculatedHeight();
                        break;
                }


                if (iter.isSameNode(node)) {
                    if (((int) (prev.getX() + w) > allowW)&& allowW != 0.0) {
                        rect.moveFromY(prev.getY() + prev.getH());
                    } else {
                        final XBox box = new XBox(node);
                        rect.moveFromX(prev.getX() + box.getX());
                        rect.moveFromY(prev.getY());
                    }
                    return rect;
                }
                if (((int) (prev.getX() + w) > allowW)&& allowW != 0.0) {
                    prev.moveFromY(prev.getH());
                    prev.setH(h);
                    prev.setX(w);
                } else {
                    prev.moveFromX(w);
                    prev.setH((h > prev.getH()) ? h : prev.getH());
                }

            }
        }
        return rect;
    }

    /**
     * Only form containers get an offset: y is the sum of the heights plus top margins of earlier
     * form-container siblings. Widgets directly in a table stay at 0, 0.
     */
    private static XRect findLocationTable(final Node node) {
        final XRect rect = new XRect();
        if (isFormContainer(node)) {
            final Node parentNode = node.getParentNode();
            for (int z = 0; z < parentNode.getChildNodes().getLength(); z++) {
                final Node child = parentNode.getChildNodes().item(z);
                if (child.isSameNode(node)) {
                    return rect;
                }
                if (isFormContainer(child)) {
                    XBox childBox = new XBox(child);
                    rect.moveFromY((findFormHeight(child) + childBox.getMarginTop()));
                }
            }
        }
        return rect;
    }

    /**
     * Position layout uses the node's own x and y attributes converted to points, and each
     * defaults to 0.
     */
    private static XRect findLocationPosition(final Node node) {
        double y = 0, x = 0;
        if (node.hasAttributes()) {
            for (int z = 0; z < node.getAttributes().getLength(); z++) {
                final Node attr = node.getAttributes().item(z);
                switch (attr.getNodeName().hashCode()) {
                    case 121: // y
                        y = XFAUtils.convertToPoints(attr.getNodeValue());
                        break;
                    case 120: // x
                        x = XFAUtils.convertToPoints(attr.getNodeValue());
                        break;
                }
            }
        }
        return new XRect(x, y);
    }

    /**
     * Row cells sit at the row's top margin and take the row's height as both h and minH. With
     * columnWidths on the row's parent, each cell also gets a w attribute and an x from earlier
     * columns.
     */
    private static XRect findLocationRow(final Node node) {
        final XRect rect = new XRect();
        if (!isContainer(node) && !isWidget(node)) {
            return rect;
        }
        final Node parentFormNode = XBox.getVisibleParentForm(node);
        if (parentFormNode == null) {
            return null;
        }
        final XBox parentForm = new XBox(parentFormNode);
        rect.moveFromY(parentForm.getMarginTop());
        double height = findFormHeight(parentFormNode);
        final Element ele = (Element) node;
        ele.setAttribute("h", (height + "pt"));
        ele.setAttribute("minH", (height + "pt"));
        final Node gParentNode = XBox.getVisibleParentForm(parentFormNode);
        if (gParentNode == null) {
            return rect;
        }
        Node nodeW = gParentNode.getAttributes().getNamedItem("columnWidths");
        if (nodeW != null) {
            final String[] colWidthStr = nodeW.getNodeValue().split(" ");
            final double[] colWidths = new double[colWidthStr.length];
            for (int z = 0; z < colWidthStr.length; z++) {
                colWidths[z] = XFAUtils.convertToPoints(colWidthStr[z]);
            }
            final ArrayList<Node> widgetList = new ArrayList<>();
            for (int z = 0; z < parentFormNode.getChildNodes().getLength(); z++) {
                Node child = parentFormNode.getChildNodes().item(z);
                if (isWidget(child) || isFormContainer(child)) {
                    widgetList.add(child);
                }
            }
            // Worked example: columns 100, 50 and 80 points, with cell A spanning 2 and cell B
            // after it. A's width is 150 and the span counter moves to 2, so B gets column 80 at x
            // 150. A colSpan of -1 takes every column from the cell's own index on.
            int spanCounter = 0;
            for (int z = 0; z < colWidths.length; z++) {
                if (widgetList.size() > z) {
                    Node iter = widgetList.get(z);
                    int colSpan = 1;
                    for (int c = 0; c < iter.getAttributes().getLength(); c++) {
                        if (iter.getAttributes().item(c).getNodeName().hashCode() == 948710634) { // colSpan
                            final String colSpanStr = iter.getAttributes().item(c).getNodeValue();
                            // A non-numeric colSpan makes parseInt throw, which ends the
                            // constructor's pipeline.
                            colSpan = Integer.parseInt(colSpanStr);
                        }
                    }
                    double totalWidth = 0;
                    if (colSpan == -1) {
                        for (int i = z; i < colWidths.length; i++) {
                            totalWidth += colWidths[i];
                        }
                    } else if (colSpan == 1) {
                        totalWidth = colWidths[spanCounter];
                    } else if (colSpan > 1) {
                        for (int i = spanCounter; i < spanCounter + colSpan; i++) {
                            totalWidth += colWidths[i];
                        }
                        spanCounter += (colSpan - 1);
                    }
                    if (iter.isSameNode(node)) {
                        final Element element = (Element) iter;
                        element.setAttribute("w", (totalWidth + "pt"));
                        return rect;
                    } else {
                        rect.moveFromX(totalWidth);
                        spanCounter++;
                    }
                }
            }
        }
        return rect;
    }

    private static void fillDynamicFormHeight(final Node parse) {

        // Pre-order; subform, subformSet and area nodes record findFormHeight as their global
        // height. fillGlobalPosition reads these values later.
        int nameHash = parse.getNodeName().hashCode();
        // subform, subformSet, area
        if (nameHash == -1867994364 || nameHash == 471239358 || nameHash == 3002509) {
            double cusHeight = findFormHeight(parse);
            XBox.addCustomGlobalHeight(parse, cusHeight);
        }
        NodeList setOfNodes = parse.getChildNodes();
        for (int i = 0; i < setOfNodes.getLength(); i++) {
            fillDynamicFormHeight(setOfNodes.item(i));
        }
    }

    /**
     * Returns 0 for hidden or inactive nodes. Otherwise a positive w attribute wins, and only
     * without it is the width derived from the layout.
     */
    private static double findFormWidth(final Node node) {
        double width = 0;
        if (XBox.hiddenOrInactive(node)) {
            return 0;
        }
        final XBox xForm = new XBox(node);
        if (xForm.getW() > 0) {
            width = xForm.getW();
        } else {
            switch (XBox.findLayout(node)) {
                case LEFTRIGHTTB:
                    width = xForm.getW();//Not possible to calculate. Just return the value given in XFA file, if exist
                    break;
                case RIGHTLEFTTB:
                    width = xForm.getW();//Not possible to calculate. Just return the value given in XFA file, if exist
                    break;
                // Top-to-bottom width is the widest child, measured recursively for form
                // containers.
                case TB:
                    for (int z = 0; z < node.getChildNodes().getLength(); z++) {
                        Node cNode = node.getChildNodes().item(z);
                        XBox cBox = new XBox(cNode);
                        double temp;
                        if (isFormContainer(cNode)) {
                            temp = findFormWidth(cNode);
                        } else {
                            temp = cBox.getW();
                        }
                        width = (temp > width) ? temp : width;
                    }
                    break;
                case POSITION:
                    width = xForm.getW();
                    if (width == 0) {
                        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                            Node cNode = node.getChildNodes().item(i);
                            XBox cBox = new XBox(cNode);
                            double temp;
                            if (isFormContainer(cNode)) {
                                temp = findFormWidth(cNode);
                            } else {
                                temp = cBox.getW();
                            }
                            width = (temp > width) ? temp : width;
                        }
                        // Margins are added only when the width was derived from the children.
                        width += (xForm.getMarginRight() + xForm.getMarginLeft());
                    }
                    break;
                case TABLE:
                    // The table width is the sum of its own column widths; for example, 100 and 50
                    // points give 150. A row uses its parent's columnWidths the same way.
                    final Node nodeW = node.getAttributes().getNamedItem("columnWidths");
                    if (nodeW != null) {
                        final String[] colWidths = nodeW.getNodeValue().split(" ");
                        double totalWidth = 0;
                        for (final String str : colWidths) {
                            totalWidth += XFAUtils.convertToPoints(str);
                        }
                        width = totalWidth;
                    } else {
                        width = xForm.getW();//Not possible to calculate. Just return the value given in XFA file, if exist
                    }
                    break;
                case ROW:
                    final Node parent = node.getParentNode();
                    final Node widthNode = parent.getAttributes().getNamedItem("columnWidths");
                    if (widthNode != null) {
                        final String[] colWidths = widthNode.getNodeValue().split(" ");
                        double totalWidth = 0;
                        for (final String str : colWidths) {
                            totalWidth += XFAUtils.convertToPoints(str);
                        }
                        width = totalWidth;
                    } else {
                        width = xForm.getW();
                    }
                    break;
            }
        }
        return width;
    }

    /**
     * Returns 0 for a node that cannot be displayed, otherwise the height from its layout. A
     * layout outside the six cases gives 0.
     */
    private static double findFormHeight(final Node formNode) {
        double height = 0;
        final XBox xBox = new XBox(formNode);
        if (!xBox.canDisplayWidget(formNode)) {
            return 0;
        }
        final XBox.XLayout layout = XBox.findLayout(formNode);
        switch (layout) {
            case LEFTRIGHTTB:
                height = findFormHeightLeftToRight(formNode);
                break;
            case RIGHTLEFTTB:
                height = findFormHeightRightToLeft(formNode);
                break;
            case TB:
                height = findFormHeightTB(formNode);
                break;
            case POSITION:
                height = findFormHeightPosition(formNode);
                break;
            case TABLE:
                height = findFormHeightTable(formNode);
                break;
            case ROW:
                height = findFormHeightRow(formNode);
                break;
        }
        return height;
    }

    /**
     * An explicit h wins. Otherwise the height is the sum of form-container children's heights
     * plus their top and bottom margins. Widgets and the table's own margins are not counted.
     */
    private static double findFormHeightTable(final Node node) {
        final XBox xBox = new XBox(node);
        if (xBox.hasH) {
            return xBox.getH();
        }
        double totalHeight = 0;
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            Node child = node.getChildNodes().item(z);
            if (isFormContainer(child)) {
                XBox childBox = new XBox(child);
                totalHeight += (findFormHeight(child) + childBox.getMarginBottom() + childBox.getMarginTop());
            }
        }
        return totalHeight;
    }

    /**
     * An explicit h wins; otherwise the tallest child is used, measured recursively for form
     * containers.
     */
    private static double findFormHeightRow(final Node node) {
        final XBox xBox = new XBox(node);
        if (xBox.hasH) {
            return xBox.getH();
        }
        double maxHeight = 0, currentHeight;
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            Node child = node.getChildNodes().item(z);
            if (isFormContainer(child)) {
                currentHeight = findFormHeight(child);
            } else {
                XBox tempBox = new XBox(child);
                currentHeight = tempBox.getCalculatedHeight();
            }
            maxHeight = (currentHeight > maxHeight) ? currentHeight : maxHeight;
        }
        return maxHeight;
    }

    /**
     * An explicit h is returned for every container except subform, which always sums its
     * children. Forms and areas add their height, and widgets add y plus h. For example, margins 5
     * and 5 with fields (y 0, h 20) and (y 3, h 10) give 43.
     */
    private static double findFormHeightTB(final Node node) {
        final XBox xBox = new XBox(node);
        if (xBox.hasH) {
            if (node.getNodeName().equals("subform")) {
                //skip for now
            } else {
                return xBox.getH();
            }
        }
        double maxHeight = 0;
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            final Node child = node.getChildNodes().item(z);
            if (isFormContainer(child) || (child.getNodeName().equals("area"))) {
                //this child is an area or subform
                //need to call recursively to get it's height
                final XBox childForm = new XBox(child);
                if (childForm.canDisplayWidget(child)) {
                    maxHeight += findFormHeight(child);
                }
            } else if (isWidget(child)) {
                final XBox tempBox = new XBox(child);
                if (tempBox.canDisplayWidget(child)) {
                    final double[] temp = tempBox.getXYWH();
                    maxHeight = maxHeight + temp[1] + temp[3];
                }
            }
        }
        maxHeight = maxHeight + xBox.getMarginTop() + xBox.getMarginBottom();
        return maxHeight;
    }

    /**
     * Simulates row wrapping within the width minus margins, with no wrapping when there is no w.
     * For example, at width 200, children (120, 20), (100, 30) and (50, 10) give rows of 20 and
     * 30, so 50 plus margins.
     */
    private static double findFormHeightLeftToRight(final Node node) {
        final XBox xBox = new XBox(node);
        if (xBox.hasH) {
            return xBox.getH();
        }
        double allowedW = xBox.getW() - xBox.getMarginLeft() - xBox.getMarginRight();
        if (!xBox.hasW) {
            allowedW = 0.0;
        }
        double maxHeight = 0;
        double prevLength = 0;
        double prevHeight = 0;
        double tempH, tempW;
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            Node child = node.getChildNodes().item(z);
            if (isContainer(child) || isWidget(child)) {
                tempH = tempW = 0;
                if (isFormContainer(child)) {
                    final XBox childForm = new XBox(child);
                    if (childForm.canDisplayWidget(child)) {
                        tempH = findFormHeight(child);
                        tempW = findFormWidth(child);
                    }
                } else {
                    final XBox childBox = new XBox(child);
                    if (childBox.canDisplayWidget(child)) {
                        tempH = childBox.getCalculatedHeight();
                        tempW = childBox.getW();
                    }
                }

                // While nothing has added height yet, the child starts the first row.
                if (maxHeight == 0.0) {
                    maxHeight = tempH;
                    prevHeight = tempH;
                    prevLength = tempW;
                } else if (((int) (prevLength + tempW)) > allowedW && allowedW != 0.0) {
                    maxHeight += tempH;
                    prevLength = tempW;
                    prevHeight = tempH;
                } else {
                    prevLength += tempW;
                    if (tempH > prevHeight) {
                        // In the same row, only the amount by which the child is taller than the
                        // row increases the total.
                        maxHeight += (tempH - prevHeight);
                        prevHeight = tempH;
                    }
                }
            }
        }
        maxHeight = maxHeight + xBox.getMarginBottom() + xBox.getMarginTop();
        return maxHeight;
    }

    /**
     * Right-to-left rows take the same height as left-to-right ones.
     */
    private static double findFormHeightRightToLeft(final Node node) {
        return findFormHeightLeftToRight(node);
    }

    /**
     * An explicit h wins. Otherwise the height is the lowest child bottom, y plus height with
     * margins for widgets, plus the container's own top and bottom margins.
     */
    private static double findFormHeightPosition(final Node node) {
        final XBox xBox = new XBox(node);
        if (xBox.hasH) {
            return xBox.getH();
        }
        double maxHeight = 0;
        for (int z = 0; z < node.getChildNodes().getLength(); z++) {
            Node child = node.getChildNodes().item(z);
            if (isFormContainer(child)) {
                final XBox tempBox = new XBox(child);
                double formHeight = findFormHeight(child);
                formHeight = tempBox.getY() + formHeight;
                maxHeight = (formHeight > maxHeight) ? formHeight : maxHeight;
            } else {
                final XBox tempBox = new XBox(child);
                final double[] temp = tempBox.getXYWHwithMargin();
                maxHeight = (maxHeight > (temp[1] + temp[3])) ? maxHeight : (temp[1] + temp[3]);
            }
        }
        maxHeight = maxHeight + xBox.getMarginTop() + xBox.getMarginBottom();
        return maxHeight;
    }

    /**
     * current must have a parent. The new node becomes its immediate next sibling, or the last
     * child when current is last.
     */
    public static void insertAfterCurrent(Node newNode, Node current) {
        if (current.getNextSibling() == null) {
            current.getParentNode().appendChild(newNode);
        } else {
            current.getParentNode().insertBefore(newNode, current.getNextSibling());
        }
    }

    /**
     * Builds an AWT Font with the weight as its style and an identity, non-antialiased render
     * context. It returns ascent plus descent plus leading, used as one line's height.
     */
    private static double getJavaLineHeight(final XFontInfo xFontInfo, final String data) {
        final Font font = new Font(xFontInfo.getTypeFace(), xFontInfo.getWeight(), xFontInfo.getSize());
        final AffineTransform af = new AffineTransform();
        final FontRenderContext frc = new FontRenderContext(af, false, false);
        final LineMetrics fontMetrics = font.getLineMetrics(data, frc);
        return fontMetrics.getHeight();
    }

    private static double getJavaFontTotalWidth(XFontInfo fontInfo, String data) {
        final Font tempFont = new Font(fontInfo.getTypeFace(), fontInfo.getWeight(), fontInfo.getSize());
        final AffineTransform af = new AffineTransform();
        final FontRenderContext frc = new FontRenderContext(af, false, false);
        return tempFont.getStringBounds(data, frc).getWidth();
    }

    /**
     * Wraps text into numbered lines from 1, measured with AWT widths. Lines that fit, and any
     * line when maxWidth is below 1, are kept whole.
     */
    private static HashMap<Integer, String> getTotalLinesMap(double maxWidth, String data, XFontInfo fontInfo) {
        final HashMap<Integer, String> lineMap = new HashMap<>();
        final ArrayList<String> lineData = new ArrayList<>();
        final Scanner scan = new Scanner(data);
        // hasNext looks for a token, so trailing lines with only whitespace are dropped, while
        // empty lines between text are kept.
        while (scan.hasNext()) {
            lineData.add(scan.nextLine());
        }
        for (String str : lineData) {
            double dataW = getJavaFontTotalWidth(fontInfo, str);
            if (maxWidth > dataW || maxWidth < 1.0) {
                lineMap.put((lineMap.size() + 1), str);
            } else {
                String sb = "";
                double lineLength = 0;
                for (int z = 0; z < str.length(); z++) {
                    // After the width is reached, characters keep going into the buffer until a
                    // break point. The buffer is emitted whole when it ends with a space or
                    // period, reaches the end, or holds no space; otherwise it is cut at its last
                    // space, and the partial word carries over with its width.
                    if (lineLength >= maxWidth) {
                        sb += str.charAt(z);
                        if (sb.endsWith(" ") || sb.endsWith(".") || (z + 1) == str.length() || (sb.indexOf(' ') == -1)) {
                            lineMap.put((lineMap.size() + 1), sb);
                            sb = "";
                            lineLength = 0;
                            continue;
                        }
                        final String toMap = sb.substring(0, sb.lastIndexOf(' '));
                        lineMap.put((lineMap.size() + 1), toMap);
                        sb = sb.substring(sb.lastIndexOf(' ') + 1);
                        lineLength = getJavaFontTotalWidth(fontInfo, sb);
                        continue;
                    }
                    sb += str.charAt(z);
                    lineLength += getJavaFontTotalWidth(fontInfo, String.valueOf(str.charAt(z)));
                }
                // A remainder wider than 1 point becomes the final line.
                if (lineLength > 1.0) {
                    lineMap.put((lineMap.size() + 1), sb);
                }
            }
        }
        return lineMap;
    }

    /**
     * Resolves a font in order: embedded in the PDF via the decoder's cache, then this cache, then
     * created by the factory. A failed or non-substituted result falls back to the default face,
     * and is cached under the requested name.
     */
    public static PdfFont resolveFont(XFontInfo fontInfo, PdfStreamDecoder decoder, Map<String, PdfFont> fontCache, PdfFontFactory pdfFontFactory) {
        String fontName = getEmbeddedFontNameXFA(fontInfo.getTypeFace(), fontInfo.getWeight(), fontInfo.getPosture(), decoder);
        //PDF embedded font
        PdfFont currentFont = null;

        if (decoder != null) {
            currentFont = FontResolver.resolveFont(null, decoder, fontName, pdfFontFactory, decoder.getObjectCache());
        }
        if (currentFont == null) {
            currentFont = fontCache.get(fontName);
        }
        if (currentFont == null) {
            currentFont = getFont(fontName, pdfFontFactory);
            if (currentFont == null || !currentFont.isFontSubstituted()) {
                currentFont = getFont("Arial", pdfFontFactory);
            }
            fontCache.put(fontName, currentFont);
        }
        return currentFont;
    }

    /**
     * Sums glyph widths times font size. Characters above 255 are looked up by their own
     * character; others are mapped through StandardFonts.getUnicodeChar. For example, glyph widths
     * 0.5 and 0.6 at size 10 give 11.
     */
    public static double getPdfFontTotalWidth(XFontInfo fontInfo, String data, PdfStreamDecoder decoder, Map<String, PdfFont> fontCache, PdfFontFactory pdfFontFactory) {
        final PdfFont pf = resolveFont(fontInfo, decoder, fontCache, pdfFontFactory);
        String glyfName;
        double w = 0.0;
        for (int z = 0; z < data.length(); z++) {
            char c = data.charAt(z);
            if (c > 255) {
                glyfName = String.valueOf(c);
            } else {
                glyfName = StandardFonts.getUnicodeChar(2, c);
            }
            w += pf.getGlyphWidth(glyfName, c, String.valueOf(c)) * fontInfo.getSize();
        }
        return w;
    }

    private static PdfFont getFont(String fontName, PdfFontFactory pdfFontFactory) {
        PdfFont currentFont = null;
        // A synthetic TrueType font object with a fixed reference lets the factory build a font by
        // name alone, without a PDF object.
        PdfObject newFont = new FontObject("1 0 R");
        // Subtype = TrueType
        newFont.setConstant(PdfDictionary.Subtype, 1228944677);
        try {
            currentFont = pdfFontFactory.createFont(false, newFont, fontName, new ObjectStore(), true, null, false);
            if (StandardFonts.isStandardFont(fontName, true)) {
                // Standard font names get the same encoding constant that getPdfFontTotalWidth
                // uses for its glyph lookups.
                currentFont.putFontEncoding(2);
            }
        } catch (PdfException e) {
            // A PdfException returns null; resolveFont then falls back to the default face.
            e.printStackTrace();
        }
        return currentFont;
    }

    /**
     * get embedded font when font name changed to XFA standard(Myriad Pro -> MyriadPro-Regular)
     */
    private static String getEmbeddedFontNameXFA(final String fontTypeFace, final int fontWeight, final int posture, PdfStreamDecoder decoder) {
        // A few named families map weight 1 to Bold and posture 2 to It names. For the Times
        // family, only weights 0, 1 and 2 map; other weights fall through to the generic naming.
        if (fontTypeFace.equals("Myriad Pro")) {
            if (fontWeight == 1) {
                if (posture == 2) {
                    return "MyriadPro-BoldIt";
                }
                return "MyriadPro-Bold";
            }
            if (posture == 2) {
                return "MyriadPro-It";
            }
            return "MyriadPro-Regular";
        }
        if (fontTypeFace.equals("Myriad Pro Black")) {
            if (posture == 2) {
                return "MyriadPro-BlackIt";
            }
            return "MyriadPro-Black";
        }
        if (fontTypeFace.equals("Myriad Pro Light")) {
            if (posture == 2) {
                return "MyriadPro-LightIt";
            }
            return "MyriadPro-Light";
        }
        if (fontTypeFace.equals("Myriad Pro SmBd")) {
            if (posture == 2) {
                return "MyriadPro-SemiboldIt";
            }
            return "MyriadPro-Semibold";
        }

        if (fontTypeFace.equals("Minion Pro")) {
            if (fontWeight == 1) {
                if (posture == 2) {
                    return "MinionPro-BoldIt";
                }
                return "MinionPro-Bold";
            }
            if (posture == 2) {
                return "MinionPro-It";
            }
            return "MinionPro-Regular";
        }
        if (fontTypeFace.equals("Minion Pro SmBd")) {
            if (posture == 2) {
                return "MinionPro-SemiboldIt";
            }
            return "MinionPro-Semibold";
        }
        if (fontTypeFace.contains("Times New Roman")) {
            switch (fontWeight) {
                case 0:
                    return "TimesNewRomanPSMT";
                case 1:
                    return "TimesNewRomanPS-BoldMT";
                case 2:
                    return "TimesNewRomanPS-ItalicMT";
            }
        }
        // Generic naming removes spaces and appends Regular, Bold or It by weight, and posture is
        // ignored here. For example, "Foo Sans" with weight 1 gives "FooSans-Bold".
        String fontName = fontTypeFace.replace(" ", "");
        String style = "";
        switch (fontWeight) {
            case 0:
                style = "Regular";
                break;
            case 1:
                style = "Bold";
                break;
            case 2:
                style = "It";
                break;
        }
        String fullName = fontName + '-' + style;
        if (decoder != null) {
            // If that exact name is not cached, cache keys starting with the base name and
            // containing the style are searched. Unresolved fonts are scanned first and resolved
            // fonts second, so a resolved match wins. For example, a cached "FooSans-BoldMT" is
            // returned. With no match, the base name without a style is returned.
            if (!decoder.getObjectCache().resolvedFonts.containsKey(fullName) && !decoder.getObjectCache().unresolvedFonts.containsKey(fullName)) {
                for (Object key : decoder.getObjectCache().unresolvedFonts.keySet()) {
                    final String k = (String) key;
                    if (k.startsWith(fontName) && k.contains(style)) {
                        fontName = k;
                    }
                }
                for (Object key : decoder.getObjectCache().resolvedFonts.keySet()) {
                    final String k = (String) key;
                    if (k.startsWith(fontName) && k.contains(style)) {
                        fontName = k;
                    }
                }
            } else {
                fontName = fullName;
            }
        } else {
            // Without a decoder, the default face name is used.
            fontName = "Arial";
        }
        return fontName;
    }

    /**
     * Sums the resolved font's per-character widths times size. A character whose lookup throws is
     * logged and adds nothing. A zero total falls back to AWT string bounds; for example, widths
     * 0.6 and 0.4 at size 10 give 10.
     */
    public static double getTempTotalWidth(final XFontInfo fontInfo, String data, PdfStreamDecoder decoder, Map<String, PdfFont> fontCache, PdfFontFactory pdfFontFactory) {
        double temp = 0.0;
        final PdfFont currentFont = resolveFont(fontInfo, decoder, fontCache, pdfFontFactory);

        final char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            try {
                temp += currentFont.getWidth(data.charAt(i)) * fontInfo.getSize();
            } catch (Exception e) {
                LogWriter.writeLog("XFAFormStream : Font width calculation error "+e);
            }
        }
        if (temp == 0.0) {
            final Font tempFont = new Font(fontInfo.getTypeFace(), fontInfo.getWeight(), fontInfo.getSize());
            final AffineTransform af = new AffineTransform();
            final FontRenderContext frc = new FontRenderContext(af, false, false);
            temp = tempFont.getStringBounds(data, frc).getWidth();
        }
        return temp;
    }

    /**
     * Word-wraps text into lines numbered from 1, using resolved PDF font widths per character.
     * Below 1 point of width, the text is returned as one line.
     */
    public static HashMap<Integer, String> getTotalLines(double maxWidth, String data, XFontInfo fontInfo, PdfStreamDecoder decoder, Map<String, PdfFont> fontCache, PdfFontFactory pdfFontFactory) {
        final HashMap<Integer, String> lineMap = new HashMap<>();
        double curW = 0.0;
        StringBuilder curLine = new StringBuilder();
        StringBuilder curWord = new StringBuilder();
        StringBuilder output = new StringBuilder();
        if (maxWidth < 1) {
            lineMap.put((lineMap.size() + 1), data);
            return lineMap;
        }
        double cw;
        final int ii = data.length();
        for (int i = 0; i < ii; i++) {
            int cc = data.charAt(i);
            String cs = String.valueOf((data.charAt(i)));
            cw = getTempTotalWidth(fontInfo, cs, decoder, fontCache, pdfFontFactory);

            // The 0.5 allowance lets a character that just meets the width stay. A word filling
            // the whole line is hard-broken; otherwise the break goes before the word, which
            // carries its width onto the new line.
            if (curW + cw > maxWidth + 0.5) {
                if (curWord.toString().equals(curLine.toString())) {
                    output.append(curWord);
                    output.append('\n');
                    curWord = new StringBuilder();
                    curLine = new StringBuilder();
                    curW = 0.0;
                } else {
                    output.append('\n');
                    curW = getTempTotalWidth(fontInfo, curWord.toString(), decoder, fontCache, pdfFontFactory);
                    curLine = new StringBuilder(curWord.toString());
                }
            }
            curW += cw;
            // Newline ends a line; carriage return, tab, NUL, form feed and space end a word and
            // are written as a space. Worked example: width 30, every character 6 wide, and "ab
            // cdef" gives "ab " and "cdef".
            switch (cc) {
                case 10:
                    output.append(curWord);
                    output.append('\n');
                    curWord = new StringBuilder();
                    curLine = new StringBuilder();
                    curW = 0.0;
                    break;
                case 13:
                case 9:
                case 0:
                case 12:
                case 32:
                    output.append(curWord);
                    output.append(' ');
                    curWord = new StringBuilder();
                    curLine.append(' ');
                    break;
                default:
                    curWord.append(cs);
                    curLine.append(cs);
                    break;
            }
        }
        if (curWord.length() > 0) {
            output.append(curWord);
        }
        // split drops trailing empty strings, so blank lines at the end are not counted.
        String[] outputs = output.toString().split("\n");
        for (String out : outputs) {
            lineMap.put((lineMap.size() + 1), out);
        }
        return lineMap;
    }

    private String getEcmaScriptDOM() {
        // The resource must be on the classpath, since a null stream makes the Scanner constructor
        // throw. The "\A" delimiter reads the whole file as one token.
        final InputStream is = getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/ecmaDOM.txt");
        final Scanner scan = new Scanner(is).useDelimiter("\\A");
        final String script = scan.hasNext() ? scan.next() : "";

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return script;
    }

    /**
     * Draws one appearance of an XFA widget at scaling times its size: the background (MK/BG),
     * the border in its stroke and, for check boxes and radio buttons, the button shape with its
     * mark when the appearance is the selected one.
     */
    public static BufferedImage decodeApperanceObject(final FormAppearanceObject obj, final float scaling) {
        // Each side is at least 1 pixel. For example, scaling 1.5 and width 20 give 30.
        final int w = Math.max(1, (int) (scaling * obj.getWidth()));
        final int h = Math.max(1, (int) (scaling * obj.getHeight()));
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final java.awt.Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

        final float[] bg = obj.getFloatArray(PdfDictionary.BG); // BG
        // Three or more components fill with RGB and one fills with gray; other lengths leave the
        // background transparent. Components must lie between 0 and 1 for the AWT Color
        // constructor.
        if (bg != null && bg.length >= 3) {
            g2.setColor(new java.awt.Color(bg[0], bg[1], bg[2]));
            g2.fillRect(0, 0, w, h);
        } else if (bg != null && bg.length == 1) {
            g2.setColor(new java.awt.Color(bg[0], bg[0], bg[0]));
            g2.fillRect(0, 0, w, h);
        }

        // The line width follows the scaling but never drops below 1 pixel.
        final float lineWidth = Math.max(1f, scaling);
        final int stroke = obj.getBorderStroke();
        if (stroke != XFAField.STROKE_NONE) {
            final float[] dash;
            switch (stroke) {
                case XFAField.STROKE_DASHED:
                    // Dashes are 3 on and 2 off in line widths, dots 1 and 1; other strokes are
                    // solid. Lowered and etched strokes draw gray, the rest black.
                    dash = new float[]{3 * lineWidth, 2 * lineWidth};
                    break;
                case XFAField.STROKE_DOTTED:
                    dash = new float[]{lineWidth, lineWidth};
                    break;
                default:
                    dash = null;
                    break;
            }
            g2.setStroke(new java.awt.BasicStroke(lineWidth, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 10f, dash, 0f));
            g2.setColor(stroke == XFAField.STROKE_LOWERED || stroke == XFAField.STROKE_ETCHED ? java.awt.Color.GRAY : java.awt.Color.BLACK);
            // The rectangle is inset by half the line width, so the whole stroke stays inside the
            // image.
            g2.draw(new java.awt.geom.Rectangle2D.Float(lineWidth / 2, lineWidth / 2, w - lineWidth, h - lineWidth));
        }

        final int subtype = obj.getSubtype();
        if (subtype == FormFactory.radiobutton || subtype == FormFactory.checkboxbutton) { // radio button, check box
            // The button takes 80% of the shorter side, centered, and the mark fills its middle
            // 60%. For example, 30 by 20 gives size 16 at 7, 2 and a mark box of 9.6 at 10.2, 5.2.
            final float size = Math.min(w, h) * 0.8f;
            final float bx = (w - size) / 2;
            final float by = (h - size) / 2;
            final boolean round = obj.getXfaCheckButtonShapeType() == XFAField.SHAPE_ROUND;
            final java.awt.Shape shape = round ? new java.awt.geom.Ellipse2D.Float(bx, by, size, size)
                    : new java.awt.geom.Rectangle2D.Float(bx, by, size, size);
            g2.setStroke(new java.awt.BasicStroke(lineWidth));
            g2.setColor(java.awt.Color.WHITE);
            g2.fill(shape);
            g2.setColor(java.awt.Color.BLACK);
            g2.draw(shape);
            // Only the selected appearance draws a mark; the unselected one shows the empty shape.
            if (obj.isSelected()) {
                drawCheckMark(g2, obj.getXFACheckButtonMarkType(), bx + size * 0.2f, by + size * 0.2f, size * 0.6f, lineWidth);
            }
        }
        g2.dispose();
        return image;
    }

    private static void drawCheckMark(final java.awt.Graphics2D g2, final int mark, final float x, final float y, final float s, final float lineWidth) {
        g2.setColor(java.awt.Color.BLACK);
        // Marks use a 1.5 times thicker stroke with round caps and joins. Circle, diamond, square
        // and star are filled; cross and check are stroked.
        g2.setStroke(new java.awt.BasicStroke(lineWidth * 1.5f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        final java.awt.geom.Path2D.Float path = new java.awt.geom.Path2D.Float();
        switch (mark) {
            case XFAField.MARK_CIRCLE:
                g2.fill(new java.awt.geom.Ellipse2D.Float(x, y, s, s));
                break;
            case XFAField.MARK_CROSS:
                path.moveTo(x, y);
                path.lineTo(x + s, y + s);
                path.moveTo(x + s, y);
                path.lineTo(x, y + s);
                g2.draw(path);
                break;
            case XFAField.MARK_DIAMOND:
                path.moveTo(x + s / 2, y);
                path.lineTo(x + s, y + s / 2);
                path.lineTo(x + s / 2, y + s);
                path.lineTo(x, y + s / 2);
                path.closePath();
                g2.fill(path);
                break;
            case XFAField.MARK_SQUARE:
                g2.fill(new java.awt.geom.Rectangle2D.Float(x, y, s, s));
                break;
            case XFAField.MARK_STAR:
                for (int i = 0; i < 10; i++) {
                    // The star alternates 10 points between radius s/2 and s/5, starting at the
                    // top and stepping 36 degrees. y subtracts the sine because image y grows
                    // downward.
                    final double angle = Math.PI / 2 + i * Math.PI / 5;
                    final double r = (i % 2 == 0) ? s / 2 : s / 5;
                    final float px = (float) (x + s / 2 + r * Math.cos(angle));
                    final float py = (float) (y + s / 2 - r * Math.sin(angle));
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.closePath();
                g2.fill(path);
                break;
            default: // check
                path.moveTo(x, y + s * 0.55f);
                path.lineTo(x + s * 0.4f, y + s);
                path.lineTo(x + s, y);
                g2.draw(path);
                break;
        }
    }
}
