/*
 * Listens for system notifications and keeps the application's shared NotificationSupport in step
 * with them. A posted notification may first be shown as a message box on the remote terminal
 * through the command manager. The active-notification snapshot is then refreshed, the
 * notification stored, and notifications from packages with app support on recounted, restarting
 * the scan while any remain. A removal only refreshes the snapshot and the count, and exceptions
 * in either callback are logged through MyExceptionLog instead of escaping.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;

public class NotificationService extends NotificationListenerService {
    public static final String ACTION_NOTIFICATION_COUNT_CHANGED = "com.jallevex.kgs_jpn.bmsmonitor.ACTION_NOTIFICATION_COUNT_CHANGED";

    protected Globals m_gbl;
    protected NotificationSupport m_sup;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object is cast to Globals; every callback uses the NotificationSupport
        // taken here.
        m_gbl = (Globals) getApplication();
        m_sup = m_gbl.m_notifSup;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            onNotificationPostedSub(sbn);
        }
        catch (Exception e) {
            // A new MyExceptionLog per failure, so its once-only latch never hides a later
            // exception.
            final MyExceptionLog exceptionHandler = new MyExceptionLog(this);
            exceptionHandler.onException(e);
        }
    }

    public void onNotificationPostedSub(StatusBarNotification sbn) {

        processNotification(sbn);

        m_sup.m_statusBarNotifications = getActiveNotifications();
        m_sup.putNotification( sbn);
        // Restarts the scan only when at least one active notification comes from a package with
        // app support on.
        if (containInterestedNotification(m_sup.m_statusBarNotifications)) {
            m_sup.restartNotificationScan();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            onNotificationRemovedSub( sbn);
        }
        catch (Exception e) {
            final MyExceptionLog exceptionHandler = new MyExceptionLog(this);
            exceptionHandler.onException(e);
        }
    }

    public void onNotificationRemovedSub( StatusBarNotification sbn) {
        m_sup.m_statusBarNotifications = getActiveNotifications();
        containInterestedNotification(m_sup.m_statusBarNotifications );
    }


    protected void processNotification(StatusBarNotification notification) {
        // Nothing is shown while the shared notification switch is off.
        if (!m_sup.m_notificationSwitch)
            return;

        int id = notification.getId();
        String packageName = notification.getPackageName();
        long postTime = notification.getPostTime();
        boolean bClearable = notification.isClearable();
        boolean bOngoing = notification.isOngoing();
        CharSequence tickerText = notification.getNotification().tickerText;

        BmsPackageProperties prop = BmsPackageProperties.load(this, packageName);
        // Sent only when the package's properties exist and both app support and the message box
        // option are non-zero.
        if (prop != null && prop.appSupportSwitch != 0 && prop.showNotificationMsgBox != 0)
            sendMessageBox(id, packageName, tickerText);
    }


    protected void sendMessageBox(int id, String packageName, CharSequence tickerText) {
        // The remote terminal is started before the MessageBox mode string is sent as a remote
        // terminal command.
        m_gbl.m_bmCmdMgr.sendStartRemoteTerminal_Command();
        BmsMode mode = new BmsMode("MessageBox", 0);
        mode.title = getText(R.string.notification_message_title).toString();

        String appName = appNameFromPackageName(packageName);

        String msg = String.format(getText(R.string.notification_message_application).toString(), appName);
        // Ticker text, when present, goes on a second line after CRLF.
        if (tickerText != null)
            msg = msg + "\r\n" + tickerText.toString();

        mode.message = msg;
        String commandStr = mode.toString();
        m_gbl.m_bmCmdMgr.sendRemoteTerminalCommand_Command(commandStr);
    }


    /**
     * Own package uses the app_name string; otherwise the label of the only AppInfo found. Zero or
     * several matches, or a null label, fall back to the last dot-separated part, so
     * "com.example.mail" gives "mail".
     */
    protected String appNameFromPackageName(String packageName) {
        String appName;
        if (packageName.equals( getPackageName())) {
            appName = getText(R.string.app_name).toString();
        }
        else {
            List<AppInfo> infos = MyAppListUI.getAppListByPackageName(this, packageName);
            appName = (infos.size() == 1 ? infos.get(0).labelStr() : null);
            if (appName == null) {
                String[] parts = packageName.split("[.]", 0);
                if (parts.length > 0)
                    appName = parts[ parts.length - 1];
                else
                    appName = packageName;
            }
        }
        return appName;
    }


    /**
     * Counts active notifications whose package has app support on and remembers the package with
     * the highest vibration count. Ties keep the earlier package, and counts of 2 then 3 pick the
     * second. If every count is zero, the important app name is cleared. Returns whether any were
     * counted.
     */
    protected boolean containInterestedNotification(StatusBarNotification[] notifications) {
        String packageNameMaxVibration = null;
        int vibrationCountMax = 0;
        int interestedNotifications = 0;
        if (notifications != null) {
            for (int i = 0; i < notifications.length; ++i) {
                String packageName = notifications[i].getPackageName();
                BmsPackageProperties prop = BmsPackageProperties.load(this, packageName);
                if (prop != null && prop.appSupportSwitch != 0) {
                    if (vibrationCountMax < prop.notificationVibrationCount) {
                        vibrationCountMax = prop.notificationVibrationCount;
                        packageNameMaxVibration = packageName;
                    }
                    ++interestedNotifications;
                }
            }
        }
        // The broadcast goes out only when the count differs from the stored one, and only to this
        // app's package.
        if (interestedNotifications != m_sup.m_interestedNotifications) {
            m_sup.m_interestedNotifications = interestedNotifications;

            Intent intent = new Intent(ACTION_NOTIFICATION_COUNT_CHANGED);
            intent.setPackage("com.jallevex.kgs_jpn.bmsmonitor");
            intent.putExtra("count", interestedNotifications);
            sendBroadcast(intent);
        }
        if (packageNameMaxVibration != null)
            m_sup.m_importantAppName = appNameFromPackageName( packageNameMaxVibration);
        else
            m_sup.m_importantAppName = null;

        return interestedNotifications > 0;
    }

}
