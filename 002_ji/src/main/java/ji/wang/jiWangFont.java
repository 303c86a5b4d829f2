/*
 * Holds the attributes of one font used in a picture. The no-argument constructor fills in a
 * default Courier font. The file constructor reads one font record from a jiFile, and write lays
 * the same fields out into a byte buffer. In the record, five four-byte integers come first, low
 * byte first, then eight single bytes, then the name.
 */
package ji.wang;

import ji.io.jiFile;

/**
 * <p>Title: jiWangFont </p>
 * <p>Description: 汪的图片处理类型字体类，用于封装图片中的字体</p>
 */
class jiWangFont
{
  // 字体高度
  int height;
  // 字体宽度
  int width;
  int ifEscapement;
  int orientation;
  //  常规或者粗体
  int weight;
  // 是否斜体
  boolean italic;
  // 是否下划线
  boolean underline;
  // 是否划除
  boolean strikeOut;
  // 字体集
  byte charset;
  // 输出精度?
  byte outPrecision;
  // 裁剪精度?
  byte chipPrecision;
  // 输出质量?
  byte quality;
  // 字体族
  byte pitchFamily;
  // 字体名称，默认Courier
  String name;
  /**
   * 默认字体构造器
   */
  public jiWangFont()
  {
    // Default Font
    this.name = "Courier";
    this.height = 16;
    this.weight = 400;
    this.charset = 1;
    this.outPrecision = 1;
    this.chipPrecision = 2;
    this.quality = 1;
    this.pitchFamily = 49;
  }

  /**
   * Reads the fields in the fixed record order, so the file must already be positioned at the
   * start of a font record.
   */
  public jiWangFont(jiFile file) throws Exception
  {
    // Bytes are combined low byte first, so the bytes 0x90, 0x01, 0x00, 0x00 give 0x190, which is
    // 400.
    this.height = file.readByteAsInt() + (file.readByteAsInt() << 8) + (file.readByteAsInt() << 16) + (file.readByteAsInt() << 24);
    this.width = file.readByteAsInt() + (file.readByteAsInt() << 8) + (file.readByteAsInt() << 16) + (file.readByteAsInt() << 24);
    this.ifEscapement = file.readByteAsInt() + (file.readByteAsInt() << 8) + (file.readByteAsInt() << 16) + (file.readByteAsInt() << 24);
    this.orientation = file.readByteAsInt() + (file.readByteAsInt() << 8) + (file.readByteAsInt() << 16) + (file.readByteAsInt() << 24);
    this.weight = file.readByteAsInt() + (file.readByteAsInt() << 8) + (file.readByteAsInt() << 16) + (file.readByteAsInt() << 24);
    // A flag is true only when its byte is exactly 1; any other value reads as false.
    this.italic = file.readByteAsInt() == 1;
    this.underline = file.readByteAsInt() == 1;
    this.strikeOut = file.readByteAsInt() == 1;
    this.charset = (byte)file.readByteAsInt();
    this.outPrecision = (byte)file.readByteAsInt();
    this.chipPrecision = (byte)file.readByteAsInt();
    this.quality = (byte)file.readByteAsInt();
    this.pitchFamily = (byte)file.readByteAsInt();
    StringBuffer sb = new StringBuffer();
    try
    {
      char b = (char)file.readByteAsInt();
      int i = 0;
      // Reading stops at a zero byte or after 32 characters, whichever comes first. When it stops
      // at a zero byte, that byte is also consumed.
      while (i < 32 && b != 0)
      {
        sb.append(b);
        b = (char)file.readByteAsInt();
        i++;
      }
    }
    catch (Exception ex1)
    {
      // If reading fails partway through the name, the error is only printed, and the name keeps
      // the characters read so far.
      ex1.printStackTrace();
    }
    this.name = sb.toString();
  }

  /**
   * 为写文件块提供的文件描述数据的编写机构
   * @param pData byte[] 数据缓存
   * @param offset int 在数据的偏移值
   * @return byte[] 写过数据后的数据缓存
   */
  public byte[] write(byte[] pData, int offset)
  {
    // Each integer takes four bytes, so the flag bytes start 20 bytes past the given offset and
    // the name starts 28 bytes past it.
    pData = jiMarkAttributes.unconvertInt(pData, offset, this.height);
    offset += 4;
    pData = jiMarkAttributes.unconvertInt(pData, offset, this.width);
    offset += 4;
    pData = jiMarkAttributes.unconvertInt(pData, offset, this.ifEscapement);
    offset += 4;
    pData = jiMarkAttributes.unconvertInt(pData, offset, this.orientation);
    offset += 4;
    pData = jiMarkAttributes.unconvertInt(pData, offset, this.weight);
    offset += 4;
    pData[offset++] = (byte)(this.italic ? 1 : 0);
    pData[offset++] = (byte)(this.underline ? 1 : 0);
    pData[offset++] = (byte)(this.strikeOut ? 1 : 0);
    pData[offset++] = this.charset;
    pData[offset++] = this.outPrecision;
    pData[offset++] = this.chipPrecision;
    pData[offset++] = this.quality;
    pData[offset++] = this.pitchFamily;
    // The name is encoded with the platform's default charset, so a non-ASCII name may take more
    // bytes than it has characters.
    byte[] bb = this.name.getBytes();
    for (int i = 0; i < bb.length; i++)
    {
      pData[offset++] = bb[i];
    }
    // Zero bytes fill the name field up to 32 bytes; for example, "Courier" gets 25 zeros after
    // its 7 bytes.
    for (int i = 0; i < 32 - bb.length; i++)
    {
      pData[offset++] = 0;
    }
    return pData;
  }
}
