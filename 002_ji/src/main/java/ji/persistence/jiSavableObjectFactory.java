package ji.persistence;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a Factory that can take a <code>SavebleObject</code>'s portable representation
 * (XML format)  and initialize it, or vice-versa, transform it to be portable
 * so it can be sent to outside world.
 */

public abstract interface  jiSavableObjectFactory
{

  /**
   * Initilizes an empty Savable Object using the portable representation obtained from <code>in</code>.
   * @param sobj - empty portable object
   * @param in - the stream used to read the formatted data from
   * @exception Exception
   */
  public abstract jiSavableObject readObject(jiSavableObject sobj, InputStream in) throws Exception;

  /**
   * Transforms the SavbleObject into a portable format and sends it
   * to the <code>OutputStream</code>
   * @param sobj - a valid Savable Object
   * @param out - the stream used to send the formatted data to
   * @exception Exception
   */
  public abstract void saveObect(jiSavableObject sobj, OutputStream out) throws Exception;
}
