/*
 * Shows where the product passed in the intent can be found, grouped by size. onCreate sends the
 * product's SKU to a location-availability endpoint on a background Connection and, separately,
 * gets a device position from a cached fix or from GPS updates. The response listener parses each
 * size's store list into the shared available map and the sorted sizes list. prepareView then
 * draws one tappable label per size and fills the first container with stores for the smallest
 * size. Tapping a size calls filterLocation, which fills whichever of the two full-width
 * containers is hidden and slides it in over the visible one, with usedContainer recording which
 * is on screen.
 */
package com.lanbetra.gr.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.gr.GAHelpers;
import com.lanbetra.gr.R;
import com.lanbetra.gr.products.models.ProductsModels;
import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.models.ObjectLocationModel;
import com.lanbetra.synerise.activity.ObjectLocationMapActivity;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.helpers.GraphicsHelpers;
import com.lanbetra.synerise.widgets.SyneriseTextView;
import com.lanbetra.synerise.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so handleLocation can register it and onLocationChanged can
 * unregister it after one fix.
 */
public class AvailableActivity extends Activity implements LocationListener
{
	/**
	 * Read from the "product" intent extra in onCreate; when it is null the header stays empty and
	 * no request is sent.
	 */
	ProductsModels product;
	/**
	 * Display width in pixels, applied to both containers so each is one screen wide.
	 */
	private int windowWidth;
	/**
	 * Store lists keyed by String.valueOf of the parsed size, e.g. "42.0", filled by
	 * SuccessLoadData; Collections.sort in filterLocation and prepareView reorders these lists in
	 * place.
	 */
	private HashMap<String, ArrayList<ObjectLocationModel>> available;
	/**
	 * Parsed sizes, kept ascending; a size label's view id is its index here, so the click handler
	 * maps back with sizes.get(id). Two keys parsing to the same size add two entries, while the
	 * map keeps only the later list.
	 */
	private ArrayList<Double> sizes = new ArrayList<Double>();
	/**
	 * Id of the container now on screen. filterLocation fills the other one, and the slide-out
	 * listener flips this value when the animation ends.
	 */
	private int usedContainer = R.id.container_1;
	private int currentPositionC1 = 0;
	private int currentPositionC2 = 0;
	/**
	 * Last size shown by filterLocation; it starts at 0, so the first tap on any positive size
	 * uses the right-to-left slide.
	 */
	private double currentSize = 0;
	/**
	 * Latitude and longitude stay 0.0 until onLocationChanged runs, and any list built before that
	 * measures distances from those values.
	 */
	private double lat;
	private double lng;
	/**
	 * Request code for the location settings screen, matched in onActivityResult.
	 */
	private static final int GPS_REQUEST = 0;
	
	@Override
    public void onStart() {
        super.onStart();       
    	// Logs an analytics screen view with the product name each time the activity becomes
    	// visible, not only when it is created; nothing is logged without the extra.
    	ProductsModels startedProduct = (ProductsModels) getIntent().getSerializableExtra("product");
		if (startedProduct != null) {
			GAHelpers.startActivity(this, "Dost\u0119pno\u015b\u0107: " + startedProduct.name);
		}
    }
    
    /**
     * Lookup uses String.valueOf(size), which matches the keys stored by SuccessLoadData: 42.0
     * gives "42.0". When no list exists, the hidden container is still cleared, but no animation
     * runs and currentSize is unchanged.
     */
    private void filterLocation(Double size) {
    	GAHelpers.userEvent(this, "sizes", "change", product.name+": "+size);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container;
		// usedContainer changes only when the slide-out ends, so a tap during the animation still
		// treats the outgoing container as the visible one.
		if (usedContainer == R.id.container_1) {
			container = (LinearLayout)findViewById(R.id.container_2);
		} else {
			container = (LinearLayout) findViewById(R.id.container_1);
		}
		container.removeAllViews();
		String key = String.valueOf(size).trim();
		ArrayList<ObjectLocationModel> locations = available.get(key);
		if (locations != null) {
			// Distances are refreshed from the current lat/lng before the list is sorted with the
			// model's own ordering. Unlike prepareView, no entries are dropped here for repeated
			// ids.
			for (int i = 0; i < locations.size(); i++) {
				locations.get(i).setDistance(lat, lng);
			}
			Collections.sort(locations);
			for (int i = 0; i < locations.size(); i++) {
				View v = inflater.inflate(R.layout.list_item_object_location, null);
				((TextView)v.findViewById(R.id.textName)).setText(locations.get(i).name);
				((TextView)v.findViewById(R.id.textAddress)).setText(locations.get(i).address);
				((TextView)v.findViewById(R.id.textPhoneNumber)).setText(locations.get(i).phoneNumber);
				locations.get(i).setDistance(lat, lng);
				((TextView)v.findViewById(R.id.textDistance)).setText(locations.get(i).getDistanceString());
				// The view id carries the location id, which the click handler passes as
				// location_id to the map screen.
				v.setId(locations.get(i).id);
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AvailableActivity.this, ObjectLocationMapActivity.class);
						intent.putExtra("location_id", v.getId());
						startActivity(intent);
					}
				});
				container.addView(v);
			}
			final double finalSize = size;
			// filterLocation is only called from a click, which already runs on the UI thread, so
			// this block runs at once and currentSize is updated after the animations start.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	// Both containers are made visible so the incoming one can be seen while it
			    	// slides in.
			    	findViewById(R.id.container_1).setVisibility(View.VISIBLE);
					findViewById(R.id.container_2).setVisibility(View.VISIBLE);
					Animation animation_in, animation_out;
					// Direction follows size order: going from 40.0 to 42.0 uses the right-to-left
					// pair. Going from 42.0 to 40.0, or tapping the same size again, uses the
					// left-to-right pair.
					if (currentSize < finalSize) {
						animation_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right_to_left);
						animation_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_to_left);
					} else {
						animation_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left_to_right);
						animation_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left_to_right);
					}
					// Only the outgoing animation has a listener. When it ends, usedContainer
					// flips to the container just filled and the old one is hidden.
					animation_out.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) {
							if (usedContainer == R.id.container_1) {
								usedContainer = R.id.container_2;
								findViewById(R.id.container_1).setVisibility(View.INVISIBLE);
							} else {
								usedContainer = R.id.container_1;
								findViewById(R.id.container_2).setVisibility(View.INVISIBLE);
							}
						}
					});
					// usedContainer still names the visible container here, so that container gets
					// animation_out and the freshly filled one gets animation_in.
					if (usedContainer == R.id.container_1) {
						findViewById(R.id.container_1).startAnimation(animation_out);
						findViewById(R.id.container_2).startAnimation(animation_in);
					}
					else {
						findViewById(R.id.container_1).startAnimation(animation_in);
						findViewById(R.id.container_2).startAnimation(animation_out);
					}
				}
			});
			currentSize = size;
		}
    }
    
    /**
     * Needs available and sizes to be complete, as they are when SuccessLoadData calls it. The
     * first label is not highlighted, and currentSize stays at 0.
     */
    private void prepareView() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.size_content);
    	HashMap<Integer, String> useLocation = new HashMap<Integer, String>();
    	for (int i = 0; i < sizes.size(); i++) {    		
    		String key = String.valueOf(sizes.get(i));
    		SyneriseTextView textView = new SyneriseTextView(this);
			textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ProximaNova_Light.otf"));
    		textView.setText(key);
    		// The id is the index into sizes, read back by the click handler below.
    		textView.setId(i);
    		textView.setTextSize(80);
    		textView.setTextColor(Color.argb(255, 179, 187, 200));
    		textView.setPadding(70, 20, 70, 20);
    		textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					// Every label is reset to the light grey before the tapped one turns darker,
					// so only one stays highlighted.
					for (int i = 0; i < ((LinearLayout) findViewById(R.id.size_content)).getChildCount(); i++) 
						((TextView) ((LinearLayout) findViewById(R.id.size_content)).getChildAt(i)).setTextColor(Color.argb(255, 179, 187, 200));
					((TextView) v).setTextColor(Color.argb(255, 91, 108, 126));
					filterLocation(sizes.get(id));
				}
    		});
    		layout.addView(textView);
    		// Only the first size's list is drawn here, straight into container_1, which matches
    		// the initial value of usedContainer.
    		if (i == 0) {
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout container = (LinearLayout) findViewById(R.id.container_1);
				ArrayList<ObjectLocationModel> locations = available.get(key.trim());
				if (locations == null) return;
				
				for (int j = 0; j < locations.size(); j++) {
					locations.get(j).setDistance(lat, lng);
				}
				Collections.sort(locations);
				for (int j = 0; j < locations.size(); j++) {
					
					// useLocation drops repeated location ids in this first list, keeping the
					// first occurrence after sorting.
					if (!useLocation.containsKey(locations.get(j).id)) {
						useLocation.put(locations.get(j).id, locations.get(j).name);
						View v = inflater.inflate(R.layout.list_item_object_location, null);
						((TextView)v.findViewById(R.id.textName)).setText(locations.get(j).name);
						((TextView)v.findViewById(R.id.textAddress)).setText(locations.get(j).address);
						((TextView)v.findViewById(R.id.textPhoneNumber)).setText(locations.get(j).phoneNumber);
						locations.get(j).setDistance(lat, lng);
						((TextView)v.findViewById(R.id.textDistance)).setText(locations.get(j).getDistanceString());
						v.setId(locations.get(j).id);
						v.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(AvailableActivity.this, ObjectLocationMapActivity.class);
								intent.putExtra("location_id", v.getId());
								startActivity(intent);
							}
						});
						container.addView(v);
					}
				}
    		}
    	}
    }
    
    /**
     * Receives the result of the Connection started in onCreate.
     */
    CommunicationListenerInterface communicationListenerInterface = new CommunicationListenerInterface()
	{
		@Override
		public void SuccessLoadData(Response response)
		{
			Iterator<String> keys = response.getJsonResponse().keys();
			available = new HashMap<String, ArrayList<ObjectLocationModel>>();
			
			// The loader is hidden before parsing, whatever the outcome.
			findViewById(R.id.loader).setVisibility(View.INVISIBLE);
			try {
				if (response.getJsonResponse().has("status") && response.getJsonResponse().getString("status").equals("product_combination_not_found")) {
					notAvailableProduct();
				} else {
					while (keys.hasNext()) {
						String key = keys.next();
						// The size is the second space-separated token of each top-level key, so a
						// key "X 42" gives "42". A token that is not a number skips the whole key.
						String size = key.split(" ")[1];
						try {
							sizes.add(Double.parseDouble(size));
						} catch (NumberFormatException e) {
							continue;
						}
						JSONArray locations = response.getJsonResponse().getJSONArray(key);
						ArrayList<ObjectLocationModel> arrayList = new ArrayList<ObjectLocationModel>();
						for (int i = 0; i < locations.length(); i++) {
							JSONObject object = locations.getJSONObject(i);
							int quantity = object.getInt("quantity");
							// Stores with zero quantity are left out.
							if (quantity == 0) continue;
							JSONObject address = object.getJSONObject("addres");
							ObjectLocationModel locationModel;
							try {
								// An existing model with this ident is reused and overwritten, and
								// a new one is made otherwise; a non-numeric ident skips the
								// entry.
								locationModel = ObjectLocationModel.getLocationByID(Integer.parseInt(address.getString("ident")));
							} catch (NumberFormatException e) {
								continue;
							}
							if (locationModel == null) locationModel = new ObjectLocationModel();
							locationModel.lng = address.getDouble("lng");
							locationModel.lat = address.getDouble("lat");
							locationModel.address = address.getString("address");
							locationModel.city = address.getString("address");
							locationModel.id = address.getInt("ident");
							// these locations are never listed
							if (locationModel.id == 242 || locationModel.id == 243 || locationModel.id == 509) continue;
							locationModel.name = object.getString("name");
							locationModel.phoneNumber = address.getString("phone");
							locationModel.save();
							arrayList.add(locationModel);
						}
						// The key must equal String.valueOf of the parsed double, because
						// filterLocation and prepareView look lists up that way; a size "42" from
						// the server is stored under "42.0".
						available.put(String.valueOf(Double.parseDouble(size)).trim(), arrayList);
						// Sorting after each key keeps sizes ascending for prepareView.
						Collections.sort(sizes);
					}
					prepareView();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				notAvailableProduct();
			}
		}

		@Override
		public void NoConnection() {}

		@Override
		public void ErrorLoadData(Response response) {
			notAvailableProduct();	
		}
	};
	
	/**
	 * Shared end state for an unknown product combination, a JSON error and a failed request:
	 * shows the not-available text and hides the loader.
	 */
	private void notAvailableProduct() {
		Log.d("not_availabel", "notAvailable work");
		((SyneriseTextView)findViewById(R.id.messages_box)).setText(getString(R.string.not_available_product));
		((SyneriseTextView) findViewById(R.id.messages_box)).setPadding(20, 0, 20, 20);
		findViewById(R.id.loader).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.available_activity);
		product = (ProductsModels) getIntent().getSerializableExtra("product");
		Display display = getWindowManager().getDefaultDisplay();
		// Before API 17 the plain display width is used. From API 17 on, the real metrics are
		// used, which count the full display including any navigation bar.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			windowWidth = display.getWidth();
		}
		else {
			DisplayMetrics metric = new DisplayMetrics();
			display.getRealMetrics(metric);
			windowWidth = metric.widthPixels;
		}
		RelativeLayout.LayoutParams paramsC1 = (RelativeLayout.LayoutParams) findViewById(R.id.container_1).getLayoutParams();
		RelativeLayout.LayoutParams paramsC2 = (RelativeLayout.LayoutParams) findViewById(R.id.container_2).getLayoutParams();
		paramsC1.width = windowWidth;
		paramsC2.width = windowWidth;
		
		findViewById(R.id.container_1).setLayoutParams(paramsC1);
		findViewById(R.id.container_2).setLayoutParams(paramsC2);
		
		// Location setup runs apart from the availability request. With GPS off, a dialog offers
		// the location settings screen.
		if (isGPSEnabled()) handleLocation();
		else askToTurnOnGPS();

		if(product!=null) {
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
			((SyneriseTextView)findViewById(R.id.entity_name)).setText(product.name.toUpperCase());
			((SyneriseTextView)findViewById(R.id.entity_code)).setText(product.sku.toUpperCase());
			UrlImageView image = (UrlImageView)findViewById(R.id.entity_image);
			// The image URL is the configured resize prefix plus the product image path with the
			// shop host removed, ending with a height in pixels equal to 80dp.
			image.setUrl(((Application)getApplicationContext()).getConfigValue("image_resize", "")+product.imageUrl.replaceAll("http://www.shop.example", "")+"&h="+GraphicsHelpers.dpToPx(80, AvailableActivity.this));
			Request request = new Request();
			request.setUrl(getString(R.string.api_url)+"/product/location-avail");
			request.setMethod(2);
			request.setType(1);
			request.addParam("item_index", product.sku);
			request.setCache(true);
			Connection connection = new Connection(this, request);
			connection.setListenerInterface(communicationListenerInterface);
			// The request runs on its own thread, and its result arrives through
			// communicationListenerInterface.
			new Thread(connection).start();
			findViewById(R.id.productHeader).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opened from the code scanner, the header leads to the product's collection
					// details; opened from anywhere else, it just closes this screen.
					if (getIntent().hasExtra("calling_activity") && getIntent().getStringExtra("calling_activity").equals("CodeScan")) {
						Intent i = new Intent(AvailableActivity.this, CollectionDetailsActivity.class);
						i.putExtra("category_id", product.categoryID);
						i.putExtra("product_id", product.id);
						startActivity(i);
					} else {
						finish();
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from settings re-checks GPS, so the dialog appears again while GPS is still
		// off.
		if (requestCode == GPS_REQUEST) {
			if (isGPSEnabled()) handleLocation();
			else askToTurnOnGPS();
		}
	}
	
	private void handleLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    Criteria criteria = new Criteria();

	    // Only enabled providers are considered. A cached fix is used at once; otherwise GPS
	    // updates are requested every 1000 ms with no minimum distance.
	    Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
	    if (location != null) {
	        onLocationChanged(location);
	    } else {
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	    }
	}
    
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Updates stop after the first fix, so the position is taken only once per request.
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops updates still waiting for a first fix.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}
	
	private boolean isGPSEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	private void askToTurnOnGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.turn_on_gps);
		builder.setMessage(R.string.please_turn_on_gps);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, GPS_REQUEST);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void onProviderDisabled(String provider) { }
	public void onProviderEnabled(String provider) { }
	public void onStatusChanged(String provider, int status, Bundle extras) { }
}
