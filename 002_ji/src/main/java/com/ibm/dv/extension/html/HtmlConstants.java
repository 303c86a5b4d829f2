/*
 * Holds a single public integer constant named code.
 */
package com.ibm.dv.extension.html;

public class HtmlConstants {
  public static final int code = 24574;
}
