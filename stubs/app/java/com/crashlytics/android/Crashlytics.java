/*
 * Stand-in for the crash-reporting kit, which is not served here. It is not the real kit: it sends
 * no report; the app only hands it to Fabric.with.
 */
package com.crashlytics.android;

/**
 * Empty, unlike the real kit, which extends Kit and offers log calls.
 */
public class Crashlytics {
}
