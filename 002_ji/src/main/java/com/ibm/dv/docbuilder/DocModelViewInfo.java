/*
 * Describes one output view: its id, output type, MIME type and label, plus a transient document
 * model attached after construction. Every field but the model is final, so changing the MIME type
 * yields a new instance. Equality, hashing and the XML form cover only those four fields.
 */
package com.ibm.dv.docbuilder;

import com.ibm.dv.docbuilder.model.DocBuilderDocument;

import java.io.Serializable;

public class DocModelViewInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  public static final String DOCUMENT_TYPE_ID = "document";
  
  public static final String ANNOTATIONS_TYPE_ID = "annotations";

  private final String id;

  private final String mimeType;

  private final String label;

  private final OutputType outputType;

  /**
   * Transient, so serialization drops the model, and a deserialized instance returns null from
   * getModel until setModel is called again.
   */
  private transient DocBuilderDocument model;

  /**
   * The type string is resolved by OutputType.getContentType, so an unknown or null string becomes
   * INVALID rather than failing; for example "document" gives DOCUMENT.
   */
  public DocModelViewInfo(final String id, final String type, final String mimeType, final String label) {

    this.id = id;
    outputType = OutputType.getContentType(type);
    this.mimeType = mimeType;
    this.label = label;
  }

  /**
   * Takes the enum directly, so setMimeType can copy the resolved type without another string
   * lookup.
   */
  private DocModelViewInfo(final String id, final OutputType type, final String mimeType, final String label) {

    this.id = id;
    outputType = type;
    this.mimeType = mimeType;
    this.label = label;
  }

  public OutputType getContentType() {
    return outputType;
  }

  public String getId() {

    return id;
  }

  public String getMimeType() {

    return mimeType;
  }

  /**
   * Returns a new instance with the same id, type and label; the model is not passed on, so the
   * copy's getModel returns null.
   */
  public DocModelViewInfo setMimeType(final String mimeType) {

    return new DocModelViewInfo(id, outputType, mimeType, label);
  }

  public String getLabel() {

    return label;
  }

  public DocBuilderDocument getModel() {

    return model;
  }

  public void setModel(final DocBuilderDocument model) {

    this.model = model;
  }

  /**
   * Renders a self-closing result element with viewId, type id, mimeType and label attributes;
   * toString returns this same text.
   */
  public String toXML() {
    final StringBuilder sb = new StringBuilder("<result ");
    sb.append("viewId=\"").append(id).append("\"").append(" type=\"").append(outputType.getTypeId()).append("\"")
        .append(" mimeType=\"").append(mimeType).append("\"").append(" label=\"").append(label).append("\"");
    sb.append(" />");
    return sb.toString();
  }

  @Override
  public String toString() {
    return toXML();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
    result = prime * result + ((outputType == null) ? 0 : outputType.hashCode());
    return result;
  }

  // Note that the generated hashcode does not include the model, which is transient.
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final DocModelViewInfo other = (DocModelViewInfo) obj;
    if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    if (label == null) {
      if (other.label != null) {
        return false;
      }
    } else if (!label.equals(other.label)) {
      return false;
    }
    if (mimeType == null) {
      if (other.mimeType != null) {
        return false;
      }
    } else if (!mimeType.equals(other.mimeType)) {
      return false;
    }
    // Enum constants are singletons, so reference comparison is enough here.
    if (outputType != other.outputType) {
      return false;
    }
    return true;
  }

}
