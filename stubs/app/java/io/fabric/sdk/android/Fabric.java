/*
 * Stand-in for the crash-reporting SDK's Fabric entry point, which is not served here. It is not the
 * real SDK: it takes the kits it is handed and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Empty and void, unlike the real Fabric.with, which initializes its Kit arguments and returns
     * a Fabric.
     */
    public static void with(Context context, Object... kits) {
    }
}
