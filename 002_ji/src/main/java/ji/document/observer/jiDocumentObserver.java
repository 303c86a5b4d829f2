package ji.document.observer;

import ji.document.jiDocumentModel;

/**     
 *        Implement this interface to hear about document events.
 * 
 **/
public interface jiDocumentObserver
{
   // Event values
   int PAGEINFO             = 0x0001; // PAGEINFO
   /**
    * Each event value is a distinct single bit, so values can be combined with OR and tested with
    * AND without clashing.
    */
   int COMPLETE             = 0x0004; // PAGE COMPLETE
   int META_DATA            = 0x0008; // Document: META_DATA
   int ERROR                = 0x0040; // FAILED
   int ABORT                = 0x0080; // ABORTED A DOCUMENT
   int PAGECOUNT            = 0x0100; // PAGE COUNTING
   /**
    * Waiting for the renderer and resuming are separate bits, so both can be reported
    * independently.
    */
   int WAITING_FOR_RENDERER = 0x0200;
   // Renderer resumes processing.
   int RENDERER_RESUMED     = 0x0400;
   int ATTACHMENTCOUNT      = 0x0800; // Attachment count in jiDocument
   int STRUCTURE_CHANGED    = 0x1000; // Structure changed in jiDocument


   /** One half of the public interface
    */
   boolean documentUpdate(jiDocumentModel document, int imageInfo, int x, int y,
                          int width, int height, String comment);

   /**
    * Another half of the public interface. The PageMatcher should be used to
    * identify pages on which an update should occur. Those PageMatchers not matching the page number (x) should return
    * true.
    */
   boolean documentUpdate(jiDocumentModel document, int imageInfo, int x, int y,
                          int width, int height, String comment, PageMatcher pageMatcher);
}
