/*
 * Deprecated interface that mixes index access with string-keyed map operations over one
 * collection, plus a copy method.
 */
package ji.awt;

@Deprecated
public interface jiVector
{
	public Object elementAt(int index);
	public void removeElementAt(int index);
	
	public void clear();
	public boolean containsValue(Object value);
	public void ensureCapacity(int n);
	public Object get(String key);
	public boolean isEmpty();
	public jiKeyEnumeration keys();
	public void put(String key, Object value);
	public void remove(String key);
	public int size();
	public jiVector getCopy();
}
