package ji.v1base;

/**
 * Container of the viewer's panels: a {@link jiCanvas} (border, help text, focus-ring
 * registration) that holds child components.
 */
public class jiPanel extends jiCanvas {

  public jiPanel(final String parentId) {
    super(parentId);
  }

  /**
   * The flag is passed to jiCanvas unchanged.
   */
  public jiPanel(final String parentId, final boolean b) {
    super(parentId, b);
  }
}
