/*
 * Receives a filer dialog's outcome; uri is null when the dialog returned none.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.net.Uri;

interface FilerUtilCallback {
    void onFilerResult(String cmd, String filename, Uri uri, Object userData);
}
