/*
 * Drives the app through a meter object: bringing it into range, sending packets, raising errors
 * and switching it off. Each test checks the link state text, the progress ring, the battery text,
 * the not-found tip or the saved reading. Every test builds its own meter in the field
 * initialiser, before launch, and linked is the shared step that brings it into range and waits
 * for the link.
 */
package com.mellevia.yaodian.kaixindayaofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellevia.yaodian.kaixindayaofang.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import stubs.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    /**
     * 77 is the battery level the meter reports, which the power text later shows as 77%.
     */
    private final MeterStandIn meter = new MeterStandIn(77);
    private Activity activity;

    private void launch(String id) throws Exception {
        activity = Launch.launcher(id).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int ring() {
        return ((ProgressBar) activity.findViewById(R.id.progress)).getProgress();
    }

    private void linked() {
        meter.comeIntoRange();
        // Ten milliseconds of looper time are enough for the match, the link and the CCCD write to
        // finish, after which no scan is left.
        Launch.idle(10);
        assertEquals("已连接", text(R.id.tv_state));
        assertEquals(0, Launch.scans(activity));
    }

    @Test
    public void linksToTheMeterAndRescansWhenTheLinkIsLost() throws Exception {
        launch(null);
        linked();
        // A live packet with heartbeat 0 and pressure bytes 0 and 100, a pressure of 100.
        meter.send(0x01, 0, 0, 100);
        meter.switchOff();
        Launch.idle(10);
        // Losing the link resets the ring, shows the connecting text and clears the battery.
        assertEquals(0, ring());
        assertEquals("正在连接中...", text(R.id.tv_state));
        assertEquals("", text(R.id.tv_power));
        // Within a second of the loss a new scan is running.
        Launch.idle(1000);
        assertEquals(1, Launch.scans(activity));
        // The meter can be linked again on that scan.
        linked();
    }

    @Test
    public void noMeterShowsTheTipOnTheAutomaticPanelOnlyAndItsButtonRescans() throws Exception {
        launch(null);
        // Five seconds without a meter end the start-up scan and show the not-connected tip.
        Launch.idle(5000);
        assertEquals(0, Launch.scans(activity));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertTrue(Launch.texts(tip.getWindow().getDecorView()).contains("未连接"));
        tip.findViewById(R.id.btn_know).performClick();
        assertFalse(tip.isShowing());
        // Dismissing the tip starts a fresh scan within two seconds.
        Launch.idle(2000);
        assertEquals(1, Launch.scans(activity));
        // On the manual panel the end of a scan shows no tip.
        activity.findViewById(R.id.tv_manual_measure).performClick();
        // Four more seconds end that scan while the manual panel is open; the latest dialog is
        // still the old tip, so none was shown.
        Launch.idle(4000);
        assertEquals(0, Launch.scans(activity));
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void automaticMeasurementFillsTheRingAndPostsTheReading() throws Exception {
        // The record page is fetched from the local web server, so it must be running.
        Launch.server();
        // Member id 5 is carried into the record page address.
        launch("5");
        linked();
        // High 128, low 82 and rate 0; the record shows a zero rate as not measured.
        meter.setReading(128, 82, 0);
        activity.findViewById(R.id.btn_start_measure).performClick();
        // The ring reads 0, then 30, then 90 as the meter's live packets arrive at these times;
        // the battery text arrives within the first 200 ms.
        Launch.idle(100);
        assertEquals(0, ring());
        Launch.idle(100);
        assertEquals(30, ring());
        assertEquals("77%", text(R.id.tv_power));
        Launch.idle(200);
        assertEquals(90, ring());
        // The battery is asked for once a link.
        ((TextView) activity.findViewById(R.id.tv_power)).setText("");
        // The battery text was cleared by hand, so a second battery packet would refill it within
        // these three seconds.
        Launch.idle(3000);
        assertEquals("", text(R.id.tv_power));
        // The record page opens only after the server has answered, so the looper is polled with
        // until rather than idled for a fixed time.
        Launch.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        assertEquals("http://localhost:8731/record?member_id=5", url);
        // The ring is back at 0 once the page opens.
        assertEquals(0, ring());
        try (Scanner records = new Scanner(new URL(url).openStream(), "UTF-8")) {
            String html = records.useDelimiter("\\A").next();
            // The page from the same server lists the reading, with rate 0 marked as not measured
            // and the meter named as the source.
            assertTrue(html, html.contains("高压 128 低压 82 mmHg 心率 0（未测得心率） 血压计"));
        }
    }

    @Test
    public void meterErrorShowsOneDialogAtATime() throws Exception {
        launch(null);
        linked();
        // Pressure 120 fills the ring to 120.
        meter.send(0x01, 0, 0, 120);
        Launch.idle(10);
        assertEquals(120, ring());
        // An error resets the ring and shows one dialog with the retry text.
        meter.error(3);
        Launch.idle(10);
        assertEquals(0, ring());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(Launch.texts(error.getWindow().getDecorView()).contains("错误，请重新测量！"));
        int shown = ShadowDialog.getShownDialogs().size();
        // A second error while that dialog is open adds no dialog.
        meter.error(3);
        Launch.idle(10);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        error.findViewById(R.id.btn_know).performClick();
        assertFalse(error.isShowing());
        // Once the dialog is dismissed, a new error opens a new one.
        meter.error(4);
        Launch.idle(10);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
