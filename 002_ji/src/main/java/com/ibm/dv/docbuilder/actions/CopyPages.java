/*
 * Copies a page range from one view into another view, or into the same view, at a given page,
 * leaving the source untouched. Equality and JSON come from AbstractAddPages, with the type name
 * added.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.Documents;

import java.util.List;

public class CopyPages  extends AbstractAddPages {

  public CopyPages() {
    super();
  }

  public CopyPages(String fromView, int fromFirstPage, int fromLastPage, int fromFirstViewPosition, int fromLastViewPosition,
      String toView, int toPage) {
    super(fromView, fromFirstPage, fromLastPage, fromFirstViewPosition, fromLastViewPosition, toView, toPage);
  }

  @Override
  public void doIt(Documents documents) {

    // The source pages are copied before the target is fetched, so a copy within one view reads
    // the range before the insertion changes page numbers.
    DocBuilderDocument fromDoc = documents.get(fromView);
    List list = fromDoc.copyPages(fromFirstPage, fromLastPage);
    DocBuilderDocument toDoc = documents.get(toView);
    toDoc.addPages(toPage, list);
  }

  @Override
  public int hashCode() {
    
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    
    if (obj instanceof CopyPages) {
    return super.equals(obj);
    }
    
    return false;
  }
    
  @Override
  protected void addJSONData(StringBuilder sb) {
    sb.append("{");
    super.addJSONData(sb);

    sb.append(",\"type\":\"").append(CopyPages.class.getSimpleName()).append("\"");


    sb.append("}");

  }
  

}
