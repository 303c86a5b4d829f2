/*
 * Serves as the key for GlyphCache, made of a font, a render context and a text string. equals and
 * hashCode cover the same three fields, and each handles null, so two descriptors match when every
 * field is equal or both sides hold null. Only the constructor sets the fields.
 */
package syderix.filter.jpdf.glyph.cache;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class GlyphDescriptor
{
  private Font font;
  private FontRenderContext frc;
  private String text;
  
  public GlyphDescriptor(final Font font, final FontRenderContext frc, final String text)
  {
    this.font = font;
    this.frc  = frc;
    this.text = text;
  }
  
  public Font getFont()
  {
    return font;
  }

  public FontRenderContext getFrc()
  {
    return frc;
  }
  
  public String getText()
  {
    return text;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((font == null) ? 0 : font.hashCode());
    result = prime * result + ((frc == null) ? 0 : frc.hashCode());
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    // With all three fields null, the result is 31*(31*(31*1)) = 29791.
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing exact classes means a subclass instance never equals a GlyphDescriptor, even when
    // its fields match.
    if (getClass() != obj.getClass())
      return false;
    
    final GlyphDescriptor other = (GlyphDescriptor) obj;
    
    if (font == null)
    {
      if (other.font != null)
        return false;
    }
    else if (!font.equals(other.font))
    {
      return false;
    }
    
    if (frc == null)
    {
      if (other.frc != null)
        return false;
    }
    else if (!frc.equals(other.frc))
    {
      return false;
    }
    
    if (text == null)
    {
      if (other.text != null)
        return false;
    }
    else if (!text.equals(other.text))
    {
      return false;
    }

    return true;
  }
}
