/*
 * Checked exception with no message or cause, declared by decoder methods.
 */
package com.renririx.util.api;

public class MultiFormatImageDecoderFailedException extends Exception
{
  private static final long serialVersionUID = -4533792957526715777L;
}
