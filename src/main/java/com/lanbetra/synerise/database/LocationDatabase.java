/*
 * Caches promotion locations in the localization table through the content provider. getLocation
 * reports whether an id is already stored, addLocation inserts one row from a LocationModel, and
 * getLocationsInPromotions reads rows back into new models.
 */
package com.lanbetra.synerise.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.models.LocationModel;

import java.util.ArrayList;

public class LocationDatabase extends SyneriseDatabase {
    public LocationDatabase(Context c) {
        super(c);
        contentUri = Uri.withAppendedPath(Uri.parse("content://" + ((Application) c).getConfigValue("content_provide_authority", "")), "localization");
    }

    public ArrayList<LocationModel> getLocationsInPromotions(int id) {
        ArrayList<LocationModel> locationModels = new ArrayList<>();

        // No selection is passed and the id parameter is not part of the query, so every stored
        // location is returned; the id column is fetched but not copied into the models.
        Cursor c = resolver.query(contentUri, new String[]{"id", "name", "address", "city", "state", "postalCode", "email", "website", "lat", "lng"}, null, null, null);

        if (c != null)
            while (c.moveToNext()) {

                LocationModel model = new LocationModel();

                model.setName(c.getString(c.getColumnIndex("name")));
                model.setAddress(c.getString(c.getColumnIndex("address")));
                model.setCity(c.getString(c.getColumnIndex("city")));
                model.setState(c.getString(c.getColumnIndex("state")));
                model.setPostalCode(c.getString(c.getColumnIndex("postalCode")));
                model.setEmail(c.getString(c.getColumnIndex("email")));
                model.setWebsite(c.getString(c.getColumnIndex("website")));
                model.setLat(c.getDouble(c.getColumnIndex("lat")));
                model.setLng(c.getDouble(c.getColumnIndex("lng")));

                locationModels.add(model);

            }
        if (c != null) c.close();


        return locationModels;
    }

    /**
     * Returns the id itself when a row with it exists and 0 otherwise, so callers read 0 as not
     * stored; an id of 0 reads as absent in both cases.
     */
    public int getLocation(int id) {


        Cursor c = resolver.query(contentUri, new String[]{"id"}, "id = " + id, null, null);


        if (c != null && c.getCount() > 0) {
            c.close();
            return id;
        }

        else {
            if (c != null) c.close();
            return 0;
        }

    }

    public void addLocation(LocationModel model) {

        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("name", model.getName());
        values.put("address", model.getAddress());
        values.put("city", model.getCity());
        values.put("state", model.getState());
        values.put("postalCode", model.getPostalCode());
        values.put("email", model.getEmail());
        values.put("website", model.getWebsite());
        // lat and lng go in as doubles and are read back with getDouble.
        values.put("lat", model.getLat());
        values.put("lng", model.getLng());


        resolver.insert(contentUri, values);
    }
}
