/*
 * Shows one collection's products in a swipeable pager, with slide-in panels for product details
 * and a size table, and a button that opens availability in another activity. onCreate takes the
 * product list from the intent, or fetches a category's products over the network and builds the
 * list in collectionLoadListener. Either way the path ends in createView, which sets up
 * mViewPager, so methods that touch the pager assume it has already run. Pages are
 * ItemCollectionFragment instances, found by matching their section to the pager's current item. A
 * back press closes the open panel, then that fragment's submenu, before leaving.
 * informationAnimTimer, marginValue and currentPosition are shared between the timer threads and
 * the UI thread.
 */
package com.lanbetra.gr.products;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.gr.Fragments.CollectionDetailsSectionAdapter;
import com.lanbetra.gr.Fragments.ItemCollectionFragment;
import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.gr.magento.database.CategoryModel;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.widgets.SyneriseTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pager's page-change listener in createView; of the three callbacks only
 * onPageSelected does any work.
 */
public class CollectionDetailsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{

    private ViewPager mViewPager;
    private CollectionDetailsSectionAdapter pagerAdapter;
    /**
     * Products shown, one per page in this order. A pager position is used directly as an index
     * into this list, and createView sets the adapter's count from its size.
     */
    private ArrayList<ProductsModels> collectionItems;
    /**
     * Index of the page shown first. From the intent it is item_selection. After a fetch it is the
     * position of the last product whose id equals product_id, and it stays 0 when none matches.
     */
    private int itemSelected;
    private int categoryID;
    /**
     * Timer field shared by animateBackEndMargin, animateBackStartMargin, CloseAvailable and
     * OpenAvailable. Each margin method assigns a fresh Timer here, and each task cancels
     * whichever timer the field holds when it reaches its end.
     */
    private Timer informationAnimTimer;

    /**
     * Real display size in pixels, filled in createView. windowHeight is also the closed offset of
     * the availability panel and the distance that OpenAvailable and CloseAvailable travel.
     */
    private int windowHeight;
    private int windowWidth;
    /**
     * Left margin of the pager as moved by the animateBack methods; they set it to 0 when it rises
     * above zero.
     */
    private int marginValue = 0;
    private int lastX = -1;
    private int lastAction = 0;
    /**
     * Divisor that splits windowHeight into per-tick moves for the availability panel.
     */
    private int stepsCount = 10;
    /**
     * Left margin of the availability panel as the timer tasks track it, kept between 0 and
     * windowHeight by their clamps.
     */
    private int currentPosition = 0;
    /**
     * onBackPressed reads the first two flags to decide what back closes; the timer tasks set
     * availableIsOpen when they reach an end.
     */
    private boolean informationIsOpen = false;
    private boolean tableOfSizesIsOpen = false;
    private boolean availableIsOpen = false;
    private int statusAnimationPager = 0;
    private int currentLeftPosition = 0;
    private boolean bottomElementHide = false;

    /**
     * Read from the intent near the end of createView, so the getter returns 0 until then.
     */
    private int parentCategoryId;

    public int getParentCategoryId() {
        return parentCategoryId;
    }

    public boolean isBottomElementHide() {
        return bottomElementHide;
    }

    /**
     * Stores the flag and asks the pager to refresh its drawable state. mViewPager must already
     * exist, so a call before createView throws NullPointerException.
     */
    public void setBottomElementHide(boolean bottomElementHide) {
        this.bottomElementHide = bottomElementHide;
        mViewPager.refreshDrawableState();
    }

    /**
     * Rewrites the header's existing RelativeLayout params in place: the top margin becomes
     * currentMarginTop and the other three margins become 0. setLayoutParams is not called here.
     */
    public void animateTopHeader(int currentMarginTop) {
        View header = findViewById(R.id.header_text);
        RelativeLayout.LayoutParams paramsHeader = (RelativeLayout.LayoutParams) header.getLayoutParams();
        paramsHeader.setMargins(0, currentMarginTop, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_details_activity);

        // Defaults to 0 when the extra is absent. createView then labels the header as favourites,
        // and the fetch path still appends 0 to the URL.
        categoryID = getIntent().getIntExtra("category_id", 0);

        // A ready list in the intent builds the view at once. Otherwise the list is fetched, and
        // createView runs from the listener after parsing.
        if (getIntent().hasExtra("products")){
            collectionItems = (ArrayList<ProductsModels>) getIntent().getSerializableExtra("products");
            itemSelected = getIntent().getIntExtra("item_selection", 0);
            createView();
        }else {
            Request request = new Request();
            request.setMethod(1);
            request.setCache(true);
            request.setType(1);

            com.lanbetra.synerise.Application app = (com.lanbetra.synerise.Application)getApplicationContext();

            // The URL joins the REST base and the category-products path from app config, then the
            // category id and a 100-result cap. For id 42 it ends in 42?limit=100.
            request.setUrl(app.getConfigValue("magento_url_rest", "") + app.getConfigValue("magento_get_products_in_category", "") + categoryID + "?limit=100");
            Connection collection = new Connection(this, request);
            collection.setListenerInterface(collectionLoadListener);
            // The connection runs on its own thread, so onCreate returns before any data arrives
            // and the pager stays unbuilt until the listener calls createView.
            new Thread(collection).start();
        }
    }

    private void createView() {
        mViewPager = (ViewPager) findViewById(R.id.collection_view_pager);

        pagerAdapter = new CollectionDetailsSectionAdapter(getSupportFragmentManager());
        // The adapter is given only the list size, not the list itself.
        pagerAdapter.setCount(collectionItems.size());

        mViewPager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one attached, so the fragment list
        // searched in onBackPressed and onPageSelected can hold several ItemCollectionFragment
        // pages at once.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(itemSelected);

        TextView headerText = (TextView) findViewById(R.id.header_text);
        // The header first shows the first product's name. The category block below sets
        // header_text on every branch, replacing it. get(0) needs a non-empty list.
        headerText.setText(collectionItems.get(0).name);

        findViewById(R.id.button_availability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvailable();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();

        // getRealMetrics exists only from API 17. Before that, getHeight and getWidth are used
        // instead.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowHeight = display.getHeight();
            windowWidth = display.getWidth();
        }else{
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            windowHeight = realDisplayMetrics.heightPixels;
            windowWidth = realDisplayMetrics.widthPixels;
        }

        RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        // The pager width is pinned to the full display width taken from windowWidth.
        paramsViewPager.width = windowWidth;
        mViewPager.setLayoutParams(paramsViewPager);

        // Both slide-in panels start hidden; showInformation and openTableOfSizes make them
        // visible when opened.
        findViewById(R.id.information_entity_view).setVisibility(View.GONE);

        findViewById(R.id.table_of_sizes_entity_view).setVisibility(View.GONE);

        RelativeLayout.LayoutParams paramsInformationView = (RelativeLayout.LayoutParams) findViewById(R.id.availability_entity).getLayoutParams();
        // The availability panel starts pushed right by windowHeight. OpenAvailable and
        // CloseAvailable move its left margin between 0 and windowHeight.
        paramsInformationView.setMargins(windowHeight, 0, 0, 0);

        findViewById(R.id.availability_entity).setLayoutParams(paramsInformationView);

        // Header text comes from the category's name when the id resolves in CategoryModel, from
        // the first product's type when it does not, and from the favourites string when no
        // category id was passed.
        if (categoryID != 0) {
            CategoryModel category = CategoryModel.getCategoryById(categoryID);

            if (category != null) {
                ((SyneriseTextView) findViewById(R.id.header_text)).setText(category.name.toUpperCase());
            } else {
                ((SyneriseTextView) findViewById(R.id.header_text)).setText(collectionItems.get(0).type.toUpperCase());
            }
        }else {
            ((SyneriseTextView) findViewById(R.id.header_text)).setText(getString(R.string.favourites).toUpperCase());
        }

        parentCategoryId = getIntent().getIntExtra("parent_category_id", 0);

        // Parent id 3 hides the view table_of_sizes_man and 19 hides table_of_sizes_woman; any
        // other value leaves both visible.
        if (parentCategoryId == 3) {
            findViewById(R.id.table_of_sizes_man).setVisibility(View.GONE);
        } else if (parentCategoryId == 19) {
            findViewById(R.id.table_of_sizes_woman).setVisibility(View.GONE);
        }
    }

    /**
     * Turns the fetched JSON object into collectionItems. Its keys are iterated, and each value is
     * read as one product object.
     */
    CommunicationListenerInterface collectionLoadListener = new CommunicationListenerInterface() {
        @Override
        public void SuccessLoadData(Response response) {
            JSONObject jsonObject = response.getJsonResponse();
            Iterator<String> iter = jsonObject.keys();

            try {
                // A fresh list replaces the field before parsing, so a JSONException part-way
                // leaves a partial list and no built view.
                collectionItems = new ArrayList<>();
                int selectedProductId = getIntent().getIntExtra("product_id", 0);

                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONObject item = jsonObject.getJSONObject(key);

                    // Reuses the stored entity with this id when ProductsModels returns one, else
                    // starts a new model. Either way the required fields below are overwritten
                    // from the JSON.
                    ProductsModels model = ProductsModels.getEntity(item.getInt("entity_id"));
                    if (model == null) {
                        model = new ProductsModels();
                    }
                    model.color = item.getString("color");
                    model.categoryID = categoryID;
                    model.finalPriceWithoutTax = item.getDouble("final_price_without_tax");
                    model.finalPriceWithTax = item.getDouble("final_price_with_tax");
                    model.regularPriceWithoutTax = item.getDouble("regular_price_without_tax");
                    model.regularPriceWithTax = item.getDouble("regular_price_with_tax");
                    model.id = item.getInt("entity_id");
                    model.imageUrl = item.getString("image_url");
                    model.line = item.getString("line");
                    model.skin = item.getString("skin");
                    model.sku = item.getString("sku");
                    model.name = item.getString("name");
                    model.type = item.getString("type");

                    // heel_height_cm is optional; when it is absent the model keeps whatever heel
                    // value it already held.
                    if (item.has("heel_height_cm")) {
                        model.heelHeightCm = item.getString("heel_height_cm");
                    }

                    collectionItems.add(model);

                    // With duplicate ids the last match wins. For example, ids 5, 7, 5 with
                    // product_id 5 give itemSelected 2.
                    if (model.id == selectedProductId) {
                        itemSelected = collectionItems.size() - 1;
                    }
                }

                // Runs only after every item parsed, and only for a list with items. A missing
                // required key throws JSONException, which skips createView entirely.
                if (!collectionItems.isEmpty()) createView();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Load errors and missing connections do nothing, so in those cases createView never runs.
        @Override
        public void ErrorLoadData(Response response) {

        }

        @Override
        public void NoConnection() {

        }
    };

    /**
     * Every 40 ms the step is derived again from the current margin as one twentieth of its
     * magnitude, computed on the timer thread. The margin is then updated and applied on the UI
     * thread.
     */
    private void animateBackEndMargin() {
        informationAnimTimer = new Timer();
        informationAnimTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final int steps = Math.abs(marginValue)  / 20;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adds the step, so the step shrinks as the margin rises. From -400 the
                        // first tick moves to -380, and the next adds 19 to reach -361.
                        marginValue = marginValue + steps;

                        // The stop condition is a margin above zero; the timer is cancelled only
                        // there.
                        if (marginValue > 0) {
                            marginValue = 0;
                            informationAnimTimer.cancel();
                        }
                        RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                        paramsViewPager.setMargins(marginValue, 0, 0, 0);
                        mViewPager.setLayoutParams(paramsViewPager);
                    }
                });
            }
        }, 0, 40);
    }

    /**
     * Same timing and step size as animateBackEndMargin, but each tick subtracts the step.
     */
    private void animateBackStartMargin() {
        informationAnimTimer = new Timer();
        informationAnimTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final int steps = Math.abs(marginValue) / 20;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // From -400 the first tick moves to -420, and the next subtracts 21 to
                        // reach -441.
                        marginValue = marginValue - steps;

                        if (marginValue > 0) {
                            marginValue = 0;
                            informationAnimTimer.cancel();
                        }
                        RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
                        paramsViewPager.setMargins(marginValue, 0, 0, 0);
                        mViewPager.setLayoutParams(paramsViewPager);
                    }
                });
            }
        }, 0, 40);
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: the details panel, then the size table, then the
        // current page's open submenu. Only after that does it leave the activity.
        if (informationIsOpen) {
            // showInformation toggles, so with the panel open this call closes it, after
            // refreshing its fields for the current page.
            showInformation();
        } else if (tableOfSizesIsOpen) {
            closeTableOfSizes();
        }
        else {
            ItemCollectionFragment itemTmp = null;
            ArrayList<Fragment> fragmentList = (ArrayList<Fragment>) getSupportFragmentManager().getFragments();

            // getFragments returns null when no page was ever added, e.g. when the list failed to load.
            for (int i= 0; fragmentList != null && i < fragmentList.size(); i++) {
                // Keeps the last fragment whose section equals the current page; other page types
                // in the list are ignored.
                if (fragmentList.get(i) instanceof ItemCollectionFragment) {

                    if (((ItemCollectionFragment) fragmentList.get(i)).section == mViewPager.getCurrentItem()) {
                        itemTmp = ((ItemCollectionFragment) fragmentList.get(i));
                    }
                }
            }

            // An open submenu is handed to animateSubmenu instead of finishing the activity.
            if (itemTmp != null && itemTmp.submenuIsOpen()) {
                itemTmp.animateSubmenu();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void showAvailable() {
        Intent intent = new Intent(this, AvailableActivity.class);
        // Sends the product on the current page to AvailableActivity under the key product.
        intent.putExtra("product", collectionItems.get(mViewPager.getCurrentItem()));
        startActivity(intent);
    }

    public void showInformation() {
        // The detail rows are filled from the current page's product before the toggle, so both
        // opening and closing refresh them.
        int currentView = mViewPager.getCurrentItem();
        ProductsModels product = collectionItems.get(currentView);

        if (product != null) {
            ((SyneriseTextView) findViewById(R.id.typ)).setText(product.type.toUpperCase());

            // A value counts as missing when it is null, blank after trimming, or the text FALSE
            // in any case. Missing type and line rows are hidden with height forced to 0, and
            // shown rows get WRAP_CONTENT back.
            if (product.type == null || product.type.trim().equals("") || product.type.trim().toUpperCase().equals("FALSE")) {
                findViewById(R.id.type_title).setVisibility(View.GONE);
                findViewById(R.id.typ).setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.type_title).getLayoutParams();
                params.height = 0;
                findViewById(R.id.type_title).setLayoutParams(params);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) findViewById(R.id.typ).getLayoutParams();
                params2.height = 0;
                findViewById(R.id.typ).setLayoutParams(params2);
            } else {
                findViewById(R.id.type_title).setVisibility(View.VISIBLE);
                findViewById(R.id.typ).setVisibility(View.VISIBLE);
                ((SyneriseTextView) findViewById(R.id.typ)).setText(product.type.toUpperCase());

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.type_title).getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.type_title).setLayoutParams(params);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) findViewById(R.id.typ).getLayoutParams();
                params2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.typ).setLayoutParams(params2);
            }

            if (product.line == null || product.line.trim().equals("") || product.line.trim().toUpperCase().equals("FALSE")) {
                findViewById(R.id.line_title).setVisibility(View.GONE);
                findViewById(R.id.line).setVisibility(View.GONE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.line).getLayoutParams();
                params.height = 0;
                findViewById(R.id.line).setLayoutParams(params);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) findViewById(R.id.line_title).getLayoutParams();
                params2.height = 0;
                findViewById(R.id.line_title).setLayoutParams(params2);
            } else {
                findViewById(R.id.line_title).setVisibility(View.VISIBLE);
                findViewById(R.id.line).setVisibility(View.VISIBLE);

                ((SyneriseTextView) findViewById(R.id.line)).setText(product.line.toUpperCase());

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.line_title).getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.line_title).setLayoutParams(params);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) findViewById(R.id.line).getLayoutParams();
                params2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                findViewById(R.id.line).setLayoutParams(params2);
            }

            // Color and material rows only switch visibility and leave their height unchanged.
            if (product.color == null || product.color.trim().equals("") || product.color.trim().toUpperCase().equals("FALSE")) {
                findViewById(R.id.color_title).setVisibility(View.GONE);
                findViewById(R.id.color).setVisibility(View.GONE);
            } else {
                findViewById(R.id.color_title).setVisibility(View.VISIBLE);
                findViewById(R.id.color).setVisibility(View.VISIBLE);

                ((SyneriseTextView) findViewById(R.id.color)).setText(product.color.toUpperCase());
            }

            if (product.skin == null || product.skin.trim().equals("") || product.skin.trim().toUpperCase().equals("FALSE")) {
                findViewById(R.id.material_title).setVisibility(View.GONE);
                findViewById(R.id.materia).setVisibility(View.GONE);

            } else {
                findViewById(R.id.material_title).setVisibility(View.VISIBLE);
                findViewById(R.id.materia).setVisibility(View.VISIBLE);

                ((SyneriseTextView) findViewById(R.id.materia)).setText(product.skin.toUpperCase());
            }

            // Heel rows use INVISIBLE rather than GONE, so they keep their space when the value is
            // missing.
            if (product.heelHeightCm == null || product.heelHeightCm.trim().equals("") || product.heelHeightCm.trim().toUpperCase().equals("FALSE")) {
                findViewById(R.id.heel_height_title).setVisibility(View.INVISIBLE);
                findViewById(R.id.heel_height).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.heel_height_title).setVisibility(View.VISIBLE);
                findViewById(R.id.heel_height).setVisibility(View.VISIBLE);

                ((SyneriseTextView) findViewById(R.id.heel_height)).setText(product.heelHeightCm.toUpperCase());
            }
        }
        try {
            if (informationIsOpen) {
                Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_left_to_right);
                findViewById(R.id.information_entity_view).startAnimation(animation);

                // Hides the panel 300 ms later, after the slide-out animation has had time to
                // play; the flag flips straight away.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.information_entity_view).setVisibility(View.GONE);
                    }
                }, 300);

                informationIsOpen = false;
            } else {
                findViewById(R.id.information_entity_view).setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_right_to_left);
                findViewById(R.id.information_entity_view).startAnimation(animation);
                informationIsOpen = true;
            }
        } catch (IllegalStateException e) {

        }
    }

    public void openTableOfSizes() {
        // Guarded by the flag, so a call while the table is already open does nothing.
        if (!tableOfSizesIsOpen) {
            final View tableOfSizes = findViewById(R.id.table_of_sizes_entity_view);
            tableOfSizes.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_right_to_left);
            tableOfSizes.startAnimation(animation);
            tableOfSizesIsOpen = true;
        }
    }

    public void closeTableOfSizes() {
        if (tableOfSizesIsOpen) {
            final View tableOfSizes = findViewById(R.id.table_of_sizes_entity_view);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_to_right);
            tableOfSizes.startAnimation(animation);

            // Sets GONE after 300 ms so the slide-out animation plays on a visible view; the flag
            // is cleared straight away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tableOfSizes.setVisibility(View.GONE);
                }
            }, 300);

            tableOfSizesIsOpen = false;
        }
    }

    /**
     * Indexes straight into collectionItems, so a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public ProductsModels getCollectionItem(int position) {
       return collectionItems.get(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reports each newly selected page to analytics, using the prefix Buty: and the product
        // name.
        GAHelpers.startActivity(this, "Buty: " + collectionItems.get(position).name);

        ItemCollectionFragment itemTmp = null;
        // Looks up the fragment whose section matches the pager's current item and asks it to hide
        // its bottom element; nothing happens when no page matches.
        ArrayList<Fragment> fragmentList = (ArrayList<Fragment>) getSupportFragmentManager().getFragments();

        if (fragmentList != null) {
            for (int i= 0; i < fragmentList.size(); i++) {
                if (fragmentList.get(i) instanceof ItemCollectionFragment) {
                    if (((ItemCollectionFragment) fragmentList.get(i)).section == mViewPager.getCurrentItem()) {
                        itemTmp = ((ItemCollectionFragment) fragmentList.get(i));
                    }
                }
            }
        }

        if (itemTmp != null) {
            itemTmp.hideBottomElement();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Runs on the timer thread. Each tick moves the panel by windowHeight / stepsCount. With
     * windowHeight 1920 and 10 steps, that is 192 px per tick. When it passes windowHeight it
     * clamps, cancels and clears the timer, and marks the panel closed.
     */
    private class CloseAvailable extends TimerTask {
        @Override
        public void run() {
            // Integer division drops the remainder: with windowHeight 1794 the step is 179.
            final int stepsValue = windowHeight / stepsCount;

            currentPosition = currentPosition + stepsValue;

            // From 0 with windowHeight 1794, ten ticks reach 1790. The eleventh tick passes 1794,
            // clamps, cancels and marks the panel closed.
            if (currentPosition > windowHeight) {
                currentPosition = windowHeight;
                informationAnimTimer.cancel();
                informationAnimTimer = null;
                availableIsOpen = false;
            }

            // The margin is written into the shared params object on the timer thread; only the
            // setLayoutParams call is posted to the UI thread.
            final RelativeLayout.LayoutParams paramsInformationView = (RelativeLayout.LayoutParams) findViewById(R.id.availability_entity).getLayoutParams();
            paramsInformationView.setMargins(currentPosition, 0, 0, 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.availability_entity).setLayoutParams(paramsInformationView);
                }
            });
        }
    }

    /**
     * The mirror of CloseAvailable. It subtracts windowHeight / stepsCount each tick, clamps at 0,
     * and then marks the panel open.
     */
    private class OpenAvailable extends TimerTask {
        @Override
        public void run() {
            final int stepsValue = windowHeight / stepsCount;

            currentPosition = currentPosition - stepsValue;

            // From 1794, ten ticks reach 4 and the eleventh clamps to 0. With an exact multiple
            // such as 1920, the tenth tick lands on 0, which is not below 0, so stopping also
            // waits for an eleventh tick.
            if (currentPosition < 0) {
                currentPosition = 0;
                informationAnimTimer.cancel();
                availableIsOpen = true;
                informationAnimTimer = null;
            }

            // As in CloseAvailable, the params are changed on the timer thread and applied on the
            // UI thread.
            final RelativeLayout.LayoutParams paramsInformationView = (RelativeLayout.LayoutParams) findViewById(R.id.availability_entity).getLayoutParams();
            paramsInformationView.setMargins(currentPosition, 0, 0, 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                findViewById(R.id.availability_entity).setLayoutParams(paramsInformationView);

                }
            });
        }
    }
}
