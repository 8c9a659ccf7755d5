/*
 * Shows the subcategory menu for the category id passed in the "category" intent extra. onCreate
 * builds a request from the "magento_url_rest" and "magento_get_categories" config values and runs
 * the Connection on a new thread. On success the listener upserts every category in the response
 * into CategoryModel and stamps it with the current time. It then deletes rows older than an hour
 * and builds a two-level list of subcategory views from the database. Tapping a clickable row
 * opens CollectionActivity for that category.
 */
package com.lanbetra.gr.magento;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.gr.magento.database.CategoryModel;
import com.lanbetra.gr.products.CollectionActivity;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.widgets.SyneriseTextView;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmenuMagentoActivity extends Activity {

    /**
     * Holds the thread running the category download; it is kept only as a reference once started.
     */
    private Thread thread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submenu_magento_activity);

        // Save categories to database and check update
        Request request = new Request();
        String requestServerUrl = ((Application) getApplicationContext())
                .getConfigValue("magento_url_rest", "");
        String getCategoriesValue = ((Application) getApplicationContext())
                .getConfigValue("magento_get_categories", "");

        // The full endpoint is simply the base URL followed by the categories path; if either
        // config value is missing, the empty-string default is used in its place.
        request.setUrl(requestServerUrl + getCategoriesValue);
        request.setMethod(1);
        request.setType(1);
        // Caching is enabled on the request, and the connection is told not to add its extra
        // parameters.
        request.setCache(true);

        Connection connection = new Connection(this, request);
        connection.setListenerInterface(listenerInterface);
        connection.setAddParams(false);

        thread = new Thread(connection);
        thread.start();

    }

    /**
     * Receives the category download result; only success is handled, so errors or no connection
     * leave the loader showing and the list empty.
     */
    private CommunicationListenerInterface listenerInterface = new CommunicationListenerInterface() {
        @Override
        public void SuccessLoadData(Response result) {
            try {
                findViewById(R.id.loader).setVisibility(View.INVISIBLE);
                JSONObject json = result.getJsonResponse();
                // The response is a JSON object whose values are category objects keyed by
                // arbitrary names, so every key is walked rather than an array.
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject item = json.getJSONObject(key);
                    // Skip categories on level 1
                    if (item.getInt("level") != 1) {
                        // Looks up the existing row by entity_id so that save updates it instead
                        // of inserting a duplicate; a null result means the category is new.
                        CategoryModel categoryModel = CategoryModel
                                .getCategoryById(item.getInt("entity_id"));
                        if (categoryModel == null) {
                            categoryModel = new CategoryModel();
                        }
                        categoryModel.parentID = item.getInt("parent_id");
                        // The fresh timestamp marks the row as current, which keeps it from being
                        // removed by clearNotUpdateCategory below.
                        categoryModel.dateUpdate = new Date().getTime();
                        categoryModel.categoryID = item.getInt("entity_id");
                        categoryModel.name = item.getString("name");
                        categoryModel.children = item.getInt("children_count");
                        categoryModel.isActive = item.getInt("is_active");
                        categoryModel.position = item.getInt("position");
                        categoryModel.save();

                    }
                }
                // Must run after the save loop. Any category not in this response keeps its old
                // timestamp and is deleted once it is over an hour old.
                CategoryModel.clearNotUpdateCategory();
                // With no "category" extra, the parent id defaults to 0.
                int parentID = getIntent().getIntExtra("category", 0);
                CategoryModel category = CategoryModel.getCategoryById(parentID);
                GAHelpers.startActivity(getApplicationContext(),"Kategoria: " + category.name);
                SyneriseTextView categoryTitle = (SyneriseTextView) findViewById(R.id.category_name_header);
                categoryTitle.setText(category.name);
                // Level 0 starts from the requested parent; the recursion stops after level 1.
                prepareView(parentID, 0); // start view filling

            } catch (JSONException e) {

                e.printStackTrace();
            }


        }

        @Override
        public void ErrorLoadData(Response result) {
        }

        @Override
        public void NoConnection() {

        }
    };

    // This method prepare category data tree.
    private void prepareView(int categoryId, int level) {
        // Only levels 0 and 1 add views, so the call for level 2 returns at once. Children are
        // sorted by position first. Example: parent 10 has children A at position 1 and B at
        // position 2. A gets no row of its own, and its children are listed as clickable rows. B
        // is then added as a title, followed by its children as clickable rows.
        if (level <= 1) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.subcategory_container);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            List<CategoryModel> categories = CategoryModel
                    .getCategoryByParentID(categoryId);
            Collections.sort(categories);
            int position = 0;
            for (CategoryModel category : categories) {
                // The first child at level 0 is skipped as a heading, and its children are added
                // directly.
                if (level == 0 && position == 0) {
                    position++;
                    prepareView(category.categoryID, level + 1);
                    continue;
                }
                SyneriseTextView categoryItem = null;
                // At level 0 the remaining children become plain titles with no click listener,
                // except under parent id 44, where they become clickable rows like level 1 items.
                if (level == 0 && categoryId != 44) {
                    categoryItem = (SyneriseTextView) inflater.inflate(
                            R.layout.submenu_item_category_title, null);
                    categoryItem.setText(category.name);
                } else {
                    categoryItem = (SyneriseTextView) inflater.inflate(
                            R.layout.submenu_item_category, null);
                    categoryItem.setId(category.categoryID);
                    categoryItem.setOnClickListener(categoryClickListener);
                    categoryItem.setText(category.name.toUpperCase());
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                categoryItem.setLayoutParams(params);
                // The view id is the category id, which the click listener reads back to know
                // which category was tapped.
                categoryItem.setId(category.categoryID);
                linearLayout.addView(categoryItem);
                prepareView(category.categoryID, level + 1);
                position++;
            }
        }
    }

    /**
     * Opens the product collection for the tapped row, passing both the menu's parent category and
     * the tapped category id.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int categoryId = v.getId();
            Intent intent = new Intent(SubmenuMagentoActivity.this,
                    CollectionActivity.class);
            intent.putExtra("parent_category_id", getIntent().getIntExtra(
                    "category", 0));
            intent.putExtra("category_id", categoryId);
            startActivity(intent);
        }

    };

}
