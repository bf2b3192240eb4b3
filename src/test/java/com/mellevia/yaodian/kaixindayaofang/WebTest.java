package com.mellevia.yaodian.kaixindayaofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellevia.yaodian.kaixindayaofang.activity.WebViewActivity;
import com.mellevia.yaodian.kaixindayaofang.utils.Constant;
import com.mellevia.yaodian.kaixindayaofang.utils.PrefUtils;
import com.mellevia.yaodian.kaixindayaofang.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import stubs.MeterStandIn;
import stubs.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private Activity activity;

    @Before
    public void server() throws Exception {
        // Only the constructor's work is needed here: it turns on Bluetooth LE and the adapter and
        // names the device. The instance is never brought into range, so no meter links in these
        // tests.
        new MeterStandIn(50);
        Launch.server();
    }

    private void launch(String id) throws Exception {
        // Keeps the measuring screen for the other helpers; with a null id the member comes from
        // the cookie saved by an earlier page, as the cookie test shows.
        activity = Launch.launcher(id).get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String page(String url) throws Exception {
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would make next() throw.
            return page.useDelimiter("\\A").next();
        }
    }

    /** The web page screen that the measuring screen opened, and the url it loaded. */
    private String opened() throws Exception {
        // Waits because the page may open only after the server replies: in the save test the
        // progress dialog is still showing before this wait and gone after it.
        Launch.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so each call sees only the next
        // page started; setup() runs create, start and resume so the screen loads its url into the
        // WebView.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    /** A web page screen that has loaded a page whose site set the given cookie. */
    private static WebViewActivity loaded(Intent intent, String cookie) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.wv);
        String url = shadowOf(view).getLastLoadedUrl();
        // Robolectric's WebView fetches nothing, so the site's cookie is set by hand for the
        // loaded url, ahead of onPageFinished, which the cookie test shows copying it into
        // PrefUtils under "cookie".
        CookieManager.getInstance().setCookie(url, cookie);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return web;
    }

    /** What the page's script does with AndroidFunction.name(). */
    private static void call(WebView view, String name) throws Exception {
        // The server's pages call this object as AndroidFunction.back() and
        // AndroidFunction.finish(), so the name must match theirs.
        Object page = shadowOf(view).getJavascriptInterface("AndroidFunction");
        Method method = page.getClass().getMethod(name);
        // Page scripts reach only methods annotated @JavascriptInterface, so a public method
        // without it would pass this call yet do nothing in a real page.
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        // Lets invoke succeed even when the registered object's class is not public.
        method.setAccessible(true);
        method.invoke(page);
    }

    /** The record button opens these pages on the pressure tab, then on the glucose tab. */
    private void recordPages(String pressure, String glucose) throws Exception {
        // Each opened() consumes one started page, so the second record click's page is read on
        // its own; tv_item2 switches to the glucose tab between the two clicks.
        click(R.id.tv_record);
        assertEquals(pressure, opened());
        click(R.id.tv_item2);
        click(R.id.tv_record);
        assertEquals(glucose, opened());
    }

    @Test
    public void manualPressureFieldsKeepOnlyAllowedValues() throws Exception {
        launch("7");
        click(R.id.tv_manual_measure);
        // Each field gets three inputs. One over its limit gives a toast and clears the field, 0
        // is cleared, and the limit itself is kept. So 280, 280 and 160 are the largest values
        // allowed.
        int[] fields = {R.id.et_bph, R.id.et_bpl, R.id.et_hr};
        String[] over = {"281", "281", "161"};
        String[] toasts = {"高压值不得超过280", "低压值不得超过280", "心率不得超过160"};
        for (int i = 0; i < 3; i++) {
            type(fields[i], over[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals("", text(fields[i]));
            type(fields[i], "0");
            assertEquals("", text(fields[i]));
            type(fields[i], i < 2 ? "280" : "160");
            assertEquals(i < 2 ? "280" : "160", text(fields[i]));
        }
    }

    @Test
    public void manualPressureSavePostsTheFormAndOpensTheResultPage() throws Exception {
        launch("7");
        click(R.id.tv_manual_measure);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_manual).getVisibility());
        // The time starts at the current minute; the pick naming only the year 2049 must leave the
        // chosen 2024 time in place.
        assertEquals(Utils.getCurrentTime("yyyy-MM-dd HH:mm"), text(R.id.tv_time));
        MeasureScreenTest.pick(activity, R.id.tv_time, 2024, 6, 1, 8, 30);
        assertEquals("2024-06-01 08:30", text(R.id.tv_time));
        MeasureScreenTest.pick(activity, R.id.tv_time, 2049);
        assertEquals("2024-06-01 08:30", text(R.id.tv_time));
        type(R.id.et_bph, "135");
        type(R.id.et_bpl, "88");
        click(R.id.btn_save_record);
        assertEquals("心率值不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        type(R.id.et_hr, "72");
        click(R.id.btn_save_record);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Constant.RESULT_URL, opened());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The server's /result shows the member's latest row. It ends in "手动" because the post
        // carried no device_type of 1, and its date is the picked check_date rather than the save
        // time.
        assertTrue(page(Constant.RESULT_URL + "?member_id=7").contains("2024-06-01 08:30 高压 135 低压 88 mmHg 心率 72 手动"));
    }

    @Test
    public void cookiesKeptByThePagesNameTheMemberWithoutAnId() throws Exception {
        // A page screen opened with only prePage 1, finishing its load with cookie uid=42, must
        // leave "uid=42" in PrefUtils.
        Intent explain = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("prePage", 1);
        loaded(explain, "uid=42");
        assertEquals("uid=42", PrefUtils.getString(RuntimeEnvironment.getApplication(), "cookie", null));
        // With no member id the save below must still land under member 42. The server takes the
        // member from the uid cookie when no member_id is sent, so the app has to send the saved
        // cookie.
        launch(null);
        click(R.id.tv_manual_measure);
        type(R.id.et_bph, "120");
        type(R.id.et_bpl, "80");
        type(R.id.et_hr, "66");
        click(R.id.btn_save_record);
        assertEquals(Constant.RESULT_URL, opened());
        assertTrue(page(Constant.RECORD_URL + "?member_id=42").contains("高压 120 低压 80 mmHg 心率 66"));
        // Without an id the pressure record opens RECORD_URL bare, while the glucose record still
        // appends 42 from the cookie; in the id-4 test both carry the id.
        recordPages(Constant.RECORD_URL, Constant.RECORD_URL2 + "42");
    }

    @Test
    public void recordAndAboutOpenTheirPages() throws Exception {
        launch("4");
        // About opens EXPLAIN_URL unchanged. With id 4 the pressure record gets ?member_id=4
        // appended, and the glucose record gets 4 right after RECORD_URL2.
        click(R.id.ibtn_about);
        assertEquals(Constant.EXPLAIN_URL, opened());
        recordPages(Constant.RECORD_URL + "?member_id=4", Constant.RECORD_URL2 + "4");
    }

    @Test
    public void glucoseSavePostsTheValueAndOpensTheRepliedMembersRecord() throws Exception {
        launch("3");
        click(R.id.tv_item2);
        click(R.id.tv_manual_measure2);
        // One press of tv_plus must give the 6.2 that the server stores.
        click(R.id.tv_plus);
        ((TextView) activity.findViewById(R.id.tv_measure_time)).setText("2025-02-03 07:15");
        click(R.id.btn_save);
        assertEquals(Constant.RECORD_URL2 + "3", opened());
        // The server prints MEALS[between_meals - 1], so "早餐前" means between_meals 2 was posted.
        // It also formats user_record_dates seconds in the default time zone, so "2025-02-03
        // 07:15" shows the typed time survived the app's conversion to seconds.
        assertTrue(page(Constant.RECORD_URL2 + "3").contains("2025-02-03 07:15 早餐前 6.2 mmol/L"));
    }

    @Test
    public void glucoseSaveRefusedByTheServerToasts() throws Exception {
        launch("3");
        click(R.id.tv_item2);
        click(R.id.tv_manual_measure2);
        // Launch's server must be stopped first, since the replacement binds the same
        // PharmacyServer.PORT. Its {"err":1} reply to every path is what PharmacyServer sends when
        // a glucose field fails to parse.
        Launch.stopServer();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", PharmacyServer.PORT), 0);
        refusing.createContext("/", ex -> {
            byte[] reply = "{\"err\":1}".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        refusing.start();
        try {
            click(R.id.btn_save);
            // The toast follows the server's reply, so it is awaited before the checks; no page
            // may open on err 1.
            Launch.until(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).peekNextStartedActivity());
        } finally {
            // Stops with no delay so the port is free when the next test's @Before starts a server
            // again.
            refusing.stop(0);
        }
    }

    @Test
    public void webPageScreenLoadsShowsProgressAndCloses() throws Exception {
        launch(null);
        // The manual panel is opened first so the end of the test can see the record page's back
        // result hide it.
        click(R.id.tv_manual_measure);
        WebViewActivity web = loaded(new Intent(activity, WebViewActivity.class).putExtra("url", Constant.EXPLAIN_URL + "?a=1"), "uid=9");
        WebView view = web.findViewById(R.id.wv);
        assertEquals(Constant.EXPLAIN_URL + "?a=1", shadowOf(view).getLastLoadedUrl());
        // The bar is found inside the WebView's own view tree, not the activity's layout.
        ProgressBar bar = Launch.find(view, ProgressBar.class).get(0);
        // The chrome client is driven by hand because Robolectric's WebView reports no progress of
        // its own.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());
        call(view, "finish");
        assertTrue(web.isFinishing());
        // The record page's back link brings the measuring screen back to its automatic panel.
        click(R.id.tv_record);
        // The record page is started for a result, and its request is kept so that result can be
        // handed back through receiveResult below.
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        web = loaded(record, "uid=9");
        call(web.findViewById(R.id.wv), "back");
        assertTrue(web.isFinishing());
        // Passes back whatever code back() set; the measuring screen's handling of that code is
        // what switches the panels.
        shadowOf(activity).receiveResult(record, shadowOf(web).getResultCode(), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_auto).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_manual).getVisibility());
    }
}
