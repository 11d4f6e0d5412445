/*
 * True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives false.
 */
package com.privinor.ostonepiece;

import android.os.Environment;

public class StorageUtils {

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
