/*
 * Holds two annotation texts, editable and auto-redaction, either passed in as strings or read
 * completely from streams, and returns them separately or merged into one text. The merged form
 * puts the auto-redaction text first, then CRLF, then the editable text. An "[EMPTY]" marker
 * stands for no annotations at all. Callers can serialise access through lock() and unlock(),
 * which share one per-instance ReentrantLock.
 */
package ji.streamer.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.io.jiIOUtil;
import ji.streamer.cache.ResourceMetadata;
import ji.util.jiUtil;

public class AnnotationsData implements ResourceMetadata
{
   public static final String EMPTY_ANNOT = "[EMPTY]";
   
   private static final long serialVersionUID = 1L;
   private static final String CRLF = "\r\n";
   
   /**
    * The lock is transient, so it is not part of the serialized state. Each lock() call must be
    * matched by an unlock() on the same thread.
    */
   private transient Lock lock = new ReentrantLock();
   
   private String editableAnnotations;   
   private String autoredactAnnotations;

   public AnnotationsData(String editableAnnotations, String autoredactAnnotations)
   {
      this.editableAnnotations = editableAnnotations;
      this.autoredactAnnotations = autoredactAnnotations;
   }
   
   /**
    * Each non-null stream is piped into a byte buffer and decoded with the platform default
    * charset. A null stream leaves its field null. Closing a ByteArrayOutputStream has no effect,
    * so calling toString() after the finally block still returns the data.
    */
   public AnnotationsData(InputStream editableStream, InputStream autoredactStream) throws IOException
   {
      ByteArrayOutputStream aos = new ByteArrayOutputStream();
      if(editableStream != null)
      {
         // Convert to string like we used to get the annotations for painting 
         try
         {
            jiIOUtil.pipe(editableStream, aos);
         }
         finally
         {
            jiIOUtil.closeQuietly(aos);
         }
         this.editableAnnotations = aos.toString();
      }

      ByteArrayOutputStream autoredactData = new ByteArrayOutputStream();
      if(autoredactStream != null)
      {
         // Convert to string like we used to get the annotations for painting 
         try
         {
            jiIOUtil.pipe(autoredactStream, autoredactData);
         }
         finally
         {
            jiIOUtil.closeQuietly(autoredactData);
         }
         this.autoredactAnnotations = autoredactData.toString();
      }
   }
   
   @Override
   public void lock()
   {
      lock.lock();
   }

   @Override
   public void unlock()
   {
      lock.unlock();
   }

   /**
    * The marker comparisons ignore case. For example, editable "A" with auto-redaction "[empty]"
    * returns "A". Editable "A" with auto-redaction "B" returns "B\r\nA". When both are empty, the
    * marker itself is returned.
    */
   public String getAllAnnotations()
   {
      String allAnnotations;
      if (jiUtil.isEmpty(editableAnnotations) && jiUtil.isEmpty(autoredactAnnotations))
      {
         allAnnotations = EMPTY_ANNOT;
      }
      else if (jiUtil.isEmpty(autoredactAnnotations)
            || EMPTY_ANNOT.equalsIgnoreCase(autoredactAnnotations))
      {
         allAnnotations = editableAnnotations;
      }
      else if (jiUtil.isEmpty(editableAnnotations)
            || EMPTY_ANNOT.equalsIgnoreCase(editableAnnotations))
      {
         allAnnotations = autoredactAnnotations;
      }
      else
      {
         allAnnotations = autoredactAnnotations + CRLF
               + editableAnnotations;
      }
      return allAnnotations;
   }
   
   public String getEditableAnnotations() throws IOException
   {
      // Only null or empty text is rejected. A stored "[EMPTY]" marker is returned unchanged.
      if(jiUtil.isEmpty(editableAnnotations))
      {
         throw new IOException("Invalid annotations. The editable annotations is null.");
      }
      return editableAnnotations;         
   }
   
   public String getAutoredactionAnnotations() throws IOException
   {
      if(jiUtil.isEmpty(autoredactAnnotations))
      {
         throw new IOException("Invalid annotations. The autoredaction annotations is null.");
      }
      return autoredactAnnotations;         
   }
}
