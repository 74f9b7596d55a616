package com.alvinor.bravenactive.utils;

/**
 * Service UUIDs the speakers advertise over BLE; the scans filter on them.
 */
public class Consts {
    // Advertised by the Stryde.
    public static final String bladeLE_UUID = "6a1c0001-5e2b-4d8a-9c3f-41b7e0d2a801";
    // Advertised by the StrydeXL.
    public static final String teton_UUID = "6a1c0002-5e2b-4d8a-9c3f-41b7e0d2a801";
}
