/*
 * Moves a page range to another place in the same view or into another view. Within one view,
 * no-op and overlapping targets are handled first, because removal and insertion shift page
 * numbers.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.Documents;

import java.util.List;

public class MovePages  extends AbstractAddPages  {

  public MovePages() {
    super();
  }

  public MovePages(String fromView, int fromFirstPage, int fromLastPage, int fromFirstViewPosition, int fromLastViewPosition,
      String toView, int toPage) {
    super(fromView, fromFirstPage, fromLastPage, fromFirstViewPosition, fromLastViewPosition, toView, toPage);
  }

  @Override
  public void doIt(Documents documents) {

    if (fromView.equals(toView)) {

      // Inserting at the range's own start or right after its end leaves the order unchanged, so
      // nothing is done.
      if (toPage == fromFirstPage) {

        return;
      }
      if (toPage == (fromLastPage + 1)) {
        return;
      }
      if (toPage > fromFirstPage && (toPage <= fromLastPage || fromLastPage == ALL_PAGES)) {
        throw new IllegalStateException("Cannot move a page range to inside the range.");
      }
      // When the target is after the range, insert before removing so the range's numbers stay
      // valid; for example, moving 2-3 to 6 inserts them before page 6, then removes the old 2-3.
      if (toPage > fromLastPage) {

        DocBuilderDocument doc = documents.get(fromView);
        List list = doc.getPages(fromFirstPage, fromLastPage);
        doc.addPages(toPage, list);
        doc.removePages(fromFirstPage, fromLastPage);
        
        return;
      }

    }

    // Covers other views, or a target before the range, which removal does not shift; for example,
    // moving 5-6 to 2 removes them, then inserts them at 2.
    DocBuilderDocument fromDoc = documents.get(fromView);
    List list = fromDoc.removePages(fromFirstPage, fromLastPage);
    DocBuilderDocument toDoc = documents.get(toView);
    toDoc.addPages(toPage, list);
  }

  @Override
  public int hashCode() {
    
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    
    if (obj instanceof MovePages) {
    return super.equals(obj);
    }
    
    return false;
  }
    
  @Override
  protected void addJSONData(StringBuilder sb) {
    sb.append("{");
    super.addJSONData(sb);
    sb.append(",");

    sb.append("\"type\":\"").append(MovePages.class.getSimpleName()).append("\"");


    sb.append("}");

  }

}
