/*
 * Shows a form for a new calendar event with title, start, end, location, description and an
 * all-day checkbox, and hands it to a calendar app through an ACTION_INSERT intent. Tapping a
 * field's label sets m_speechInputTarget to that field and starts speech recognition.
 * onInputSuccess then writes the first recognised string into that field and speaks it back
 * through m_gbl.m_ttsUtil. The start field is filled with the current time, and an optional
 * "Command" extra fills the title. On the add button, scanTimeString turns the free-form start and
 * end text into Calendar values, which become the event's begin and end times. startBmsLink in
 * onCreate is paired with endBmsLink in onDestroy.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class PutScheduleActivity extends BmsActivity
    implements SpeechInputHandler {

    /**
     * Only changes the wording of the two time labels and the all-day flag sent in the intent; the
     * start and end text is parsed the same way either way.
     */
    private CheckBox m_checkboxAllDayEvent;
    protected TextView m_labelTitle;
    protected EditText m_editTitle;
    protected TextView m_labelTimeFrom;
    protected EditText m_editTimeFrom;
    protected TextView m_labelTimeTo;
    protected EditText m_editTimeTo;
    protected TextView m_labelLocation;
    protected EditText m_editLocation;
    protected TextView m_labelDescription;
    protected EditText m_editDescription;
    protected Button m_buttonAddSchedule;
    protected Button m_buttonClose;

    /**
     * Null when recognition setup fails, so every label handler checks it before calling
     * Recognize.
     */
    protected SpeechInputUtil m_speechInputUtil;
    /**
     * Shared by all label handlers: the tapped label stores its field here before recognition
     * starts, and onInputSuccess fills whatever field was stored last.
     */
    protected EditText m_speechInputTarget;

    protected String m_strCommand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.put_schedule_activity);

        // Keeps the screen on only if m_gbl reports BTConnected when the activity is created;
        // onDestroy clears the flag.
        if (m_gbl.BTConnected()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Speech Input Handler
        m_speechInputUtil = new SpeechInputUtil(this, this, false, 100);
        // When recognition cannot be set up, the helper is released and the field nulled, which
        // turns off voice input for every label.
        if (!m_speechInputUtil.setupRecognition()) {
            m_speechInputUtil.destroyMe();
            m_speechInputUtil = null;
        }

        // The "Command" extra is optional; a missing intent, missing extras or any exception while
        // reading them leaves it null.
        m_strCommand = null;
        try {
            Bundle extras = null;
            Intent intent = getIntent();
            if (intent != null) {
                extras = intent.getExtras();
                if (extras != null) {
                    m_strCommand = extras.getString("Command");
                }
            }
        } catch (Exception e) {
        }

        m_labelTitle = (TextView) findViewById(R.id.label_title);
        m_editTitle = (EditText) findViewById(R.id.edit_title);
        if (m_labelTitle != null) {
            m_labelTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_speechInputUtil != null) {
                        // The target must be chosen before Recognize, because the result arrives
                        // asynchronously in onInputSuccess.
                        m_speechInputTarget = m_editTitle;
                        m_speechInputUtil.Recognize();
                    }
                }
            });
        }
        if (m_editTitle != null) {
            TextWatcherForWL twfw = new TextWatcherForWL(this, m_editTitle);
            m_editTitle.addTextChangedListener(twfw);
        }

        m_checkboxAllDayEvent = (CheckBox) findViewById(R.id.checkbox_all_day_event);
        if (m_checkboxAllDayEvent != null) {
            // This listener reads m_labelTimeFrom and m_labelTimeTo, which are looked up further
            // down; a click can only arrive after onCreate returns, so they are set by then.
            m_checkboxAllDayEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_labelTimeFrom != null) {
                        m_labelTimeFrom.setText(m_checkboxAllDayEvent.isChecked() ? R.string.label_date_from : R.string.label_time_from);
                    }
                    if (m_labelTimeTo != null) {
                        m_labelTimeTo.setText(m_checkboxAllDayEvent.isChecked() ? R.string.label_date_to : R.string.label_time_to);
                    }
                }
            });
        }

        m_labelTimeFrom = (TextView) findViewById(R.id.label_time_from);
        m_editTimeFrom = (EditText) findViewById(R.id.edit_time_from);
        if (m_labelTimeFrom != null) {
            m_labelTimeFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_speechInputUtil != null) {
                        m_speechInputTarget = m_editTimeFrom;
                        m_speechInputUtil.Recognize();
                    }
                }
            });
        }
        if (m_editTimeFrom != null) {
            TextWatcherForWL twfw = new TextWatcherForWL(this, m_editTimeFrom);
            m_editTimeFrom.addTextChangedListener(twfw);
        }

        m_labelTimeTo = (TextView) findViewById(R.id.label_time_to);
        m_editTimeTo = (EditText) findViewById(R.id.edit_time_to);
        if (m_labelTimeTo != null) {
            m_labelTimeTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_speechInputUtil != null) {
                        m_speechInputTarget = m_editTimeTo;
                        m_speechInputUtil.Recognize();
                    }
                }
            });
        }
        if (m_editTimeTo != null) {
            TextWatcherForWL twfw = new TextWatcherForWL(this, m_editTimeTo);
            m_editTimeTo.addTextChangedListener(twfw);
        }

        m_labelLocation = (TextView) findViewById(R.id.label_location);
        m_editLocation = (EditText) findViewById(R.id.edit_location);
        if (m_labelLocation != null) {
            m_labelLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_speechInputUtil != null) {
                        m_speechInputTarget = m_editLocation;
                        m_speechInputUtil.Recognize();
                    }
                }
            });
        }
        if (m_editLocation != null) {
            TextWatcherForWL twfw = new TextWatcherForWL(this, m_editLocation);
            m_editLocation.addTextChangedListener(twfw);
        }

        m_labelDescription = (TextView) findViewById(R.id.label_description);
        m_editDescription = (EditText) findViewById(R.id.edit_description);
        if (m_labelDescription != null) {
            m_labelDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_speechInputUtil != null) {
                        m_speechInputTarget = m_editDescription;
                        m_speechInputUtil.Recognize();
                    }
                }
            });
        }
        if (m_editDescription != null) {
            TextWatcherForWL twfw = new TextWatcherForWL(this, m_editDescription);
            m_editDescription.addTextChangedListener(twfw);
        }

        m_buttonAddSchedule = (Button) findViewById(R.id.button_add_schedule);
        if (m_buttonAddSchedule != null) {
            m_buttonAddSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addScheduleCommand();
                }
            });
        }

        m_buttonClose = (Button) findViewById(R.id.windows_idcancel);
        if (m_buttonClose != null) {
            m_buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSending();
                }
            });
        }

        // Runs before the Command prefill, so the start time is always the current time, while the
        // title may come from the caller.
        initializeFields();

        if (m_strCommand != null) {
            // Assumes the layout contains edit_title; unlike the setup above, there is no null
            // check here.
            m_editTitle.setText(m_strCommand);
            m_editTitle.requestFocus();
        }

        startBmsLink();
    }

    @Override
    public void onDestroy() {
        endBmsLink();

        if (m_speechInputUtil != null) {
            m_speechInputUtil.destroyMe();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy(); // 元の処理を実行
    }

    /**
     * Writes year/month/day hour:minute, with only the minutes zero-padded to two digits, so
     * scanTimeString reads it back as one slash word and one colon word.
     */
    protected void initializeFields() {
        if (m_editTimeFrom != null) {
            Calendar cal = Calendar.getInstance();
            int yy = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added for display; scanTimeString subtracts
            // it again.
            int mm = cal.get(Calendar.MONTH) + 1;
            int dd = cal.get(Calendar.DAY_OF_MONTH);
            int hh = cal.get(Calendar.HOUR_OF_DAY);
            int nn = cal.get(Calendar.MINUTE);
            String str = String.format("%d/%d/%d %d:%02d", yy, mm, dd, hh, nn);
            m_editTimeFrom.setText(str);
        }
    }

    protected void addScheduleCommand() {
        String title = m_editTitle.getText().toString();
        // An empty title makes the button do nothing, with no message shown.
        if (title.length() <= 0) {
            return;
        }
        boolean isAllDay = m_checkboxAllDayEvent.isChecked();
        String startTime = m_editTimeFrom.getText().toString();
        String endTime = m_editTimeTo.getText().toString();
        String location = m_editLocation.getText().toString();
        String description = m_editDescription.getText().toString();

        // The begin time defaults to now; scanTimeString's result is ignored, and since it returns
        // false before touching the calendar, a failed parse leaves the current time in place.
        Calendar calBegin = Calendar.getInstance();
        if (startTime.length() > 0) {
            scanTimeString(startTime, calBegin);
        }

        // The end time defaults to one hour after the begin time. The end text is parsed over that
        // copy, so any part it leaves out comes from there: with a begin of 9:00, an end of
        // "10:30" gives 10:30 on the same day.
        Calendar calEnd = (Calendar)calBegin.clone();
        calEnd.add(Calendar.HOUR, 1);

        if (endTime.length() > 0) {
            scanTimeString(endTime, calEnd);
        }

        // インテントのインスタンス生成。イベントを登録するアクションを設定。
        final Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData(Events.CONTENT_URI)  // イベントを登録するデータを設定。
            .setType("vnd.android.cursor.dir/event")
            .putExtra(Events.TITLE, title)  // タイトルを設定
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calBegin.getTimeInMillis())  // 開始日時を設定
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calEnd.getTimeInMillis())  // 終了日時を設定
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay)
;
        // Description and location are sent only when non-empty, so the calendar app's own
        // defaults apply otherwise.
        if (description.length() > 0) {
            intent.putExtra(Events.DESCRIPTION, description);
        }
        if (location.length() > 0) {
            intent.putExtra(Events.EVENT_LOCATION, location);
        }
        intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY); // 空き状況「予定あり」になるように設定

        // If no installed app handles the insert intent, nothing is started and nothing is
        // reported.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    protected void cancelSending() {
        finish();
    }

    /**
     * Parses loosely written date and time text into calBegin and returns whether it was applied.
     * Each field the text does not mention keeps its value from calBegin, and seconds start at
     * zero. The text is split into words, and each word is tried as a slash date, then a colon
     * time, then a sequence of localised unit suffixes taken from string resources: year, month,
     * day, an AM or PM prefix, hour, minute and second. calBegin is changed only on a true return.
     */
    protected boolean scanTimeString(String strTime, Calendar calBegin) {
        int ss, nn, hh, yy, mm, dd;

        yy = calBegin.get(Calendar.YEAR);
        mm = calBegin.get(Calendar.MONTH) + 1;
        dd = calBegin.get(Calendar.DAY_OF_MONTH);
        hh = calBegin.get(Calendar.HOUR_OF_DAY);
        nn = calBegin.get(Calendar.MINUTE);

        String strYear = getText(R.string.str_year).toString();
        String strMonth = getText(R.string.str_month).toString();
        String strDay = getText(R.string.str_day).toString();
        String strAM = getText(R.string.str_beforenoon).toString();
        String strPM = getText(R.string.str_afternoon).toString();
        String strHour = getText(R.string.str_hour).toString();
        String strMin = getText(R.string.str_minute).toString();
        String strSec = getText(R.string.str_second).toString();

        ss = 0;
        boolean isPM = false;

        // Limit 0 drops trailing empty words, and empty words in the middle match none of the
        // forms below, so they change nothing.
        String[] words = strTime.split("[, ]", 0);
        for (int i = 0; i < words.length; ++i) {
            String strWord = words[i];

            try {
                String[] strWord2;
                strWord2 = strWord.split("[/]", 0);
                // Three slash parts are read as year/month/day and two as month/day. A non-numeric
                // part makes the whole parse return false, while a word without a slash gives one
                // part and falls through.
                if (strWord2.length == 3) {
                    yy = Integer.parseInt(strWord2[0]);
                    mm = Integer.parseInt(strWord2[1]);
                    dd = Integer.parseInt(strWord2[2]);
                    continue;
                } else if (strWord2.length == 2) {
                    mm = Integer.parseInt(strWord2[0]);
                    dd = Integer.parseInt(strWord2[1]);
                    continue;
                }
            } catch (Exception e ) {
                return false;
            }

            try {
                String[] strWord2;
                strWord2 = strWord.split("[:]", 0);
                // Three colon parts set hour, minute and second, and two set hour and minute:
                // "9:30" gives hh 9, nn 30 and leaves ss as it was.
                if (strWord2.length == 3) {
                    hh = Integer.parseInt(strWord2[0]);
                    nn = Integer.parseInt(strWord2[1]);
                    ss = Integer.parseInt(strWord2[2]);
                    continue;
                } else if (strWord2.length == 2) {
                    hh = Integer.parseInt(strWord2[0]);
                    nn = Integer.parseInt(strWord2[1]);
                    continue;
                }
            } catch (Exception e ) {
                return false;
            }

            try {
                String[] strWord2;
                // The unit strings from resources are passed to split as regular expressions. Year
                // and month use limit 2, so text after the unit, even empty, is kept in strWord
                // for the following steps.
                strWord2 = strWord.split(strYear, 2);
                if (strWord2.length == 2) {
                    yy = Integer.parseInt(strWord2[0]);
                    strWord = strWord2[1];
                }
            } catch (Exception e ) {}

            try {
                String[] strWord2;
                strWord2 = strWord.split(strMonth, 2);
                if (strWord2.length == 2) {
                    mm = Integer.parseInt(strWord2[0]);
                    strWord = strWord2[1];
                }
            } catch (Exception e ) {}

            try {
                String[] strWord2;
                // With limit 0, a trailing empty piece is dropped, so a word ending in the unit
                // yields one piece. endsWith tells that case apart from a word that lacks the unit
                // entirely.
                strWord2 = strWord.split(strDay, 0);
                if (strWord2.length == 2) {
                    // Parse errors in the suffix forms are swallowed; the field keeps its earlier
                    // value and later steps still run on the current strWord.
                    dd = Integer.parseInt(strWord2[0]);
                    strWord = strWord2[1];
                } else if (strWord2.length == 1) {
                    if (strWord.endsWith(strDay)) {
                        dd = Integer.parseInt(strWord2[0]);
                        continue;
                    }
                }
            } catch (Exception e) {}

            // The AM or PM marker must come after any date parts and before the hour. AM clears
            // the PM flag set by an earlier word, and the marker is removed before the hour is
            // read.
            if (strWord.startsWith(strAM)) {
                isPM = false;
                strWord = strWord.substring(strAM.length());
            }
            if (strWord.startsWith(strPM)) {
                isPM = true;
                strWord = strWord.substring(strPM.length());
            }

            try {
                String[] strWord2;
                strWord2 = strWord.split(strHour, 0);
                if (strWord2.length == 2) {
                    hh = Integer.parseInt(strWord2[0]);
                    strWord = strWord2[1];
                } else if (strWord2.length == 1) {
                    // An hour-only word resets minutes and seconds: "3" followed by the hour unit
                    // gives 3:00:00.
                    if (strWord.endsWith(strHour)) {
                        hh = Integer.parseInt(strWord2[0]);
                        nn = 0;
                        ss = 0;
                        continue;
                    }
                }
            } catch (Exception e) {}

            try {
                String[] strWord2;
                strWord2 = strWord.split(strMin, 0);
                if (strWord2.length == 2) {
                    nn = Integer.parseInt(strWord2[0]);
                    strWord = strWord2[1];
                } else if (strWord2.length == 1) {
                    // A word ending in the minute unit resets the seconds to zero.
                    if (strWord.endsWith(strMin)) {
                        nn = Integer.parseInt(strWord2[0]);
                        ss = 0;
                        continue;
                    }
                }
            } catch (Exception e) {}

            try {
                String[] strWord2;
                strWord2 = strWord.split(strSec, 0);
                if (strWord2.length == 2) {
                    ss = Integer.parseInt(strWord2[0]);
                    strWord = strWord2[1];
                } else if (strWord2.length == 1) {
                    if (strWord.endsWith(strSec)) {
                        ss = Integer.parseInt(strWord2[0]);
                        continue;
                    }
                }
            } catch (Exception e) {}
        }

        if (yy < 0) {
            return false;
        } else if (yy < 100) {
            // Years below 100 are taken as being in the 2000s: 7 becomes 2007.
            yy += 2000;
        }
        if (mm < 1) {
            return false;
        }
        // Converts back to Calendar's zero-based month.
        mm = mm - 1;
        if (dd < 0) {
            return false;
        }
        if (hh < 0) {
            return false;
        }
        // PM adds 12 to hours up to 12, so 3 becomes 15; hours already above 12 are left as they
        // are.
        if (isPM && hh <= 12) {
            hh += 12;
        }
        if (nn < 0) {
            return false;
        }
        if (ss < 0) {
            return false;
        }

        // Sets all six fields but not MILLISECOND, which keeps the value calBegin already had.
        calBegin.set(yy, mm, dd, hh, nn, ss);

        return true;
    }

    @Override
    public void onPartialResult(List<String> results) {
    }

    @Override
    public void onInputSuccess(List<String> results) {
        // Uses only the first recognised string. It replaces the target field's text, focuses the
        // field and is read aloud as confirmation.
        if (results != null) {
            if (results.size() > 0) {
                String str = results.get(0);
                if (str != null) {
                    if (m_speechInputTarget != null) {
                        m_speechInputTarget.setText(str);
                        m_speechInputTarget.requestFocus();

                        m_gbl.m_ttsUtil.speakText(str);
                    }
                }
            }
        }
    }

    @Override
    public void onInputFailed(int error) {
    }

    @Override
    public void debugOut(String str) {
    }
}
