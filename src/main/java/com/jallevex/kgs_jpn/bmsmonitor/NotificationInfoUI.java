/*
 * Callback that receives a new count of interested notifications.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

interface NotificationInfoUI {
    void onInterestedNotificationCountChanged(int count);
}
