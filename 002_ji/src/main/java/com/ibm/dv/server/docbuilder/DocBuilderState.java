/*
 * Processing state that also carries the output views of a DocBuilder request, so they are kept
 * with the rest of the serialisable state.
 */
package com.ibm.dv.server.docbuilder;

import java.util.List;

import ji.streamer.cache.DocumentProcessingState;

public class DocBuilderState extends DocumentProcessingState {
    private static final long serialVersionUID = 1L;
    private List<DocBuilderViewInfo> outputViews;

    public List<DocBuilderViewInfo> getOutputViews() {
		return outputViews;
	}

	public void setOutputViews(List<DocBuilderViewInfo> outputViews) {
		this.outputViews = outputViews;
	}
}
