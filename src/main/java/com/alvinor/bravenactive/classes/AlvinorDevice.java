/*
 * Stores one scanned speaker and offers static helpers. One maps an advertised service UUID to a
 * speaker type; the others look entries up in a set by Bluetooth address. Every lookup goes
 * through find, which walks the set and matches address strings rather than object identity. A
 * device that is not found yields UNKNOWN, 0 or false.
 */
package com.alvinor.bravenactive.classes;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.alvinor.bravenactive.utils.Consts;

import java.util.Set;
import java.util.UUID;

/**
 * A speaker seen by a BLE scan: the device, its type (from the advertised UUID) and its RSSI.
 */
public class AlvinorDevice {

    /**
     * Only Stryde and StrydeXL come out of isAlvinorUUID; this class never returns the other named
     * types.
     */
    public enum speakerType { UNKNOWN, Stryde, StrydeXL, Alvinor2200m, Alvinor2300 }

    private BluetoothDevice device;
    private speakerType type;
    private int rssi;

    public AlvinorDevice(BluetoothDevice device, speakerType type, int rssi) {
        this.device = device;
        this.type = type;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public speakerType getType() {
        return type;
    }

    public int getRssi() {
        return rssi;
    }

    public static speakerType isAlvinorUUID(UUID uuid) {
        // The constant strings are parsed on every call, and a uuid matching neither gives
        // UNKNOWN.
        if (UUID.fromString(Consts.bladeLE_UUID).equals(uuid))
            return speakerType.Stryde;
        if (UUID.fromString(Consts.teton_UUID).equals(uuid))
            return speakerType.StrydeXL;
        return speakerType.UNKNOWN;
    }

    public static speakerType isAlvinorUUID(ParcelUuid uuid) {
        return isAlvinorUUID(uuid.getUuid());
    }

    // "Stryde" and "StrydeXL"; the grid picks the speaker image by these strings.
    public static String getSpeakerTypeString(speakerType type) {
        // Returns the constant's exact name, so StrydeXL gives "StrydeXL".
        return type.name();
    }

    // The entry for this device's address, or null (also for a null device).
    private static AlvinorDevice find(Set<AlvinorDevice> set, BluetoothDevice device) {
        // A linear walk that compares one address per entry.
        if (device != null)
            for (AlvinorDevice d : set)
                if (d.getDevice().getAddress().equals(device.getAddress()))
                    return d;
        return null;
    }

    public static boolean isDeviceInSet(Set<AlvinorDevice> set, BluetoothDevice device) {
        return find(set, device) != null;
    }

    public static speakerType getTypeFromDevice(Set<AlvinorDevice> set, BluetoothDevice device) {
        AlvinorDevice d = find(set, device);
        return d == null ? speakerType.UNKNOWN : d.getType();
    }

    public static int getRssiFromDevice(Set<AlvinorDevice> set, BluetoothDevice device) {
        AlvinorDevice d = find(set, device);
        // Also 0 for a device not in the set, which cannot be told apart from a stored RSSI of 0.
        return d == null ? 0 : d.getRssi();
    }
}
