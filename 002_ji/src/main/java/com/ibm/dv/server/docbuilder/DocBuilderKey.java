/*
 * Key for DocBuilderState metadata, identified by the worker thread id passed to the
 * ProcessingMetadataKey base.
 */
package com.ibm.dv.server.docbuilder;

import ji.streamer.servlet.WorkerThreadId;

public class DocBuilderKey extends ProcessingMetadataKey<DocBuilderState>
{
  private static final long serialVersionUID = 1L;

  public DocBuilderKey(WorkerThreadId workerThreadId)
  {
    super(workerThreadId);
  }
}
