/*
 * Stand-in for the ActiveAndroid ORM, which no registry here serves: written for this project from
 * its callers. A query or deletion of one model table, with an optional left join and where
 * clause; the where arguments are bound as SQL parameters.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class From {

    private final Class<? extends Model> table;
    private final boolean delete;
    private String join = "";
    private String where;
    private String[] arguments;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From leftJoin(Class<? extends Model> joined) {
        ActiveAndroid.getDatabase(joined);
        // ActiveAndroid's leftJoin returns a Join that takes an on() condition; here the table is
        // joined with no condition.
        join += " LEFT JOIN " + ActiveAndroid.tableName(joined);
        return this;
    }

    public From where(String clause) {
        return where(clause, new Object[0]);
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = String.valueOf(args[i]);
        }
        return this;
    }

    /**
     * Runs the query and returns its models as an ArrayList; a deletion returns an empty list.
     * The list is raw, as callers cast it to the list of their model.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List execute() {
        // ActiveAndroid returns null for a deletion instead.
        return query();
    }

    /**
     * The first model the query finds, or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> models = query();
        return models.isEmpty() ? null : models.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query() {
        SQLiteDatabase database = ActiveAndroid.getDatabase(table);
        String name = ActiveAndroid.tableName(table);
        ArrayList<T> models = new ArrayList<T>();
        if (delete) {
            database.delete(name, where, arguments);
            return models;
        }
        String sql = "SELECT " + name + ".* FROM " + name + join + (where == null ? "" : " WHERE " + where);
        Cursor cursor = database.rawQuery(sql, arguments);
        try {
            while (cursor.moveToNext()) {
                T model = (T) table.newInstance();
                model.load(cursor);
                models.add(model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }
}
