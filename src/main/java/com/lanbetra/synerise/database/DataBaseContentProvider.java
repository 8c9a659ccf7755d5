/*
 * Exposes a SQLite database through a ContentProvider in which the path of each URI, with its
 * slashes removed, names the table. onCreate reads two raw resource scripts, one for creating and
 * one for removing the schema, into strings. It passes them, with the configured database name and
 * version, to DatabaseHelper. That helper is shared by query, insert, update and delete, which
 * each open a readable or writable database and pass their arguments straight to SQLiteDatabase.
 */
package com.lanbetra.synerise.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DataBaseContentProvider extends ContentProvider {

    DatabaseHelper db;

    @Override
    public boolean onCreate() {

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(getContext().getResources().openRawResource(R.raw.db_create)));


        // Lines are joined with no separator between them, so a line break in the script never
        // separates two tokens; a read failure leaves the script empty rather than partial.
        String input = "";
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                input += line;
            }
            reader.close();


        } catch (IOException e) {
            e.printStackTrace();
            input = "";
        }

        reader = new BufferedReader(
                new InputStreamReader(getContext().getResources().openRawResource(R.raw.db_remove)));


        String inputRemove = "";
        try {
            while ((line = reader.readLine()) != null) {
                inputRemove += line;
            }
            reader.close();


        } catch (IOException e) {
            e.printStackTrace();
            inputRemove = "";
        }

        // getContext is cast to Application, so the provider depends on the application context
        // being that class.
        String dbName = ((Application) getContext()).getConfigValue("db_name", "");
        int dbVersion = Integer.parseInt(((Application) getContext()).getConfigValue("db_version", ""));

        db = new DatabaseHelper(getContext(), dbName, null, dbVersion, input, inputRemove);


        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {


        String table = getTableName(uri);
        // The cursor is returned open, and the caller has to close it.
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);


        return cursor;
    }

    /**
     * Every slash is dropped, so /favPromotion becomes favPromotion, while a deeper path such as
     * /a/b becomes ab.
     */
    public static String getTableName(Uri uri) {
        return uri.getPath().replace("/", "");
    }

    @Override
    public String getType(Uri uri) {

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        String table = getTableName(uri);
        long value = db.getWritableDatabase().insert(table, null, initialValues);

        // The result is the authority plus the row id that insert returns, with no table segment;
        // insert returns -1 on failure, and that value then becomes the last segment.
        return Uri.withAppendedPath(Uri.parse("content://" + ((Application) getContext()).getConfigValue("content_provide_authority", "")), String.valueOf(value));
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {

        String table = getTableName(uri);
        SQLiteDatabase dataBase = db.getWritableDatabase();
        return dataBase.delete(table, s, strings);

    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {

        String table = getTableName(uri);
        SQLiteDatabase database = db.getWritableDatabase();
        return database.update(table, values, whereClause, whereArgs);
    }

}
