/*
 * Turns the phone into one or more iBeacon transmitters through Android's LE advertiser. start()
 * must run first: it fetches the advertiser, sets how many beacons can be emulated at once and
 * reports to the controller. emulate() then starts one advertisement per call and keeps its
 * callback, and stop() ends all of them through those callbacks. Start failures reach the
 * controller asynchronously through the callback.
 */
package app.auth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import app.beacon.BeaconId;
import app.meltera.BluespotController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the phone advertise as nearby beacons (iBeacon frames with the beacons' ids), so the site
 * can be tested without them. start() checks what the Bluetooth adapter can advertise and tells
 * the controller.
 */
public class BleEmulator {

    /**
     * The count offered when the chip supports several advertisements at once; otherwise only one.
     */
    private static final int MAX_EMULATIONS = 6;

    private final BluespotController controller;
    private final Context context;
    private final List<AdvertiseCallback> running = new ArrayList<>();
    private BluetoothLeAdvertiser advertiser;
    /**
     * Stays 0 until start() finds an advertiser.
     */
    private int emulatorCount = 0;

    public BleEmulator(BluespotController controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            emulatorCount = 0;
            controller.onEmulationNotSupported();
            return;
        }
        // The count is only reported; emulate() itself does not limit how many advertisements are
        // started.
        emulatorCount = adapter.isMultipleAdvertisementSupported() ? MAX_EMULATIONS : 1;
        // told once the main thread is free again, when the controller's beacon panel exists
        new android.os.Handler(android.os.Looper.getMainLooper()).post(controller::onTooFewEmulations);
    }

    public int getEmulatorCount() {
        return emulatorCount;
    }

    /**
     * Advertises the beacon id; power level 3 is the strongest and -2 the weakest.
     */
    public void emulate(BeaconId id, int powerLevel) {
        if (advertiser == null || !id.isIBeacon()) {
            return;
        }
        // The power level is clamped into Android's range ULTRA_LOW (0) to HIGH (3), e.g. 5
        // becomes 3 and -2 becomes 0; non-connectable because a beacon only broadcasts.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(Math.max(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, Math.min(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, powerLevel)))
                .setConnectable(false)
                .build();
        AdvertiseCallback callback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                controller.onEmulationError(errorCode);
            }
        };
        // Stored before starting, so stop() can end this advertisement even while it is still
        // starting.
        running.add(callback);
        // The frame goes out as manufacturer-specific data under company id 0x004C, where iBeacon
        // receivers look for it.
        advertiser.startAdvertising(settings, new AdvertiseData.Builder()
                .addManufacturerData(0x004C, iBeaconFrame(id, powerLevel)).build(), callback);
    }

    public void stop() {
        if (advertiser != null) {
            for (AdvertiseCallback callback : running) {
                advertiser.stopAdvertising(callback);
            }
        }
        running.clear();
    }

    /**
     * Builds the 23-byte payload: 2 header bytes, 16 UUID bytes, 2 major, 2 minor and 1
     * measured-power byte.
     */
    private static byte[] iBeaconFrame(BeaconId id, int powerLevel) {
        ByteBuffer frame = ByteBuffer.allocate(23);
        // Type 0x02 and length 0x15, which is 21, the 16 + 2 + 2 + 1 bytes that follow.
        frame.put((byte) 0x02).put((byte) 0x15);
        String uuid = id.getUuid();
        // Expects the UUID as 32 hex digits without dashes, read two digits per byte.
        for (int i = 0; i < 32; i += 2) {
            frame.put((byte) Integer.parseInt(uuid.substring(i, i + 2), 16));
        }
        // ByteBuffer writes big-endian, as the frame needs; 65535 casts to short -1 but still
        // yields bytes FF FF.
        frame.putShort((short) (int) id.getMajor()).putShort((short) (int) id.getMinor());
        // Measured power in dBm, 4 dB per level: level 3 gives -47, 0 gives -59 and -2 gives -67.
        frame.put((byte) (-59 + 4 * powerLevel));
        return frame.array();
    }
}
