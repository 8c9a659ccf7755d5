/*
 * Robolectric tests for the beacon scanning service. startScanning builds the service and takes
 * the scan callback it registered on the shadow Bluetooth adapter. The tests then feed that
 * callback advertisements built by record and check the BeaconModel entries they produce and the
 * notifications posted. Each scan with a given minor must be followed by a wait until the model
 * reaches the expected status, since a notification only follows a later scan of a beacon that is
 * already active. The @After hook destroys whatever service the test last created.
 */
package com.lanbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.DataFunction.models.BeaconModel;
import com.lanbetra.synerise.activity.SplashActivity;
import com.lanbetra.synerise.services.BeaconService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

public class BeaconTest extends HostTest {

    /**
     * Written into every record and used as the key for every BeaconModel lookup, so scans and
     * lookups always agree on it.
     */
    private static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private ServiceController<BeaconService> service;
    private BluetoothAdapter.LeScanCallback callback;
    private BluetoothDevice device;

    /**
     * Must run before seen or any direct callback use, because it fills callback and device;
     * device is the same fake remote device for every scan.
     */
    private void startScanning() {
        service = Robolectric.buildService(BeaconService.class).create();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Taking the callback only after the shadow adapter lists one makes sure the service has
        // begun scanning; iterator().next() assumes the service registers a single callback.
        waitFor(() -> !Shadows.shadowOf(adapter).getLeScanCallbacks().isEmpty());
        callback = Shadows.shadowOf(adapter).getLeScanCallbacks().iterator().next();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void destroyService() {
        // service is null when a test failed before building one; the second test reassigns it
        // after its own destroy, so only the newer service is destroyed here.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * An iBeacon advertisement: flags, then Apple's manufacturer data with the proximity UUID,
     * major 100 and this minor.
     */
    static byte[] record(int minor) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The dashes are dropped so the 32 hex digits pair up into 16 bytes, two characters per
        // byte, written to positions 9 to 24.
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = 0;
        record[26] = 100;
        // Major and minor are big-endian: minor 300 gives 0x01 at index 27 and 0x2C at index 28,
        // and minor 1 gives 0 and 1.
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    private static List<Notification> notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return Shadows.shadowOf(manager).getAllNotifications();
    }

    private BeaconModel seen(int minor, int status) {
        callback.onLeScan(device, -60, record(minor));
        // The lookup is repeated until it returns a model in the wanted status, since the service
        // may still be storing or updating it after onLeScan returns.
        waitFor(() -> BeaconModel.getBeacon(UUID, 100, minor) != null && BeaconModel.getBeacon(UUID, 100, minor).status == status);
        return BeaconModel.getBeacon(UUID, 100, minor);
    }

    @Test
    public void activeBeaconNotifiesOncePerQuarterHour() {
        startScanning();
        BeaconModel beacon = seen(1, BeaconModel.BEACON_IS_ACTIVE);
        assertEquals(101, beacon.locationID);
        assertEquals("Witaj w salonie", beacon.title);

        // This scan of a beacon already marked active is the one that posts the first
        // notification.
        callback.onLeScan(device, -60, record(1));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://example.com/promocje/centrum", open.getStringExtra("url"));
        assertEquals(1, open.getIntExtra("minor", 0));

        // A third scan at once must neither add a notification nor move timeLastNotification.
        long notified = BeaconModel.getBeacon(UUID, 100, 1).timeLastNotification;
        callback.onLeScan(device, -60, record(1));
        assertEquals(1, notifications().size());
        assertEquals(notified, BeaconModel.getBeacon(UUID, 100, 1).timeLastNotification);

        byte[] otherMajor = record(1);
        // As a signed byte 200 is negative, yet the test expects the beacon under major 200, so it
        // counts as a separate beacon with its own notification.
        otherMajor[26] = (byte) 200;
        callback.onLeScan(device, -60, otherMajor);
        waitFor(() -> BeaconModel.getBeacon(UUID, 200, 1).status == BeaconModel.BEACON_IS_ACTIVE);
        callback.onLeScan(device, -60, otherMajor);
        assertEquals(2, notifications().size());
        // The first notification's intent still carries its url after the second is posted.
        assertEquals("https://example.com/promocje/centrum", Shadows.shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    @Config(application = IfEnabledApplication.class)
    public void destroyStopsScanningAndADisabledAdapterStaysOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled first so that scanning starts under the RUN_BLUETOOTH_IF_ENABLED
        // setting of IfEnabledApplication.
        Shadows.shadowOf(adapter).setEnabled(true);
        startScanning();
        service.destroy();
        assertTrue(Shadows.shadowOf(adapter).getLeScanCallbacks().isEmpty());

        Shadows.shadowOf(adapter).setEnabled(false);
        // A new service on a disabled adapter must leave it disabled under this setting.
        service = Robolectric.buildService(BeaconService.class).create();
        assertFalse(adapter.isEnabled());
    }

    /**
     * The app with run_bluetooth set to RUN_BLUETOOTH_IF_ENABLED.
     */
    public static class IfEnabledApplication extends Application {
        @Override
        public String getConfigValue(String key, String def) {
            // Any other key falls through to the base application's value.
            return key.equals("run_bluetooth") ? String.valueOf(BeaconService.RUN_BLUETOOTH_IF_ENABLED) : super.getConfigValue(key, def);
        }
    }

    @Test
    public void unknownAndInactiveBeaconsAreIgnored() {
        startScanning();
        // Minors 9 and 2 are stored with the ignore status, and the repeated scans below post
        // nothing for them.
        seen(9, BeaconModel.BEACON_IS_IGNORE);
        seen(2, BeaconModel.BEACON_IS_IGNORE);
        callback.onLeScan(device, -60, record(9));
        callback.onLeScan(device, -60, record(2));
        assertEquals(0, notifications().size());
        // An advertisement without the manufacturer data must not create a model with a null UUID
        // and zero major and minor.
        callback.onLeScan(device, -60, new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE});
        assertNull(BeaconModel.getBeacon(null, 0, 0));
    }
}
