/*
 * Builds the objects the HTML renderer asks for: resource locators that look up names through the
 * viewer's resource resolver, and image decoders that share one image cache. Each image decoder it
 * creates is kept in a list. releaseResources releases every listed decoder, hands every cached
 * image back to the embedded image decoder, and then empties the cache.
 */
package com.ibm.dv.extension.html;

import com.renririx.util.api.DocInfoProvider;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.ResourceLocator;
import com.renririx.util.api.ViewONEObjectFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ji.filter.ResourceResolver;
import ji.filter.jiEmbeddedImageDecoder;
import ji.logging.jiLogger;
import ji.util.HasResources;

public class ViewONEObjectFactoryImpl implements ViewONEObjectFactory
{
  private final List<HasResources> toClose = new ArrayList();
  private final jiEmbeddedImageDecoder imageDecoder;
  private final ResourceResolver resolver;
  private final jiLogger logger;
  /**
   * Shared by every decoder this factory makes, and keyed by the integer passed to
   * createMultiFormatImageDecoder.
   */
  private final ConcurrentMap<Integer, BufferedImage> cache = new ConcurrentHashMap();

  public ViewONEObjectFactoryImpl(jiEmbeddedImageDecoder decoder, ResourceResolver resolver, jiLogger logger) {
    this.imageDecoder = decoder;
    this.resolver = resolver;
    this.logger = logger;
  }

  public ResourceLocator createResourceLocator(final String globalResourceName)
  {
    return new ResourceLocator()
    {
      public InputStream getExternalResource()
      {
        try
        {
          return ViewONEObjectFactoryImpl.this.resolver.resolve(globalResourceName);
        }
        catch (Throwable t)
        {
          // A failed lookup is logged and gives null, and that null is what the caller receives as
          // the stream.
          ViewONEObjectFactoryImpl.this.logger.log("Getting external resource", t);
        }return null;
      }

      public String getMimeType() {
        return ViewONEObjectFactoryImpl.this.resolver.getMimeType(globalResourceName);
      }

      public InputStream getExternalResource(String resourceName) {
        try {
          // Unlike the lookup above, a failure here is dropped without logging and gives null.
          return ViewONEObjectFactoryImpl.this.resolver.resolve(resourceName);
        }
        catch (Throwable t)
        {
        }
        return null;
      }

      public String toString()
      {
        // The resolver's id for the resource, whose hash later serves as the image cache key.
        return ViewONEObjectFactoryImpl.this.resolver.getId(globalResourceName);
      }
    };
  }

  public MultiFormatImageDecoder createMultiFormatImageDecoder(ResourceLocator rl)
  {
    InputStream imgStream = null;
    try {
      imgStream = rl.getExternalResource();
      // The cache key is the hashCode of the resolver id, so requests with the same id share one
      // decoded image.
      return createMultiFormatImageDecoder(imgStream, rl.toString().hashCode(), rl.getMimeType());
    }
    finally
    {
      try
      {
        // The stream is closed once the decoder's constructor has read from it.
        if (imgStream != null)
          imgStream.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  public MultiFormatImageDecoder createMultiFormatImageDecoder(InputStream stream, int key, String mimeType)
  {
    ViewONEMultiFormatImageDecoder imageDecoder = new ViewONEMultiFormatImageDecoder(this.imageDecoder, stream, key, mimeType, this.cache);
    this.toClose.add(imageDecoder);
    return imageDecoder;
  }

  public DocInfoProvider createDocInfoProvider()
  {
    return null;
  }

  public void releaseResources()
  {
    // Each decoder is released first, then each cached image once.
    for (HasResources hr : this.toClose) {
      hr.releaseResources();
    }
    for (Map.Entry<Integer, BufferedImage> entry : this.cache.entrySet())
    {
      this.imageDecoder.releaseImage(entry.getValue());
    }
    // Clearing the cache keeps a second call from releasing the same images again.
    this.cache.clear();
  }
}
