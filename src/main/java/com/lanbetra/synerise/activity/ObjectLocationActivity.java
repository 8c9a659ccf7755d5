/*
 * Lists object locations loaded through ObjectLocationFunction and opens the map screen for a
 * tapped row. On creation it wires a list adapter and a data listener, then checks that GPS is on,
 * sending the user to location settings through a dialog and checking again on return. The first
 * location fix stores the device latitude and longitude in the function and starts the first
 * getLocations call with the saved login token. After that, requests come only from the scroll
 * listener, and location updates are removed after the first fix or when the screen is destroyed.
 */
package com.lanbetra.synerise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.synerise.DataFunction.DataFunctionListener;
import com.lanbetra.synerise.DataFunction.ObjectLocationFunction;
import com.lanbetra.synerise.DataFunction.models.ObjectLocationModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.user.data.UserPreferences;

import java.util.ArrayList;

/**
 * Implements LocationListener so that a cached fix (passed in by handleLocation) and a live fix
 * from the location manager are handled by the same onLocationChanged.
 */
public class ObjectLocationActivity extends Activity implements LocationListener{

	
	
	/**
	 * Request code for the location settings screen; onActivityResult uses it to recognise the
	 * return from that screen.
	 */
	private final static int GPS_REQUEST = 0;
	
	
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.object_location);
		

		ListView listView = (ListView) findViewById(R.id.listView);
		// The adapter is final because the click, data and scroll listeners all capture it. It
		// starts with no data, so getCount returns 0 until setData is called.
		final ObjectLocationAdapter adapter = new ObjectLocationAdapter(this, R.layout.list_item_object_location);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				Intent intent = new Intent(ObjectLocationActivity.this, ObjectLocationMapActivity.class);
				// The map activity reads this extra with a default of 0 and finishes unless the id
				// is positive.
				intent.putExtra("location_id", adapter.getItem(position).id);
				startActivity(intent);
				
			}
		});
		
		
		
		
		// Created before the listeners and before handleLocation, because handleLocation can call
		// onLocationChanged synchronously and that method uses locationFunction.
		locationFunction = new ObjectLocationFunction(this);
		
		
		// Success and no connection both refill the list from getData and swap the progress bar
		// for the list. An error only logs, so the progress bar stays visible.
		DataFunctionListener dataFunctionListener = new DataFunctionListener() {

			public void successLoadData() {
				// The rows show exactly what getData returns.
				adapter.setData(locationFunction.getData());
				adapter.notifyDataSetChanged();				
				
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				findViewById(R.id.listView).setVisibility(View.VISIBLE);
				
			}
			
			public void noConnection() {
				// Even without a connection, the list shows whatever getData holds at this point.
				adapter.setData(locationFunction.getData());
				adapter.notifyDataSetChanged();				
				
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				findViewById(R.id.listView).setVisibility(View.VISIBLE);
				
			}


			public void errorLoadData(String error) {
				Log.i("ERROR LOAD DATA", error);
				
			}
		};
		// The listener is attached before handleLocation can start the first getLocations call.
		locationFunction.setDataFunctionListener(dataFunctionListener);

		// When the last row comes into view, the next page is asked for, unless the server has
		// no more or a request is still running.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The totalItemCount > 0 check stops this from firing on the empty list before the
				// first load, where 0 + 0 >= 0 would hold. For example, with 20 rows, first
				// visible 15 and 5 visible, 15 + 5 >= 20 requests more.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& locationFunction.isMoreData() && locationFunction.checkThreadStatus()) {
					// The token is read fresh on each request; an empty string is passed when none
					// is stored.
					UserPreferences userPreferences = new UserPreferences(ObjectLocationActivity.this);
					locationFunction.getLocations(userPreferences.getUserString(UserPreferences.USER_LOGIN_TOKEN, ""));
				}
			}
		});

		if (isGPSEnabled()){
			handleLocation();
		}
		else
		{
			askToTurnOnGPS();
		}
		
		
	}
	
	/**
	 * resultCode is ignored; only the GPS state after returning counts. While GPS stays off, the
	 * dialog is shown again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == GPS_REQUEST) {
	    	if (isGPSEnabled()){
				handleLocation();
			}
			else
			{
				askToTurnOnGPS();
			}
	    }
	}
	
	
	/**
	 * Uses the last known location from the best enabled provider if one exists. Otherwise it
	 * registers for GPS and network updates (1000 ms, 0 m minimum distance), and onLocationChanged
	 * removes both registrations after the first fix.
	 */
	private void handleLocation(){
		LocationManager locationManager = (LocationManager)
		            getSystemService(Context.LOCATION_SERVICE);

		// Create a criteria object to retrieve provider
		Criteria criteria = new Criteria();

		// Get the name of the best provider
		String provider = locationManager.getBestProvider(criteria, true);

		// Get Current Location
		Location myLocation = locationManager.getLastKnownLocation(provider);
		
		if (myLocation != null) {
			onLocationChanged(myLocation);
			
		}
		else
		{
			 locationManager.requestLocationUpdates(
		                LocationManager.GPS_PROVIDER, 1000, 0, this);
		        locationManager.requestLocationUpdates(
		                LocationManager.NETWORK_PROVIDER, 1000, 0, this);
		}
		 
	}
	
	/**
	 * Reached directly from handleLocation or from the location manager. In both cases it loads
	 * the first page and then unregisters, so later fixes do not reload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i("ON LOCATION CHANGE", "OK");
		
		if (location != null) {

			locationFunction.setLat(location.getLatitude());
			locationFunction.setLng(location.getLongitude());
			
			UserPreferences userPreferences = new UserPreferences(this);
			
			// The coordinates are set just above, so the function holds the current position when
			// this request starts.
			locationFunction.getLocations(userPreferences.getUserString(UserPreferences.USER_LOGIN_TOKEN, ""));
			
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
			// Removes this listener from both the GPS and network registrations. If the fix came
			// from getLastKnownLocation, nothing is registered and this has no effect.
			lm.removeUpdates(ObjectLocationActivity.this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends updates still waiting for a first fix.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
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
	 * Keeps its own list instead of ArrayAdapter's storage, and getCount, getItem and getView all
	 * read that list. setData swaps the reference, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	class ObjectLocationAdapter extends ArrayAdapter<ObjectLocationModel> {

		ArrayList<ObjectLocationModel> data;
		int layoutResourceId;
		Context context;

		public ObjectLocationAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
			this.layoutResourceId = textViewResourceId;
		}

		public int getCount() {
			// Before the first setData the list is null, which shows as an empty list.
			return data != null ? data.size() : 0;
		}

		public ObjectLocationModel getItem(int index) {
			return data.get(index);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ObjectLocationHolder holder;

			// View holder pattern: a newly inflated row caches its four TextViews in its tag, and
			// recycled rows reuse them without calling findViewById.
			if (row == null) {
				// This cast depends on the adapter being built with the activity as context, as
				// onCreate does.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new ObjectLocationHolder();

				holder.name = (TextView) row.findViewById(R.id.textName);
				holder.address = (TextView) row.findViewById(R.id.textAddress);
				holder.phoneNumber = (TextView) row.findViewById(R.id.textPhoneNumber);
				holder.distance = (TextView) row.findViewById(R.id.textDistance);

				row.setTag(holder);
			} else {
				holder = (ObjectLocationHolder) row.getTag();
			}

			ObjectLocationModel object = data.get(position);

			holder.name.setText(object.name);
			holder.address.setText(object.address);
			holder.phoneNumber.setText(object.phoneNumber);
			
			String distanceString;
			double distanceDouble = object.getDistance();
			// The distance is treated as kilometres and truncated. For example, 2.7 shows "2 KM",
			// 0.45 shows "450 M", and exactly 1 shows "1000 M", since only values above 1 use KM.
			if (distanceDouble > 1){
				distanceString = ((int)distanceDouble) + " KM";
			}
			else
			{
				distanceString = ((int)(distanceDouble*1000)) + " M";
			}
			holder.distance.setText(distanceString);
			
			

			return row;
		}

		public void setData(ArrayList<ObjectLocationModel> data) {
			// Stores the given list itself, so later changes to it show after the next
			// notifyDataSetChanged.
			this.data = data;

		}

		private class ObjectLocationHolder {
			TextView name;
			TextView address;
			TextView phoneNumber;
			TextView distance;
			
		}

	}

	private ObjectLocationFunction locationFunction; 
	

	
	
	/**
	 * Only the GPS provider is checked, so a device with only network location enabled still gets
	 * the dialog.
	 */
	private boolean isGPSEnabled(){
    	LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	
    }
    
    /**
     * The dialog's only button opens location settings for a result with GPS_REQUEST, which brings
     * control back to onActivityResult.
     */
    private void askToTurnOnGPS(){
    	

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder
    			.setTitle(R.string.turn_on_gps)
    			.setMessage(R.string.please_turn_on_gps)
    			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					Intent gpsOptionsIntent = new Intent(
    							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    					startActivityForResult(gpsOptionsIntent, GPS_REQUEST);
    				}
    			});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    
	
	
}
