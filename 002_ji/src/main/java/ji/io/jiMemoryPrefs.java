/*
 * Keeps preferences in four in-memory maps keyed by string, one for each value type (int, string,
 * double, rectangle), and persists nothing, so reload and the resource-release methods do nothing.
 * A new instance copies its parent's maps when it is built and on each reset, so later changes on
 * either side stay separate. Getters return the caller's default, or null for bounds, when
 * isEnabled() is false or the key is missing. Setters store the value whatever isEnabled() says.
 */
package ji.io;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class jiMemoryPrefs extends jiAbstractPrefs 
{
    private jiMemoryPrefs parent;
	/**
	 * Parent handed to every instance made by FACTORY; while it is null, those instances start
	 * with empty maps.
	 */
	private static jiMemoryPrefs GLOBAL_PARENT;

    private Map<String, Integer> INT_VALUES;
    private Map<String, String> STR_VALUES;
    private Map<String, Double> DOUBLE_VALUES;
    private Map<String, Rectangle> RECT_VALUES;

    protected jiMemoryPrefs(jiMemoryPrefs parent)
    {
        this.parent = parent;
        reset();
    }

    public void reload()
    {
    }

    public void releaseResources()
    {
    }

    public void releaseMessageResources()
    {
    }

    public void setValue(String key, String value)
    {
        STR_VALUES.put(key, value);
    }

    public String getValue(String key, String defaultValue)
    {
        String retval = null;

        if(isEnabled())
            retval = STR_VALUES.get(key);

        if(retval == null)
            return defaultValue;
        else
            return retval;
    }

    public void setValue(String id, int column)
    {
        INT_VALUES.put(id, column);
    }

    /**
     * The column argument is the default, returned when no int is stored under id or the prefs are
     * disabled.
     */
    public int getValueInt(String id, int column)
    {
        Object retval = null;

        if(isEnabled())
            retval = INT_VALUES.get(id);

        if(retval == null)
            return column;
        else
            return ((Integer) retval).intValue();
    }

    public double getValueDouble(String key, double defaultValue)
    {
        Object retval = null;

        if(isEnabled())
            retval = DOUBLE_VALUES.get(key);

        if(retval == null)
            return defaultValue;
        else
            return ((Double) retval).doubleValue();
    }

    public void setValueDouble(String key, double value)
    {
        DOUBLE_VALUES.put(key, value);
    }

    protected void setBounds(String s, java.awt.Rectangle rectangle)
    {
        RECT_VALUES.put(s, rectangle);
    }

    protected java.awt.Rectangle getBounds(String s)
    {
        java.awt.Rectangle rectangle = null;

        if(isEnabled())
            rectangle = RECT_VALUES.get(s);

        return rectangle;
    }

    /**
     * Each value type has its own map, so one key can be present in several maps at once; this
     * clears it from all four.
     */
    protected void removeElement(String s)
    {
        INT_VALUES.remove(s);
        STR_VALUES.remove(s);
        DOUBLE_VALUES.remove(s);
        RECT_VALUES.remove(s);
    }

    /**
     * Throws away local changes. With a parent, each map becomes a fresh shallow copy of the
     * parent's current map, so values set here later stay out of the parent. Without a parent, all
     * maps start empty. The constructor calls this to create the maps, so no getter or setter runs
     * before it.
     */
    public void reset()
    {
	    if(parent!=null) {
	    	INT_VALUES = new HashMap<String, Integer>(parent.INT_VALUES);
	        STR_VALUES = new HashMap<String, String>(parent.STR_VALUES);
	        DOUBLE_VALUES = new HashMap<String, Double>(parent.DOUBLE_VALUES);
	        RECT_VALUES = new HashMap<String, Rectangle>(parent.RECT_VALUES);
	    } else {
	        INT_VALUES = new HashMap<String, Integer>();
	        STR_VALUES = new HashMap<String, String>();
	        DOUBLE_VALUES = new HashMap<String, Double>();
	        RECT_VALUES = new HashMap<String, Rectangle>();
	    }
    }

    public static class FACTORY {
        public static jiPrefs createPrefs() {
            return new jiMemoryPrefs(GLOBAL_PARENT);
        }
    }
}
