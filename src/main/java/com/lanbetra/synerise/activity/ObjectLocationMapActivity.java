/*
 * Shows one stored object location: name, address, phone numbers that start a call when tapped,
 * and opening hours. Once a device fix arrives, it also shows the distance in the header and a map
 * centred on the object with a marker. The record is read from the ActiveAndroid table by the
 * "location_id" extra, and without a positive id the activity finishes at once. The GPS check,
 * settings dialog and one-shot location flow follow the list screen, with onLocationChanged
 * filling the map from the first fix and then removing updates.
 */
package com.lanbetra.synerise.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanbetra.synerise.DataFunction.models.ObjectLocationModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.widgets.SyneriseTextView;

public class ObjectLocationMapActivity extends FragmentActivity implements LocationListener, View.OnClickListener{
    
	/**
	 * Set in onCreate before any location handling starts; onLocationChanged reads it to compute
	 * the distance and place the marker.
	 */
	private ObjectLocationModel objectLocationModel;
	private final static int GPS_REQUEST = 0;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_object_location_map);
		
		// A missing extra gives 0, which is treated as no location.
		int idLocationFromIntent = getIntent().getIntExtra("location_id", 0);
		
		if (idLocationFromIntent > 0){
			
			// executeSingle returns a single row matching the location_id column.
			objectLocationModel = new Select().from(ObjectLocationModel.class).where("location_id = ?", idLocationFromIntent).executeSingle();
			
			((TextView)findViewById(R.id.header_text)).setText(objectLocationModel.getDistanceString());
			
			((TextView)findViewById(R.id.textName)).setText(objectLocationModel.name);
			((TextView)findViewById(R.id.textAddress)).setText(objectLocationModel.address);
			((TextView)findViewById(R.id.textPhoneNumber)).setText(objectLocationModel.phoneNumber);
			((TextView)findViewById(R.id.textPhoneNumber1)).setText(objectLocationModel.phoneNumber);
			
			// Opening hours are shown only when the workday start is neither null nor the literal
			// text "null". The Saturday and Sunday values are printed exactly as stored.
			if (objectLocationModel.openWorkDaysFrom != null && !objectLocationModel.openWorkDaysFrom.equals("null")){
			
				((TextView)findViewById(R.id.textOpenHours)).setText(getString(R.string.open_hours) + ": "
						+ getString(R.string.workdays) + ": " + objectLocationModel.openWorkDaysFrom + " - " +objectLocationModel.openWorkdaysTo + ", "
						+ getString(R.string.saturday) + ": " + objectLocationModel.openSaturdayFrom + " - " +objectLocationModel.openSaturdayTo + ", "
						+ getString(R.string.sunday) + ": " + objectLocationModel.openSundayFrom + " - " +objectLocationModel.openSundayTo);
			}
			
			// Both phone views dial the same number through runNumber.
			findViewById(R.id.textPhoneNumber1).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					runNumber(v);
					
				}
			});
			
			findViewById(R.id.textPhoneNumber).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					runNumber(v);
					
				}
			});
			
			
		}
		else
		{
			finish();
			// no location to show; skip location handling that needs the model
			return;
		}
		
		if (isGPSEnabled()){
			handleLocation();
		}
		else
		{
			askToTurnOnGPS();
		}
	
	}
	/**
	 * Takes the text of the tapped SyneriseTextView as the number. ACTION_CALL places the call
	 * directly instead of opening the dialer, and Android requires the CALL_PHONE permission for
	 * it.
	 */
	private void runNumber(View v){
		String number = ((SyneriseTextView)v).getText().toString();
		Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+number));
        startActivity(callIntent);
	}
	
	
	/**
	 * As on the list screen, only the GPS state counts, and the dialog repeats while GPS stays
	 * off.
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
	 * As on the list screen, the updates end with the first fix, or when the screen is destroyed.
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

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
	
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		
	}

	private boolean isGPSEnabled(){
    	LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	
    }
    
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
	

	public void onClick(View v) {

		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends updates still waiting for a first fix.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * Recomputes the model's distance from the device position and refreshes the header. The map
	 * is centred on the object, not on the device.
	 */
	public void onLocationChanged(Location location) {
		if (location != null) {

			// setDistance takes the device coordinates, and getDistanceString then formats the
			// updated value for the header.
			objectLocationModel.setDistance(location.getLatitude(), location.getLongitude());
			
			((TextView)findViewById(R.id.header_text)).setText(objectLocationModel.getDistanceString());
			
			
			// Getting reference to the MapFragment of the layout
	        MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
	 
	        // Getting GoogleMap object from the MapFragment
	        GoogleMap googleMap = fm.getMap();
	 
	        // Creating a LatLng object for the object's location
	        LatLng latLng = new LatLng(objectLocationModel.lat, objectLocationModel.lng);
	 
	        // Showing the object's location in Google Map
	        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
	        
	        // Adds a marker at the object's position with the pin_map icon.
	        googleMap.addMarker(new MarkerOptions().position(new LatLng(objectLocationModel.lat, objectLocationModel.lng))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_map)));

			// Only the first fix is needed, so no later fix adds another marker.
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			
	        
	    
				
	
		}
	}
	
}
