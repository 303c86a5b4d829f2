/*
 * Resolves a document name whose fragment names a chain of nested attachment indexes to a local
 * source for the innermost attachment. It first walks the levels already held in the receiver's
 * cache. Then, for each remaining level, it opens the current file, detects its filter, finds the
 * attachment whose external index matches the reference, has the AttachmentReceiver cache it, and
 * moves to that cached file. Names without a '#', references that do not parse, or a parent file
 * that cannot be found return the given source unchanged.
 */
package ji.net;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiAttachmentSource;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterFactory;
import ji.image.jiImageHeader;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiModuleException;
import ji.util.jiMimeTypes;

import valritor.util.jiExtensionUtil;

/**
 * Attachment handler that resolves attachment references to cached files.
 * Nested attachments that are not cached yet are extracted by reading the
 * parent file through its filter and caching the referenced attachment.
 */
public class jiAttachmentHandler {

  /**
   * useSource makes lds itself the outer file; otherwise the cache is looked up by the bare
   * filename. overrideMimeType, when given, replaces the mime type and extension derived from
   * docName's extension.
   */
  public static LocalDocumentSource handleAttachments(String docName, LocalDocumentSource lds,
          Object redactionContext, String parentId, AttachmentReceiver document, 
          boolean useSource, String overrideMimeType, String overrideExtension)
          throws Exception {
    if (docName.indexOf('#') == -1) {
      return lds;
    }

    LocalDocumentSource ldsFile = lds;
    jiAttachmentReference attachmentRef = jiAttachmentReference.createAttachmentReference(docName, parentId);
    if (attachmentRef == null) {
      return ldsFile;
    }

    boolean encrypted = lds.isEncrypted();
    jiFilterContext context = null;
    if (redactionContext instanceof jiFilterContext) {
      context = (jiFilterContext) redactionContext;
    }
    String extension = null;
    String mimetype = null;
    boolean firstMimeType = false;
    LocalDocumentSource parentSource = null;

    if (overrideMimeType == null) {
      extension = jiExtensionUtil.getExtension(docName);
      mimetype = jiMimeTypes.getMimeType(extension);
    } else {
      mimetype = overrideMimeType;
      extension = overrideExtension;
    }

    int pos = -1;
    String name = attachmentRef.getFilename();
    String plainMimeList = null;

    if (useSource) {  // the given source is used as the parent file
      parentSource = lds;
    } else {
      String cacheName2 = document.getCachedFileStringNew(name, encrypted);
      if (cacheName2 != null) {
        parentSource = new FileLocalDocumentSource(cacheName2);
      }
    }
    if (parentSource == null) {
      return ldsFile; // unable to locate attachment
    }

    // skip the attachment levels that are already cached
    while (attachmentRef.hasNext()) {
      // Paths grow by one level per pass, for example index 3 and then 3.1. The first cache miss
      // clears parentSource and leaves ldsFile at the last cached level, so extraction resumes
      // from there; if every level is cached, the second loop never runs.
      String cacheName = document.getCachedFileStringNew(attachmentRef.getAttachmentPath(), encrypted);
      if (cacheName == null) {
        parentSource = null;
        break;
      }
      parentSource = new FileLocalDocumentSource(cacheName, mimetype, lds.isEncrypted());
      name = attachmentRef.getAttachmentPath();
      ldsFile = parentSource;
      attachmentRef.setNext();
    }

    while (attachmentRef.hasNext()) {
      // Opens the file at the current level; the outer finally closes it on every pass, including
      // when a later step throws.
      jiFileRead masterFile = jiFileFactory.get().createInstance(ldsFile, false, false, 0,
              false, parentId);
      try {
        // Mime data recorded for the current file, if any, overrides the guessed extension and
        // mime type before filter detection.
        jiExtendedFileData extended = document.getExtendedData(name, parentId);
        if (extended != null) {
          extension = extended.strMime == null ? extension : extended.strMime;
          mimetype = extended.strFullMime == null ? mimetype : extended.strFullMime;
        }

        jiImageHeader h = jiFilterFactory.detectAttachmentFilter(name, masterFile, name,
                ldsFile, context, false, context,
                extension, mimetype, parentId,
                false,
                120, 120, 1,
                false, 1, null, false, false, false, null, 
                false, // not returned
                false, // no overrides
                false);
        try {
          if (h == null) {
            throw new jiModuleException("Unable to create image header for: " + name + " from " + docName);
          }
          if (h.fileFilter == null) {
            throw new jiModuleException("Unable to load filter for: " + name + " from " + docName);
          }
          // name moves to the child's path here, so the next pass looks up extended data for the
          // file being cached now.
          name = attachmentRef.getAttachmentPath();
          int ref = attachmentRef.getAttachmentRef();

          if (h.fileFilter.isAttachmentAvailable()) {
            jiAttachmentData[] fileList = h.fileFilter.getAttachmentDataWithInlines();
            // Searches by external index rather than array position, with inline attachments
            // included; attachIndex stops on the match, and a missing index aborts with
            // IllegalStateException.
            int attachIndex = -1;
            boolean found = false;
            for (jiAttachmentData file : fileList) {
              attachIndex++;
              if (file.isExternalIndex(ref)) {
                found = true;
                break;
              }
            }
            if (!found) {
              throw new IllegalStateException("Attachment not found");
            }

            // Runs while the filter is still open, since it is passed as the attachment source and
            // the finally below closes it.
            String cacheName = document.cacheAttachment(parentId,
                    fileList[attachIndex], (jiAttachmentSource) h.fileFilter, lds.isEncrypted());
            if (cacheName != null) {
              parentSource = new FileLocalDocumentSource(cacheName, fileList[attachIndex].getMimetype(), lds.isEncrypted());
            }
          }
          ldsFile = parentSource;
          attachmentRef.setNext();
        } finally {
          // The filter and header are released on every pass, whether the attachment was cached or
          // an exception was thrown.
          if (h != null) {
            if (h.fileFilter != null) {
              h.fileFilter.close(h, context);
            }
            h.releaseResources(redactionContext, parentId);
            h = null;
          }
        }
      } finally {
        if (masterFile != null) {
          masterFile.close();
        }
      }
    }
    return ldsFile;
  }

}
