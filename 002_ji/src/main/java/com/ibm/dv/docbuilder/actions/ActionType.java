/*
 * Clipboard operations paste, copy and cut, each with a lowercase name string.
 */
package com.ibm.dv.docbuilder.actions;

public enum ActionType
{
  PASTE("paste"),
  COPY("copy"), CUT("cut");


  String name;
  
  ActionType(String name) {
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
}
