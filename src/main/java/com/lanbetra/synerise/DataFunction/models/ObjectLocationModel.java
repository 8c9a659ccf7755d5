/*
 * Stores places in the ActiveAndroid "Locations" table, finds one by location id and lists all of
 * them sorted by distance from a given point. Distance is not a column. It is kept in memory and
 * set per object by the haversine calculation. compareTo uses it, so sorting puts the nearest
 * place first.
 */
package com.lanbetra.synerise.DataFunction.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;

@Table(name = "Locations")
public class ObjectLocationModel extends Model implements Comparable<ObjectLocationModel> {

	/**
	 * The server's location id, stored as location_id and separate from the row id that
	 * ActiveAndroid's Model keeps.
	 */
	@Column(name = "location_id")
	public int id;
	@Column(name = "name")
	public String name;
	@Column(name = "vatNum")
	public String vatNum;
	@Column(name = "address")
	public String address;
	@Column(name = "city")
	public String city;
	@Column(name = "state")
	public String state;
	@Column(name = "postalCode")
	public String postalCode;
	@Column(name = "email")
	public String email;
	@Column(name = "website")
	public String website;
	@Column(name = "phoneNumber")
	public String phoneNumber;
	@Column(name = "description")
	public String description;
	@Column(name = "logoMobile")
	public String logoMobile;
	@Column(name = "logoWebsite")
	public String logoWebsite;
	@Column(name = "lat")
	public Double lat;
	@Column(name = "lng")
	public Double lng;
	@Column(name = "category")
	public String category;
	@Column(name = "open_workdays_from")
	public String openWorkDaysFrom;
	@Column(name = "open_workdays_to")
	public String openWorkdaysTo;
	@Column(name = "open_saturday_from")
	public String openSaturdayFrom;
	@Column(name = "open_saturday_to")
	public String openSaturdayTo;
	@Column(name = "open_sunday_from")
	public String openSundayFrom;
	@Column(name = "open_sunday_to")
	public String openSundayTo;

	/**
	 * In kilometres; stays 0 until one of the setDistance methods or getDistance(lat, lng) runs.
	 */
	private double distance = 0;

	private final static double earthRadius = 6371; // km

	public static ObjectLocationModel getLocationByID(int id) {
		return new Select()
				.from(ObjectLocationModel.class)
				.where("location_id = " + id)
				.executeSingle();
	}

	/**
	 * Loads every row, writes each one's distance from (lat, lng) and sorts nearest first; the
	 * computed distances stay on the returned objects.
	 */
	public static ArrayList<ObjectLocationModel> getLocationsOrderByDistance(
			double lat, double lng) {
		From from = new Select().from(ObjectLocationModel.class);
		ArrayList<ObjectLocationModel> locations = (ArrayList<ObjectLocationModel>) from
				.execute();
		for (ObjectLocationModel objectLocationModel : locations) {
			objectLocationModel.setDistance(lat, lng);
		}
		Collections.sort(locations);
		return locations;
	}

	public String getDistanceString() {
		String dist = "";

		// Above 1 km the whole kilometres are shown, truncated, so 2.7 gives "2 KM". At 1 km or
		// less metres are shown: 0.35 gives "350 M" and exactly 1.0 gives "1000 M".
		if (distance > 1) {
			dist = (int) distance + " KM";
		} else {
			dist = (int) (distance * 1000) + " M";
		}

		return dist;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * This row's lat and lng must not be null, since unboxing a null Double throws
	 * NullPointerException. The result is cast to float before it is stored, so it keeps only
	 * float precision.
	 */
	public void setDistance(double lat, double lng) {

		// diferenta de la punctul curent pana la locatie
		double dLat = Math.toRadians(lat - this.lat);
		double dlng = Math.toRadians(lng - this.lng);

		// formula haversine
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(this.lat)) * Math.sin(dlng / 2)
				* Math.sin(dlng / 2);

		// formula arctangenta
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		// raza pamantului * arctangenta
		this.distance = (float) (earthRadius * c);
	}

	/**
	 * Recomputes and overwrites the stored distance on every call.
	 */
	public double getDistance(double lat, double lng) {
		setDistance(lat, lng);
		return this.distance;
	}

	@Override
	public int compareTo(ObjectLocationModel l) {
		// Orders by ascending distance: a row at 0.5 km compared with one at 2 km returns -1, so
		// it sorts first; equal distances give 0.
		return l.getDistance() == getDistance() ? 0
				: l.getDistance() < getDistance() ? 1 : -1;
	}
}
