/*
 * Reacts to Bluetooth LE scan results by recognising iBeacons, keeping a stored record per
 * uuid/major/minor, and showing a promotion notification for beacons the Synerise server marked
 * active. onLeScan sends an unchecked or stale beacon to checkDevice, which sends its identifiers
 * to the server on a new thread; a recently checked one goes to triggerAction instead. The
 * server's answer comes back through SuccessLoadData or ErrorLoadData, which set the stored status
 * to active or ignored and keep the notification text and URL. setContext must run before
 * scanning, because the request and notification code read resources and services from the
 * context.
 */
package com.lanbetra.synerise.beacons;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.models.BeaconModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.activity.SplashActivity;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BluetoothAdapter.LeScanCallback needs API 18, hence the target level.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PromotionLeScan extends SyneriseLeScan implements CommunicationListenerInterface {

    /**
     * Beacon uuid read from the application config
     */
    private String uuid;

    /**
     * Beacon major read from the application config
     */
    private int major;

    /**
     * Time after which the beacon status is checked again in Synerise
     */
    private static final long timeUpdateStatus = 3600000; //we must check the time again this beacon

    /**
     * Minimum time between two notifications for the same beacon
     */
    private static final long timeTriggerStatus = 900000;

    @Deprecated
    private void debugWriteData(HashMap<String,String> param, int rssi){
        // Joins each key/value pair as "key: value" on its own line into a local string.
        String report="";
        Iterator it = param.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,String> pairs = (Map.Entry)it.next();
            report +=  pairs.getKey() + ": " + pairs.getValue() + "\n";
        }
    }

    /**
     *
     * @param device     Returned Bluetooth Device.
     * @param rssi       Received signal strength.
     * @param scanRecord Scan record including both advertising data and scan response data.
     */
    @Override
    public void onLeScan (final BluetoothDevice device, int rssi, byte[] scanRecord) {
        HashMap<String,String> result = ScanRecordParser.getAdvertisements(scanRecord);
        // The parsed beacon then gets the signal strength and the device's MAC and name, which the
        // scan record does not carry.
        Beacon beacon = IBeaconRecordParser.scanRecord(scanRecord);
        beacon.setRssi(rssi);
        beacon.setMac(device.getAddress());
        beacon.setName(device.getName());

        if(beacon.isIBeacon()){
            // The stored record is found by uuid, major and minor; if none exists, a fresh model
            // is filled from the scan but is saved only on the check branch below.
            BeaconModel beaconModel = BeaconModel.getBeacon(beacon.getUUID(),beacon.getMajor(),beacon.getMinor());

            if(beaconModel == null){
                beaconModel = new BeaconModel();
                beaconModel.mac = device.getAddress();
                beaconModel.name = beacon.getName();
                beaconModel.uuid = beacon.getUUID();
                beaconModel.minor = beacon.getMinor();
                beaconModel.major = beacon.getMajor();
            }

            long currentTime = new Date().getTime();

            // Status 0 or an update older than one hour (3600000 ms) triggers a server check, e.g.
            // timeUpdate 1000000 and now 4000000 gives 4000000 - 3600000 = 400000, which is not
            // above 1000000, so the cached status is used.
            if(beaconModel.status == 0 ||  beaconModel.timeUpdate < currentTime - timeUpdateStatus){
                //zapisz stan
                beaconModel.status = BeaconModel.BEACON_FIND_IN_SYNERISE;
                beaconModel.timeUpdate = currentTime;
                beaconModel.save();

                checkDevice(beaconModel);
            }else{
                triggerAction(beaconModel,rssi);
            }
        }
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);

        Application app = (Application) context.getApplicationContext();
        uuid = app.getConfigValue("uuid", "");
        // parseInt throws NumberFormatException when the configured major is not a decimal
        // integer.
        major = Integer.parseInt(app.getConfigValue("major", "0"));

    }

    /**
     * Sprawdzanie urządzenia w systemie synerise
     *
     * @param beaconModel
     */
    private void checkDevice (BeaconModel beaconModel) {
        Request request = new Request();
        request.setMethod(2);
        request.setType(1);
        // The endpoint is built from two string resources, so context must already be set.
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.check_beacon));
        request.addParam("minor",String.valueOf(beaconModel.minor));
        request.addParam("major",String.valueOf(beaconModel.major));
        request.addParam("uuid",String.valueOf(beaconModel.uuid));

        // Registering this object as listener routes the response to SuccessLoadData or
        // ErrorLoadData.
        Connection connection = new Connection(context);
        connection.setListenerInterface(this);
        connection.setRequest(request);

        // The request runs on its own thread, so the scan callback returns without waiting for the
        // network.
        Thread x = new Thread(connection);
        x.start();
    }


    /**
     * Shows a notification for an active beacon, at most once per timeTriggerStatus
     *
     * @param userBeacon
     * @param rssi device signal strength
     */
    private void triggerAction(BeaconModel userBeacon, int rssi) {
        long currentTime = new Date().getTime();
        // Both conditions must hold: the beacon is active, and the last notification is older than
        // 15 minutes (900000 ms); with timeLastNotification 0 the first active scan always fires.
        if(userBeacon.timeLastNotification < currentTime - timeTriggerStatus && userBeacon.status == BeaconModel.BEACON_IS_ACTIVE){
            // The time is saved before the notification is built, so scans arriving meanwhile fall
            // inside the 15-minute window and are skipped.
            userBeacon.timeLastNotification = currentTime;
            userBeacon.save();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentInfo(userBeacon.message);
            mBuilder.setContentTitle(userBeacon.title);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setAutoCancel(true);
            mBuilder.setVibrate(new long[]{100, 200, 300, 500, 800});

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(sound);


            Intent resultIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
            // SplashActivity receives the beacon's minor and its info URL as extras.
            resultIntent.putExtra("minor", userBeacon.minor);
            resultIntent.putExtra("url", userBeacon.url);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code is the notification id, so each notification keeps its own extras.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context.getApplicationContext(), userBeacon.major, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The major is the notification id, so a second beacon with the same major replaces
            // the shown notification instead of adding one.
            mNotificationManager.notify(userBeacon.major, mBuilder.build());
        }
    }

    @Override
    public void SuccessLoadData(Response response) {
        JSONObject jsonObject = response.getJsonResponse();

        try {
            // A missing "status", "beacon" or field throws JSONException, caught below, and leaves
            // the stored model unchanged.
            if(jsonObject.getString("status").equals("ok")){
                Log.d("PromotionLeScann", "status_ok");
                jsonObject = jsonObject.getJSONObject("beacon");
                // The record is found again from the identifiers the server echoes back, because
                // the callback receives only the response, not the model that was sent.
                BeaconModel userBeacon = BeaconModel.getBeacon(jsonObject.getString("uuid"), jsonObject.getInt("major"), jsonObject.getInt("minor"));
                if(userBeacon != null){
                    Log.d("PromotionLeScann", "model nie null");
                    userBeacon.status = BeaconModel.BEACON_IS_ACTIVE;
                    userBeacon.locationID = jsonObject.getInt("locationId");
                    userBeacon.message = jsonObject.getString("notification");
                    userBeacon.url = jsonObject.getString("infoUrl");
                    userBeacon.title = jsonObject.getString("notificationTitle");
                    userBeacon.save();
                    Log.d("PromotionLeScann", "Beacon return save");
                }
            }else{
                // Any status other than "ok" marks the beacon ignored, so triggerAction never
                // notifies for it.
                jsonObject = jsonObject.getJSONObject("beacon");
                BeaconModel userBeacon = BeaconModel.getBeacon(jsonObject.getString("uuid"), jsonObject.getInt("major"), jsonObject.getInt("minor"));
                if(userBeacon != null){
                    userBeacon.status = BeaconModel.BEACON_IS_IGNORE;
                    userBeacon.save();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ErrorLoadData(Response response) {
        JSONObject jsonObject = response.getJsonResponse();

        try {
            // Only "wrong_data" marks the beacon ignored; other errors keep the pending status, so
            // the beacon is checked again once the hour since timeUpdate has passed.
            if(jsonObject.getString("status").equals("wrong_data")){
                jsonObject = jsonObject.getJSONObject("beacon");
                BeaconModel userBeacon = BeaconModel.getBeacon(jsonObject.getString("uuid"), jsonObject.getInt("major"), jsonObject.getInt("minor"));
                if(userBeacon != null){
                    userBeacon.status = BeaconModel.BEACON_IS_IGNORE;
                    userBeacon.save();
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * With no connection the model keeps its pending status until the hourly recheck in onLeScan.
     */
    @Override
    public void NoConnection() {
    }
}
