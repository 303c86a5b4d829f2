/*
 * Supplies resource data as streams, by string or without one.
 */
package com.renririx.util.api;

import java.io.InputStream;

public interface ResourceLocator
{
  InputStream getExternalResource(String paramString);

  InputStream getExternalResource();

  String getMimeType();
}
