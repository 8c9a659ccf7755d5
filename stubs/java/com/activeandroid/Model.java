/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: written for this project from
 * its callers. A model is one row of its class's table; save() inserts it or updates the row it
 * was read from.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class Model implements Serializable {

    /**
     * The row id, null until the model is saved or read.
     */
    private Long rowId;

    public final void save() {
        SQLiteDatabase database = ActiveAndroid.getDatabase(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    // Any other value is stored as its toString() text, while ActiveAndroid stores
                    // a field holding another model as that model's id and converts types such as
                    // Date through serializers.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (rowId == null) {
            rowId = database.insert(table, null, values);
        } else {
            database.update(table, values, "Id = ?", new String[]{String.valueOf(rowId)});
        }
    }

    /**
     * Fills the model's fields and row id from the cursor's current row.
     */
    public void load(Cursor cursor) throws IllegalAccessException {
        rowId = cursor.getLong(cursor.getColumnIndex("Id"));
        for (Field field : ActiveAndroid.columns(getClass())) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            Class<?> type = field.getType();
            if (cursor.isNull(index) && !type.isPrimitive()) {
                field.set(this, null);
            } else if (type == int.class || type == Integer.class) {
                field.set(this, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(this, cursor.getLong(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, cursor.getInt(index) != 0);
            } else if (type == double.class || type == Double.class) {
                field.set(this, cursor.getDouble(index));
            } else if (type == float.class || type == Float.class) {
                field.set(this, cursor.getFloat(index));
            } else {
                field.set(this, cursor.getString(index));
            }
        }
    }
}
