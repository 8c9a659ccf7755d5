/*
 * Shows one promotion: its title, image, description, value with a badge, time left and discount
 * code, plus buttons to open a map of its locations and to toggle it as a favourite.
 * setPromotionModel must be called before onStart, which fills the views from the model and then
 * creates the Handler that the animations use. Tapping the title animates a bottom description
 * panel open or closed. A Timer runs a task every few milliseconds that changes the panel height
 * and the menu's bottom margin by a fixed step, then posts the new layout params to the main
 * thread through the Handler. descriptionOpen decides which way the next tap animates, and
 * hideDescriptionWithoutAnimation snaps the panel shut.
 */
package com.lanbetra.synerise.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.synerise.DataFunction.models.LocationModel;
import com.lanbetra.synerise.DataFunction.models.PromotionModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.activity.PromotionMap;
import com.lanbetra.synerise.database.FavouritesDatabase;
import com.lanbetra.synerise.database.LocationDatabase;
import com.lanbetra.synerise.helpers.GraphicsHelpers;
import com.lanbetra.synerise.helpers.ResourcesHelpers;
import com.lanbetra.synerise.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PromotionItemFragment extends Fragment {

    /**
     * Set through setPromotionModel; setView reads it without a null check, so it must be set
     * before onStart.
     */
    private PromotionModel promotionModel;

    /**
     * Becomes true only when the opening animation reaches full height, and it picks the direction
     * of the next openDescription.
     */
    private boolean descriptionOpen = false;
    private boolean menuIsOpen = false;

    private Timer descriptionAnimation;
    private Timer menuAnimation;

    /**
     * The distance between the closed and open heights is divided by this number to get the change
     * per tick, with integer truncation: with 330 dp open and 30 dp closed, each tick moves 300 /
     * 30 = 10 dp.
     */
    private int steps = 30;
    /**
     * Period in milliseconds for scheduleAtFixedRate, so a full run of about 30 ticks lasts
     * roughly 120 ms.
     */
    private int animationStepInterval = 4;

    /**
     * Timer tasks run on a background thread, so their layout changes are posted through this
     * Handler to the thread that created it in onStart.
     */
    private Handler animationHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion_item, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        setView();
        animationHandler = new Handler();

    }

    private void setView() {

        ((TextView) getView().findViewById(R.id.promotion_title)).setText(promotionModel.getName());
        ((UrlImageView)getView().findViewById(R.id.promo_main_image)).setUrl(getString(R.string.api_url) + promotionModel.getImagePath());
        ((TextView) getView().findViewById(R.id.prom_description_text)).setText(promotionModel.getDescription());
        String promotionValue = String.valueOf(promotionModel.getValue());
        // A unit of percent gives, for example, 20%, and any other unit gets the currency string
        // appended.
        if (promotionModel.getValueUnit().equals("percent")) {
            promotionValue += "%";
        } else promotionValue += getString(R.string.currency);

        ((TextView) getView().findViewById(R.id.promotion_value)).setText(promotionValue);

        Drawable promo;
        // The badge depends on the value: up to 30 uses the first drawable, 31 to 50 the second,
        // and above 50 the third, so 45 picks wstaszka2.
        if (promotionModel.getValue() <= 30) {
            promo = ResourcesHelpers.getDrawable(getActivity(),"wstaszka1");
        }
        else if (promotionModel.getValue() <= 50) {
            promo = ResourcesHelpers.getDrawable(getActivity(),"wstaszka2");
        }
        else {
            promo = ResourcesHelpers.getDrawable(getActivity(),"wstaszka3");
        }

        // The background is replaced only when a drawable was found.
        if (promo != null ) {
            getView().findViewById(R.id.promotion_value).setBackgroundDrawable(promo);
        }

        ((TextView) getView().findViewById(R.id.time_to_end)).setText("" + promotionModel.getTimeToEndText());

        // A code equal to the text null counts as absent, and the field keeps its layout text.
        if (!promotionModel.getDiscountCode().equals("null"))
            ((TextView) getView().findViewById(R.id.prom_discount_code)).setText("" + promotionModel.getDiscountCode());


        FavouritesDatabase db = new FavouritesDatabase(getActivity().getApplicationContext());

        // The favourite icon is set at start only for stored favourites; otherwise the layout's
        // default image stays.
        if (db.isFav(promotionModel.getId())) {
            Drawable d = ResourcesHelpers.getDrawable(getActivity().getApplicationContext(),"fav");
            if (d != null) ((ImageButton) getView().findViewById(R.id.add_to_fav)).setImageDrawable(d);
        }


        // The map button is wired only when the promotion has at least one location, and it passes
        // only the promotion id to the map activity.
        if (promotionModel.getAllLocations().size() > 0) {
            getView().findViewById(R.id.show_promo_on_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("SHOW ON MAP", v.toString());
                    Intent intent = new Intent(getActivity().getApplicationContext(), PromotionMap.class);
                    intent.putExtra("promotionId", promotionModel.getId());
                    startActivity(intent);


                }
            });

        }
        else getView().findViewById(R.id.show_promo_on_map).setVisibility(View.GONE);

        getView().findViewById(R.id.add_to_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavouritesDatabase db = new FavouritesDatabase(getActivity().getApplicationContext());
                // The toggle checks the database at click time, so it follows the stored rows
                // rather than a cached flag.
                if (db.isFav(promotionModel.getId())) {

                    db.removeFav(promotionModel.getId());
                    getView().findViewById(R.id.add_to_fav).setBackgroundColor(getResources().getColor(R.color.is_not_fav_background));

                    Drawable d = ResourcesHelpers.getDrawable(getActivity(),"add_to_fav");
                    if (d != null) ((ImageButton) getView().findViewById(R.id.add_to_fav)).setImageDrawable(d);
                } else {

                    // Adding also stores each location of the promotion that getLocation reports
                    // as absent (0); removing a favourite leaves the stored locations in place.
                    db.addToFav(promotionModel);

                    LocationDatabase ldb = new LocationDatabase(getActivity().getApplicationContext());
                    ArrayList<LocationModel> locations = promotionModel.getAllLocations();

                    for (LocationModel loc : locations) {
                        int storedLocationId = ldb.getLocation(loc.getId());
                        if (storedLocationId == 0) {
                            ldb.addLocation(loc);
                        }
                    }
                    getView().findViewById(R.id.add_to_fav).setBackgroundColor(getResources().getColor(R.color.is_fav_background));

                    Drawable d = ResourcesHelpers.getDrawable(getActivity(),"fav");
                    if (d != null) ((ImageButton) getView().findViewById(R.id.add_to_fav)).setImageDrawable(d);
                }
            }
        });

        getView().findViewById(R.id.promotion_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("CLICK", "OPEN DESCRIPTION");
                openDescription();
            }
        });

        // The fonts are loaded from assets again on every call to setView.
        Typeface gothamBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Black.otf");
        Typeface gothamBook = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Book.otf");

        ((TextView) getView().findViewById(R.id.promotion_value)).setTypeface(gothamBlack);
        ((TextView) getView().findViewById(R.id.prom_discount_code)).setTypeface(gothamBlack);
        ((TextView) getView().findViewById(R.id.promotion_title)).setTypeface(gothamBlack);
        ((TextView) getView().findViewById(R.id.promotion_title)).setAllCaps(true);
        ((TextView) getView().findViewById(R.id.prom_description_text)).setTypeface(gothamBook);
        ((TextView) getView().findViewById(R.id.time_to_end)).setTypeface(gothamBlack);


    }

    @Override
    public void onDetach() {
        // A running animation would next step without an activity.
        if (descriptionAnimation != null) {
            descriptionAnimation.cancel();
        }
        super.onDetach();
    }

    public void setPromotionModel(PromotionModel promotionModel) {
        this.promotionModel = promotionModel;
    }

    protected void openDescription() {

        // Any previous timer is stopped so two tasks never resize the views at once; on the first
        // call the field is null, and the exception is caught.
        try {
            descriptionAnimation.cancel();
        } catch (NullPointerException e) {
            // no animation running yet
        }
        descriptionAnimation = new Timer();
        final LinearLayout menuBox = ((LinearLayout) getView().findViewById(R.id.menu_layout_box));

        final int marginClose = getResources().getInteger(R.integer.menu_description_close);
        // Before opening, the menu margin jumps to its closed value at once, so the animation
        // starts from a known margin.
        if (!descriptionOpen) {
            menuIsOpen = false;
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) menuBox.getLayoutParams();
            lp1.bottomMargin = GraphicsHelpers.dpToPx(marginClose, this.getActivity());
            menuBox.setLayoutParams(lp1);

        }
        if (descriptionOpen) {

            final RelativeLayout boxDescription = (RelativeLayout) getView().findViewById(R.id.bottom_box);

            menuBox.bringToFront();

            int openHeight = calculateOpenMenuHeight();
            final int closeHeight = getResources().getInteger(R.integer.bottom_box_close_height);

            // The step is negative when closing: with 330 dp open and 30 dp closed, it is (30 -
            // 330) / 30 = -10 dp per tick.
            final int change = (closeHeight - openHeight) / steps;
            final int marginOpen = getResources().getInteger(R.integer.menu_description_open);
            // The margin step stays in dp here and is converted on each tick, whereas the opening
            // branch converts to pixels before dividing.
            final int marginChange = (marginClose - marginOpen) / steps;

            descriptionAnimation.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    final RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) boxDescription.getLayoutParams();
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuBox.getLayoutParams();
                    int newHeight = rp.height + GraphicsHelpers.dpToPx(change, PromotionItemFragment.this.getActivity());
                    int newMargin = lp.bottomMargin + GraphicsHelpers.dpToPx(marginChange, PromotionItemFragment.this.getActivity());

                    // When one more step would pass below the closed height, the task snaps to the
                    // closed height and margin, clears descriptionOpen and cancels the timer,
                    // while this tick's values are still applied.
                    if (newHeight + GraphicsHelpers.dpToPx(change, PromotionItemFragment.this.getActivity()) < GraphicsHelpers.dpToPx(closeHeight, PromotionItemFragment.this.getActivity())) {
                        Log.i("KURDE", "KURDE");

                        newHeight = GraphicsHelpers.dpToPx(closeHeight, PromotionItemFragment.this.getActivity());
                        descriptionOpen = false;
                        descriptionAnimation.cancel();
                        newMargin = GraphicsHelpers.dpToPx(marginClose, PromotionItemFragment.this.getActivity());
                    }


                    // The shared params objects are changed on the timer thread, but they take
                    // effect only when setLayoutParams runs on the main thread.
                    lp.bottomMargin = newMargin;
                    rp.height = newHeight;
                    animationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boxDescription.setLayoutParams(rp);
                            menuBox.setLayoutParams(lp);
                        }
                    });


                }
            }, 0, animationStepInterval);

        } else {
            menuIsOpen = false;
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) menuBox.getLayoutParams();
            lp1.bottomMargin = GraphicsHelpers.dpToPx(marginClose, this.getActivity());
            menuBox.setLayoutParams(lp1);
            final RelativeLayout boxDescription = (RelativeLayout) getView().findViewById(R.id.bottom_box);

            menuBox.bringToFront();

            // The open height is measured from the current layout, so the views must already be
            // laid out.
            final int openHeight = calculateOpenMenuHeight();
            final int closeHeight = getResources().getInteger(R.integer.bottom_box_close_height);

            final int change = (openHeight - closeHeight) / steps;
            final int marginOpen = getResources().getInteger(R.integer.menu_description_open);
            // This margin step is already in pixels, which is why the task below adds it without
            // converting it.
            final int marginChange = (GraphicsHelpers.dpToPx(marginOpen, this.getActivity()) - GraphicsHelpers.dpToPx(marginClose, this.getActivity())) / steps;

            descriptionAnimation.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    final RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) boxDescription.getLayoutParams();
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuBox.getLayoutParams();
                    int newHeight = rp.height + GraphicsHelpers.dpToPx(change, PromotionItemFragment.this.getActivity());
                    int newMargin = lp.bottomMargin + marginChange;

                    // The mirror of the closing check: the panel snaps to full height and marks
                    // itself open when one more step would pass it.
                    if (newHeight + GraphicsHelpers.dpToPx(change, PromotionItemFragment.this.getActivity()) > GraphicsHelpers.dpToPx(openHeight, PromotionItemFragment.this.getActivity())) {
                        newHeight = GraphicsHelpers.dpToPx(openHeight, PromotionItemFragment.this.getActivity());
                        descriptionOpen = true;
                        newMargin = GraphicsHelpers.dpToPx(marginOpen, PromotionItemFragment.this.getActivity());
                        descriptionAnimation.cancel();
                    }
                    rp.height = newHeight;
                    lp.bottomMargin = newMargin;
                    animationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boxDescription.setLayoutParams(rp);
                            menuBox.setLayoutParams(lp);
                        }
                    });


                }
            }, 0, animationStepInterval);
        }
    }

    /**
     * The open height is the main layout height minus twice the value view's height, converted to
     * dp; for example, 1200 px minus 2 × 100 px gives 1000 px before conversion.
     */
    private int calculateOpenMenuHeight() {
        int layHeight = getView().findViewById(R.id.main_layout_promotion).getHeight();
        layHeight -= getView().findViewById(R.id.promotion_value).getHeight() * 2;
        return GraphicsHelpers.pxToDp(layHeight, getActivity());
    }

    /**
     * Stops a running animation and collapses the panel at once to its closed height and menu
     * margin and marks it closed.
     */
    public void hideDescriptionWithoutAnimation() {

        if (descriptionAnimation != null) {
            descriptionAnimation.cancel();
        }
        descriptionOpen = false;
        RelativeLayout boxDescription = (RelativeLayout) getView().findViewById(R.id.bottom_box);
        LinearLayout menuBox = (LinearLayout) getView().findViewById(R.id.menu_layout_box);

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) boxDescription.getLayoutParams();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuBox.getLayoutParams();

        // The closed sizes come from dp resources, and they are applied directly on the calling
        // thread, so this must run on the main thread.
        rp.height = GraphicsHelpers.dpToPx(getResources().getInteger(R.integer.bottom_box_close_height), getActivity());
        lp.bottomMargin = GraphicsHelpers.dpToPx(getResources().getInteger(R.integer.menu_description_close), getActivity());

        boxDescription.setLayoutParams(rp);
        menuBox.setLayoutParams(lp);


    }
}
