/*
 * Keeps a Bluetooth Low Energy scan running in cycles for the application's beacon callback.
 * onCreate reads the run_bluetooth mode from the application config, may turn the adapter on, then
 * instantiates the SyneriseLeScan subclass named by the beacon_le_scann_callback config value. If
 * the adapter is on and that class loads, a Timer ticks every 100 ms and alternates about 5
 * seconds of scanning with about 20 seconds of rest. The static serviceStarted flag keeps a second
 * onCreate from starting another timer until onDestroy clears it and stops the scan.
 */
package com.lanbetra.synerise.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.beacons.SyneriseLeScan;
import com.lanbetra.synerise.user.data.UserPreferences;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is bluetooth service class for beacon clients. You must extend {@link SyneriseLeScan} abstract class for your own application logic in your app.
 *
 * @see {@link SyneriseLeScan}
 */
public class BeaconService extends Service {
    /**
     * Modes for the run_bluetooth config value read in onCreate. A missing value defaults to 1,
     * RUN_ALWAYS_BLUETOOTH, and any other number leaves the adapter as it is.
     */
    public static final int RUN_ALWAYS_BLUETOOTH = 1;
    public static final int RUN_BLUETOOTH_SETTINGS = 2;
    public static final int RUN_BLUETOOTH_IF_ENABLED = 3;
    public static final int NOT_USE_BLUETOOTH = 4;

    /**
     * In this time we scan for Beacaon signals
     */
    private static final long scanTime = 5000;

    /**
     * In this time we are resting and dont use scanning.
     */
    private static final long breakTime = 20000;

    /**
     * Timer for main thread of Scanning
     */
    private Timer timerCheck;

    /**
     * @see {@link BluetoothAdapter}
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Flag with run scannig
     */
    private int scanStatus = 0;

    /**
     * @see {@link SyneriseLeScan}
     */
    private SyneriseLeScan leScanCallback;

    /**
     * Static, so every instance in the process shares it. It is set only after the callback class
     * loads, so a failed start lets the next onCreate try again.
     */
    private static boolean serviceStarted = false;

    private long lastTimeStartScan = 0;

    private long breakTimeStart = 0;

    private ServiceBinder serviceBinder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!serviceStarted) {
            // parseInt throws NumberFormatException if the config value is not a number.
            int runBluetooth = Integer.parseInt(((Application) getApplication()).getConfigValue("run_bluetooth", "1"));
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // With the adapter off, mode 1 turns it on and mode 2 does so only when the stored
                // bluetooth_preferences value is 1, which is also the default when unset. Modes 3,
                // 4 and any others leave it off.
                if (!bluetoothAdapter.isEnabled() && runBluetooth != RUN_BLUETOOTH_IF_ENABLED) {
                    if (runBluetooth == RUN_ALWAYS_BLUETOOTH) {
                        bluetoothAdapter.enable();
                    } else if (runBluetooth == RUN_BLUETOOTH_SETTINGS) {
                        UserPreferences prefs = new UserPreferences(getApplicationContext());
                        int config = prefs.getUserInt(UserPreferences.USER_BLUETOOTH_PREFERENCES, 1);
                        if (config == 1) {
                            bluetoothAdapter.enable();
                        }
                    }
                }

                // BluetoothAdapter.enable() is asynchronous, so right after enabling the adapter
                // may still be off, and then no scan is set up in this onCreate.
                if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
                    String scanCallbackName = ((Application) getApplication()).getConfigValue("beacon_le_scann_callback", "");
                    if (scanCallbackName.equals("")) {
                        Log.w("Warning", "LeScanCallback is not defined in config file");
                    } else {
                        try {
                            // The named class needs a public no-argument constructor. A wrong type
                            // or a reflection failure logs and returns before serviceStarted is
                            // set.
                            Object scanCallback = Class.forName(scanCallbackName).newInstance();
                            if (scanCallback instanceof SyneriseLeScan) {
                                leScanCallback = (SyneriseLeScan) scanCallback;
                                leScanCallback.setContext(getApplicationContext());
                            } else {
                                Log.w("Warning", "LeScanCallback must extends abstract class SyneriseLeScan");
                                return;
                            }
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                            return;
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            return;
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            return;
                        }

                        serviceStarted = true;
                        // startLeScan and stopLeScan exist from API 18, so older systems only log
                        // a warning.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            timerCheck = new Timer();
                            timerCheck.schedule(new TimerTask() {
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                                @Override
                                public void run() {
                                    // scanStatus 1 means scanning and 0 means resting.
                                    // breakTimeStart starts at 0, so the first tick starts a scan
                                    // at once. Example: a scan started at t=0 stops on the first
                                    // tick after 5000 ms, about t=5.1 s, and the next one starts
                                    // on the first tick after a further 20000 ms, about t=25.2 s.
                                    if (scanStatus == 1 && (new Date().getTime() - (lastTimeStartScan) > scanTime)) {
                                        bluetoothAdapter.stopLeScan(leScanCallback);
                                        lastTimeStartScan = 0;
                                        scanStatus = 0;
                                        breakTimeStart = new Date().getTime();
                                    } else {
                                        if (scanStatus == 0 && (new Date().getTime() - breakTimeStart > breakTime)) {
                                            lastTimeStartScan = new Date().getTime();
                                            leScanCallback.onStartScan();
                                            bluetoothAdapter.startLeScan(leScanCallback);
                                            scanStatus = 1;
                                            breakTimeStart = 0;
                                        }
                                    }
                                }
                            }, 0, 100);
                        } else {
                            Log.w("Not suported", "In this version OS Bluetooth Low Energy is not supported");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceStarted = false;
        // timerCheck is non-null only when the timer was created, so stopLeScan runs only when a
        // scan could have been started.
        if (timerCheck != null) {
            timerCheck.cancel();
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        Log.d("service", "Service destroy");
    }

    /**
     * Service binder
     */
    private class ServiceBinder extends Binder {
        /**
         * Lets a client bound in the same process reach this service instance.
         */
        public BeaconService getService() {
            return BeaconService.this;
        }
    }
}
