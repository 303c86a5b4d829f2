package ji.filter;

/**
 * Supplies the color transform adjuster and abort state that decoders consult while rendering.
 */
public interface RenderControl {
    /**
     * Get the color transform adjuster, if this control has one.
     *
     * @return the adjuster, or null if this control doesn't have one.
     */
    public ColorTransformAdjuster getColorTransformAdjuster();

    /**
     * Set the color transform adjuster, if this control has one.
     *
     * @param adjuster the adjuster
     */
    public void setColorTransformAdjuster(ColorTransformAdjuster adjuster);

    /**
     * Returns whether this render control has been aborted.
     *
     * @return whether this render control has been aborted.
     */
    public boolean isAborted();
}
