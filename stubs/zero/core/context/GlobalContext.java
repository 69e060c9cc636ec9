package zero.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sMash runtime's global context: one map of values by path.
 * A key "path#name" reads or writes the entry name of the map stored at path.
 */
public class GlobalContext {

    private static Map<String,Object> values = new HashMap<String,Object>();


    /**
     * Gives the value stored at key, or null.
     */
    public static Object zget(String key) {
        return zget(key, null);
    }


    /**
     * Gives the value stored at key, or defaultValue where nothing is.
     */
    public static Object zget(String key, Object defaultValue) {
        int hash;
        Object value;

        hash = key.indexOf('#');
        value = values.get(hash < 0 ? key : key.substring(0, hash));
        if (hash >= 0)
            value = value instanceof Map ? ((Map<?,?>) value).get(key.substring(hash + 1)) : null;
        return value == null ? defaultValue : value;
    }


    /**
     * Stores value at key, making the map of a "path#name" key where there is none; null clears the key.
     */
    @SuppressWarnings("unchecked")
    public static void zput(String key, Object value) {
        int hash;
        String path;
        Map<String,Object> map;

        hash = key.indexOf('#');
        map = values;
        if (hash >= 0) {
            path = key.substring(0, hash);
            if (!(values.get(path) instanceof Map))
                values.put(path, new HashMap<String,Object>());
            map = (Map<String,Object>) values.get(path);
            key = key.substring(hash + 1);
        }
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
    }

}
