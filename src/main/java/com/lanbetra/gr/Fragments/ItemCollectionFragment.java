/*
 * Shows one product of a collection: price, name, a favourite toggle, a vertical photo flipper and
 * a slide-up details menu. onAttach fetches the ProductsModels from the host activity by
 * reflection, onCreateView fills the views and requests the image list, and the loadPhoto callback
 * builds the photos, page pointers and fling handling. Two Timer-driven animations change layout
 * margins every 20 ms off the UI thread and post each change back to it: one slides the details
 * menu, the other slides the bottom element and the activity's top header. The activity holds the
 * bottom element's hidden state, so every fragment shares it.
 */
package com.lanbetra.gr.Fragments;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.gr.products.CollectionDetailsActivity;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.comunication.AsyncConnection;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.helpers.GraphicsHelpers;
import com.lanbetra.synerise.widgets.ImageViewListenerInterface;
import com.lanbetra.synerise.widgets.SyneriseTextView;
import com.lanbetra.synerise.widgets.UrlImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The host must be a CollectionDetailsActivity, which the handlers cast to, and its class must
 * offer a public getCollectionItem(int) that onAttach finds by reflection.
 */
public class ItemCollectionFragment extends Fragment {

    /**
     * Index passed under "section" in the arguments; it is assigned in onAttach only after the
     * reflective call returns.
     */
    public int section;
    private ProductsModels collectionItem;
    private Activity mActivity;
    private ViewFlipper viewFlipper;
    private GestureDetector gestureDetector;
    private PhotoFlingDetector customGestureDetector;
    private View rootView;
    /**
     * Top margin in pixels that puts the details menu 60 dp above the bottom of the display;
     * prepareAnimation computes it, and createImageView also uses it to size the requested photos.
     */
    private int submenuHeight;
    private Timer animationTimer;
    private Timer bottomAnimationTimer;
    /**
     * Bottom margin of bottom_view_element in pixels: 0 when fully shown, minus 80 dp when fully
     * hidden, and values in between during an animation. Timer threads write it and the UI
     * runnables they post read it.
     */
    private int bottomElementCurrentHeight=0;
    /**
     * Changes only when an open or close task reaches its end, so it still holds the old state
     * while the menu slides.
     */
    private boolean submenuOpen=false;
    /**
     * Current top margin of the details menu: submenuHeight when closed, 0 when open.
     */
    private int stepsCounter=0;
    /**
     * Number of steps per slide; each 20 ms tick moves by the full distance divided by this,
     * truncated.
     */
    private int stepsCount=10;

    private boolean bottomElementHide=false;

    /**
     * Android recreates fragments through a public no-argument constructor, so data comes through
     * getArguments instead.
     */
    public ItemCollectionFragment(){}

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the activity's shared flag, which another fragment's animation may have
        // changed while this one was not resumed.
        hideBottomElement();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // getArguments must be non-null here; a missing "section" key reads as 0.
        Bundle args = getArguments();
        Class[] cArg = new Class[1];
        cArg[0] = int.class;
        Method m;

        try {
            // getMethod finds only public methods, inherited ones included, with exactly one int
            // parameter.
            m = activity.getClass().getMethod("getCollectionItem",cArg );


            // The int is autoboxed into the varargs of invoke. If any of the three exceptions
            // below occurs, it is only printed, and collectionItem and section keep their previous
            // values.
            collectionItem = (ProductsModels) m.invoke(activity, args.getInt("section"));
            section = args.getInt("section");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.details_fragment, null);
        // "#.00" always writes two decimals and writes an integer part only when it is nonzero:
        // 49.5 becomes "49.50" and 0.5 becomes ".50", using the locale's decimal separator.
        DecimalFormat df = new DecimalFormat("#.00");
        ((TextView) rootView.findViewById(R.id.cost_value)).setText(df.format(collectionItem.regularPriceWithTax));
        ((SyneriseTextView) rootView.findViewById(R.id.item_name)).setText(collectionItem.name);
        // Chooses the starting icon from the stored flag; the layout's default icon stands for not
        // favourite.
        if(collectionItem.isFav==1){
            ((ImageView) rootView.findViewById(R.id.add_to_fav)).setImageDrawable(mActivity.getResources().getDrawable(R.drawable.favourites_act));
        }

        rootView.findViewById(R.id.add_to_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips isFav between 1 and 0, swaps the icon to match, reports the change through
                // GAHelpers and calls save(). Any value other than 1 counts as not favourite and
                // becomes 1.
                if(collectionItem.isFav==1){
                    GAHelpers.userEvent(mActivity, "click", "Usunięte z ulubionych", collectionItem.name);
                    ((ImageView) rootView.findViewById(R.id.add_to_fav)).setImageDrawable(mActivity.getResources().getDrawable(R.drawable.favourites_flat));
                    collectionItem.isFav=0;
                    collectionItem.save();
                }
                else{
                    ((ImageView) rootView.findViewById(R.id.add_to_fav)).setImageDrawable(mActivity.getResources().getDrawable(R.drawable.favourites_act));
                    GAHelpers.userEvent(mActivity, "click", "Dodane do ulubionych", collectionItem.name);
                    collectionItem.isFav=1;
                    collectionItem.save();
                }
            }
        });

        // Requests the product's image list; for id 42 the URL is the configured base followed by
        // "products/42/images/". The result arrives in loadPhoto, which creates viewFlipper.
        Request request = new Request();
        request.setCache(true);
        request.setMethod(1);
        Application app = ((Application)mActivity.getApplicationContext());
        request.setUrl(app.getConfigValue("magento_url_rest", "") + "products/"+collectionItem.id+"/images/");
        request.setType(1);
        AsyncConnection connection = new AsyncConnection();
        connection.setContext(mActivity);
        connection.setListenerInterface(loadPhoto);
        connection.execute(request);

        // Must run before the margin below is set, since it computes submenuHeight; otherwise the
        // menu would get a top margin of 0.
        prepareAnimation();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.details_menu_id).getLayoutParams();
        // Starts the menu closed, with its top edge at submenuHeight, the same value that
        // stepsCounter holds when closed.
        params.setMargins(0, submenuHeight, 0, 0);
        rootView.findViewById(R.id.details_menu_id).setLayoutParams(params);

        rootView.findViewById(R.id.information_entity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionDetailsActivity) mActivity).showInformation();
                GAHelpers.userEvent(mActivity, "click", "Detal menu", "Informacje");
            }
        });

        // Only parent categories 3 and 19 get a working size-table entry. For the others the entry
        // is removed from the layout, and the divider after it keeps its space but is not drawn.
        int parentCategoryID = ((CollectionDetailsActivity) mActivity).getParentCategoryId();

        if(parentCategoryID==3 || parentCategoryID==19){
            rootView.findViewById(R.id.table_of_sizes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CollectionDetailsActivity) mActivity).openTableOfSizes();
                    GAHelpers.userEvent(mActivity, "click", "Detal menu", "Tabela rozmiarów");
                }
            });
        }
        else{
            rootView.findViewById(R.id.table_of_sizes).setVisibility(View.GONE);
            rootView.findViewById(R.id.line_after_sizes).setVisibility(View.INVISIBLE);
        }


        //ukrywanie/ pokazywanie wyglądu głównego
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while submenuOpen is set. The direction comes from the
                // activity's shared flag: when hidden, the fav icon and pointers reappear first
                // and the margin slides from minus 80 dp up to 0; when shown, they vanish at once
                // and the margin slides from 0 down. The task updates the activity's flag only
                // when it finishes.
                if(!submenuIsOpen()){
                    // A tap during the animation replaces its timer.
                    if (bottomAnimationTimer != null) {
                        bottomAnimationTimer.cancel();
                    }
                    bottomAnimationTimer = new Timer();

                    if(((CollectionDetailsActivity) mActivity).isBottomElementHide()){
                        rootView.findViewById(R.id.add_to_fav).setVisibility(ImageView.VISIBLE);
                        rootView.findViewById(R.id.counter_image).setVisibility(View.VISIBLE);
                        bottomElementCurrentHeight = GraphicsHelpers.dpToPx(80, mActivity)*-1;
                        bottomAnimationTimer.schedule(new ShowBottomElement(), 0, 20);
                    }
                    else{
                        rootView.findViewById(R.id.add_to_fav).setVisibility(ImageView.INVISIBLE);
                        rootView.findViewById(R.id.counter_image).setVisibility(View.INVISIBLE);
                        bottomElementCurrentHeight = 0;
                        bottomAnimationTimer.schedule(new HideBottomElement(), 0, 20);
                    }
                }
            }
        });


        // Same toggle as the root view's listener, for taps on the gesture overlay over the
        // photos. Flings are consumed by the touch listener set in createImageView, so they do not
        // reach this listener.
        rootView.findViewById(R.id.gesture_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!submenuIsOpen()){
                    // A tap during the animation replaces its timer.
                    if (bottomAnimationTimer != null) {
                        bottomAnimationTimer.cancel();
                    }
                    bottomAnimationTimer = new Timer();

                    if(((CollectionDetailsActivity) mActivity).isBottomElementHide()){
                        rootView.findViewById(R.id.add_to_fav).setVisibility(ImageView.VISIBLE);
                        rootView.findViewById(R.id.counter_image).setVisibility(View.VISIBLE);
                        bottomElementCurrentHeight = GraphicsHelpers.dpToPx(80, mActivity)*-1;
                        bottomAnimationTimer.schedule(new ShowBottomElement(), 0, 20);
                    }
                    else{
                        rootView.findViewById(R.id.add_to_fav).setVisibility(ImageView.INVISIBLE);
                        rootView.findViewById(R.id.counter_image).setVisibility(View.INVISIBLE);
                        bottomAnimationTimer.schedule(new HideBottomElement(), 0, 20);
                        bottomElementCurrentHeight = 0;
                    }
                }
            }
        });


        // Logs the tap, then opens or closes the details menu the same way show_menu_item does.
        rootView.findViewById(R.id.info_main_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAHelpers.userEvent(mActivity, "click", "icon", "Informacje");
                // As for show_menu_item, taps before the photos arrive do nothing.
                if(viewFlipper!=null){
                    animateSubmenu();
                }
            }
        });
        // Applies the shared bottom-element state without animation, so the new view matches the
        // other fragments.
        hideBottomElement();
        return rootView;
    }

    /**
     * Applies the activity's hidden or shown state at once, without animation. The click handlers
     * animate it with the HideBottomElement and ShowBottomElement tasks.
     */
    public void hideBottomElement(){
        // Reads the activity's flag rather than bottomElementCurrentHeight and resets that field
        // to match: minus 80 dp when hidden, 0 when shown.
        if(((CollectionDetailsActivity) mActivity).isBottomElementHide()){
            rootView.findViewById(R.id.add_to_fav).setVisibility(ImageView.INVISIBLE);
            rootView.findViewById(R.id.counter_image).setVisibility(View.INVISIBLE);
            // A negative bottom margin pushes the element 80 dp below the parent's bottom edge.
            bottomElementCurrentHeight = GraphicsHelpers.dpToPx(80, mActivity)*-1;

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.bottom_view_element).getLayoutParams();
            params1.setMargins(0, 0, 0, bottomElementCurrentHeight);
            rootView.findViewById(R.id.bottom_view_element).setLayoutParams(params1);
        }
        else{
            rootView.findViewById(R.id.add_to_fav).setVisibility(ImageView.VISIBLE);
            rootView.findViewById(R.id.counter_image).setVisibility(View.VISIBLE);
            bottomElementCurrentHeight = 0;

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.bottom_view_element).getLayoutParams();
            params1.setMargins(0, 0, 0, bottomElementCurrentHeight);
            rootView.findViewById(R.id.bottom_view_element).setLayoutParams(params1);

        }
    }

    @Override
    public void onStop() {
        // Stops pending image downloads while rootView still holds the photo views.
        cancelUrlImageView((ViewGroup) rootView);
        super.onStop();
    }

    /**
     * Depth-first walk of the view tree: each UrlImageView found is told to cancel, any other
     * ViewGroup is searched in turn, and other leaf views are skipped.
     */
    private void cancelUrlImageView(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof UrlImageView) {
                ((UrlImageView) v).cancelDownload();
            } else if (v instanceof ViewGroup) {
                cancelUrlImageView((ViewGroup) v);
            }
        }
    }

    private void prepareAnimation() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int windowHeight;
        // Before API 17 the height comes from the older getHeight call. From API 17 on,
        // getRealMetrics gives the full physical height including system bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowHeight = display.getHeight();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            windowHeight = metrics.heightPixels;
        }

        // Example: if the display is 1920 px tall and dpToPx(60) returns 180, submenuHeight is
        // 1740.
        submenuHeight = windowHeight - GraphicsHelpers.dpToPx(60, mActivity);

        rootView.findViewById(R.id.show_menu_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // viewFlipper stays null until the photo list has loaded, and animateSubmenu
                // dereferences it.
                if(viewFlipper!=null){
                    animateSubmenu();
                }
            }
        });
    }

    public boolean submenuIsOpen(){
        return submenuOpen;
    }

    /**
     * Toggles the menu by replacing any running slide with a new Timer that ticks every 20 ms.
     * Closing first shows the flipper, fav icon, menu button and pointers, then slides the margin
     * from 0 to submenuHeight. Opening first hides them, then slides from submenuHeight to 0.
     */
    public void animateSubmenu(){
        // submenuOpen flips only at the end of a slide, so a second tap mid-slide restarts the
        // same direction from its starting margin instead of reversing.
        if (submenuOpen) {
            viewFlipper.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.add_to_fav).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.show_menu_item).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.counter_image).setVisibility(View.VISIBLE);

            if (animationTimer != null) {
                animationTimer.cancel();
            }

            stepsCounter = 0;
            // Timer.schedule throws IllegalStateException when the timer or task has been
            // cancelled or the task is already scheduled. Here both are new, and the exception
            // would only be printed.
            try {
                animationTimer = new Timer();
                animationTimer.schedule(new CloseSubmenuAnimation(), 0, 20);
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        } else {
            if (animationTimer != null) {
                animationTimer.cancel();
            }

            viewFlipper.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.add_to_fav).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.show_menu_item).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.counter_image).setVisibility(View.INVISIBLE);

            // Opening always starts from the closed margin, even if a close slide was cut short.
            stepsCounter = submenuHeight;

            try {
                animationTimer = new Timer();
                animationTimer.schedule(new OpenSubmenuAnimation(), 0, 20);
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Each entry must be an object with a "url" string. Otherwise a JSONException stops the loop,
     * only the photos already added remain, and the fling handling below is not set up.
     */
    private void createImageView(JSONArray json) throws JSONException {
        LinearLayout pointerContainer = (LinearLayout) rootView.findViewById(R.id.counter_image);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // First assignment of viewFlipper; the menu and info taps check it for null.
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
        // at most four photos are shown
        for (int i = 0; i < 4 && i < json.length(); i++) {
            String item = json.getJSONObject(i).getString("url");
            // Each photo is inflated with its own progress bar. The success listener finds that
            // bar through the image's parent, hides it and sizes the image to its original pixel
            // dimensions.
            View imageWithLoader = inflater.inflate(R.layout.image_view_with_loader, null);
            UrlImageView image = (UrlImageView) imageWithLoader.findViewById(R.id.url_image_view);

            image.setListener(new ImageViewListenerInterface() {
                @Override
                public void successOnLoad(UrlImageView view) {
                    ((View) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    imageParams.height = view.getOriginalHeight();
                    imageParams.width = view.getOriginalWidth();
                    view.setLayoutParams(imageParams);
                }
            });
            image.setFitWhiteSpace(false);
            // Example: with submenuHeight 1740 and dpToPx(150) returning 450, the photo URL ends
            // in "&h=1290".
            int imageHeight = submenuHeight - GraphicsHelpers.dpToPx(150, mActivity.getApplicationContext());
            View pointer = new View(mActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GraphicsHelpers.dpToPx(10, mActivity), GraphicsHelpers.dpToPx(10, mActivity));
            // The first pointer added to an empty container starts active, matching the flipper's
            // first child. Later pointers start inactive with a top gap of 10 raw pixels, not dp.
            if (pointerContainer.getChildCount() == 0) {
                pointer.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.pointer_active));
            } else {
                pointer.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.pointer_unactive));
                params.setMargins(0, 10, 0, 0);
            }

            // Built from the "image_resize" config value, the photo URL with one fixed prefix
            // removed, and the height parameter.
            image.setUrl(((Application)mActivity.getApplicationContext()).getConfigValue("image_resize", "") +item.replaceAll("http://www.brand-store.example","") + "&h="+imageHeight);

            // The flipper child and its pointer are added in the same iteration, so index i means
            // the same photo in both; setActivePointer relies on this.
            viewFlipper.addView(imageWithLoader);
            pointer.setLayoutParams(params);
            pointerContainer.addView(pointer);
        }
        GestureOverlayView gesture = (GestureOverlayView) rootView.findViewById(R.id.gesture_view);
        // Gesture strokes are made invisible, so the overlay serves only as a touch surface.
        gesture.setGestureColor(Color.WHITE);
        gesture.setGestureStrokeWidth(0);
        gesture.setGestureVisible(false);
        customGestureDetector = new PhotoFlingDetector();
        gestureDetector = new GestureDetector(mActivity, customGestureDetector);
        // Touches go to the GestureDetector. When it returns false, as for a plain tap, the view's
        // own click handling runs. When a fling returns true, the click listener is skipped.
        gesture.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });
    }

    @SuppressWarnings("deprecation")
    private void setActivePointer(int displayedChild) {
        LinearLayout pointerContainer = (LinearLayout) rootView.findViewById(R.id.counter_image);
        for (int i = 0; i < pointerContainer.getChildCount(); i++) {
            if (i == displayedChild) {
                pointerContainer.getChildAt(i).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.pointer_active));
            } else {
                pointerContainer.getChildAt(i).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.pointer_unactive));
            }

        }
    }

    private Animation inFromBelowAnimation() {
        // From one parent height below up into place. The other three animations also move along Y.
        Animation inFromBelow = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromBelow.setDuration(250);
        inFromBelow.setInterpolator(new AccelerateInterpolator());
        return inFromBelow;
    }

    /**
     * The current photo leaves upward by one parent height over 250 ms; onFling pairs it with
     * inFromBelowAnimation for showNext.
     */
    private Animation outToTopAnimation() {
        Animation outToTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        outToTop.setDuration(250);
        outToTop.setInterpolator(new AccelerateInterpolator());
        return outToTop;
    }

    /**
     * Counterpart used for showPrevious: the new photo enters from one parent height above.
     */
    private Animation inFromTopAnimation() {
        Animation inFromTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromTop.setDuration(250);
        inFromTop.setInterpolator(new AccelerateInterpolator());
        return inFromTop;
    }

    /**
     * The old photo leaves downward by one parent height; onFling pairs it with
     * inFromTopAnimation.
     */
    private Animation outToBottomAnimation() {
        Animation outToBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f);
        outToBottom.setDuration(250);
        outToBottom.setInterpolator(new AccelerateInterpolator());
        return outToBottom;
    }

    /**
     * Turns vertical flings on the photo overlay into next and previous photo changes.
     * GestureDetector reports distances in pixels and velocities in pixels per second, and the
     * thresholds below use those units.
     */
    private class PhotoFlingDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 700;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings that travel more than 700 px vertically return false and change nothing.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // down to up swipe
                if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                    // Example: a fling from y=900 to y=700 at velocityY -1500 moves 200 px up,
                    // more than 120 and less than 700, so the next photo shows. showNext wraps
                    // from the last photo to the first.
                    viewFlipper.setInAnimation(inFromBelowAnimation());
                    viewFlipper.setOutAnimation(outToTopAnimation());
                    viewFlipper.showNext();
                    GAHelpers.userEvent(mActivity, "swipe", "next_photo", collectionItem.name);
                }
                // up to down swipe
                else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    viewFlipper.setInAnimation(inFromTopAnimation());
                    viewFlipper.setOutAnimation(outToBottomAnimation());
                    viewFlipper.showPrevious();
                    GAHelpers.userEvent(mActivity, "swipe", "prev_photo", collectionItem.name);
                }
                // Runs after either branch, or after neither, keeping the pointers in step with
                // the flipper. Any exception in this block is dropped, and true is still returned.
                setActivePointer(viewFlipper.getDisplayedChild());
            } catch (Exception e) {
            }

            return true;
        }
    }


    /**
     * Receives the response to the image-list request started in onCreateView.
     */
    private CommunicationListenerInterface loadPhoto = new CommunicationListenerInterface() {
        @Override
        public void SuccessLoadData(Response response) {
            // The loader is hidden before parsing, so it also stays hidden when parsing fails.
            ItemCollectionFragment.this.rootView.findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            try {
                // Parses the raw text first. If that throws a NullPointerException, it retries
                // with the string form of the JSON response. A JSONException from either path is
                // only printed.
                ItemCollectionFragment.this.createImageView(new JSONArray(response.getTextResponse()));
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                try {
                    ItemCollectionFragment.this.createImageView(new JSONArray(response.getJsonResponse().toString()));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void NoConnection() {

        }

        @Override
        public void ErrorLoadData(Response response) {
            // The error is only logged, and the loader stays visible.
            Log.d("responseError", response.toString());
        }
    };


    /**
     * Moves the menu down by a tenth of submenuHeight per tick until the margin passes
     * submenuHeight, then clamps it, marks the menu closed and stops its timer. Example: with
     * submenuHeight 1740 the step is 174, so the margin reaches 1740 on tick 10 and is clamped on
     * tick 11, about 220 ms after the start.
     */
    private class CloseSubmenuAnimation extends TimerTask {
        @Override
        public void run() {
            int stepsValue = submenuHeight / stepsCount;
            stepsCounter = stepsCounter + stepsValue;
            // The params are fetched and changed on the timer thread; only setLayoutParams is
            // posted to the UI thread.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.details_menu_id).getLayoutParams();
            if (stepsCounter > submenuHeight) {
                stepsCounter = submenuHeight;
                submenuOpen = false;
                // Calling Timer.cancel from inside its own task lets this run finish, so the
                // clamped final margin is still posted below.
                animationTimer.cancel();
                animationTimer = null;
            }
            params.setMargins(0, stepsCounter, 0, 0);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.details_menu_id).setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Mirror of CloseSubmenuAnimation: the margin shrinks from submenuHeight by the same step, and
     * the tick that goes below 0 clamps it to 0 and sets submenuOpen.
     */
    private class OpenSubmenuAnimation extends TimerTask {
        @Override
        public void run() {
            int stepsValue = submenuHeight / stepsCount;
            stepsCounter = stepsCounter - stepsValue;
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.details_menu_id).getLayoutParams();
            if (stepsCounter < 0) {
                submenuOpen = true;
                stepsCounter = 0;
                animationTimer.cancel();
                animationTimer = null;
            }
            params.setMargins(0, stepsCounter, 0, 0);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.details_menu_id).setLayoutParams(params);
                }
            });
        }
    }

    /**
     * Moves the bottom element down by a tenth of 80 dp per tick. When the margin passes minus 80
     * dp it is clamped, the timer stops and the activity's flag becomes hidden. Example: if
     * dpToPx(80) is 240, the step is 24 and the margin goes 0, -24 and on to -240; the eleventh
     * tick reaches -264 and is clamped to -240.
     */
    private class HideBottomElement extends TimerTask {
        @Override
        public void run() {
            int maxHeight = GraphicsHelpers.dpToPx(80, mActivity);
            int stepsValue = maxHeight / stepsCount;
            bottomElementCurrentHeight = bottomElementCurrentHeight - stepsValue;

            if (bottomElementCurrentHeight < maxHeight*-1) {
                bottomElementCurrentHeight = maxHeight*-1;
                bottomAnimationTimer.cancel();
                ((CollectionDetailsActivity) mActivity).setBottomElementHide(true);
            }
            // The runnable reads bottomElementCurrentHeight when it runs on the UI thread and
            // passes that value to the activity's animateTopHeader, so the header moves in step
            // with the bottom element.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.bottom_view_element).getLayoutParams();
                    params.setMargins(0, 0, 0, bottomElementCurrentHeight);
                    rootView.findViewById(R.id.bottom_view_element).setLayoutParams(params);
                    ((CollectionDetailsActivity) mActivity).animateTopHeader(bottomElementCurrentHeight);
                }
            });
        }
    }

    /**
     * Reverse of HideBottomElement: from minus 80 dp the margin rises by the same step. The tick
     * that passes 0 clamps it, stops the timer and sets the activity's flag to shown.
     */
    private class ShowBottomElement extends TimerTask {
        @Override
        public void run() {
            int maxHeight = GraphicsHelpers.dpToPx(80, mActivity);
            int stepsValue = maxHeight / stepsCount;
            bottomElementCurrentHeight = bottomElementCurrentHeight + stepsValue;
            // Clamping at 0 keeps the element from rising above its resting place.
            if (bottomElementCurrentHeight > 0) {
                bottomElementCurrentHeight = 0;
                bottomAnimationTimer.cancel();
                ((CollectionDetailsActivity) mActivity).setBottomElementHide(false);
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.bottom_view_element).getLayoutParams();
                    params.setMargins(0, 0, 0, bottomElementCurrentHeight);
                    rootView.findViewById(R.id.bottom_view_element).setLayoutParams(params);
                    ((CollectionDetailsActivity) mActivity).animateTopHeader(bottomElementCurrentHeight);
                }
            });
        }
    }
}
