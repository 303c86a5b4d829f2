/*
 * Replaces the overridden annotations of one page in a view with a given string, and writes that
 * string into its JSON escaped through JsonUtil.
 */
package com.ibm.dv.docbuilder.actions;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;
import com.ibm.dv.docbuilder.model.DocBuilderPage;

import ji.util.JsonUtil;

public class ReplaceAnnotations extends AbstractDocumentAction {


  int page;
  String annotations;

  public ReplaceAnnotations(final String viewId, final int page, final String annotations) {
    super(viewId);
    this.page = page;
    this.annotations = annotations;
  }

  public ReplaceAnnotations() {

    ;
  }


  @Override
  protected void doIt(DocBuilderDocument doc) {
    // The cast throws ClassCastException if getPage returns another type; a null page is skipped
    // silently.
    DocBuilderPage p = (DocBuilderPage) doc.getPage(page);
    if (p != null) {
      // A null annotations value is stored as it is, unlike RemoveAnnotations, which stores an
      // empty string.
      p.setOverriddenAnnotations(annotations);
    }
  }



  @Override
  protected void addJSONData(StringBuilder sb) {
    // Annotations are escaped and quoted; null is written as an empty string, so null and "" give
    // the same JSON even though equals tells them apart.
    sb.append("{").append("\"page\":").append(page).append(",").append("\"annotations\":\"")
        .append((annotations == null) ? "" : JsonUtil.escapeForJson(annotations)).append("\"").append(",");

    super.addJSONData(sb);
    sb.append(",");

    sb.append("\"type\":\"").append(ReplaceAnnotations.class.getSimpleName()).append("\"").append("}");

  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((annotations == null) ? 0 : annotations.hashCode());
    result = prime * result + page;
    return result;
  }


  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof ReplaceAnnotations)) {
      return false;
    }
    final ReplaceAnnotations other = (ReplaceAnnotations) obj;
    if (annotations == null) {
      if (other.annotations != null) {
        return false;
      }
    } else if (!annotations.equals(other.annotations)) {
      return false;
    }
    if (page != other.page) {
      return false;
    }
    return true;
  }

}
