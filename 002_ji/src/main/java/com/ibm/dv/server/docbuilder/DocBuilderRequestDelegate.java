/*
 * Parses a DocBuilder request's XML spec and turns it into document models, one per requested
 * output view. The nested parser gathers the JSON text found inside the actions element and builds
 * a view descriptor for each result element inside the output element. parseXML then deserialises
 * the JSON into actions and applies each one, in list order, to a fresh Documents model.
 * Afterwards it attaches to each view the built model whose id matches. The views are stored on
 * the delegate and read back through getOutputs.
 */
package com.ibm.dv.server.docbuilder;

import com.ibm.dv.docbuilder.actions.DocumentAction;
import com.ibm.dv.docbuilder.actions.json.ActionsGson;
import com.ibm.dv.docbuilder.model.Documents;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ji.logging.jiLogger;
import ji.parser.xml.jiParser;
import ji.server.annotation.AnnotationHandlerFactory;
import ji.server.burner.BurnSpecXMLDocHandler;
import ji.streamer.servlet.WorkerRequestDelegate;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * A worker request delegate specifically for the DocBuilder service;
 * implements the {@link #parseXML(AnnotationHandlerFactory, String)} method to
 * parse the request's XML for actions and build the DocModel.
 */
public class DocBuilderRequestDelegate extends WorkerRequestDelegate {
	/**
	 * Stays null until parseXML runs on non-empty XML and every action succeeds, so getOutputs
	 * returns null before that point or after a failure.
	 */
	private List<DocBuilderViewInfo> docBuilderViews;

	public DocBuilderRequestDelegate(String parentID, jiLogger parentLogger) {
		super(parentID, parentLogger);
	}

	protected class DocBuilderParser extends BurnSpecXMLDocHandler {
		private final String ACTIONS_ELEMENT_TAG = "actions";
		private final String OUTPUT_ELEMENT_TAG = "output";
		private final String RESULT_ELEMENT_TAG = "result";
		private final String VIEWID_ATTR_TAG = "viewId";
		private final String MIMETYPE_ATTR_TAG = "mimeType";
		private final String LABEL_ATTR_TAG = "label";
		private final String TYPE_ATTR_TAG = "type";

		/**
		 * Nesting flags, set on the start tag and cleared on the end tag, which decide what text
		 * and which result elements are collected.
		 */
		private boolean inActionsElement;
		private boolean inOutputElement;

		/**
		 * Null until text arrives inside an actions element, so a spec without that element leaves
		 * getActions returning null.
		 */
		private String actionsJson;

		private final ArrayList<DocBuilderViewInfo> docBuilderViews = new ArrayList<DocBuilderViewInfo>();

		public DocBuilderParser(AnnotationHandlerFactory handlerFactory, jiLogger parser, boolean webAnnotating) {
			super(handlerFactory, parser, webAnnotating);
		}

		@Override
		public void startDocument() throws Exception {
			// intentionally does not call the superclass implementation
		}

		@Override
		public void endDocument() throws Exception {
			super.endDocument();
		}

		@Override
		public void startElement(String name, Map<String, String> attrs) throws Exception {
			super.startElement(name, attrs);

			// Tag names are matched case-insensitively, so "Actions" or "OUTPUT" are handled the
			// same as the lower-case forms.
			if (name.equalsIgnoreCase(ACTIONS_ELEMENT_TAG)) {
				inActionsElement = true;

			} else if (name.equalsIgnoreCase(OUTPUT_ELEMENT_TAG)) {
				inOutputElement = true;

			} else if (inOutputElement && name.equalsIgnoreCase(RESULT_ELEMENT_TAG)) {
				String viewId = attrs.get(VIEWID_ATTR_TAG);
				String mimeType = attrs.get(MIMETYPE_ATTR_TAG);
				String label = attrs.get(LABEL_ATTR_TAG);
				String type = attrs.get(TYPE_ATTR_TAG);

				String attrNotSet = null;
				// Each attribute is tested in turn, so the first missing one stops the view being
				// built.
				if (jiUtil.isEmpty(viewId)) {
					attrNotSet = VIEWID_ATTR_TAG;
				} else if (jiUtil.isEmpty(mimeType)) {
					attrNotSet = MIMETYPE_ATTR_TAG;
				} else if (jiUtil.isEmpty(label)) {
					attrNotSet = LABEL_ATTR_TAG;
				} else if (jiUtil.isEmpty(type)) {
					attrNotSet = TYPE_ATTR_TAG;
				}
				if (attrNotSet != null) {
					// Any missing or empty attribute fails the whole parse, and no partial view
					// list is kept.
					throw new IllegalArgumentException(attrNotSet + " attribute was not set in the XML payload.");
				}
				// The constructor takes the type before the mime type, which differs from the
				// order the attributes are read in.
				DocBuilderViewInfo docBuilderView = new DocBuilderViewInfo(viewId, type, mimeType, label);
				docBuilderViews.add(docBuilderView);
			}
		}

		@Override
		public void endElement(String name) throws Exception {
			super.endElement(name);

			if (name.equalsIgnoreCase(ACTIONS_ELEMENT_TAG)) {
				inActionsElement = false;

			} else if (name.equalsIgnoreCase(OUTPUT_ELEMENT_TAG)) {
				inOutputElement = false;
			}
		}

		@Override
		public void text(String cdata) throws Exception {
			super.text(cdata);
			// Character data for one element can arrive in several callbacks, so the pieces are
			// joined in order to rebuild the full JSON text.
			if (inActionsElement && cdata != null) {
				if (actionsJson != null) {
					actionsJson = actionsJson + cdata;
				} else {
					actionsJson = cdata;
				}
			}
		}

		@Override
		public void setDocumentParameters(URL url, Map<String, String> data) {
			// Request parameters are passed to the enclosing delegate's populateConfig, together
			// with the metaData field inherited from the handler.
			DocBuilderRequestDelegate.this.populateConfig(url, data, metaData);
		}

		public String getActions() {
			return actionsJson;
		}

		public ArrayList<DocBuilderViewInfo> getViews() {
			return docBuilderViews;
		}
	}

	/**
	 * Parses request data and generates the document model.
	 * 
	 * @param handlerFactory
	 *            - {@link AnnotationHandlerFactory}
	 * @param xml
	 *            - burn instructions, structured by XML
	 * @throws Exception
	 */
	@SuppressWarnings("null")
	@Override
	public void parseXML(AnnotationHandlerFactory handlerFactory, String xml) throws Exception {
		// A null or empty spec is silently skipped, which leaves the outputs unset.
		if (xml != null && xml.length() > 0) {
			DocBuilderParser parser = new DocBuilderParser(handlerFactory, logger, false);

			try {
				// parse xml spec locally. throws exception on error.
				jiParser.parse(parser, new StringReader(xml));
				xml = null;
			} catch (Exception exc) {
				jiLogManager.handleException(parentId, exc);
				// The failure is logged under the parent id and then rethrown unchanged, so the
				// caller sees the parser's own exception.
				throw exc;
			}

			// get actions
			List<DocumentAction> actions = null;
			try {
				actions = ActionsGson.actionsFromJson(parser.getActions());
			} catch (Exception exc) {
				jiLogManager.handleException(parentId, exc);
				// Wrapping the cause keeps the original JSON error while giving the caller a
				// message specific to DocBuilder.
				throw new Exception("Failed to deserialise the JSON DocBuilder actions object.", exc);
			}

			// build the document model
			try {
				Documents docs = new Documents();
				// Actions run in their JSON order against one shared Documents model, so a later
				// action can work on documents that an earlier one created.
				for (DocumentAction action : actions) {
					action.doIt(docs);
				}

				/*
				 * After constructing the docBuilder to spec., populate
				 * the view info (viewId and model) for all results. 
				 */
				docBuilderViews = parser.getViews();
				for (DocBuilderViewInfo view : docBuilderViews) {
					// Each view is paired with the document built under the same id; the model set
					// on the view is whatever docs.get returns for that id.
					view.setModel(docs.get(view.getId()));
				}

			} catch (ArrayIndexOutOfBoundsException exc) {
				jiLogManager.handleException(parentId, exc);
				throw new Exception("Failed to create document due to an invalid page range.", exc);

			} catch (Exception exc) {
				jiLogManager.handleException(parentId, exc);
				throw new Exception("Failed to do the DocBuilder actions to build the document model.", exc);
			}
		}
	}

	@Override
	public String getAnnotationData() {
		return null;
	}

	public List<DocBuilderViewInfo> getOutputs() {
		return docBuilderViews;
	}
}
