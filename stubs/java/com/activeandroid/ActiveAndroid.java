/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: written for this project from
 * its callers. It keeps the models of com.lanbetra in one SQLite database of the app and creates a
 * model's table from its @Table and @Column annotations the first time the class is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

    /**
     * Fixed here; ActiveAndroid takes the name from the AA_DB_NAME manifest entry and falls back
     * to Application.db.
     */
    private static final String DATABASE_NAME = "models.db";

    private static SQLiteDatabase database;
    private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    /**
     * Opens the models' database. Models are queried and saved only after this call.
     */
    public static synchronized void initialize(Context context) {
        // A second call closes and reopens the database here, where ActiveAndroid ignores any
        // initialize after the first.
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        createdTables.clear();
    }

    /**
     * The database with the table of this model class, created on first use.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        // ActiveAndroid's own getDatabase() takes no model class.
        if (!createdTables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName(type)).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name())
                        .append(' ').append(sqlType(field.getType()));
            }
            database.execSQL(sql.append(')').toString());
            createdTables.add(type);
        }
        return database;
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * The fields annotated with @Column, made accessible.
     */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
