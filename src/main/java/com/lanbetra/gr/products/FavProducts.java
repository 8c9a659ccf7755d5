/*
 * Lists the favourite products, meaning every ProductsModels row that getFavs returns, as inflated
 * item views, and opens the details screen for the one tapped. onCreate loads the list once into
 * the products field and builds one view per product, in list order. Each view gets its position
 * as its id, so the click handler can pass that index along with the whole list. onTabClick
 * handles the tab bar: the products tab goes back, and the other known tabs start their screen and
 * finish this one.
 */
package com.lanbetra.gr.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanbetra.gr.CodeScanActivity;
import com.lanbetra.gr.GAHelpers;
import com.lanbetra.synerise.activity.ObjectLocationActivity;
import com.lanbetra.gr.R;
import com.lanbetra.gr.ginoclub.StartGinoClubActivities;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.synerise.widgets.SyneriseTextView;
import com.lanbetra.synerise.widgets.UrlImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class FavProducts extends Activity {


    /**
     * The click handlers read this after onCreate, so it must stay the same list whose order
     * matched the view ids.
     */
    private ArrayList<ProductsModels> products;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fav_products);

        products = (ArrayList<ProductsModels>)ProductsModels.getFavs();

        Iterator<ProductsModels> iterator = products.iterator();
        int i=0;
        LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final LinearLayout container = (LinearLayout) findViewById(R.id.container);
        while (iterator.hasNext()) {
            ProductsModels pr = iterator.next();
            // Inflated with no parent and then added to the container below, one view per
            // favourite in list order.
            View view = inflater.inflate(R.layout.item_collection_view, null);
            SyneriseTextView price = (SyneriseTextView)view.findViewById(R.id.item_price);
            SyneriseTextView name = (SyneriseTextView)view.findViewById(R.id.item_name);
            UrlImageView imageView = (UrlImageView)view.findViewById(R.id.item_image);


            imageView.setFitWhiteSpace(true);
            imageView.setUrl(pr.imageUrl);
            // "#.00" always prints two decimals and can drop a leading zero: 12.5 shows as "12.50"
            // and 0.5 as ".50".
            DecimalFormat decimalFormat=new DecimalFormat("#.00");
            price.setText(decimalFormat.format(pr.finalPriceWithTax));
            name.setText(pr.name);
            container.addView(view);
            view.findViewById(R.id.loader_image).setVisibility(View.GONE);

            // The position doubles as the view id: the third favourite gets id 2, which onClick
            // reads back and sends as item_selection.
            view.setId(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    Intent intent = new Intent(FavProducts.this, CollectionDetailsActivity.class);
                    // category_id is always 0 from this screen; the whole favourites list goes in
                    // the products extra, which works because ProductsModels is Serializable.
                    intent.putExtra("category_id", 0);
                    intent.putExtra("item_selection",id);
                    intent.putExtra("products",products);
                    startActivity(intent);
                }
            });
            i++;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on first creation, passing a fixed screen label to
        // GAHelpers.
        GAHelpers.startActivity(this,"Ulubione");
    }
    public void onTabClick(View v){
        Intent intent = null;
        switch (v.getId()){
            case R.id.products:
                // The products tab returns to the previous screen; the return skips the
                // start-and-finish step below.
                super.onBackPressed();
                return;
            case R.id.scanner:
                intent = new Intent(this, CodeScanActivity.class);
                break;
            case R.id.shops:
                intent = new Intent(this, ObjectLocationActivity.class);
                break;
            case R.id.more:
                intent = new Intent(this, StartGinoClubActivities.class);
                break;
            default:
                break;
        }
        // An unlisted view id leaves intent null, so nothing happens; otherwise this screen
        // finishes after starting the next one.
        if(intent!=null){
            startActivity(intent);
            this.finish();
        }

    }
}
