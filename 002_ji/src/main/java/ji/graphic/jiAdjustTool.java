package ji.graphic;

import java.awt.Adjustable;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Panel with three sliders for the brightness, contrast and luminance of the page image. The
 * document listens to it; each slider can be shown or hidden, and the whole tool can be switched
 * off while a change is being applied.
 */
public class jiAdjustTool extends Panel implements AdjustmentListener {

    private static final long serialVersionUID = 1L;

    private final jiScrollbar brightness;
    private final jiScrollbar contrast;
    private final jiScrollbar luminance;
    private final String parentId;
    /**
     * volatile, so a thread other than the event thread sees the last value written.
     */
    private volatile int lastAdjustment = -1;
    private volatile boolean scrolling = false;
    private boolean buttonsEnabled = true;
    private boolean visibleControls = true;

    public jiAdjustTool(String parentId) {
        this.parentId = parentId;
        // One column, so the sliders stack as brightness, contrast and luminance.
        setLayout(new GridLayout(0, 1));
        brightness = createBar();
        contrast = createBar();
        luminance = createBar();
    }

    private jiScrollbar createBar() {
        // Starts with range 0 to 1 and visible amount 1, so the slider cannot move until setValues
        // widens it.
        jiScrollbar bar = new jiScrollbar(Adjustable.HORIZONTAL, 1, parentId);
        bar.addAdjustmentListener(this);
        // Pressing a slider marks scrolling until release, for clicks as well as drags.
        bar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                scrolling = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                scrolling = false;
            }
        });
        add(bar);
        return bar;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // All three sliders report here, so the value does not tell which one moved.
        lastAdjustment = e.getValue();
    }

    /** Sets each slider's value and top value in one go: brightness, contrast, luminance. */
    public void setValues(int brightnessValue, int brightnessMax, int contrastValue, int contrastMax,
            int luminanceValue, int luminanceMax) {
        // A Scrollbar with visible amount 1 stops at maximum - 1, hence the + 1. For example, a
        // top value of 100 gives setValues(v, 1, 0, 101) and values 0 to 100.
        brightness.setValues(brightnessValue, 1, 0, brightnessMax + 1);
        contrast.setValues(contrastValue, 1, 0, contrastMax + 1);
        luminance.setValues(luminanceValue, 1, 0, luminanceMax + 1);
    }

    public int getBrightness() {
        return brightness.getValue();
    }

    public void setBrightness(int value) {
        // Moves the slider without an adjustment event, so listeners do not react to the program's
        // own change.
        brightness.updateValue(value);
    }

    public int getContrast() {
        return contrast.getValue();
    }

    public void setContrast(int value) {
        contrast.updateValue(value);
    }

    public int getLuminance() {
        return luminance.getValue();
    }

    public void setLuminance(int value) {
        luminance.updateValue(value);
    }

    /** The value a slider last reported, or -1 before any report. */
    public int getLastAdjustment() {
        return lastAdjustment;
    }

    /** True while the user holds one of the sliders. */
    public boolean isScrolling() {
        // Either source counts: the mouse flag set here or a slider's own dragging flag.
        return scrolling || brightness.isDragging() || contrast.isDragging() || luminance.isDragging();
    }

    /** Shows the sliders the image supports, in the colours of the panel that holds the tool. */
    public void setVisibleControls(boolean showBrightness, boolean showContrast, boolean showLuminance,
            java.awt.Component owner) {
        brightness.setVisible(showBrightness);
        contrast.setVisible(showContrast);
        luminance.setVisible(showLuminance);
        // The tool counts as showing controls while at least one slider is visible.
        visibleControls = showBrightness || showContrast || showLuminance;
        if (owner != null) {
            setBackground(owner.getBackground());
        }
        // Lays the column out again after sliders are shown or hidden.
        validate();
    }

    /** Lets the listener hear every slider. */
    public void addAdjustmentListener(AdjustmentListener listener) {
        brightness.addAdjustmentListener(listener);
        contrast.addAdjustmentListener(listener);
        luminance.addAdjustmentListener(listener);
    }

    public boolean isVisibleControls() {
        return visibleControls;
    }

    public void setButtonsEnabled(boolean enabled) {
        this.buttonsEnabled = enabled;
        brightness.setEnabled(enabled);
        contrast.setEnabled(enabled);
        luminance.setEnabled(enabled);
    }

    public boolean isButtonsEnabled() {
        return buttonsEnabled;
    }

    /** Stops the listener from hearing any slider. */
    public void removeAdjustmentListener(AdjustmentListener listener) {
        brightness.removeAdjustmentListener(listener);
        contrast.removeAdjustmentListener(listener);
        luminance.removeAdjustmentListener(listener);
    }

    public void releaseResources() {
        brightness.releaseResources();
        contrast.releaseResources();
        luminance.releaseResources();
        // Each slider drops all its listeners, this tool included, before the sliders leave the
        // panel.
        removeAll();
    }
}
