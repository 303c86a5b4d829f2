/*
 * Contract for a component that holds a jiFocusManager, toggles focus acceptance, names its focus
 * ring and can ignore TAB.
 */
package ji.v1event;

public interface jiFocusComponent {

    void setFocusManager(jiFocusManager manager);
    jiFocusManager getFocusManager();

    boolean acceptFocus();

    void setAcceptFocus(boolean val);

    void setFocusRingId(String val);
    String getFocusRingId();
    public boolean ignoreTAB();
    public void setIgnoreTAB(boolean val);
}
