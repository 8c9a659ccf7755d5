/*
 * Stores beacon records in the ActiveAndroid "Beacons" table and finds one by its uuid, major and
 * minor values.
 */
package com.lanbetra.synerise.DataFunction.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Beacons")
public class BeaconModel extends Model {

	@Column(name = "locationID")
	public int locationID;
	public static int BEACON_FIND_IN_SYNERISE = 1;
	public static int BEACON_IS_IGNORE = 2;
	public static int BEACON_IS_ACTIVE = 3;
	@Column(name = "major")
	public int major;
	@Column(name = "minor")
	public int minor;
	@Column(name = "name")
	public String name;
	@Column(name = "uuid")
	public String uuid;
	@Column(name = "mac")
	public String mac;
	/**
	 * The field and column names differ here and for rssiDistance, so queries must use
	 * "lastUpdate" and "rssiMinSign".
	 */
	@Column(name = "lastUpdate")
	public long timeUpdate;
	@Column(name = "rssiMinSign")
	public int rssiDistance;
	@Column(name = "is_beacon")
	public boolean isBeacon;
	@Column(name = "title")
	public String title;
	@Column(name = "message")
	public String message;
	@Column(name = "url")
	public String url;
	@Column(name = "params")
	public String params;
	@Column(name = "timeLastNotification")
	public long timeLastNotification;
	@Column(name = "status")
	public int status;

	/**
	 * The uuid is bound as a query argument, while minor and major are written into the SQL text;
	 * executeSingle gives one matching row.
	 */
	public static BeaconModel getBeacon(String uuid, int major, int minor) {
		return new Select()
				.from(BeaconModel.class)
				.where("uuid = ? AND minor = " + minor
						+ " AND major = " + major, uuid).executeSingle();

	}

}
