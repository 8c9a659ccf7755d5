/*
 * Runs SQL scripts given by the caller. The create script runs when the database is first made; on
 * a version increase the remove script runs, then create, so stored rows are lost on upgrade.
 */
package com.lanbetra.synerise.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the provider's tables from the create script, each statement ending with ";", and
 * drops them with the remove script before an upgrade creates them again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private String createScript;
    private String removeScript;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                          String createScript, String removeScript) {
        super(context, name, factory, version);
        this.createScript = createScript;
        this.removeScript = removeScript;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        runScript(db, createScript);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        runScript(db, removeScript);
        onCreate(db);
    }

    private void runScript(SQLiteDatabase db, String script) {
        // The scripts may use ; only between statements, because a ; inside a string literal would
        // split that statement. Blank pieces, such as the one after the last ;, are skipped.
        for (String statement : script.split(";")) {
            if (!statement.trim().equals("")) {
                db.execSQL(statement);
            }
        }
    }
}
