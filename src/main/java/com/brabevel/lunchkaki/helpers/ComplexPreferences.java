/*
 * Wraps one SharedPreferences file and one Editor: putObject writes through the editor, which
 * saves nothing until commit, while getObject reads the saved file. Objects become JSON of their
 * public non-static fields by reflection, and are rebuilt through a no-argument constructor that
 * sets only the fields present in the JSON.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Objects kept in SharedPreferences as JSON of their public instance fields; a String is kept as is.
 */
public class ComplexPreferences {
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
        return new ComplexPreferences(context, name, mode);
    }

    /**
     * A String is stored raw and comes back only when read as String.class.
     */
    public void putObject(String key, Object object) {
        if (object instanceof String) {
            editor.putString(key, (String) object);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // getFields includes inherited public fields. A null field value puts no key, so on
            // reading that field keeps the constructor's value.
            for (Field field : object.getClass().getFields())
                if (!Modifier.isStatic(field.getModifiers()))
                    json.put(field.getName(), field.get(object));
            editor.putString(key, json.toString());
        } catch (Exception e) {
            // Reflection or JSON errors reach the caller as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Null when nothing (or nothing readable) is kept under key. */
    public <T> T getObject(String key, Class<T> type) {
        String value = preferences.getString(key, null);
        // A missing key gives null for any type.
        if (value == null || type == String.class)
            return type.cast(value);
        try {
            JSONObject json = new JSONObject(value);
            // Needs an accessible no-argument constructor; without one the read returns null.
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields())
                if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName()))
                    field.set(object, json.get(field.getName()));
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    public void commit() {
        // Writes all puts made since the last commit; until then getObject does not see them.
        editor.commit();
    }

    public void clearObject() {
        // Takes effect only on commit, where SharedPreferences applies the clear before the puts,
        // whichever came first.
        editor.clear();
    }
}
