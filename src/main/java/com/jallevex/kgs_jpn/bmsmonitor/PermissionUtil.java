/*
 * Checks whether an activity holds a runtime permission and, if it does not, requests it with
 * request code REQUEST_PERMISSION.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class PermissionUtil {
    /**
     * The request code passed to requestPermissions, which comes back to the activity's
     * onRequestPermissionsResult.
     */
    public final int REQUEST_PERMISSION = 1000;

    protected AppCompatActivity m_activity;

    public PermissionUtil(@NonNull AppCompatActivity activity) {
        m_activity = activity;
    }

    public boolean isPermissionGranted(String permission) {
        int state = m_activity.checkSelfPermission(permission);
        return (state == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Does nothing when the permission is already granted; otherwise the same request is made
     * whether or not a rationale is suggested.
     */
    public void checkPermission(String permission) {
        if (m_activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            if (m_activity.shouldShowRequestPermissionRationale(permission)) {
                m_activity.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
            } else {
                //許可要求(ここでパーミッションダイアログ表示)
                m_activity.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
            }
        }
    }
}
