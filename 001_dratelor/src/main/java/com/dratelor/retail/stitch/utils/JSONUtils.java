/*
 * Static helpers for storing a JSON object in a file and for reading typed values out of org.json
 * objects without checked exceptions. The getters return a fallback, such as an empty object,
 * array or string, zero or a caller-given default, when the object is null, the key is absent or
 * holds JSON null, or the value cannot be converted. A shared, lazily created Gson instance is
 * also handed out here.
 */
package com.dratelor.retail.stitch.utils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    static Gson gson;
    public JSONUtils() {

    }

    public static JSONObject read(String file) {
        // Returns null instead of throwing for an empty path, a missing file, a read error or text
        // that is not a JSON object.
        if(file.isEmpty() || !Files.exists(Paths.get(file))) return null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the file with the object's compact text in the platform default charset; returns
     * false for an empty path or on an I/O error.
     */
    public static boolean save(String file, JSONObject saveObject) {
        if(file.isEmpty()) return false;
        try {
            FileOutputStream fos = new FileOutputStream(new File(file));
            fos.write(saveObject.toString().getBytes());
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static JSONObject getJSONObject(JSONObject jo, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so both cases take
        // the fallback.
        if(null != jo && !jo.isNull(key)) {
            try {
                // A value of another type throws, gets logged, and yields a new empty object, so
                // callers can chain lookups without null checks.
                return jo.getJSONObject(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public static JSONArray getJSONArray(JSONObject jo, String key) {
        if(null != jo && !jo.isNull(key)) {
            try {
                // Unlike the other getters, a type mismatch here is not logged.
                return jo.getJSONArray(key);
            } catch (Exception e) {
            }
        }
        return new JSONArray();
    }

    public static String getJSONString(JSONObject jo, String key) {
        if(null != jo && !jo.isNull(key)) {
            try {
                return jo.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static double getJSONDouble(JSONObject jo, String key) {
        return getJSONDouble(jo, key, 0.0);
    }

    public static double getJSONDouble(JSONObject jo, String key, double defaultValue) {
        if(null != jo && !jo.isNull(key)) {
            try {
                // org.json converts numeric strings, so "2.5" yields 2.5; a non-numeric value
                // returns defaultValue.
                return jo.getDouble(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static int getJSONInteger(JSONObject jo, String key) {
        return getJSONInteger(jo, key, 0);
    }

    public static int getJSONInteger(JSONObject jo, String key, int defaultValue) {
        if(null != jo && !jo.isNull(key)) {
            try {
                // getInt truncates fractional numbers, so 3.9 gives 3.
                return jo.getInt(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static long getJSONLong(JSONObject jo, String key, long defaultValue) {
        if(null != jo && !jo.isNull(key)) {
            try {
                return jo.getLong(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Builds a flat JSON object from alternating keys and values and returns its text; every value
     * is stored as its toString text and a null value as an empty string, so ("id", 7, "name",
     * null) gives id "7" and name "".
     */
    public static String getJSONString(Object ... keyValuePairs) {
        if(keyValuePairs != null || keyValuePairs.length > 0 && keyValuePairs.length % 2 == 0) {
            try {
                JSONObject jo = new JSONObject();
                for(int i=0; i < keyValuePairs.length; i+=2) {
                    String key = keyValuePairs[i].toString();
                    String value = "";
                    Object object = keyValuePairs[i+1];
                    if(null != object) value = object.toString();
                    jo.put(key, value);
                }
                return jo.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns the index of the first element whose string form equals targetValue, or -1 when none
     * matches or an element cannot be read, which ends the search.
     */
    public static int findIndexOf(JSONArray jsonArray, String targetValue) {
        int index = -1;
        if(jsonArray.length() == 0) return index;
        for(int i = 0; i < jsonArray.length(); ++i) {
            try {
                if(jsonArray.getString(i).equals(targetValue)) {
                    index = i;
                    break;
                }
            } catch (JSONException e) {
                break;
            }
        }
        return index;
    }

    public static Gson getGson() {
        // Created on first use and reused by every later call.
        if(gson == null) gson = new Gson();
        return gson;
    }

}
