/*
 * Routes taps on the home screen's entries to other screens. onEntryClick starts from an intent
 * for SubmenuMagentoActivity and adds a fixed category number for the three category entries. For
 * every other known entry it replaces that intent with one for a different screen, sent without
 * extras. The activity never finishes itself, so going back returns here.
 */
package com.lanbetra.gr.products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanbetra.gr.CodeScanActivity;
import com.lanbetra.gr.R;
import com.lanbetra.gr.ginoclub.StartGinoClubActivities;
import com.lanbetra.gr.magento.SubmenuMagentoActivity;
import com.lanbetra.synerise.activity.ObjectLocationActivity;
import com.lanbetra.synerise.activity.PromotionListActivity;

/**
 * The home after login: the top categories, favourites, scanner, shops, club and promotions.
 */
public class MainViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view_activity);
    }

    public void onEntryClick(View v) {
        Intent intent = new Intent(this, SubmenuMagentoActivity.class);
        // A view id with no case here still starts SubmenuMagentoActivity, only without a category
        // extra.
        switch (v.getId()) {
            case R.id.category_women:
                // Each category entry sends its own fixed number unchanged in the "category"
                // extra.
                intent.putExtra("category", 3);
                break;
            case R.id.category_men:
                intent.putExtra("category", 19);
                break;
            case R.id.category_accessories:
                intent.putExtra("category", 44);
                break;
            case R.id.fav_products:
                intent = new Intent(this, FavProducts.class);
                break;
            case R.id.scanner:
                intent = new Intent(this, CodeScanActivity.class);
                break;
            case R.id.shops:
                intent = new Intent(this, ObjectLocationActivity.class);
                break;
            case R.id.club:
                intent = new Intent(this, StartGinoClubActivities.class);
                break;
            case R.id.promotions:
                intent = new Intent(this, PromotionListActivity.class);
                break;
        }
        startActivity(intent);
    }
}
