/*
 * Checks the measure screen: tab switching and the scans it starts or stops, the glucose ruler
 * with its plus and minus buttons, and the colour bands of a glucose value. It also checks the
 * meal point derived from the measuring hour and the time picker. Each test launches the app
 * afresh after a meter object is created, and reads state straight from views by id. pick pins the
 * default time zone so that the picker's hour can be compared on a 24-hour clock.
 */
package com.mellevia.yaodian.kaixindayaofang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mellevia.yaodian.kaixindayaofang.activity.MeasureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MeasureScreenTest {

    private Activity activity;

    @Before
    public void launch() throws Exception {
        // The meter is created before launch but never brought into range here, so the start-up
        // scan finds nothing.
        new MeterStandIn(90);
        activity = Launch.launcher(null).get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void glucoseManual() {
        view(R.id.tv_item2).performClick();
        view(R.id.tv_manual_measure2).performClick();
    }

    private int colour() {
        return ((TextView) view(R.id.tvNumber)).getCurrentTextColor();
    }

    private int colour(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void launcherOpensPressureTabOnAutomaticPanelAndScans() {
        assertTrue(activity instanceof MeasureActivity);
        // The open tab is the disabled one, so a disabled first tab means the pressure tab is
        // showing.
        assertFalse(view(R.id.tv_item1).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.ll_auto).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_manual).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_manual_glucose).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_tab_sugar).getVisibility());
        // One scan is running right after launch.
        assertEquals(1, Launch.scans(activity));
    }

    @Test
    public void glucoseTabSwitchesLookAndItsStartOnlyShowsNotYetAvailable() {
        // Five seconds let the start-up scan time out first, so the count of one at the end can
        // only come from returning to the pressure tab.
        Launch.idle(5000);
        view(R.id.tv_item2).performClick();
        assertEquals("mmol/L", text(R.id.tv_unit));
        assertEquals("血糖仪电量", text(R.id.tv_battery_power));
        assertEquals(View.VISIBLE, view(R.id.ll_tab_sugar).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_tab).getVisibility());
        assertEquals(View.GONE, view(R.id.ibtn_about).getVisibility());
        view(R.id.btn_start_measure).performClick();
        assertTrue(Launch.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("暂未开通"));
        // The glucose tab starts no scan.
        assertEquals(0, Launch.scans(activity));
        view(R.id.tv_item1).performClick();
        assertEquals("mmHg", text(R.id.tv_unit));
        assertEquals(View.VISIBLE, view(R.id.ibtn_about).getVisibility());
        assertEquals(1, Launch.scans(activity));
    }

    @Test
    public void manualGlucoseWheelStepsAndColoursTheValue() {
        glucoseManual();
        assertEquals(View.VISIBLE, view(R.id.ll_manual_glucose).getVisibility());
        // 6.1 is the ruler's starting 61 tenths.
        assertEquals("6.1", text(R.id.tvNumber));
        view(R.id.tv_plus).performClick();
        assertEquals("6.2", text(R.id.tvNumber));
        view(R.id.tv_subtract).performClick();
        view(R.id.tv_subtract).performClick();
        assertEquals("6.0", text(R.id.tvNumber));
        // 6.0 lies in the normal band.
        assertEquals(colour(R.color.blood_glucose_normal), colour());
        // Dragging the ruler left by three marks.
        View wheel = view(R.id.tw);
        float mark = activity.getResources().getDisplayMetrics().density * 10;
        // obtain takes down time, event time, action, x, y and meta state; the move goes 3.5 marks
        // to the left.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 - 3.5f * mark, 10, 0));
        // The ruler truncates 3.5 marks to 3 steps, so 6.0 becomes 6.3.
        assertEquals("6.3", text(R.id.tvNumber));
    }

    @Test
    public void glucoseColourBandsAndZeroIsSkipped() {
        glucoseManual();
        TextView number = (TextView) view(R.id.tvNumber);
        // Setting the text directly still recolours it, so the colour follows the text and not
        // only the ruler.
        number.setText("10.0");
        assertEquals(colour(R.color.blood_glucose_normal), colour());
        number.setText("10.1");
        assertEquals(colour(R.color.blood_glucose_high), colour());
        number.setText("4.4");
        // 10.0 and 4.4 stay normal while 10.1 is high, which pins the edges of the normal band
        // that this test checks.
        assertEquals(colour(R.color.blood_glucose_normal), colour());
        // Sixty clicks from 6.1 reach 0.1; the sixty-first reaches zero, and the text keeps 0.1
        // rather than showing 0.0.
        for (int i = 0; i < 61; i++) {
            view(R.id.tv_subtract).performClick();
        }
        assertEquals("0.1", text(R.id.tvNumber));
        assertEquals(colour(R.color.blood_glucose_low), colour());
    }

    @Test
    public void mealPointFollowsTheHourBandAndItsMenuOffersTheNeighbours() {
        glucoseManual();
        String[] points = {"凌晨", "早餐前", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", "睡前"};
        // The first hour of each meal point's band; the last band runs to 23.
        int[] bandStarts = {0, 6, 9, 11, 13, 17, 19, 22};
        for (int band = 0; band < 8; band++) {
            // Each band is checked at its first and last hour, for example band 1 at 6 and at 8.
            int[] hours = {bandStarts[band], band < 7 ? bandStarts[band + 1] - 1 : 23};
            // Setting the time text alone changes the meal point.
            for (int hour : hours) {
                ((TextView) view(R.id.tv_measure_time)).setText(String.format("2026-01-05 %02d:30", hour));
                assertEquals("hour " + hour, points[band], text(R.id.tv_measure_point));
            }
            view(R.id.tv_measure_point).performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            // The menu offers the previous, current and next point, wrapping round, so band 0
            // lists points 7, 0 and 1.
            assertArrayEquals(new CharSequence[]{points[(band + 7) % 8], points[band], points[(band + 1) % 8]},
                    shadowOf(menu).getItems());
            // Item 2 is the next point, which then shows in the text.
            shadowOf(menu).clickOnItem(2);
            assertEquals(points[(band + 1) % 8], text(R.id.tv_measure_point));
        }
    }

    /** Opens the time picker of the given text, sets its wheels and confirms. */
    static Dialog pick(Activity activity, int id, int... values) {
        // Afternoon here, where a 12-hour clock would be told apart.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that makes local time 14 o'clock: at 03 UTC the zone is GMT+11, at 20
        // UTC it is GMT-6.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
        activity.findViewById(id).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = Launch.find(picker.getWindow().getDecorView(), NumberPicker.class);
        Calendar now = Calendar.getInstance();
        // The hour wheel must open on the current hour in 24-hour form, 14 and not 2.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), wheels.get(3).getValue());
        // Values fill the wheels in the order year, month, day, hour, minute; wheels without a
        // value keep the time the picker opened at.
        for (int i = 0; i < values.length; i++) {
            wheels.get(i).setValue(values[i]);
        }
        // The confirm button is the picker's only Button.
        Launch.find(picker.getWindow().getDecorView(), android.widget.Button.class).get(0).performClick();
        assertFalse(picker.isShowing());
        return picker;
    }

    @Test
    public void glucoseTimePickerSetsTimeAndMealPointAndRefusesTheFuture() {
        glucoseManual();
        pick(activity, R.id.tv_measure_time, 2025, 3, 9, 20, 5);
        assertEquals("2025-03-09 20:05", text(R.id.tv_measure_time));
        // 20:05 falls in the band from 19 to 21.
        assertEquals("晚餐后", text(R.id.tv_measure_point));
        // Next year is in the future, so the pick is refused with a toast and the text keeps the
        // earlier time.
        Dialog picker = pick(activity, R.id.tv_measure_time, Calendar.getInstance().get(Calendar.YEAR) + 1);
        assertEquals("测量时间不可选择未来时间！", ShadowToast.getTextOfLatestToast());
        assertEquals("2025-03-09 20:05", text(R.id.tv_measure_time));
        // A fresh picker at the current time, whose pick is applied.
        Dialog fresh = ShadowDialog.getLatestDialog();
        assertNotSame(picker, fresh);
        assertTrue(fresh.isShowing());
        List<NumberPicker> wheels = Launch.find(fresh.getWindow().getDecorView(), NumberPicker.class);
        // The fresh picker's five wheels, formatted like the text, must equal what the text shows
        // after confirming.
        String now = String.format("%d-%02d-%02d %02d:%02d", wheels.get(0).getValue(), wheels.get(1).getValue(),
                wheels.get(2).getValue(), wheels.get(3).getValue(), wheels.get(4).getValue());
        Launch.find(fresh.getWindow().getDecorView(), android.widget.Button.class).get(0).performClick();
        assertFalse(fresh.isShowing());
        assertEquals(now, text(R.id.tv_measure_time));
    }

    @Test
    public void backArrowClosesTheScreen() {
        // The back arrow finishes the activity.
        view(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
