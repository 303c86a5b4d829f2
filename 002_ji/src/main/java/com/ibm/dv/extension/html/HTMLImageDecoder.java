/*
 * Gives HTMLDecoder abort and clearAbort hooks to forward to; both do nothing.
 */
package com.ibm.dv.extension.html;

public class HTMLImageDecoder
{
  public void abort()
  {
  }

  public void clearAbort() {
  }
}
