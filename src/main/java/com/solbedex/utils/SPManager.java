/*
 * Each helper opens the preferences file anew through the given Context, so callers hold no
 * preferences object. Reads take a default for missing keys, and writes use apply(), which updates
 * the in-memory values at once and saves to disk in the background. Each map needs two keys,
 * derived from the property name.
 */
package com.solbedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over one private preferences file, "SolbeDexPrefs"; every key of the SDK shares
 * this namespace.
 */
public class SPManager {
    private static final String PREF = "SolbeDexPrefs";

    //Properties getters/setters

    public static String getString(Context ctx, String property)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // An absent key yields an empty string, so callers cannot tell an unset key from a stored
        // empty value.
        return sp.getString(property, "");
    }

    public static void putString(Context ctx, String property, String value)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putString(property, value);
        prefEditor.apply();
    }

    public static int getInteger(Context ctx, String property, int defval)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getInt(property, defval);
    }

    public static void putInteger(Context ctx, String property, int value)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putInt(property, value);
        prefEditor.apply();
    }

    public static boolean getBoolean(Context ctx, String property, boolean defval)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getBoolean(property, defval);
    }

    public static void putBoolean(Context ctx, String property, boolean value)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean(property, value);
        prefEditor.apply();
    }

    public static long getLong(Context ctx, String property, long defval)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getLong(property, defval);
    }

    public static void putLong(Context ctx, String property, long value)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putLong(property, value);
        prefEditor.apply();
    }

    // Maps are stored as two "----"-joined strings: one for keys, one for values
    public static Map<String, String> getMap(Context ctx, String property)
    {
        Map<String, String> result = new HashMap<String, String>();
        String allKeys = "";
        String allValues = "";
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key pair reads as two empty strings.
        allKeys = sp.getString(property + "_KEYS", "");
        allValues = sp.getString(property + "_VALUES", "");

        // Keys are split without a limit, so the empty piece after the final separator is dropped.
        String[] keys = allKeys.split("----");
        // The limit -1 keeps trailing empty values, so an empty value stays paired with its key.
        String[] values = allValues.split("----", -1);

        // An empty store splits into [""], so the first-element check yields an empty map.
        if (keys.length > 0 && !keys[0].equals("")) {
            result = new HashMap<String, String>();
            // For {a=1, b=}, putMap writes keys "a----b----" and values "1--------"; keys split to
            // [a, b] and values to [1, "", ""], and pairing by index gives a=1 and b="", with the
            // extra trailing value ignored.
            for (int i = 0; i < keys.length; i++) {
                // Keys with no value at the same position are left out of the result.
                if (i < values.length) {
                    result.put(keys[i], values[i]);
                }
            }
        }

        return result;
    }

    public static void putMap(Context ctx, String property, Map<String, String> map)
    {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();

        StringBuilder allKeys = new StringBuilder();
        StringBuilder allValues = new StringBuilder();
        // Keys and values are appended in the same iteration, so their positions line up. Keys and
        // values must not contain "----", or reading splits them at the wrong points. A null map
        // throws NullPointerException here.
        for (String key : map.keySet()) {
            String value = map.get(key);
            allKeys.append(key).append("----");
            // A null value is appended as the text "null" and reads back as that string.
            allValues.append(value).append("----");
        }

        // Both strings go through one editor and one apply, so they are written together and
        // replace any earlier map under this property.
        prefEditor.putString(property + "_KEYS", allKeys.toString());
        prefEditor.putString(property + "_VALUES", allValues.toString());
        prefEditor.apply();
    }
}
