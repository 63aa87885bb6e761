/*
 * Wraps an org.json object and reads values by dot-separated paths, returning a type-specific
 * default instead of throwing. Every getter goes through getValue, which walks the path one
 * segment at a time. It remembers each nested object it passes in a per-instance cache keyed by
 * the path prefix. Typed getters accept only the exact Java type org.json produced, with the int
 * and long getters also parsing numeric strings.
 */
package com.dorrodex.utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    private JSONObject json;
    private HashMap<String, JSONObject> cache = new HashMap<String, JSONObject>();

    /**
     * Null, empty or unparsable text leaves json null, so every getter returns null, false or its
     * default.
     */
    public JsonHelper(String jsonString) {
        if (jsonString != null && jsonString.length() > 0) {
            try {
                json = new JSONObject(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JsonHelper(JSONObject obj) {
        json = obj;
    }

    /**
     * For {"a":{"b":{"c":5}}}, the path "a.b.c" reads a (cached as "a"), then b (cached as "a.b"),
     * then returns 5. A segment whose value is an array or string doesn't move the search, so the
     * next segment is looked up in the same object.
     */
    public Object getValue(String path) {
        if (json == null) {
            return null;
        }
        JSONObject obj = json;
        Object object = null;
        try {
            int len = path.length();
            int index = path.indexOf('.');

            int start = 0;
            while (true) {

                if (index == -1) {
                    index = len;
                }
                String item = path.substring(start, index);
                String p = path.substring(0, index);
                // Keyed by the whole prefix, for example "a.b" rather than "b", and holds only
                // JSONObject values. A cache hit moves obj and is the value read.
                JSONObject o = cache.get(p);
                if (o != null) {
                    object = obj = o;
                } else {
                    if (obj.has(item)) {
                        object = obj.get(item);
                        if (object instanceof JSONObject) {
                            obj = (JSONObject) object;
                            cache.put(p, obj);
                        }
                    } else {
                        // 缺失的段不中断查找，继续在当前对象中查找下一段
                        object = null;
                    }
                }
                if (index >= len) {
                    break;
                }
                start = index + 1;
                index = path.indexOf('.', start);
                if (index > len) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null path, yields null.
            object = null;
        }
        return object;
    }

    public boolean getBoolean(String path) {
        boolean value = false;
        Object object = getValue(path);
        // Only an actual Boolean counts, so the string "true" gives false.
        if (object != null && object instanceof Boolean) {
            value = (boolean) object;
        }
        return value;
    }

    public double getDouble(String path) {
        double value = 0;
        Object object = getValue(path);
        // Only Double passes. org.json parses 3 as an Integer, so getDouble on it returns 0, while
        // 3.5 returns 3.5.
        if (object != null && object instanceof Double) {
            value = (double) object;
        }
        return value;
    }

    public int getInt(String path) {
        return getIntOrDefault(path, 0);
    }

    public int getIntOrDefault(String path, int defaultValue) {
        int value = defaultValue;
        Object object = getValue(path);
        // An Integer or a string like "42" gives its value, while a Long such as 3000000000, a
        // Double, or "4.2" leaves defaultValue.
        if (object != null && object instanceof Integer) {
            value = (int) object;
        } else if (object instanceof String) {
            String str = (String) object;
            try {
                value = Integer.parseInt(str);
            } catch (Exception e) {
            }
        }
        return value;
    }

    public JSONArray getJSONArray(String path) {
        JSONArray array = null;
        Object obj = getValue(path);
        if (obj != null && obj instanceof JSONArray) {
            array = (JSONArray) obj;
        }
        return array;
    }

    public JsonHelper getJSONObject(String path) {
        JsonHelper h = null;
        Object object = getValue(path);
        if (object != null && object instanceof JSONObject) {
            JSONObject obj = (JSONObject) object;
            h = new JsonHelper(obj);
        }
        return h;
    }

    public JsonHelper[] getObjectArray(String path) {
        JSONArray array = getJSONArray(path);
        JsonHelper[] hArray = null;
        if (array != null) {
            int len = array.length();

            try {
                hArray = new JsonHelper[len];
                for (int i = 0; i < len; i++) {
                    // getJSONObject throws on any element that isn't an object, which discards the
                    // whole array and returns null.
                    hArray[i] = new JsonHelper(array.getJSONObject(i));
                }
            } catch (Exception e) {
                hArray = null;
            }

        }
        return hArray;
    }

    public long getLong(String path) {
        return getLongOrDefault(path, 0);
    }

    public long getLongOrDefault(String path, long defaultValue) {
        long value = defaultValue;
        Object object = getValue(path);
        if (object != null) {
            // Accepts Integer, Long and numeric strings, while a Double such as 2.0 keeps the
            // default.
            if (object instanceof Integer) {
                value = (int) object;
            } else if (object instanceof Long) {
                value = (long) object;
            } else if (object instanceof String) {
                String str = (String) object;
                try {
                    value = Long.parseLong(str);
                } catch (Exception e) {

                }
            }
        }
        return value;
    }

    public String getString(String path) {
        String value = null;
        Object object = getValue(path);
        // Numbers and booleans are not converted, so reading {"n":5} with getString gives null.
        if (object != null && object instanceof String) {
            value = (String) object;
        }
        return value;
    }

}
