package ji.graphic;

import java.awt.Dimension;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Scrollbar of the viewer's panels. It remembers the last value it reported, can be moved by the
 * program without telling its listeners, and knows whether the user is dragging its thumb.
 */
public class jiScrollbar extends Scrollbar {

    private static final long serialVersionUID = 1L;

    /** Thickness below which the bar is not drawn. */
    private static final int MIN_THICKNESS = 18;

    private final String parentId;
    private volatile int lastAdjustment = -1;
    private volatile boolean dragging = false;

    /**
     * @param orientation Adjustable.VERTICAL or Adjustable.HORIZONTAL
     * @param visibleAmount the part of the range shown at once
     * @param parentId the viewer id
     */
    public jiScrollbar(int orientation, int visibleAmount, String parentId) {
        // Value 0 with range 0 to visibleAmount, so the whole range is visible and the bar cannot
        // move until its values are set.
        super(orientation, 0, visibleAmount, 0, visibleAmount);
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    @Override
    protected void processAdjustmentEvent(AdjustmentEvent e) {
        // Recorded before the listeners run, so a listener calling getLastAdjustment already sees
        // the new value.
        lastAdjustment = e.getValue();
        super.processAdjustmentEvent(e);
    }

    /** The value last reported to the listeners, or -1 before the first report. */
    public int getLastAdjustment() {
        return lastAdjustment;
    }

    /** Moves the bar to the value without an event to the listeners. */
    public void updateValue(int value) {
        // Scrollbar.setValue fires no adjustment event, so lastAdjustment keeps the value last
        // reported.
        setValue(value);
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public boolean isDragging() {
        return dragging;
    }

    public int getMinimumWidth() {
        Dimension d = getMinimumSize();
        // The thickness is the width of a vertical bar and the height of a horizontal one, and
        // never less than MIN_THICKNESS.
        return Math.max(MIN_THICKNESS, getOrientation() == VERTICAL ? d.width : d.height);
    }

    /** Drops every listener so the bar holds on to nothing. */
    public void releaseResources() {
        // getAdjustmentListeners returns an array, so removing listeners does not disturb the
        // loop.
        for (AdjustmentListener l : getAdjustmentListeners()) {
            removeAdjustmentListener(l);
        }
    }
}
