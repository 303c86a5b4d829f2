package ji.image;

import java.util.List;

import ji.document.DocumentAccessInfo;
import ji.filter.DelayedPageCountProvider;
import ji.util.Rotation;

/**
* Adds more information to the jiImageHeaderInterface.
*
*/
public interface jiImageHeaderInterfaceExt extends jiImageHeaderInterface
{
               /**
               * Get the full image MIME type
               *
               * @return a String containing the full image MIME type
               */
               public String getFullMimeType();

               /**
               * Get the image file mime type
               *
               * @return a String containing the image type.
               */
               public String getMimeType();

               /**
               * Returns true if the renderer can handle this image data type.
               *
               * @return true if the renderer can handle this imagedata, otherwise false.
               *
               */
               public boolean isRenderable();

               /*
                          * Returns the number of bits per pixel of the original data.
                          *
                          * @return the pixel depth.
                          */
               public int getPixelDepth();

               /**
               * Gets the delayed page count provider associated with this image.
               *
               * @return the delayed page count provider.
               */
               public DelayedPageCountProvider getDelayedPageCountProvider();

               /**
               * Returns the number of pages associated with this image.
               *
               * @return the number of pages from this image.
               */
               public int getNumPages();

               /**
               * Returns whether or not there can be Find capability for this image.
               *
               * @return true if Find is supported, otherwise false.
               */
               public boolean supportsFind();

               /**
               * Get the module name
               *
               * @return the module name
               */
               public String getModuleName();

               /**
               * Get the image specific file format name.
               *
               * @return a String containing the image format information.
               */
               public String getFormat();

               /**
               * Returns the filter config strings
               *
               * @return the filter config strings
               */
               public List<String> getFilterConfig();

               /**
               * Get the document access info object.
               *
               * @return the document access info object
               */
               public DocumentAccessInfo getDocumentAccessInfo();

               /**
               * @return true if the document can be converted or false otherwise
               * @ji.PrecondLoad None
               */
               public boolean isTransformable();

    /**
    * Returns the filter name.
    *
    * @return the filter name.
    * @ji.PrecondLoad None
    */
    public String getFilterName();


   /**
    * @return the rotation value of the page
    */
    @Override
    Rotation getRotation();

}
