/*
 * Reports whether a package is installed by asking the PackageManager for its info and treating
 * NameNotFoundException as absent.
 */
package com.tornenor.intentchooser;

import android.content.pm.PackageManager;

public class Utils {
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
