/*
 * Output kinds, each with the string id written to descriptors and JSON; lookup maps an id back to
 * a constant.
 */
package com.ibm.dv.docbuilder;

public enum OutputType {
  DOCUMENT( DocModelViewInfo.DOCUMENT_TYPE_ID),
  ANNOTATIONS( DocModelViewInfo.ANNOTATIONS_TYPE_ID),
  INVALID( "invalid");
  
  private String typeId;
  
  OutputType(String typeId) {
    this.typeId = typeId;
  }
  
  /**
   * Exact, case-sensitive match; null or unrecognised ids return INVALID.
   */
  public static OutputType getContentType(String typeId) {
    if(DOCUMENT.getTypeId().equals(typeId)) {
      return DOCUMENT;
    }
    if(ANNOTATIONS.getTypeId().equals(typeId)) {
      return ANNOTATIONS;
    }

    return INVALID;
  }

  public String getTypeId() {
    return typeId;
  }
}
