/*
 * Rotates a page range of one view by a Rotation and records the rotation as degrees in JSON. The
 * range, the rotation and viewId make up equality and hashing.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.DocBuilderPage;
import com.ibm.dv.docbuilder.model.HasDocumentSource;

import java.util.List;

import ji.util.Rotation;

public class RotatePages extends AbstractDocumentAction {


  Rotation rotation;
  int firstPage;
  int lastPage;

  /**
   * Leaves rotation null and both pages at 0.
   */
  public RotatePages() {

    ;
  }

  public RotatePages(String viewId, Rotation rotation, int firstPage, int lastPage) {
    super(viewId);
    
    this.rotation = rotation;
    this.firstPage = firstPage;
    this.lastPage = lastPage;
  }


  @Override
  protected void doIt(DocBuilderDocument doc) {

    // Entries that are not DocBuilderPage are skipped rather than cast, so other content in the
    // range is left as it is.
    List<HasDocumentSource> pages = doc.getPages(firstPage, lastPage);
    for (HasDocumentSource p : pages) {
      if (p instanceof DocBuilderPage) {
        DocBuilderPage page = (DocBuilderPage) p;
        // Every page gets the same Rotation; how it combines with the page's current rotation is
        // up to DocBuilderPage.rotate.
        page.rotate(rotation);
      }
    }

  }

  @Override
  protected void addJSONData(StringBuilder sb) {

    sb.append("{");

    // Rotation is written as its degree count, so a null rotation, as left by the no-arg
    // constructor, throws NullPointerException here.
    sb.append("\"rotation\":").append(rotation.getDegrees()).append(",").append("\"firstPage\":").append(firstPage)
        .append(",").append("\"lastPage\":").append(lastPage).append(",");

    super.addJSONData(sb);
    sb.append(",");

    sb.append("\"type\":\"").append(RotatePages.class.getSimpleName()).append("\"").append("}");

  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + firstPage;
    result = prime * result + lastPage;
    result = prime * result + ((rotation == null) ? 0 : rotation.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (!(obj instanceof RotatePages))
      return false;
    RotatePages other = (RotatePages) obj;
    if (firstPage != other.firstPage)
      return false;
    if (lastPage != other.lastPage)
      return false;
    if (rotation != other.rotation)
      return false;
    return true;
  }

}
