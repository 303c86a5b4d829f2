/*
 * Collects form fields as a multimap from each field name to its values, kept in the order they
 * were added. add appends to a key's list and creates the list on first use, and addData and
 * putEncoded both feed values through it. isSelected checks all values of a key, while
 * getStringValue reads only the first. An instance keeps its state until reset clears it.
 */
package ji.server.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ji.util.jiListMap;

public class jiFormData {

    private static final String empty = "";

    private HashMap<String, ArrayList<String>> dataMap;

    public jiFormData() {
        dataMap = new HashMap<String, ArrayList<String>>();
    }

    public void addData(jiListMap listMap) {

        String key = null;
        String val = null;

        // Keys and values of the list map are cast to String, so entries of any other type throw
        // ClassCastException.
        for (Object k : listMap.keySet()) {
            key = (String)k;

            for (Object v : listMap.getValues(key)) {
                val = (String)v;
                add(key, val);
            }
        }
    }

    /**
     * True when any stored value for the key equals tval; a null tval always gives false.
     */
    public boolean isSelected(String tkey, String tval) {
        boolean isSelected = false;

        if (tval != null && dataMap.containsKey(tkey)) {
            ArrayList<String> values = dataMap.get(tkey);

            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    if (tval.equals(values.get(i))) {
                        isSelected = true;
                        break;
                    }
                }
            }
        }

        return isSelected;
    }

    /**
     * The value is URL-encoded with the named charset; an unknown charset stores the raw value
     * instead.
     */
    public void putEncoded(String key, String val, String encode) {
        try {
            add(key, URLEncoder.encode(val, encode));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            add(key, val);
        }
    }

    public void add(String key, String val) {
        ArrayList<String> datas = dataMap.get(key);

        if (datas == null) {
            datas = new ArrayList<String>();
            datas.add(val);
            dataMap.put(key, datas);
        } else {
            datas.add(val);
        }
    }

    /**
     * Returns the first value, or the empty string, never null, for a missing key, an empty list
     * or a null first value.
     */
    public String getStringValue(String key) {
        String value = empty;

        if (dataMap.containsKey(key)) {
            ArrayList<String> datas = dataMap.get(key);

            if (datas != null && datas.size() > 0 && datas.get(0) != null) {
                value = datas.get(0);
            }
        }

        return value;
    }

    public void reset() {
        dataMap.clear();
    }

    public boolean containsKey(String key) {
        return dataMap.containsKey(key);
    }

    /**
     * Returns the backing map's live view, so changes made through it alter this object.
     */
    public Set<Map.Entry<String, ArrayList<String>>> entrySet() {
        return dataMap.entrySet();
    }
}
