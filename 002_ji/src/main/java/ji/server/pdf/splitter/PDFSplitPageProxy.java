package ji.server.pdf.splitter;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.document.DocumentAccessInfo;
import ji.filter.DelayedPageCountProvider;
import ji.image.jiImageHeaderInterface;
import ji.logging.jiLogger;
import ji.server.pdf.splitter.resourceremover.ResourceRemover;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.splitter.jiSplitPage;
import ji.util.Rotation;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.pdmodel.PDDocument;
import pdf.pdmodel.PDPage;
import pdf.pdmodel.PDResources;
import pdf.pdmodel.common.PDStream;
import pdf.pdmodel.graphics.color.PDColorSpace;
import pdf.pdmodel.graphics.xobject.PDXObjectForm;
import pdf.pdmodel.graphics.xobject.PDXObjectImage;
import pdf.persistence.util.COSObjectKey;
import pdf.splitter.COSWriterPartial;
import pdf.splitter.PartialPDDocument;
import pdf.splitter.ResourceUtil;
import pdf.splitter.optstream.OptStreamWalker;

/**
 * Wrapper around splitting returned pdf document pages. It can be used to wrap a page of a split PDF Document, and avoids the need to hold all 
 * the pages in memory at the same time, as eventually all images end up being converted to IndirectRefs, which need to be resolved 
 * before writing to disk, which can cause OutOfMemory exceptions for large documents. 
 */

public class PDFSplitPageProxy implements jiSplitPage
{
  private final SplittablePDDocument pdfDocument;
  private final int pageNumber;
  private final boolean preProcess;
  private final boolean stripResources;
  private boolean alreadyProcessedThisPage;
  private int pagePixelDepth = -1;
  private final boolean calculatePixelDepth;
  private final jiLogger logger;
  private boolean hasNativeAnnotations;

  public PDFSplitPageProxy(final SplittablePDDocument pdfDocument,
                           final int pageNumber,
                           final boolean preProcess,
                           boolean stripResources, boolean calculatePixelDepth, jiLogger logger)
  {
    this.pdfDocument = pdfDocument;
    this.pageNumber = pageNumber;
    this.preProcess = preProcess;
    this.stripResources = stripResources;
    this.calculatePixelDepth = calculatePixelDepth;
    this.logger = logger;
  }


  @Override
  public void saveAsNewImage(OutputStream stream, ResourceHandler handler) throws Exception
  {
    PDPage pdpage = null;
    PDDocument currentFullDocument = pdfDocument;
    if (currentFullDocument == null)
    {
      return;
    }

    try
    {
      //not very efficient to have to fetch the whole page list before extracting a single page..
      //Throw IllegalArgumentException for a bad page request
      int targetPageNumber = pageNumber - 1;

      // pageNumber is 1-based; 0 or a negative number is rejected before any work is done.
      if (targetPageNumber < 0) {
        throw new IllegalArgumentException("page less than 1 requested (" + pageNumber + ")");
      }

      @SuppressWarnings("unchecked")
      List<PDPage> currentPages = currentFullDocument.getDocumentCatalog().getAllPages();

      //but we need to do this before creating the split document.
      pdfDocument.decryptDocument();

      if (currentPages == null) {
        throw new IllegalStateException("document appears to have no pages");
      }

      // For a 5-page document, pageNumber 6 gives index 5, which is rejected here.
      if (targetPageNumber >= currentPages.size()) {
        throw new IllegalArgumentException("requested page is outside page range");
      }

      PartialPDDocument pdf2 = null;

      try
      {
        pdf2 = new PartialPDDocument(pdfDocument.createScratchFile());//get new doc to save page into

        // A non-null perm means the source is encrypted: the document ID, encryption dictionary
        // and security handler are copied so the split page keeps the same protection.
        if (pdfDocument.perm != null)
        {
          pdf2.getDocument().setDocumentID(currentFullDocument.getDocument().getDocumentID());
          pdf2.setEncryptionDictionary(currentFullDocument.getEncryptionDictionary());
          pdf2.getDocument().setEncryptionDictionary(currentFullDocument.getEncryptionDictionary().getCOSDictionary());
          pdf2.setSecurityHandler(pdfDocument.enc);
        }

        // With removeEncryption set, the handler is told not to encode, so the saved page is
        // written without encryption even though the dictionary was copied above.
        if (pdfDocument.removeEncryption)
        {
          pdf2.setAllSecurityToBeRemoved(true);
        }

        Set<COSObjectKey> keys = pdfDocument.reservedKeys;

        pdf2.setDocumentInformation(currentFullDocument.getDocumentInformation());

        pdf2.getDocumentCatalog().setViewerPreferences(currentFullDocument.getDocumentCatalog().getViewerPreferences());

        /*
        If requested - process all resources. This will allow us to count the usage of each resource, so we can resolve
        indirect refs based on how many times they are used.

        - Dont even to this if we are not going to run the resource removal routine below
        - Skip it when all resources have already been preprocessed

        The reserved keys are passed along so that the transfer to the new document keeps them
         */
        if (stripResources && pdfDocument.onlySplitWhenNeeded)
        {
          if (!pdfDocument.preProcessedAllResources)//for single page extraction.
          {
            pdfDocument.processAllPageResources(null, keys);
          }
        }

        //just take a ref to the page for intermediary operations.
        pdpage = currentPages.get(targetPageNumber);

        //need to check if rotation etc on parents list. If any inherits from parent, then we need to bake that into the new copy.
        if (pdpage.getCropBox() == null) {
          pdpage.setCropBox(pdpage.findCropBox());
        }
        if (pdpage.getMediaBox() == null) {
          pdpage.setMediaBox(pdpage.findMediaBox());
        }
        if (pdpage.getRotation() == null) {
          pdpage.setRotation(pdpage.findRotation());
        }
        if (pdpage.getTrimBox() == null) {
          pdpage.setTrimBox(pdpage.getTrimBox());
        }
        if (pdpage.getArtBox() == null) {
          pdpage.setArtBox(pdpage.getArtBox());
        }
        if (pdpage.getBleedBox() == null) {
          pdpage.setBleedBox(pdpage.getBleedBox());
        }

        //found while the page is still in its page tree, so that inherited resources come along.
        PDResources res = pdpage.findResources();

        //this call will assign the references to this page, to the new document.
        pdf2.assignPage(pdpage);

        //the new page is an object that the original parent doc also refs, so the inherited values are baked in again.
        PDPage newPage = (PDPage) pdf2.getDocumentCatalog().getAllPages().get(0);

        if (newPage.getCropBox() == null) {
          newPage.setCropBox(pdpage.findCropBox());
        }
        if (newPage.getMediaBox() == null) {
          newPage.setMediaBox(pdpage.findMediaBox());
        }
        if (newPage.getRotation() == null) {
          newPage.setRotation(pdpage.findRotation());
        }
        if (newPage.getTrimBox() == null) {
          newPage.setTrimBox(pdpage.getTrimBox());
        }
        if (newPage.getArtBox() == null) {
          newPage.setArtBox(pdpage.getArtBox());
        }
        if (newPage.getBleedBox() == null) {
          newPage.setBleedBox(pdpage.getBleedBox());
        }

        //now we manually need to make sure the Resources is properly transferred.
        if (res != null)
        {
          newPage.setResources(ResourceUtil.copy(res));
        }

        SplittablePDDocument.tidyAnnotationReferences(newPage, pdfDocument.logger);

        OptStreamWalker os = null;
        boolean needToWriteResources = true;
        if (stripResources)
        {
          PDStream contents = newPage.getContents();

          if (contents != null)
          {
            os = new OptStreamWalker(contents.getStream(), pdfDocument.tokenParsingTimeout);

            pdfDocument.log("Removing unused resources");
            long start = System.currentTimeMillis();
            ResourceRemover rr = new ResourceRemover(newPage.getResources(), os, pdfDocument.logger);
            rr.removeUnusedResources();
            pdfDocument.log("Finished removing unused resources: " + (System.currentTimeMillis() - start) + "ms");

          } else
          {
            //if there are no contents, and no resources, theres no point writing the Res dict to stream.
            //however, if no contents but res contain specific PDF PROC SET values, Resources still needs to be written out.
            needToWriteResources = false;

            if (res != null)
            {
              COSBase ob = res.getCOSDictionary().getItem(COSName.PROC_SET);

              if (ob instanceof COSArray)
              {
                COSArray procArray = (COSArray) ob;
                if (procArray.size() > 0)
                {
                  needToWriteResources = true;
                }
              }
            }
          }
        }

        // Pixel depth is worked out once per proxy; a second save of the same page keeps the
        // earlier value. Each check below runs only while the depth is still under 24, because 24
        // is the highest value any check produces.
        if (calculatePixelDepth && !alreadyProcessedThisPage)
        {
          pdfDocument.log("Calculating pixel depth");
          long start = System.currentTimeMillis();

          calculatePageImagePixelDepth(newPage);

          if (pagePixelDepth < 24)
          {
            pdfDocument.log("No images, or all images are gray or mono, further analysis required");
            calculatePageColorspacePixelDepth(newPage);

            if (pagePixelDepth < 24)
            {
              pdfDocument.log("All colorspaces are gray or mono, further analysis required");

              // Annotations can draw in colour that the page resources do not show, so any
              // annotation, or a failure to read them, counts as 24.
              if (newPage != null)
              {
                try
                {
                  List annots = newPage.getAnnotations();
                  if (annots != null && annots.size() > 0)
                  {
                    pdfDocument.log("Annotations found on page, pixel depth 24");
                    pagePixelDepth = 24;
                  }
                } catch (IOException ex)
                {
                  pdfDocument.log("Annotations found on page, pixel depth 24");
                  pdfDocument.debug("couldn't calculate pix depth for annotations, leaving as default");
                  pagePixelDepth = 24;
                }
              }

              if (pagePixelDepth < 24)
              {
                pdfDocument.log("No annotations on page, further analysis required");

                //if os has been set above, re use it
                if (os == null)
                {
                  PDStream contents = newPage.getContents();
                  if (contents != null)
                  {
                    os = new OptStreamWalker(contents.getStream(), pdfDocument.tokenParsingTimeout);
                  }
                }

                if (os != null)
                {
                  pagePixelDepth = calculatePagePixelDepth(os, pagePixelDepth);
                }
              }
            }
          }

          pdfDocument.log("pixelDepth of page " + pageNumber + ": " + pagePixelDepth);
          pdfDocument.log("Calculated pixel depth: " + (System.currentTimeMillis() - start) + "ms");
        }

        if (!pdfDocument.onlySplitWhenNeeded)
        {
          Map refs = new HashMap();

          List partialPageResources = pdf2.getDocument().getObjectsByTypeInt(COSName.RESOURCES);
          for (int i = 0; i < partialPageResources.size(); i++)
          {
            Object objectResources = partialPageResources.get(i);

            if (objectResources instanceof COSDictionary)
            {
              //images have to be managed first, as they can be indirected by forms (and anyone else, but forms are most likely).
              pdfDocument.rewriteRefs(null, (COSDictionary) objectResources, "image", COSName.XOBJECT, null, refs);
              pdfDocument.rewriteRefs(null, (COSDictionary) objectResources, "font", COSName.FONT, null, refs);
              pdfDocument.rewriteRefs(null, (COSDictionary) objectResources, "image", COSName.COLORSPACE, null, refs);
              pdfDocument.rewriteRefs(null, (COSDictionary) objectResources, "image", COSName.EXT_G_STATE, null, refs);
              pdfDocument.rewriteRefs(null, (COSDictionary) objectResources, "image", COSName.SHADING, null, refs);
            }
          }

          refs.clear();
        }

        // When resources are stripped and must be written, the partial writer resolves indirect
        // refs through the handler and keeps the reserved keys; otherwise the page is saved as a
        // plain document.
        if (stripResources)
        {
          if (needToWriteResources)
          {
            WriterResourceHandler writerHandler = new WriterResourceHandler(handler, logger);
            COSWriterPartial st = new COSWriterPartial(stream, preProcess, pdfDocument.onlySplitWhenNeeded, writerHandler);
            if (keys != null)
            {
              st.setReservedKeys(new ArrayList<COSObjectKey>(keys));
            }
            pdf2.save(st);
            st.close();
          } else
          {
            pdf2.save(stream);
          }
        } else
        {
          pdf2.save(stream);
        }

        // Set only after a successful save, so a failed attempt still calculates pixel depth the
        // next time.
        alreadyProcessedThisPage = true;
      }
      finally
      {
        // Closing the scratch document releases its scratch file whether or not the save worked.
        if (pdf2 != null)
        {
          pdf2.close();
        }
      }
    }
    finally
    {
      // Runs even when saving fails: assignPage moves the page into the scratch document, so it is
      // reattached to the original page tree or later calls for other pages would find it
      // detached.
      if (pdpage != null && currentFullDocument != null)
      {
        //reattach the page to the page tree of the original document.
        pdpage.setParent(currentFullDocument.getDocumentCatalog().getPages());
      }
    }
  }


  /**
   * First pass: gather the pixel depth from the images referenced by the page resources.
   */
  private void calculatePageImagePixelDepth(PDPage page)
  {
    int largestPixelDepth = pagePixelDepth;

    try
    {
      if (page != null)
      {
        long start = System.currentTimeMillis();
        largestPixelDepth = calculatePageImagePixelDepth(largestPixelDepth, page.findResources());

        long pageColourTime = System.currentTimeMillis() - start;
        pdfDocument.debug("time taken to process image colours page: " + pageColourTime + "ms");
      }
    } catch (Exception ex)
    {
      pdfDocument.debug("couldn't calculate pix depth, leaving as default");
    }

    pagePixelDepth = largestPixelDepth;
  }

  /**
   * Drill into Colorspace dictionaries to pull out image colors. This is quicker than reconstructing the stream and drilling through that for the CS ops
   */
  private int calculatePageImagePixelDepth(int largestPixelDepth, PDResources resources) throws IOException
  {
    if (resources != null)
    {
      Map xobjs = ResourceUtil.getObjects(resources, COSName.XOBJECT, true);//inline images won't come through here

      if (xobjs != null)
      {
        Iterator itXobj = xobjs.keySet().iterator();

        while (itXobj.hasNext() && largestPixelDepth < 24)
        {
          int pixelDepth = -1;
          int bitPerColor = -1;
          int components = -1;
          String colorSpaceName = null;
          PDColorSpace colorSpace = null;
          PDStream stream = null;
          Object info = xobjs.get((String) itXobj.next());

          if (info instanceof PDXObjectForm)
          {
            largestPixelDepth = calculatePageImagePixelDepth(largestPixelDepth, ((PDXObjectForm) info).getResources());
          } else if (info instanceof PDXObjectImage)
          {
            PDXObjectImage img = (PDXObjectImage) info;

            bitPerColor = img.getBitsPerComponent();
            String fileName = img.getSuffix();

            //try and get pixel depth from colorspace
            colorSpace = img.getColorSpace();
            if (colorSpace != null)
            {
              components = colorSpace.getNumberOfComponents();
              colorSpaceName = colorSpace.getName();
            }

            pdfDocument.debug("found image bpc=" + bitPerColor + ": " + fileName + ": numComponents=" + components + ": colorspace=" + colorSpaceName);

            //use this colorspace info, if present, as it can be more reliable.
            if (colorSpaceName != null)
            {
              if (colorSpaceName.equalsIgnoreCase("DeviceCMYK"))
              {
                largestPixelDepth = Math.max(24, largestPixelDepth);
              } else if (colorSpaceName.equalsIgnoreCase("DeviceRGB"))
              {
                largestPixelDepth = Math.max(24, largestPixelDepth);
              } else if (colorSpaceName.equalsIgnoreCase("DeviceGray"))
              {
                largestPixelDepth = Math.max(8, largestPixelDepth);
              } else if (colorSpaceName.equalsIgnoreCase("Indexed"))
              {
                //for indexed images, use the num components and the bits per component to figure out the total colors that can be used by the image concerned (2^(comp*bpc))
                if (components > -1 && bitPerColor > -1)
                {
                  largestPixelDepth = Math.max(components * bitPerColor, largestPixelDepth);
                } else
                {
                  largestPixelDepth = Math.max(24, largestPixelDepth);
                }
              } else//some other colorspace. Use indexed calc
              {
                if (components > -1 && bitPerColor > -1)
                {
                  largestPixelDepth = Math.max(components * bitPerColor, largestPixelDepth);
                } else
                {
                  largestPixelDepth = Math.max(24, largestPixelDepth);
                }
              }
            } else //No colorspace, so failing that, assume bpc is pixel depth
            {
              if (bitPerColor == 1)
              {
                largestPixelDepth = Math.max(1, largestPixelDepth);
              }
            }
          }
        }
      }
    }

    return largestPixelDepth;
  }

  /**
   * Second pass over the named colorspace resources. Any error counts as 24, unlike the image
   * pass, which leaves the value as it was on error.
   */
  private void calculatePageColorspacePixelDepth(PDPage page)
  {
    int largestPixelDepth = pagePixelDepth;

    try
    {
      if (page != null)
      {
        long start = System.currentTimeMillis();
        largestPixelDepth = calculatePageColorspacePixelDepth(largestPixelDepth, page.findResources());

        long pageColourTime = System.currentTimeMillis() - start;
        pdfDocument.debug("time taken to process colorspaces for page: " + pageColourTime + "ms");
      }
    } catch (Exception ex)
    {
      pdfDocument.log("couldn't calculate pixel depth, assuming 24bit", ex);
      largestPixelDepth = 24;
    }

    pagePixelDepth = largestPixelDepth;
  }

  /**
   * Device gray gives 8, and every other named colorspace, Indexed included, gives 24. If the
   * result is still under 24, each form's resources and then its content stream are checked.
   */
  private int calculatePageColorspacePixelDepth(int largestPixelDepth, PDResources resources) throws IOException
  {
    if (resources != null)
    {
      Map colorSpaces = resources.getColorSpaces();

      if (colorSpaces != null)
      {
        Iterator itXobj = colorSpaces.keySet().iterator();

        while (itXobj.hasNext() && largestPixelDepth < 24)
        {
          int components = -1;
          String colorSpaceName = null;
          PDColorSpace colorSpace = null;
          Object obj = (String) itXobj.next();
          colorSpace = (PDColorSpace) colorSpaces.get(obj);

          if (colorSpace != null)
          {
            components = colorSpace.getNumberOfComponents();
            colorSpaceName = colorSpace.getName();
          }

          pdfDocument.debug("found colorspace numComponents=" + components + ": colorspace=" + colorSpaceName);

          if (colorSpaceName != null)
          {
            if (colorSpaceName.equalsIgnoreCase("DeviceCMYK"))
            {
              largestPixelDepth = Math.max(24, largestPixelDepth);
            } else if (colorSpaceName.equalsIgnoreCase("DeviceRGB"))
            {
              largestPixelDepth = Math.max(24, largestPixelDepth);
            } else if (colorSpaceName.equalsIgnoreCase("DeviceGray"))
            {
              largestPixelDepth = Math.max(8, largestPixelDepth);
            } else
            {
              if (colorSpaceName.equalsIgnoreCase("Indexed"))
              {
                largestPixelDepth = Math.max(24, largestPixelDepth);
              } else//some other colorspace.
              {
                largestPixelDepth = Math.max(24, largestPixelDepth);
              }
            }
          } else //No colorspace, so just assume 24.
          {
            largestPixelDepth = Math.max(24, largestPixelDepth);
          }
        }
      }

      if (largestPixelDepth < 24)//we might have obtained a false mono or gray result from getNumberOfComponents. the FORM might also need examining for colors.
      {
        pdfDocument.log("Checking ColorSpace on Forms");

        Map xobjs = ResourceUtil.getObjects(resources, COSName.XOBJECT, true);

        if (xobjs != null)
        {
          Iterator itXobj = xobjs.keySet().iterator();

          while (itXobj.hasNext() && largestPixelDepth < 24)
          {
            Object ob = xobjs.get((String) itXobj.next());
            //check the form's own resources first, then walk the form's content stream
            if (ob instanceof PDXObjectForm)
            {
              PDXObjectForm form = (PDXObjectForm) ob;
              largestPixelDepth = calculatePageColorspacePixelDepth(largestPixelDepth, form.getResources());
              if (largestPixelDepth < 24)
              {
                OptStreamWalker osForm = new OptStreamWalker(form.getCOSStream(), pdfDocument.tokenParsingTimeout);
                largestPixelDepth = calculatePagePixelDepth(osForm, largestPixelDepth);
              }
            }
          }
        }
      }
    }

    return largestPixelDepth;
  }

  /**
   * Walks the content stream's colour-setting operators and inline images, and keeps the larger of
   * the depth found and the one passed in. A parse failure or timeout gives 24; when no colour
   * operator is found, the depth passed in is returned.
   */
  private int calculatePagePixelDepth(OptStreamWalker os, int pixelDepth)
  {
    try
    {
      long start = System.currentTimeMillis();
      long pageColourTime;
      ColorGatherer colourGather = new ColorGatherer();

      //gather the colour operators used in the content stream
      os.setOps("CS, cs, SC, SCN, sc, scn, G, g, RG, rg, K, k, BI", colourGather);
      os.process();

      pageColourTime = System.currentTimeMillis() - start;
      pdfDocument.debug("time taken to process text colours page: " + pageColourTime + "ms");

      if (colourGather.getPixelDepth() != -1)
      {
        pixelDepth = Math.max(colourGather.getPixelDepth(), pixelDepth);
      }
    } catch (Exception e)
    {
      pdfDocument.debug("couldn't calculate pix depth, leaving as default");
      pixelDepth = 24;
    }

    return pixelDepth;
  }


  /**
   * The sizing and resolution getters return 0 or null, and the ones that throw are not supported
   * by this proxy; it only writes PDF through saveAsNewImage.
   */
  @Override
  public double getXResolution()
  {
    return 0;
  }

  @Override
  public double getYResolution()
  {
    return 0;
  }

  @Override
  public int getWidth()
  {
    return 0;
  }

  @Override
  public Rotation getRotation()
  {
    return null;
  }

  @Override
  public int getHeight()
  {
    return 0;
  }

  @Override
  public jiImageHeaderInterface.ImageType getImageType()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getPageNumber()
  {
    return pageNumber;
  }

  @Override
  public Dimension getImageDimensions()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean getSupportsResolutionChange()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getOriginalWidth()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getOriginalHeight()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isText()
  {
    return false; //this actually is something we could go looking for in the PDF
  }

  @Override
  public int getPageEntity()
  {
    return 1;
  }

  @Override
  public String getFilterId()
  {
    return null;
  }

  @Override
  public String getFilterName()
  {
    return null;
  }

  @Override
  public String getFilterVersion()
  {
    return null;
  }

  @Override
  public String getFilterUserVisibleVersion()
  {
    return null;
  }

  @Override
  public String getFullMimeType()
  {
    return "application/pdf";
  }

  @Override
  public boolean isRenderable()
  {
    return false;
  }

  /**
   * Stays -1 until saveAsNewImage has run with calculatePixelDepth enabled.
   */
  @Override
  public int getPixelDepth()
  {
    return pagePixelDepth;
  }

  @Override
  public Dimension getAnnotationImageDimensions()
  {
    return null;
  }

  @Override
  public DelayedPageCountProvider getDelayedPageCountProvider()
  {
    return null;
  }

  @Override
  public int getNumPages()
  {
    return pdfDocument.getNumberOfPages();
  }

  @Override
  public boolean supportsFind()
  {
    return true;
  }

  @Override
  public String getModuleName()
  {
    return "PDFBox";
  }

  @Override
  public String getFormat()
  {
    return "PDF";
  }

  @Override
  public List<String> getFilterConfig()
  {
    return Collections.emptyList();
  }

  @Override
  public DocumentAccessInfo getDocumentAccessInfo()
  {
    // Checked IOException is rethrown unchecked because the interface method declares none.
    try
    {
      return pdfDocument.getDocumentAccessInfo();
    } catch (IOException e)
    {
      // wrap the checked exception
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isTransformable()
  {
    return false;
  }

  @Override
  public boolean hasNativeAnnotations()
  {
    return hasNativeAnnotations;
  }

  public void setHasNativeAnnotations(boolean hasNativeAnnotations) {
    this.hasNativeAnnotations = hasNativeAnnotations;
  }

  @Override
  public String getMimeType() {
    return getFormat();
  }
}
