package ji.galranix.viewone.ui;

/**
 * Identifiers fo the various fields for dealing with the
 * brightness, contrast and luminance of the image.
 * @see VirtualIdentifiable
 */
public enum ViewoneVisualEffectId
implements VirtualIdentifiable
{
  /**
   * Each constant carries only the id suffix; getId adds the prefix through
   * VirtualViewoneIdFactory.
   */
  BRIGHTNESS_TEXTBOX("bright_textbox"), CONTRAST_TEXTBOX("contrast_textbox"),
  LUMINANCE_TEXTBOX("luminance_textbox"), BRIGHTNESS_SLIDEBAR("bright_slidebar"),
  CONTRAST_SLIDEBAR("contrast_slidebar"), LUMINANCE_SLIDEBAR("luminance_slidebar");

  private final String id;

  ViewoneVisualEffectId( String id )
  {
    this.id = id;
  }

  @Override
  public String getId( String prefix )
  {
    return VirtualViewoneIdFactory.buildId( prefix, this.id );
  }
}
