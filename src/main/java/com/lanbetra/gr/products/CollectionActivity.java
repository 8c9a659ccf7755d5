/*
 * Shows the products of one category as a vertically scrolling list whose item images load lazily.
 * onCreate measures the screen and starts a background Connection for the category's products;
 * collectionLoadListener parses the JSON reply into ProductsModels and then calls createView,
 * which inflates one item per product. Only the first item's image is loaded at first, and its
 * load callback sizes every image and starts loading the ones on screen. Later scroll flings and
 * finger lifts call calculateScrollList to load the items that have come into view, and tapping an
 * item opens CollectionDetailsActivity with the whole product list. A second path builds a
 * two-column thumbnail grid whose zoom view grows on timers, opens the details screen, and shrinks
 * back in onResume.
 */
package com.lanbetra.gr.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.gr.magento.database.CategoryModel;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.helpers.GraphicsHelpers;
import com.lanbetra.synerise.widgets.CustomScrollView;
import com.lanbetra.synerise.widgets.ImageViewListenerInterface;
import com.lanbetra.synerise.widgets.ScrollViewListener;
import com.lanbetra.synerise.widgets.SyneriseTextView;
import com.lanbetra.synerise.widgets.UrlImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends Activity implements ScrollViewListener, View.OnTouchListener {

    private static int SMALL_LIST = 1;
    private static int LARGE_LIST = 2;
    private static int VIEW_FLIPPER_LIST = 3;

    /**
     * Image URLs for createLargeList, one thumbnail per entry; each entry's index becomes its
     * thumbnail's view id.
     */
    private static ArrayList<String> images;
    private int visibilityState = LARGE_LIST;

    /**
     * Screen size in pixels, set in onCreate and used for grid sizing, zoom targets, the image
     * width parameter and visible-item counts.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Thumbnail size from createLargeList; the zoom view starts at this size in animatePhoto and
     * shrinks back to it in hideAnimation.
     */
    private int smallHeight;
    private int smallWidth;

    private int changeWidthSize = 0;
    private int changeHeightSize = 0;

    /**
     * Number of timer ticks each zoom motion is split into; the per-tick steps use integer
     * division, so a 95 px distance moves 9 px per tick.
     */
    private int maxSteps = 10;

    /**
     * Final zoom view size; growth stops on the first tick whose height reaches stopHeight.
     */
    private int stopHeight = 0;
    private int stopWidth = 0;

    /**
     * Target top-left corner of the enlarged view: header height plus the thumbnail's top margin
     * plus 20 dp, and 20 dp from the left.
     */
    private int top0 = 0;
    private int left0 = 0;

    private int changeTop = 0;
    private int changeLeft = 0;

    private UrlImageView bigPhoto;
    /**
     * Id of the thumbnail currently enlarged, or -1 when none; onResume reads it to decide whether
     * to shrink the zoom view.
     */
    private int imageOpenId = -1;
    private String urlBigPhoto;
    private int categoryID;
    private ArrayList<ProductsModels> products = new ArrayList<ProductsModels>();
    private int clickID;

    /**
     * Created on the main thread in onCreate, so runnables posted from Timer threads run on the UI
     * thread.
     */
    private Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_activity);


        Display display = getWindowManager().getDefaultDisplay();

        // Before API 17 the deprecated getHeight/getWidth are used; from API 17 getRealMetrics
        // gives the full display size including system decorations.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }
        else {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }

        handler = new Handler();
        // Must exist before animatePhoto schedules the details launch on it and before onDestroy
        // cancels it.
        startActivityTimer = new Timer();

        Request request = new Request();
        request.setMethod(1);
        request.setCache(true);
        request.setType(1);

        Application app = (Application) getApplicationContext();


        // Defaults to 0 when the extra is missing; getCategoryById must find the category, because
        // its name is read straight away for the title.
        categoryID =  getIntent().getIntExtra("category_id", 0);

        CategoryModel model = CategoryModel.getCategoryById(categoryID);


        SyneriseTextView title = (SyneriseTextView) findViewById(R.id.title_bar);
        title.setText(model.name.toUpperCase());

        GAHelpers.startActivity(getApplicationContext(), "Kategoria: "+ model.name);

        // URL is the REST base, the products-in-category path, the id and a 100-item limit, e.g.
        // category 7 ends in "7?limit=100"; missing config keys become empty strings.
        request.setUrl(app.getConfigValue("magento_url_rest", "") +
                app.getConfigValue("magento_get_products_in_category", "") +
                categoryID
                + "?limit=100"

        );


        // The request runs on a new thread; results arrive through collectionLoadListener.
        Connection connection = new Connection(this, request);
        connection.setListenerInterface(collectionLoadListener);
        new Thread(connection).start();
    }





    /**
     * Builds two thumbnails per row. With screenWidth 1080 each is 525 px wide and (int)(1.618 ×
     * 525) = 849 px high. A row is flushed before items 2, 4, …, and the last row is added after
     * the loop even when it holds one image.
     */
    private void createLargeList() {

        LinearLayout horizontalContainer = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalContainer.setLayoutParams(params);

        int width = (screenWidth - 30 ) / 2;
        int height = (int) ((1.618) * width);

        smallHeight = height;
        smallWidth = width;

        for(int i =0; i < images.size(); i++) {
            if(i % 2 ==0 && i != 0) {
                LinearLayout container = (LinearLayout) findViewById(R.id.container);
                container.addView(horizontalContainer);
                horizontalContainer = new LinearLayout(this);
                horizontalContainer.setLayoutParams(params);
            }


            UrlImageView imageView = new UrlImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
            Log.d("set image size", width +", "+ height);
            p.setMargins(10,10,10,10);
            imageView.setLayoutParams(p);
            horizontalContainer.addView(imageView);
            imageView.setUrl(images.get(i));

            // The id lets hideAnimation find this thumbnail again through
            // findViewById(imageOpenId).
            imageView.setId(i);

            bigPhoto = (UrlImageView) findViewById(R.id.zoom_view);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    animatePhoto( v );

                }
            });
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        container.addView(horizontalContainer);
    }


    private Timer startActivityTimer;


    /**
     * Places the zoom view over the tapped thumbnail at its window position and size, then grows
     * and moves it every 20 ms toward (left0, top0). With a thumbnail top of 900 and top0 of 220,
     * changeTop is (900 − 220) / 10 = 68 px per tick.
     */
    protected void animatePhoto(View v) {

        imageOpenId = v.getId();
        View header = findViewById(R.id.title_bar);
        int headerHeight = header.getHeight();

        LinearLayout.LayoutParams paramsHeader = (LinearLayout.LayoutParams) v.getLayoutParams();

        int marginTop = paramsHeader.topMargin;

        int [] locationOnWindow = new int[2];
        v.getLocationInWindow(locationOnWindow);

        int left = locationOnWindow[0];
        int top = locationOnWindow[1];


        top0 = headerHeight + marginTop + GraphicsHelpers.dpToPx(20, getApplicationContext());
        left0 = GraphicsHelpers.dpToPx(20, getApplicationContext());

        final Timer animator = new Timer();

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigPhoto.getLayoutParams();

        changeTop = (top - top0) / maxSteps;
        changeLeft = (left - left0) / maxSteps;


        layoutParams.height = smallHeight;
        layoutParams.width = smallWidth;
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;

        bigPhoto.setLayoutParams(layoutParams);
        bigPhoto.setUrl(((UrlImageView)v).getUrl());
        bigPhoto.setVisibility(View.VISIBLE);

        // Equal to (stopHeight − smallHeight) / maxSteps, so ten ticks roughly cover the growth
        // from thumbnail to full size.
        changeHeightSize = (screenHeight - marginTop - headerHeight - smallHeight - GraphicsHelpers.dpToPx(20, getApplicationContext()) * 2) / maxSteps ;
        changeWidthSize = (screenWidth - smallWidth - GraphicsHelpers.dpToPx(20, getApplicationContext()) * 2) / maxSteps ;

        layoutParams.topMargin = top;

        stopHeight = screenHeight - marginTop - headerHeight - GraphicsHelpers.dpToPx(20, getApplicationContext()) * 2;
        stopWidth = screenWidth - GraphicsHelpers.dpToPx(20, getApplicationContext()) * 2;

        animator.schedule(new TimerTask() {
            @Override
            public void run() {

                // Parameters are changed on the timer thread and applied through handler on the UI
                // thread.
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigPhoto.getLayoutParams();

                layoutParams.height += changeHeightSize;
                layoutParams.width += changeWidthSize;
                layoutParams.leftMargin -= changeLeft;
                layoutParams.topMargin -= changeTop;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On reaching the target the size is clamped and the timer cancelled so no
                        // further ticks run.
                        if (layoutParams.height >= stopHeight) {
                            layoutParams.height = stopHeight;
                            layoutParams.width = stopWidth;

                            animator.cancel();

                            // Opens the details screen 10 ms later without a transition and
                            // without extras; imageOpenId stays set, so returning triggers
                            // hideAnimation.
                            startActivityTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(CollectionActivity.this, CollectionDetailsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            }, 10);

                            ScrollView scroll =  (ScrollView) findViewById(R.id.scroll_view);
                            // Scrolls the list by the total vertical travel, changeTop × maxSteps,
                            // about top − top0.
                            scroll.scrollBy(0, changeTop *maxSteps);

                        }
                        bigPhoto.setLayoutParams(layoutParams);
                    }
                });



            }
        }, 0, 20);


    }

    /**
     * Reverses the zoom: the view starts at the stop size with its top at the thumbnail's current
     * window top and shrinks every 30 ms until its height is at most smallHeight.
     */
    private  void hideAnimation() {

        int[] locationOnWindow = new int[2];
        View v =  findViewById(imageOpenId);
        v.getLocationInWindow(locationOnWindow);

        int left = locationOnWindow[0];
        int top = locationOnWindow[1];

        final Timer animator = new Timer();
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigPhoto.getLayoutParams();

        if(left < left0) {
            changeLeft = (left0 - left) / maxSteps;
        } else {
            changeLeft = (left - left0) / maxSteps;
        }

        layoutParams.height = stopHeight;
        layoutParams.width = stopWidth;

        // Left, right and bottom margins are 20 dp; the top follows the thumbnail.
        layoutParams.setMargins(
                GraphicsHelpers.dpToPx(20, getApplicationContext()),
                top,
                GraphicsHelpers.dpToPx(20, getApplicationContext()),
                GraphicsHelpers.dpToPx(20, getApplicationContext())
        );
        changeLeft = left - layoutParams.leftMargin;

        bigPhoto.setLayoutParams(layoutParams);

        // Same per-tick size as the growth, since the height starts at stopHeight.
        changeHeightSize = (layoutParams.height - smallHeight) / maxSteps;
        changeWidthSize = (layoutParams.width - smallWidth) / maxSteps;


        layoutParams.topMargin = top;

        animator.schedule(new TimerTask() {
            @Override
            public void run() {

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigPhoto.getLayoutParams();

                layoutParams.height -= changeHeightSize;
                layoutParams.width -= changeWidthSize;
                layoutParams.leftMargin += changeLeft;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clamps to the thumbnail size, stops the timer, and clears imageOpenId so
                        // the next onResume does nothing.
                        if (layoutParams.height <= smallHeight) {
                            layoutParams.height = smallHeight;
                            layoutParams.width = smallWidth;

                            animator.cancel();
                            imageOpenId = -1;
                        }

                        bigPhoto.setLayoutParams(layoutParams);
                    }
                });
            }
        }, 0, 30);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling discards a pending details launch so it cannot fire after the activity is
        // destroyed.
        startActivityTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only true after animatePhoto has enlarged a thumbnail; on first start imageOpenId is -1.
        if(imageOpenId != -1) {
            hideAnimation();
        }
    }

    @Override
    public void onScrollChanged(CustomScrollView scrollView,
                                int x, int y, int oldx, int oldy) {

        // A fling counts as settled when one callback moves less than 20 px, or the top or the
        // bottom of the content is reached. The flag is cleared so this runs once per fling.
        if( scrollView.isFling() && ( Math.abs(y-oldy) < 20 || y >= scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()  || y == 0))
        {
            calculateScrollList();
            scrollView.setFling(false);
        }

    }

    /**
     * Treats the first item's height as every item's height and loads the items on screen plus one
     * before and after. With screenHeight 1920 and itemHeight 600, visibleItems is ceil(3.2) = 4;
     * scrollY 1300 gives first item 2, start 1 and finish 6, so items 1 to 5 load when there are
     * more than six children.
     */
    protected void calculateScrollList() {

        // When already called on the UI thread, runOnUiThread runs this at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LinearLayout con = (LinearLayout)findViewById(R.id.container);

                // Needs at least one child; createView registers the scroll and touch listeners
                // only after adding one.
                View child_0 = con.getChildAt(0);
                UrlImageView view1 = (UrlImageView) child_0.findViewById(R.id.item_image);
                int imgHeight = view1.getOriginalHeight();
                int nameHeight = child_0.findViewById(R.id.item_name).getHeight();
                int priceHeight = child_0.findViewById(R.id.item_price).getHeight();

                int itemHeight = imgHeight + nameHeight + priceHeight - 20;

                CustomScrollView scrollView1 = (CustomScrollView) findViewById(R.id.scroll_view);

                int visibleItems = (int) Math.ceil((double) CollectionActivity.this.screenHeight / itemHeight);
                if(visibleItems > con.getChildCount()) visibleItems = con.getChildCount();


                int firstVisibleItem = scrollView1.getScrollY() / itemHeight;


                // load one extra item before and after the visible range
                int start = firstVisibleItem;
                if(start > 0) start--;

                int finish = start + visibleItems;
                if(finish < con.getChildCount()) finish++;
                else finish = con.getChildCount();

                for(int i = start; i < finish; i++) {

                    UrlImageView image = (UrlImageView) con.getChildAt(i).findViewById(R.id.item_image);
                    // Already loaded images are skipped, so repeated scrolls only start new loads.
                    if(!image.isBitmapIsLoaded())
                        image.startLoadImage();
                }
            }
        });


    }

    /**
     * Each value in the reply object is one product. A JSONException stops parsing, skips
     * createView and leaves the products parsed so far in the list. Errors and a lost connection
     * leave the screen unchanged.
     */
    CommunicationListenerInterface collectionLoadListener = new CommunicationListenerInterface() {


        @Override
        public void SuccessLoadData(Response response) {

            JSONObject jsonObject = response.getJsonResponse();
            Iterator<String> iterator = jsonObject.keys();

            try {
                while(iterator.hasNext()) {
                   String key = iterator.next();
                        JSONObject productJson = jsonObject.getJSONObject(key);

                    // A model already known for this entity_id is updated in place; a new one is
                    // made only when getEntity returns null.
                    ProductsModels productModel = ProductsModels.getEntity(productJson.getInt("entity_id"));

                    if(productModel == null) {
                          productModel = new ProductsModels();
                    }





                    // getString and getDouble throw JSONException on a missing key; only
                    // heel_height_cm is optional, guarded by has().
                    productModel.color = productJson.getString("color");
                    productModel.categoryID = CollectionActivity.this.categoryID;
                    productModel.finalPriceWithoutTax = productJson.getDouble("final_price_without_tax");
                    productModel.finalPriceWithTax = productJson.getDouble("final_price_with_tax");
                    productModel.regularPriceWithoutTax = productJson.getDouble("regular_price_without_tax");
                    productModel.regularPriceWithTax = productJson.getDouble("regular_price_with_tax");
                    productModel.id = productJson.getInt("entity_id");
                    productModel.imageUrl =  productJson.getString("image_url");
                    productModel.line = productJson.getString("line");
                    productModel.skin = productJson.getString("skin");
                    productModel.sku = productJson.getString("sku");
                    productModel.name = productJson.getString("name");
                    productModel.type = productJson.getString("type");

                    if(productJson.has("heel_height_cm")){
                        productModel.heelHeightCm = productJson.getString("heel_height_cm");
                    }



                    // A product's position here becomes its item's view id in createView and the
                    // item_selection passed on click.
                    products.add(productModel);


                }

               // Runs only after every product parsed without error.
               createView() ;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void ErrorLoadData(Response response) {

        }

        @Override
        public void NoConnection() {

        }

    };

    /**
     * Inflates one item per product in list order with image loading deferred, then starts only
     * the first image. Its load callback sizes all images and loads the rest of the first screen;
     * later items load from calculateScrollList.
     */
    private void createView() {


        Iterator<ProductsModels> iterator = products.iterator();

        LayoutInflater inflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout container = (LinearLayout) findViewById(R.id.container);

        int index = 0;

        while(iterator.hasNext()) {
            ProductsModels pr = iterator.next();

            View view = inflater.inflate(
                    R.layout.item_collection_view, null
            );

            SyneriseTextView price = (SyneriseTextView) view.findViewById(R.id.item_price);
            SyneriseTextView name = (SyneriseTextView) view.findViewById(R.id.item_name);
            UrlImageView imageView = (UrlImageView) view.findViewById(R.id.item_image);
            imageView.setFitWhiteSpace(false);

            if(index == 0) {

                imageView.setLoadImageAfterSet(false);
                imageView.setListener(new ImageViewListenerInterface() {
                    @Override
                    public void  successOnLoad(UrlImageView view) {


                       LinearLayout con = (LinearLayout)findViewById(R.id.container);

                        if(con.getChildCount() > 0) {
                            View child_0 = con.getChildAt(0);

                            int imgHeight = view.getOriginalHeight();
                            int nameHeight = child_0.findViewById(R.id.item_name).getHeight();
                            int priceHeight = child_0.findViewById(R.id.item_price).getHeight();

                            // Estimates item height from the first image's original height plus
                            // its text rows and 50 px.
                            int itemHeight = imgHeight + nameHeight + priceHeight + 50;

                            CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scroll_view);

                            int visibleItems = (int) Math.ceil((double) CollectionActivity.this.screenHeight / itemHeight);
                            if (visibleItems > con.getChildCount()) visibleItems = con.getChildCount();


                            // Item 0 is already loaded. With screenHeight 1920 and itemHeight 700,
                            // visibleItems is ceil(2.74) = 3, so items 1 and 2 start loading.
                            int start = 1;

                            int finish = visibleItems;
                            if (finish >= con.getChildCount()) finish = con.getChildCount();


                            for (int i = start; i < finish; i++) {

                                UrlImageView image = (UrlImageView) con.getChildAt(i).findViewById(R.id.item_image);
                                image.startLoadImage();
                            }

                            // size every item image like the first loaded one
                            for (int i = 0; i < con.getChildCount(); i++) {

                                UrlImageView imageView = (UrlImageView) con.getChildAt(i).findViewById(R.id.item_image);


                                // The cast requires the item_image parent in item_collection_view
                                // to be a RelativeLayout.
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();


                                params.height = view.getOriginalHeight();
                                params.width = view.getOriginalWidth();

                                imageView.setLayoutParams(params);


                            }
                        }

                        // Each item hides its own loader_image spinner; the screen-wide loader is
                        // hidden once, after the first image loads.
                        View v = (View) view.getParent();

                        v.findViewById(R.id.loader_image).setVisibility(View.INVISIBLE);
                        findViewById(R.id.loader).setVisibility(View.INVISIBLE);

                    }
                });
            } else {
                imageView.setLoadImageAfterSet(false);
                imageView.setListener(new ImageViewListenerInterface() {
                    @Override
                    public void  successOnLoad(UrlImageView view) {

                        View v = (View) view.getParent();

                        v.findViewById(R.id.loader_image).setVisibility(View.INVISIBLE);

                    }
                });
            }

            // Requests the image through the configured image_resize prefix, with a fixed host
            // prefix removed from the product URL and the width set to screenWidth.
            imageView.setUrl(((Application)getApplicationContext()).getConfigValue("image_resize", "") +  pr.imageUrl.replaceAll("http://www.shoe-store.example", "") + "&w="+screenWidth);


            // "#.00" always prints two decimals in the default locale's symbols, e.g. 129.9
            // becomes "129.90" and 0.5 becomes ".50".
            DecimalFormat decimalFormat = new DecimalFormat("#.00");

             price.setText(decimalFormat.format(pr.finalPriceWithTax));
             name.setText(pr.name);



            container.addView(view);

            // The id is the product's index, read back in onClick as item_selection.
            view.setId(index);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();


                    Intent intent = new Intent(CollectionActivity.this, CollectionDetailsActivity.class);

                    intent.putExtra("parent_category_id", getIntent().getIntExtra("parent_category_id", 0));
                    intent.putExtra("category_id", categoryID);


                    intent.putExtra("item_selection", id);
                    // The list goes through the Serializable overload of putExtra, so every
                    // ProductsModels must be serializable.
                    intent.putExtra("products", products);


                    startActivity(intent);
                }
            });

            index ++;
        }

        // With no products nothing loads and no scroll or touch listener is set, so
        // calculateScrollList never runs on an empty container.
        if(index != 0) {

            LinearLayout con = (LinearLayout)findViewById(R.id.container);
            View child_0 = con.getChildAt(0);

            UrlImageView imageView = (UrlImageView) child_0.findViewById(R.id.item_image);
            imageView.startLoadImage();
            CustomScrollView scroll_view = (CustomScrollView) findViewById(R.id.scroll_view);
            scroll_view.setScrollViewListener(this);
            scroll_view.setOnTouchListener(this);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recomputes visible items on finger lift; returning false lets the scroll view still
        // handle the event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            calculateScrollList();
        }
        return false;
    }
}
