/*
 * Stand-in for com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil of the Amazon Maps API v2. It finds
 * the maps runtime where the device has the Amazon maps service package installed and answers a
 * connection result code (devTools.Utils.isAmazonMapsAvailable asks it): 0 when the runtime is
 * there, 1 (service missing) when it is not.
 */
package com.amazon.geo.mapsv2.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AmazonMapsRuntimeUtil {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public static int isAmazonMapsRuntimeAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.amazon.geo.mapsv2.services", 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
