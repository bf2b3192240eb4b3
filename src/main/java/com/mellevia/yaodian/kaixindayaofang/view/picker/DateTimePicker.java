/*
 * Builds its dialog in code: five NumberPickers in a row above a confirm button. Changing the year
 * or month wheel refits the day wheel to that month's length, and setSelectedItem does the same
 * right after placing the month. Confirm hands the five values as strings to the listener, if one
 * is set, then dismisses. setRange changes only the year wheel.
 */
package com.mellevia.yaodian.kaixindayaofang.view.picker;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog of five number wheels (year, month, day, hour, minute) and a confirm button, which hands
 * the picked time to the listener with month, day, hour and minute two digits wide. Only the full
 * date and time form is drawn, whatever the mode. Without a range the year wheel holds the
 * current year alone.
 */
public class DateTimePicker {

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }

    private final Dialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[5];
    private OnYearMonthDayTimePickListener listener;

    public DateTimePicker(Activity activity, int mode) {
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(activity);
        // The year wheel starts with the current year alone; days start at 1 to 31 and are
        // refitted once a year or month is chosen.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int[][] bounds = {{year, year}, {1, 12}, {1, 31}, {0, 23}, {0, 59}};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new NumberPicker(activity);
            wheels[i].setMinValue(bounds[i][0]);
            wheels[i].setMaxValue(bounds[i][1]);
            // The formatter pads the shown labels, so 5 is displayed as 05 on every wheel.
            wheels[i].setFormatter(v -> String.format(Locale.US, "%02d", v));
            row.addView(wheels[i]);
        }
        // The day wheel holds the days of the picked month.
        NumberPicker.OnValueChangeListener monthChanged = (picker, oldVal, newVal) -> fitDays();
        // The year matters too, because February has 29 days in leap years.
        wheels[0].setOnValueChangedListener(monthChanged);
        wheels[1].setOnValueChangedListener(monthChanged);
        Button confirm = new Button(activity);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            if (listener != null) {
                // The year is passed unpadded and the others through text, so 2025-3-9 20:05
                // reaches the listener as 2025, 03, 09, 20, 05.
                listener.onDateTimePicked(String.valueOf(wheels[0].getValue()), text(1), text(2), text(3), text(4));
            }
            // Dismisses whether or not a listener is set.
            dialog.dismiss();
        });
        root.addView(row);
        root.addView(confirm);
        dialog.setContentView(root);
    }

    private String text(int wheel) {
        return String.format(Locale.US, "%02d", wheels[wheel].getValue());
    }

    private void fitDays() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, hence the -1. Day 1 exists in every month, so the date
        // stays in the chosen month and getActualMaximum gives its length, such as 29 for February
        // 2024.
        calendar.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        wheels[2].setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setRange(int fromYear, int toYear) {
        // Does not refit the days; that waits for the next year or month change or for
        // setSelectedItem.
        wheels[0].setMinValue(fromYear);
        wheels[0].setMaxValue(toYear);
    }

    public void setSelectedItem(int year, int month, int day, int hour, int minute) {
        int[] values = {year, month, day, hour, minute};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i].setValue(values[i]);
            // Days are refitted right after the month and before the day, so the day wheel's
            // bounds match the chosen month when its value is placed.
            if (i == 1) {
                fitDays();
            }
        }
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
