/*
 * Keeps favourite promotions in the favPromotion table through the content provider, using the
 * resolver from SyneriseDatabase. addToFav writes a row with isFav set to 1, isFav and
 * getAllPromotions read only rows that carry that flag, and removeFav deletes by id.
 */
package com.lanbetra.synerise.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.models.PromotionModel;

import java.util.ArrayList;

public class FavouritesDatabase extends SyneriseDatabase {

    public FavouritesDatabase(Context c) {
        super(c);
        // The last segment, favPromotion, is what the provider turns into the table name.
        contentUri = Uri.withAppendedPath(Uri.parse("content://" + ((Application) c).getConfigValue("content_provide_authority", "")), "favPromotion");

    }

    public boolean isFav(int id) {
        // The id is concatenated into the selection; any matching row that has isFav equal to 1
        // makes the result true.
        Cursor c = resolver.query(contentUri, new String[]{"id"}, "id = " + id + " AND isFav = 1", null, null);


        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        }
        else {
            if (c != null) c.close();
            return false;
        }

    }

    public void addToFav(PromotionModel model) {


        ContentValues values = new ContentValues();
        values.put("isFav", 1);
        values.put("name", model.getName());
        values.put("id", model.getId());
        values.put("start", model.getStart());
        values.put("end", model.getEnd());
        values.put("description", model.getDescription());
        values.put("path", model.getImagePath());
        values.put("value", model.getValue());
        values.put("unit", model.getValueUnit());
        // The empty-string prefix stores the text form, so a null code is saved as the text null,
        // which PromotionItemFragment treats as no code.
        values.put("discountCode", "" + model.getDiscountCode());


        // No existing row is checked first, so whether a second insert for the same id succeeds
        // depends on the table definition.
        resolver.insert(contentUri, values);

    }

    public ArrayList<PromotionModel> getAllPromotions() {

        ArrayList<PromotionModel> promotionModels = new ArrayList<>();
        Cursor c = resolver.query(contentUri,
                new String[]{"id", "name", "start", "end", "description", "path", "value", "unit", "discountCode"
                },
                "isFav = 1",
                null, null);

        if (c != null)
            while (c.moveToNext()) {

                PromotionModel model = new PromotionModel();

                model.setValueUnit(c.getString(c.getColumnIndex("unit")));
                model.setName(c.getString(c.getColumnIndex("name")));
                model.setStart(c.getString(c.getColumnIndex("start")));
                model.setEnd(c.getString(c.getColumnIndex("end")));
                model.setDescription(c.getString(c.getColumnIndex("description")));
                // The stored path has its upload prefix stripped, so /upload/promotion/a.jpg
                // becomes a.jpg before the fragment prepends the API URL.
                model.setImagePath(c.getString(c.getColumnIndex("path")).replaceAll("/upload/promotion/", ""));
                model.setValue(c.getInt(c.getColumnIndex("value")));
                model.setId(c.getInt(c.getColumnIndex("id")));
                model.setDiscountCode(c.getString(c.getColumnIndex("discountCode")));

                promotionModels.add(model);


            }
        if (c != null) c.close();
        return promotionModels;

    }

    public void removeFav(int id) {

        // Deletes every row with this id, whatever its isFav value.
        resolver.delete(contentUri, "id = " + id, null);

    }
}
