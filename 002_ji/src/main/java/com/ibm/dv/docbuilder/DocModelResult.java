/*
 * Pairs a view's descriptor with the URL and size of its built output, reading view id, label,
 * type and MIME type through the wrapped info and rendering them as a small JSON object.
 */
package com.ibm.dv.docbuilder;

public class DocModelResult {

  protected DocModelViewInfo info;

  private String url;

  private int size;

  public DocModelResult(DocModelViewInfo info) {
    this.info = info;
  }

  public String getViewId() {
    return info.getId();
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public String getLabel() {
    return info.getLabel();
  }

  /**
   * A url that was never set is written as the text null, and size is not part of the output.
   */
  public String toJSON() {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"type\":\"").append(info.getContentType().getTypeId()).append("\"");
    sb.append(",\"url\":\"").append(getUrl()).append("\"");
    sb.append(",\"name\":\"").append(info.getLabel()).append("\"");
    sb.append(",\"mimeType\":\"").append(info.getMimeType()).append("\"");

    sb.append("}");
    return sb.toString();
  }
}
