package com.ibm.dv.extension.html;

/**
 * Version of the HTML decoder module, whose presence the decoder's install check looks for: the
 * internal build number, held in this package as HtmlConstants.code.
 */
public class jiv2 {
  /**
   * The number comes from HtmlConstants.code, so the two always agree.
   */
  public static final int b = HtmlConstants.code;
}
