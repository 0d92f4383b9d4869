/*
 * Shows the stored settings and writes each change back at once through Common's update methods.
 * The screen is rebuilt in onResume from static fields that Common.getSettings fills. Quiet hours
 * are turned off in one tap, or turned on through two chained time pickers, start then end. The
 * start time waits in fields until the end time is chosen.
 */
package com.ixvino.litecast.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvino.beeutils.BeeLog;
import com.ixvino.beeutils.BeeUtil;
import com.ixvino.litecast.Common;
import com.ixvino.litecast.R;

import java.util.Locale;

public class SettingsActivity extends Activity {
    /**
     * Holds the start time from the first picker until the end picker finishes and both can be
     * saved together.
     */
    private int mStartHour, mStartMinute;

    @Override
    public void onResume() {
        super.onResume();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout is set again on every resume, so all views and listeners are rebuilt each
        // time the screen returns.
        setContentView(R.layout.view_settings);

        BeeLog.setPrefs(null, BeeUtil.getIntSysProp(this, Common.LOG_PROP, 0));

        // Must run before the reads below, which use the Common fields it loads.
        Common.getSettings(this);

        Spinner spinInterval = findViewById(R.id.spinInterval);
        // The spinner position is the stored interval index itself.
        spinInterval.setSelection(Common.CheckIntervalPref);
        spinInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection event can arrive with the position just set from storage, so this
                // check skips rewriting an unchanged value.
                if (position != Common.CheckIntervalPref)
                    Common.updateIntervalSetting(getApplicationContext(), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        CheckBox checkMobile = findViewById(R.id.checkUseMobile);
        checkMobile.setChecked(Common.UseMobileData);
        checkMobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved immediately; the screen has no separate save step.
                Common.updateDataSetting(getApplicationContext(), isChecked);
            }
        });

        CheckBox checkNotifyNew = findViewById(R.id.checkNotify);
        checkNotifyNew.setChecked(Common.NotifyNew);
        checkNotifyNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Common.updateNotifySetting(getApplicationContext(), isChecked);
            }
        });

        if (Common.QuietEnabled) {
            // Zero-padded 24-hour text, so a start of hour 0, minute 30 reads "00:30".
            String st = String.format(Locale.getDefault(), "%02d:%02d", Common.QuietStartHour, Common.QuietStartMinute);
            String et = String.format(Locale.getDefault(), "%02d:%02d", Common.QuietEndHour, Common.QuietEndMinute);
            String result = String.format(getString(R.string.txt_quiet_enabled), st, et);

            ((TextView)findViewById(R.id.txtQuietValue)).setText(result);
            ((Button)findViewById(R.id.btnQuiet)).setText(R.string.btn_disable);
        } else {
            ((TextView)findViewById(R.id.txtQuietValue)).setText(R.string.txt_quiet_disabled);
            ((Button)findViewById(R.id.btnQuiet)).setText(R.string.btn_enable);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When quiet hours are on, they are turned off with all times reset to zero. Otherwise a start
     * picker opens, then an end picker.
     */
    public void onQuietClicked(View sender) {
        if (Common.QuietEnabled) {
            Common.updateQuietSetting(SettingsActivity.this, false, 0, 0, 0, 0);

            ((TextView)findViewById(R.id.txtQuietValue)).setText(R.string.txt_quiet_disabled);
            ((Button)findViewById(R.id.btnQuiet)).setText(R.string.btn_enable);
        } else {
            TimePickerDialog startPicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    mStartHour = hour;
                    mStartMinute = minute;

                    TimePickerDialog endPicker = new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            // Quiet hours are saved only once an end time is chosen. Cancelling
                            // either picker leaves them turned off.
                            Common.updateQuietSetting(SettingsActivity.this, true, mStartHour, mStartMinute, hour, minute);

                            // The label uses the values read back from Common after the update,
                            // not the picker arguments.
                            String st = String.format(Locale.getDefault(), "%02d:%02d", Common.QuietStartHour, Common.QuietStartMinute);
                            String et = String.format(Locale.getDefault(), "%02d:%02d", Common.QuietEndHour, Common.QuietEndMinute);
                            String result = String.format(getString(R.string.txt_quiet_enabled), st, et);

                            ((TextView) findViewById(R.id.txtQuietValue)).setText(result);
                            ((Button) findViewById(R.id.btnQuiet)).setText(R.string.btn_disable);
                        }
                    }, 6, 30, true);
                    // The end picker opens at 06:30 and the start picker at 00:30, both in 24-hour
                    // mode.
                    endPicker.setTitle(R.string.txt_end_time);
                    endPicker.show();
                }
            }, 0, 30, true);

            startPicker.setTitle(R.string.txt_start_time);
            startPicker.show();
        }
    }
}
