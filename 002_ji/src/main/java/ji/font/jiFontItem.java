/*
 * Mutable record of font image data: public fields hold raw bytes, two RamLineBytesInterface
 * buffers and size and position values. releaseResources frees both buffers and clears the
 * references.
 */
package ji.font;

import ji.image.RamLineBytesInterface;

import valritor.logging.jiLogManager;

public class jiFontItem
{
  public byte[] bytes = null;
  public RamLineBytesInterface memBytes = null;
  public int bytesLength = 0;

  public RamLineBytesInterface lines = null;
  public String text = null;
  public String index = null;

  public boolean cached = false;
	public int width = 0;
	public int height = 0;
	public int unscaledWidth = 0;
	public int unscaledHeight = 0;
	
	public int pointer = 0;
	public int dataLength = 0;
	public int charCode = 0;
	
	public boolean alreadyGotData = false;

  public final void releaseResources()
  {
    // The buffers are freed in two separate try blocks, so a failure while releasing lines still
    // lets memBytes be released; each failure is only logged.
    try
    {
      bytes = null;
      text = null;
      if(lines != null)
      {
        lines.releaseResources(12);
        lines = null;
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(null, e);
    }
    try
    {
      if(memBytes != null)
      {
        memBytes.releaseResources(0);
        memBytes = null;
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(null, e);
    }
  }

  
  public RamLineBytesInterface getLines()
  {
  	return lines;
  }//getLines()
  
  /**
   * Drops only the raw byte array; lines and memBytes are kept.
   */
  public void resetBytes()
  {
  	bytes = null;
  }//resetBytes()
}//jiFontItem class definition
