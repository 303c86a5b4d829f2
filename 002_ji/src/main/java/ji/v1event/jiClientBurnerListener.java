/*
 * Listener receiving jiClientBurnerEvent updates, and a string value with four ints.
 */
package ji.v1event;

public interface jiClientBurnerListener {
    void burnUpdate(jiClientBurnerEvent event);
    void updateClient(String burndownvalue, int x, int y, int w, int h);
}
