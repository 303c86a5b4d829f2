/*
 * Wraps a non-null document id as a cache key whose equality, hash and ordering all come from that
 * id alone.
 */
package com.ibm.dv.server.virtual;

public class FilterKey implements Comparable<FilterKey> {
  private final String docId;

  public FilterKey(String docId) {
    super();
    // Rejecting null here means hashCode, equals and compareTo never meet a null id.
    if (docId == null) {
      throw new NullPointerException();
    }
    this.docId = docId;
  }

  @Override
  public int hashCode() {
    return docId.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof FilterKey)){
      return false;
    }
    return docId.equals(((FilterKey) obj).docId);
  }

  @Override
  public int compareTo(FilterKey o) {
    return docId.compareTo(o.docId);
  }
}
