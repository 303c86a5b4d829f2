/*
 * Holds a suspended flag that subclasses can read, and setting it passes the same value down
 * through every directly nested suspendable stream in the wrapper chain.
 */
package ji.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class jiSuspendableFilterOutputStream extends FilterOutputStream {
  
  protected boolean suspended = false;
  
  public jiSuspendableFilterOutputStream(OutputStream out) {
    super(out);
  }
  
  /**
   * For A wrapping B wrapping a plain stream, the recursion sets both A and B and stops at the
   * plain stream.
   */
  public void setSuspended(boolean suspended) throws IOException {
    this.suspended = suspended;
    //If the wrapped stream is suspendable too, then update it.
    if ( out instanceof jiSuspendableFilterOutputStream ) {
      ((jiSuspendableFilterOutputStream)out).setSuspended(suspended);      
    }
  }
  
}
