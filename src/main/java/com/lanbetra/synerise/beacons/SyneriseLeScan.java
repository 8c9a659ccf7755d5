/*
 * Base scan callback that keeps the Context given through setContext for subclasses, with empty
 * start and stop hooks they may override.
 */
package com.lanbetra.synerise.beacons;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class SyneriseLeScan implements BluetoothAdapter.LeScanCallback {

    protected Context context;

    public void setContext (Context context) {
        this.context = context;
    }

    public void onStartScan() {

    }

    public void onStopScan() {

    }
}
