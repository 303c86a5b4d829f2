package ji.server.util.cl;

/** 
 * Custom Exception for issues relating to the working directory.
 */
public class WorkingDirectoryException extends Exception {
   
   /**
    * A fixed serialVersionUID keeps serialised instances compatible while the class shape is
    * unchanged.
    */
   private static final long serialVersionUID = 2588700267959596747L;

   public WorkingDirectoryException(String msg) {
      super(msg);
   }
   
   public WorkingDirectoryException(Throwable nested) {
      super(nested);
   }
}
