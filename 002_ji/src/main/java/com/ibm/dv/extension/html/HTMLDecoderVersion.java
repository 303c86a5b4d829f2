/*
 * Holds the decoder's version, 1.220, as two public constants.
 */
package com.ibm.dv.extension.html;

public class HTMLDecoderVersion
{
  public static final int majorVersion = 1;
  public static final int minorVersion = 220;
}
