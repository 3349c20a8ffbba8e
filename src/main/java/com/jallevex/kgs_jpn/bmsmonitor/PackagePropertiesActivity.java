/*
 * Shows and edits notification settings for one package. Global switches on the shared
 * notification-support object change as soon as they are clicked, while the per-package values are
 * held in the widgets and written by saveSettings only when the Set button is pressed. The package
 * and app names come from the launching intent's extras; without a package name the per-package
 * group is hidden. Two receivers, registered in onCreate and unregistered in onDestroy, are given
 * this activity as their UI target and keep the notification switch label in step with the ringer
 * mode and the interested-notification count.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PackagePropertiesActivity extends AppCompatActivity implements SilentModeUI, NotificationInfoUI {

    /**
     * Stays null when the intent has no "PackageName" extra, which leaves m_properties null and
     * hides the per-package section.
     */
    String m_packageName;
    String m_appName;

    protected SilentModeBroadcastReceiver m_silentModeReceiver;
    protected NotificationInfoBroadcastReceiver m_notificationInfoReceiver;

    protected CheckBox m_notificationSwitchCheckBox;
    protected CheckBox m_alwaysSupportNotificationCheckBox;
    protected CheckBox m_alwaysMakeVibrationCheckBox;
    protected NumberPicker m_notificationWeightPicker;
    protected CheckBox m_disponVibrationCheckBox;
    protected Button m_setButton;

    protected CheckBox m_appSupportCheckBox;
    protected NumberPicker m_vibrationCountPicker;
    protected CheckBox m_showMsgBoxCheckBox;

    /**
     * Together with m_interestedNotifications, this decides which of the four labels
     * setNotificationSwitchText shows.
     */
    protected int m_ringerMode;
    /**
     * Starts at 0 and is only overwritten with non-negative counts, so the label keeps the last
     * real count.
     */
    protected int m_interestedNotifications;

    /**
     * Global settings taken from the application object; each setter is passed m_apps along with
     * the new value.
     */
    NotificationSupport m_sup;
    ApplicationSettings m_apps;
    /**
     * Per-package values. They are loaded from storage, or created with defaults when nothing is
     * stored, and are non-null exactly when m_packageName is.
     */
    BmsPackageProperties m_properties;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Globals global = (Globals)getApplication();
        m_sup = global.m_notifSup;
        m_apps = ApplicationSettings.getInstance(this);

        // Any failure reading the extras leaves both names null and the screen still opens,
        // showing only the global settings.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                m_packageName = bundle.getString("PackageName");
                m_appName = bundle.getString("AppName");
            }
        } catch (Exception e) {
        }

        setContentView(R.layout.activity_package_properties);

        if (m_packageName != null) {
            m_properties = BmsPackageProperties.load(this, m_packageName);
            if (m_properties == null) {
                m_properties = new BmsPackageProperties(m_packageName);
            }
        }

        if (m_appName != null) {
            TextView tv = findViewById(R.id.application_label);
            if (tv != null) {
                String format = getText(R.string.application_param_label).toString();
                tv.setText(String.format(format, m_appName));
            }
        }

        // The label is set from the current ringer mode before the receivers are registered, so it
        // is correct even before any broadcast arrives.
        m_notificationSwitchCheckBox = findViewById(R.id.notification_switch_checkbox);
        if (m_notificationSwitchCheckBox != null) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            onSilentModeChanged(audioManager.getRingerMode());

            // The null checks keep a receiver from being registered twice; onDestroy unregisters
            // each one and clears the field.
            if (m_silentModeReceiver == null) {
                m_silentModeReceiver = new SilentModeBroadcastReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                registerReceiver(m_silentModeReceiver, filter);
            }

            if (m_notificationInfoReceiver == null) {
                m_notificationInfoReceiver = new NotificationInfoBroadcastReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.jallevex.kgs_jpn.bmsmonitor.ACTION_NOTIFICATION_COUNT_CHANGED");
                registerReceiver(m_notificationInfoReceiver, filter);
            }

            m_notificationSwitchCheckBox.setChecked(m_sup.m_notificationSwitch);
            m_notificationSwitchCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_sup.setNotificationSwitch(m_apps, m_notificationSwitchCheckBox.isChecked());
                }
            });
        }

        m_alwaysSupportNotificationCheckBox = findViewById(R.id.always_support_notification_checkbox);
        if (m_alwaysSupportNotificationCheckBox != null) {
            m_alwaysSupportNotificationCheckBox.setChecked(m_sup.m_alwaysSupportNotification);
            m_alwaysSupportNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_sup.setAlwaysSupportNotification(m_apps, m_alwaysSupportNotificationCheckBox.isChecked());
                }
            });
        }

        m_alwaysMakeVibrationCheckBox = findViewById(R.id.always_make_vibration_checkbox);
        if (m_alwaysMakeVibrationCheckBox != null) {
            m_alwaysMakeVibrationCheckBox.setChecked(m_sup.m_alwaysMakeVibration);
            m_alwaysMakeVibrationCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_sup.setAlwaysMakeVibration(m_apps, m_alwaysMakeVibrationCheckBox.isChecked());
                    // The broadcast is limited to this app's package. The count of -1 is ignored
                    // by onInterestedNotificationCountChanged, so receivers such as this activity
                    // only redraw the label, which now depends on the new always-vibrate value.
                    Intent intent = new Intent("com.jallevex.kgs_jpn.bmsmonitor.ACTION_NOTIFICATION_COUNT_CHANGED");
                    intent.setPackage("com.jallevex.kgs_jpn.bmsmonitor");
                    intent.putExtra("count", -1); //-1:設定のみ変更した
                    sendBroadcast(intent);
                }
            });
        }

        // The weight ranges from 1 to 5. Each change is stored at once and the notification scan
        // is restarted so the new weight takes effect.
        m_notificationWeightPicker = findViewById(R.id.notification_weight_picker);
        if (m_notificationWeightPicker != null) {
            m_notificationWeightPicker.setMinValue(1);
            m_notificationWeightPicker.setMaxValue(5);
            m_notificationWeightPicker.setValue(m_sup.m_notificationWeight);
            m_notificationWeightPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    m_sup.setNotificationWeight(m_apps, newVal);
                    m_sup.restartNotificationScan();
                }
            });
        }

        m_disponVibrationCheckBox = findViewById(R.id.dispon_vibration_checkbox);
        if (m_disponVibrationCheckBox != null) {
            m_disponVibrationCheckBox.setChecked(m_sup.m_disponVibration);
            m_disponVibrationCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_sup.setDisponVibration(m_apps, m_disponVibrationCheckBox.isChecked());
                }
            });
        }

        // With no package there is nothing to edit per package, so the group is hidden and none of
        // the per-package widgets or the Set button are wired.
        if (m_properties == null) {
            View v = findViewById(R.id.application_params_group);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        else {
            // The stored ints are read as flags: any non-zero value means checked, and
            // saveSettings writes them back as 1 or 0.
            m_appSupportCheckBox = findViewById(R.id.app_support_checkbox);
            if (m_appSupportCheckBox != null) {
                m_appSupportCheckBox.setChecked(m_properties.appSupportSwitch != 0);
            }

            m_vibrationCountPicker = findViewById(R.id.vibration_count_picker);
            if (m_vibrationCountPicker != null) {
                // The vibration count picker ranges from 1 to 10.
                m_vibrationCountPicker.setMinValue(1);
                m_vibrationCountPicker.setMaxValue(10);
                if (m_properties != null) {
                    m_vibrationCountPicker.setValue(m_properties.notificationVibrationCount);
                }
            }

            m_showMsgBoxCheckBox = findViewById(R.id.show_msgbox_checkbox);
            if (m_showMsgBoxCheckBox != null) {
                if (m_properties != null) {
                    m_showMsgBoxCheckBox.setChecked(m_properties.showNotificationMsgBox != 0);
                }
            }

            // Saving happens only here. Leaving the screen any other way ends the activity through
            // onPause, and widget edits that were not saved are lost.
            m_setButton = findViewById(R.id.set_properties_button);
            if (m_setButton != null) {
                m_setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSettings();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the new ringer mode and redraws the label. onCreate also calls this directly with the
     * AudioManager's current mode.
     */
    @Override
    public void onSilentModeChanged(int ringerMode) {
        m_ringerMode = ringerMode;
        setNotificationSwitchText();
    }

    @Override
    public void onHeadsetStateChanged(int state) {
        //Do nothing
    }

    /**
     * Negative counts, such as the -1 sent after the always-vibrate setting changes, keep the
     * previous count but still refresh the label.
     */
    @Override
    public void onInterestedNotificationCountChanged(int interestedNotifications) {
        if (interestedNotifications >= 0) {
            m_interestedNotifications = interestedNotifications;
        }
        setNotificationSwitchText();
    }

    /**
     * A count of zero selects a plain label and a non-zero count selects a format string filled
     * with that count. Silent mode with always-vibrate off selects the silent variants. For
     * example, silent mode, always-vibrate off and 3 notifications give
     * notification_switch_silent_mode_param formatted with 3.
     */
    protected void setNotificationSwitchText() {
        if (m_interestedNotifications == 0) {
            if (m_ringerMode == AudioManager.RINGER_MODE_SILENT && m_sup.m_alwaysMakeVibration == false) {
                m_notificationSwitchCheckBox.setText(R.string.notification_switch_silent_mode);
            } else {
                m_notificationSwitchCheckBox.setText(R.string.notification_switch_checkbox);
            }
        } else {
            if (m_ringerMode == AudioManager.RINGER_MODE_SILENT && m_sup.m_alwaysMakeVibration == false) {
                String format = getText(R.string.notification_switch_silent_mode_param).toString();
                m_notificationSwitchCheckBox.setText(String.format(format, m_interestedNotifications));
            } else {
                String format = getText(R.string.notification_switch_checkbox_param).toString();
                m_notificationSwitchCheckBox.setText(String.format(format, m_interestedNotifications));
            }
        }
    }

    /**
     * The activity finishes whenever it loses the foreground, so it never resumes with stale
     * widget state.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Unregisters both receivers before super.onDestroy and nulls them so they are not
     * unregistered twice.
     */
    @Override
    public void onDestroy() {
        if (m_silentModeReceiver != null) {
            unregisterReceiver(m_silentModeReceiver);
            m_silentModeReceiver = null;
        }
        if (m_notificationInfoReceiver != null) {
            unregisterReceiver(m_notificationInfoReceiver);
            m_notificationInfoReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Copies the widget values into m_properties and persists them; it does nothing when no
     * package was given. A widget missing from the layout leaves its field unchanged.
     */
    protected void saveSettings() {
        if (m_properties == null) {
            return;
        }

        if (m_appSupportCheckBox != null) {
            m_properties.appSupportSwitch = (m_appSupportCheckBox.isChecked()) ? 1 : 0;
        }
        if (m_vibrationCountPicker != null) {
            m_properties.notificationVibrationCount = m_vibrationCountPicker.getValue();
        }
        if (m_showMsgBoxCheckBox != null) {
            m_properties.showNotificationMsgBox = (m_showMsgBoxCheckBox.isChecked()) ? 1 : 0;
        }
        m_properties.save(this);
    }
}
