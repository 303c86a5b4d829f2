/*
 * One edit applied to a set of documents and rendered as JSON.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.Documents;

public interface DocumentAction {

  void doIt(Documents documents);

  public String toJSON();

}
