/*
 * Base for actions that take a page range from one view and put pages into another, holding the
 * source range, optional view positions and the target insertion page. Subclasses supply doIt and
 * wrap addJSONData's unbraced field list in their own object with a type field. Equality and
 * hashing cover all seven fields.
 */
package com.ibm.dv.docbuilder.actions;

public abstract class AbstractAddPages implements DocumentAction {


  /**
   * Sentinels: -1 means append at the end for toPage and the whole range for fromLastPage, while
   * NOT_SET marks a value that addJSONData leaves out.
   */
  public static final int END_OF_DOCUMENT = -1;
  public static final int PAGE1 = 1;
  public static final int ALL_PAGES = -1;
  public static final int NOT_SET = -2;
  
  /**
   * These defaults stay in force after the no-arg constructor: pages 1 through ALL_PAGES, no view
   * positions, insertion at END_OF_DOCUMENT.
   */
  String fromView;
  int fromFirstPage = PAGE1;
  int fromLastPage = ALL_PAGES;
  int fromFirstViewPosition = NOT_SET;
  int fromLastViewPosition = NOT_SET;
  String toView;
  int toPage = END_OF_DOCUMENT;


  public AbstractAddPages(String fromView, int fromFirstPage, int fromLastPage, int fromFirstViewPosition, int fromLastViewPosition,
      String toView, int toPage) {
    this.fromView = fromView;
    this.fromFirstPage = fromFirstPage;
    this.fromLastPage = fromLastPage;
    this.fromFirstViewPosition = fromFirstViewPosition;
    this.fromLastViewPosition = fromLastViewPosition;
    this.toView = toView;
    this.toPage = toPage;
  }



  public AbstractAddPages() {
    ;
  }



  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + fromFirstPage;
    result = prime * result + fromLastPage;
    result = prime * result + fromFirstViewPosition;
    result = prime * result + fromLastViewPosition;
    result = prime * result + ((fromView == null) ? 0 : fromView.hashCode());
    result = prime * result + toPage;
    result = prime * result + ((toView == null) ? 0 : toView.hashCode());
    return result;
  }



  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses instanceof rather than a class check, so subclasses narrow it themselves; CopyPages and
    // MovePages each test their own type before calling this.
    if (!(obj instanceof AbstractAddPages))
      return false;
    AbstractAddPages other = (AbstractAddPages) obj;
    if (fromFirstPage != other.fromFirstPage)
      return false;
    if (fromLastPage != other.fromLastPage)
      return false;
    if (fromFirstViewPosition != other.fromFirstViewPosition)
      return false;
    if (fromLastViewPosition != other.fromLastViewPosition)
      return false;
    if (fromView == null) {
      if (other.fromView != null)
        return false;
    } else if (!fromView.equals(other.fromView))
      return false;
    if (toPage != other.toPage)
      return false;
    if (toView == null) {
      if (other.toView != null)
        return false;
    } else if (!toView.equals(other.toView))
      return false;
    return true;
  }



  /**
   * addJSONData is virtual, so a subclass's override, which adds the braces and the type, is what
   * builds the result here.
   */
  @Override
  public String toJSON() {

    final StringBuilder sb = new StringBuilder();
    addJSONData(sb);
    return sb.toString();
  }



  protected void addJSONData(StringBuilder sb) {

    sb.append("\"fromView\":\"").append(fromView).append("\"");
    
    // Each pair is written only when both ends are set; with the defaults this gives
    // "fromFirstPage":1,"fromLastPage":-1 and omits the view positions.
    if (fromFirstPage != NOT_SET && fromLastPage != NOT_SET) {
      
      sb.append(",\"fromFirstPage\":").append(fromFirstPage)
      .append(",\"fromLastPage\":").append(fromLastPage);
    }
    if (fromFirstViewPosition != NOT_SET && fromLastViewPosition != NOT_SET) {
      
      sb.append(",\"fromFirstViewPosition\":").append(fromFirstViewPosition)
      .append(",\"fromLastViewPosition\":").append(fromLastViewPosition);
    }

    sb.append(",\"toView\":\"").append(toView).append("\"")
    .append(",\"toPage\":").append(toPage);
  }

}
