package com.alvinor.bravenactive.utils;

/**
 * Values shared across screens for the life of the process.
 */
public class Application_holder {
    // Set by the splash's bypass button; MainActivity then skips the firmware check.
    public static boolean fw_check_bypass = false;
}
