/*
 * Shows a swipeable pager of promotions in one of three modes, chosen by the "promotionsType"
 * intent extra: favourites read from local databases, nearby loaded with the device position, or
 * the default newest list. The two remote modes hand loading to PromotionFunction and react
 * through dataFunctionListener. That listener either builds the pager with createView or shows an
 * empty-state image that matches the mode. Favourites mode fills its list locally and builds the
 * view at once. The bottom buttons restart this same activity with another mode extra and no
 * transition, and onResume sends users with no stored login token to NoLoginActivity.
 */
package com.lanbetra.synerise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.synerise.DataFunction.DataFunctionListener;
import com.lanbetra.synerise.DataFunction.PromotionFunction;
import com.lanbetra.synerise.DataFunction.models.LocationModel;
import com.lanbetra.synerise.DataFunction.models.PromotionModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.database.FavouritesDatabase;
import com.lanbetra.synerise.database.LocationDatabase;
import com.lanbetra.synerise.fragments.PromotionItemFragment;
import com.lanbetra.synerise.user.data.UserPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public class PromotionListActivity extends FragmentActivity implements View.OnClickListener,
    LocationListener {

  PromotionFunction promotionFunction;
  PromotionFragmentPagerAdapter promotionFragmentPagerAdapter;

  /**
   * These are compared against the "promotionsType" extra. A missing value, or one matching none
   * of the three, falls through to the newest-promotions branch.
   */
  private final String PROMOTIONS_TYPE_NEW = "new";
  private final String PROMOTIONS_TYPE_FAVORITE = "favorite";
  private final String PROMOTIONS_TYPE_NEARBY = "newrby";
  ViewPager viewPager;

  private LocationManager locationManager;
  String provider;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.promo_list_activity);
    // A null extra selects the default branch. The same extra is read again in the listener and in
    // onClick, so the mode is fixed for the life of this instance.
    String promotionsType = getIntent().getStringExtra("promotionsType");
    if (promotionsType != null && promotionsType.equals(PROMOTIONS_TYPE_FAVORITE)) {
      // Podstawiamy tytul ulubione promocje
      ((TextView) findViewById(R.id.textTitle)).setText(
          getResources().getText(R.string.favorite_promotions));
      // Tworzymy liste promocji
      loadFavPromotion();
      // podmieniamy buttony
      ImageButton ib = (ImageButton) findViewById(R.id.buttonFavoritePromotions);
      // Marks the button of the current mode as active with a highlight colour and the "_act"
      // icon.
      ib.setBackgroundColor(getResources().getColor(R.color.promotions_list_menu_active));
      ib.setImageResource(R.drawable.favourite_act);
    } else if (promotionsType != null && promotionsType.equals(PROMOTIONS_TYPE_NEARBY)) {
      // Podstawiamy tytul promocje w poblizu
      ((TextView) findViewById(R.id.textTitle)).setText(
          getResources().getText(R.string.nearby_promotions));
      // podmieniamy buttony
      ImageButton ib = (ImageButton) findViewById(R.id.buttonNearPromotions);
      ib.setBackgroundColor(getResources().getColor(R.color.promotions_list_menu_active));
      ib.setImageResource(R.drawable.nearby_act);

      final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // Only the GPS provider is checked. The dialog does not block, so loading below goes on
      // whether or not the user opens the settings.
      boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

      if(!enabled){
       // Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(PromotionListActivity.this);
        builder.setTitle(R.string.turn_on_gps);
        builder.setMessage(R.string.to_see_nearby_promotions_please_turn_on_gps);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      }

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // Define the criteria how to select the location provider -> use
      // default
      Criteria criteria = new Criteria();

      // Passing false lets getBestProvider pick a provider even if it is disabled. The single
      // update is delivered on the main looper to the empty onLocationChanged of this class, so
      // the coordinates sent below come from the cached last known location.
      provider = locationManager.getBestProvider(criteria, false);
      locationManager.requestSingleUpdate(provider, this, getMainLooper());

      Location location = locationManager.getLastKnownLocation(provider);

      // Initialize the location fields
      if (location != null) {
        System.out.println("Provider " + provider + " has been selected.");
        onLocationChanged(location);
      }
      // The cached fix is read again after the update request, and this value is the one passed to
      // the server.
      location = locationManager.getLastKnownLocation(provider);
      //załadowanie danych
      promotionFunction = new PromotionFunction(this);
      promotionFunction.setDataFunctionListener(dataFunctionListener);
      // "order=geo" is always sent, while lat and long are added only when a cached fix exists.
      // They are converted by string concatenation, so 52.23 becomes "52.23".
      promotionFunction.addParam("order", "geo");
      if (location != null){
        promotionFunction.addParam("lat", location.getLatitude()+"");
        promotionFunction.addParam("long", location.getLongitude()+"");
      }
      // The result arrives asynchronously in dataFunctionListener, which builds the pager or the
      // empty state.
      promotionFunction.loadData();
    } else {
      // Podstawiamy tytul najnowsze promocje
      ((TextView) findViewById(R.id.textTitle)).setText(
          getResources().getText(R.string.newest_promotions));

      //załadowanie danych
      ImageButton ib = (ImageButton) findViewById(R.id.buttonNewPromotions);
      ib.setBackgroundColor(getResources().getColor(R.color.promotions_list_menu_active));
      ib.setImageResource(R.drawable.new_act);

      promotionFunction = new PromotionFunction(this);
      promotionFunction.setDataFunctionListener(dataFunctionListener);
      // The newest mode sends no extra parameters and relies on the default request of
      // PromotionFunction.
      promotionFunction.loadData();
    }

    // Typefaces
    setTypefaces();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume, including the first one after onCreate. Calling finish removes
    // this screen, so pressing back from NoLoginActivity does not return here.
    if (!checkLogin()) {
      Intent i = new Intent(this, NoLoginActivity.class);
      startActivity(i);
      finish();
    }
  }

  /**
   * Returns true only when a non-empty login token is stored. A missing token reads as the ""
   * default and yields false.
   */
  protected boolean checkLogin() {
    UserPreferences preferences = new UserPreferences(this);
    String loginName = preferences.getUserString(UserPreferences.USER_LOGIN_TOKEN, "");
    if (!loginName.equals("")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The font is loaded from assets on each call and is applied only to the title.
   */
  private void setTypefaces() {
    Typeface gothamBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.otf");

    ((TextView) findViewById(R.id.textTitle)).setTypeface(gothamBlack);
  }

  /**
   * Favourites need no network. The list comes from FavouritesDatabase, and each promotion is then
   * given its locations from LocationDatabase by its id. Because all of this runs synchronously,
   * createView or the empty image follows immediately.
   */
  private void loadFavPromotion() {
    FavouritesDatabase db = new FavouritesDatabase(getApplicationContext());
    promotionFunction = new PromotionFunction(this);
    promotionFunction.setPromotionList(db.getAllPromotions());

    // Uzupelniamy listę lokalizacji
    {
      Iterator<PromotionModel> iterator = promotionFunction.getPromotionList().iterator();
      LocationDatabase lDb = new LocationDatabase(getApplicationContext());
      while (iterator.hasNext()) {
        PromotionModel model = iterator.next();
        ArrayList<LocationModel> mm = lDb.getLocationsInPromotions(model.getId());
        Iterator<LocationModel> lIterator = mm.iterator();
        while (lIterator.hasNext()) {
          model.addLocation(lIterator.next());
        }
      }
    }

    if (promotionFunction.getPromotionList().size() > 0) {
      createView();
    } else {
      showNoPromotion(R.drawable.favourite_clear);
    }
  }

  /**
   * Hides both the pager and the progress bar and shows the empty container. The overload below
   * also sets the image for that container.
   */
  private void showNoPromotion() {
    findViewById(R.id.promotion_list).setVisibility(View.GONE);
    findViewById(R.id.progressBar).setVisibility(View.GONE);
    findViewById(R.id.emptyPromotions).setVisibility(View.VISIBLE);
  }

  private void showNoPromotion(int noPromotionDrawableId) {
    showNoPromotion();
    ((ImageView) findViewById(R.id.emptyPromotionsImage)).setImageResource(noPromotionDrawableId);
  }

  /**
   * Receives the outcome of loadData. A successful but empty list ends in the same mode-specific
   * empty state as an error, while noConnection always shows the plain empty view with no image.
   */
  private DataFunctionListener dataFunctionListener = new DataFunctionListener() {

    @Override
    public void successLoadData() {
      Iterator<PromotionModel> iterator = promotionFunction.getPromotionList().iterator();
      //tworzymy widok promocji
      if (iterator.hasNext()) {
        createView();
      } else {
        String promotionsType =
            PromotionListActivity.this.getIntent().getStringExtra("promotionsType");
        // A null extra is turned into "" so the equals checks below cannot throw.
        if (promotionsType == null) {
          promotionsType = "";
        }
        if (promotionsType.equals(PROMOTIONS_TYPE_NEARBY)) {
          showNoPromotion(R.drawable.nearby_clear);
        } else if (promotionsType.equals(PROMOTIONS_TYPE_FAVORITE)) {
          showNoPromotion(R.drawable.favourite_clear);
        } else {
          showNoPromotion();
        }
      }
    }

    @Override
    public void errorLoadData(String error) {
      Log.d("Error data", error);
      String promotionsType = PromotionListActivity.this.getIntent().getStringExtra("promotionsType");
      if(promotionsType == null){
        promotionsType = "";
      }
      if (promotionsType.equals(PROMOTIONS_TYPE_NEARBY)) {
        showNoPromotion(R.drawable.nearby_clear);
      } else if (promotionsType.equals(PROMOTIONS_TYPE_FAVORITE)) {
        showNoPromotion(R.drawable.favourite_clear);
      } else {
        showNoPromotion();
      }
    }

    @Override
    public void noConnection() {
      Log.d("Error Connection", "brak połączenia");
      showNoPromotion();
    }
  };

  /**
   * Builds a new adapter on each call, with one fragment for each promotion whose image path is
   * not null and does not trim to the text "null". Promotions without an image get no page.
   */
  protected void createView() {
    Iterator<PromotionModel> iterator = promotionFunction.getPromotionList().iterator();

    promotionFragmentPagerAdapter = new PromotionFragmentPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.promotion_list);
    // Keeps up to 10 pages on each side of the current one attached, so neighbouring fragments
    // keep their state while swiping.
    viewPager.setOffscreenPageLimit(10);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i2) {

      }

      @Override
      public void onPageSelected(int position) {
        try {
          PromotionItemFragment pif = (PromotionItemFragment) promotionFragmentPagerAdapter.getItem(position-1);
          pif.hideDescriptionWithoutAnimation();
        }catch (IndexOutOfBoundsException e){

        } catch (NullPointerException e){

        }

        try {
          PromotionItemFragment pif = (PromotionItemFragment) promotionFragmentPagerAdapter.getItem(position+1);
          pif.hideDescriptionWithoutAnimation();
        }catch (IndexOutOfBoundsException e){

        } catch (NullPointerException e){

        }
      }

      @Override
      public void onPageScrollStateChanged(int i) {

      }
    });

    //sprawdzamy czy wchodzimy przez przycisk na mapie
    int selectedPromotionId = getIntent().getIntExtra("promotionId", 0);
    int selectedItem = 0;
    // key is the zero-based position of the model's page. It advances only for models that got a
    // page, so it counts pages, not models.
    int key = -1;

    while (iterator.hasNext()) {
      PromotionModel model = iterator.next();
      // Worked example: models [no image, id 7, id 9] move key -1, -1, 0, 1. With promotionId 9,
      // selectedItem becomes 1, the second page.
      if (model.getImagePath() != null && !model.getImagePath().trim().equals("null")) {
        PromotionItemFragment fragment = new PromotionItemFragment();
        fragment.setPromotionModel(model);
        promotionFragmentPagerAdapter.addItem(fragment);
        key++;
      }

      //czy to ta promocje którą chcemy pokazać
      if (selectedPromotionId > 0) {
        if (model.getId() == selectedPromotionId) {
          selectedItem = key;
        }
      }
    }

    findViewById(R.id.progressBar).setVisibility(View.GONE);
    viewPager.setVisibility(View.VISIBLE);
    // The pager is made visible before setAdapter so the first page draws in place of the progress
    // bar.
    viewPager.setAdapter(promotionFragmentPagerAdapter);

    // Show Selected promo
    viewPager.setCurrentItem(selectedItem);
  }

  @Override
  public void onClick(View view) {
    int i = view.getId();
    if (i == R.id.buttonOptions) {
      Intent intent = new Intent(PromotionListActivity.this, SettingsActivity.class);
      startActivity(intent);
    } else if (i == R.id.buttonFavoritePromotions) {
      Log.i("Click", "1");
      // Sprawdzamy czy tego samego typu
      String promotionsType = getIntent().getStringExtra("promotionsType");
      if (promotionsType == null || !promotionsType.equals(PROMOTIONS_TYPE_FAVORITE)) {
        Intent intent = new Intent(PromotionListActivity.this, PromotionListActivity.class);
        intent.putExtra("promotionsType", PROMOTIONS_TYPE_FAVORITE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
      }
    } else if (i == R.id.buttonNearPromotions) {
      Log.i("Click", "2");
      // Sprawdzamy czy tego samego typu
      String promotionsType = getIntent().getStringExtra("promotionsType");
      if (promotionsType == null || !promotionsType.equals(PROMOTIONS_TYPE_NEARBY)) {
        Intent intent = new Intent(PromotionListActivity.this, PromotionListActivity.class);
        intent.putExtra("promotionsType", PROMOTIONS_TYPE_NEARBY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
      }
    } else if (i == R.id.buttonNewPromotions) {
      Log.i("Click", "5");
      // Sprawdzamy czy tego samego typu
      String promotionsType = getIntent().getStringExtra("promotionsType");
      if (promotionsType != null && !promotionsType.equals(PROMOTIONS_TYPE_NEW)) {
        Intent intent = new Intent(PromotionListActivity.this, PromotionListActivity.class);
        intent.putExtra("promotionsType", PROMOTIONS_TYPE_NEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
      }
    } else if (i == R.id.buttonMapPromotions) {
      Intent intent = new Intent(PromotionListActivity.this, PromotionMap.class);
      startActivity(intent);
      finish();
      overridePendingTransition(0, 0);
    }
    Log.i("CLICK", view.getId() + "");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Ends the single update of the nearby mode if no fix came while the screen was open.
    if (locationManager != null) {
      locationManager.removeUpdates(this);
    }
  }

  @Override
  public void onLocationChanged(Location location) {

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Holds the page fragments in insertion order, and position equals list index. All pages are
   * added in createView before the adapter is attached, so getCount is final when the pager first
   * reads it.
   */
  public class PromotionFragmentPagerAdapter extends FragmentPagerAdapter {
    ArrayList<PromotionItemFragment> items = new ArrayList<PromotionItemFragment>();

    public PromotionFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public void addItem(PromotionItemFragment fragment) {
      items.add(fragment);
    }

    @Override
    public Fragment getItem(int i) {
      return items.get(i);
    }

    @Override
    public int getCount() {
      return items.size();
    }
  }
}
