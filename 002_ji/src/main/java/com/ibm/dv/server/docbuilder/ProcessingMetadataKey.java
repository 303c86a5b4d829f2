/*
 * Names the document processing state kept for one worker thread in the resource metadata cache,
 * keyed by that thread's id string. Equality and hashing use only that id, so keys built from
 * threads with the same id match whatever their type parameter. Such a key cannot produce child
 * keys.
 */
package com.ibm.dv.server.docbuilder;

import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.cache.ResourceHandlerHash;
import ji.streamer.cache.ResourceMetadataKey;
import ji.streamer.servlet.WorkerThreadId;

public class ProcessingMetadataKey<T extends DocumentProcessingState> implements ResourceMetadataKey<T> {

	private static final long serialVersionUID = 1L;
	private final String id;

	public ProcessingMetadataKey(WorkerThreadId threadId) {
		this.id = threadId.getId();
	}

	@Override
	public String getSafeStringKey() {
		// The cache string is a fixed prefix plus the id, so a thread id of "7" gives
		// "DocumentProcessing_7".
		return "DocumentProcessing_" + id;
	}

	@Override
	public ResourceMetadataKey<T> createChild(ResourceHandlerHash rh) {
		// Asking for a child key always fails with UnsupportedOperationException.
		throw new UnsupportedOperationException("Cannot create child resource handler for processing metadata.");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An instanceof test is used, so a subclass key with the same id also compares equal.
		if (!(obj instanceof ProcessingMetadataKey))
			return false;
		ProcessingMetadataKey other = (ProcessingMetadataKey) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
