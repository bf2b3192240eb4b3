/*
 * Records blood-pressure or blood-glucose readings, either from a Bluetooth meter driven through
 * TonzeHelper or from manual entry, and posts them to the server before opening WebViewActivity to
 * show the result. Meter events arrive as listener callbacks that are only wrapped into Messages
 * with codes 2, 3, 4, 5, 7 and 8; mHandler turns them into view updates, rescans and automatic
 * saves. Tab clicks in onClick decide which panel is visible, and other code reads those enabled
 * states back to tell which mode is active. Shared state such as isConnection, firstComing,
 * isShowing, member_id, between_meals and items ties the click handlers, the handler and the
 * dialogs together. onDestroy drops pending handler work and releases the Bluetooth helper.
 */
package com.mellevia.yaodian.kaixindayaofang.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevia.yaodian.kaixindayaofang.R;
import com.mellevia.yaodian.kaixindayaofang.bean.WebViewBean;
import com.mellevia.yaodian.kaixindayaofang.bluetooth.MeterProcessData;
import com.mellevia.yaodian.kaixindayaofang.bluetooth.MeterResultData;
import com.mellevia.yaodian.kaixindayaofang.bluetooth.TonzeHelper;
import com.mellevia.yaodian.kaixindayaofang.utils.Constant;
import com.mellevia.yaodian.kaixindayaofang.utils.PrefUtils;
import com.mellevia.yaodian.kaixindayaofang.utils.SaveObjectUtils;
import com.mellevia.yaodian.kaixindayaofang.utils.Utils;
import com.mellevia.yaodian.kaixindayaofang.view.RoundProgressBarWidthNumber;
import com.mellevia.yaodian.kaixindayaofang.view.TuneWheel;
import com.mellevia.yaodian.kaixindayaofang.view.loadingView.ProgressDialog;
import com.mellevia.yaodian.kaixindayaofang.view.picker.DateTimePicker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zhy.autolayout.AutoLayoutActivity;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureActivity extends AutoLayoutActivity implements View.OnClickListener {
    private TextView tv_auto_measure;
    // 高压手动值
    private int high_pressure;
    // 低压手动值
    private int low_pressure;
    // 心率手动值
    private int heart_rate;
    private TextView tv_manual_measure;
    private TextView tv_manual_measure2;
    private TextView tv_auto_measure2;
    private RelativeLayout rl_top_bg;
    private TextView tv_item1;
    private TextView tv_item2;
    private ImageView iv_bluetooth;
    private ImageView iv_battery;
    private LinearLayout ll_manual;
    private LinearLayout ll_auto;
    private LinearLayout ll_manual_glucose;
    private LinearLayout ll_tab_sugar;
    private LinearLayout ll_tab;
    private Button btn_start_measure;
    private TextView tv_power;
    private TextView tv_battery_power;
    // 当前时间
    private String curTime;
    // true血糖仪，false血压计
    private boolean isBloodGlucose;
    private TextView tv_unit;
    private TextView tv_measure_point;
    private TextView tv_measure_time;
    private TextView tv_tips;
    private AlertDialog alertDialog;
    // 餐点
    private int between_meals=1;
    /**
     * Choices for the measure-point dialog: the previous, current and next meal slot. It is
     * assigned only in initMeal, so it stays null until a glucose time has been set.
     */
    private String[] items;
    /**
     * Ring that plots live cuff pressure from message 4. It is reset to 0 when a measurement
     * starts, on errors, on disconnect and after a successful save.
     */
    private RoundProgressBarWidthNumber progress;
    private EditText et_bph;
    private EditText et_bpl;
    private EditText et_hr;
    private TextView tv_state;
    private ImageView ibtn_about;
    private TonzeHelper tonzeHelper;
    private TextView tv_time;
    /**
     * Time text taken from tv_time when a manual blood-pressure reading is saved. It is sent as
     * check_date.
     */
    private String check_date;
    private TextView tvNumber;
    /**
     * Wheel whose value is in tenths of a glucose unit. Its listener writes value/10 into
     * tvNumber.
     */
    private TuneWheel tw;
    /**
     * Makes the first process packet after each connection request the battery level once. It is
     * set back to true on disconnect so the next connection asks again.
     */
    private boolean firstComing=true;
    /**
     * Extra condition for showing the not-connected tip on match result 2. A successful connection
     * sets it to true.
     */
    private boolean needShowDialog = true;
    /**
     * Member id from the "id" intent extra. When that extra is absent, the record and glucose-save
     * clicks fill it from the value of the last cookie whose name contains "uid".
     */
    private String member_id;
    /**
     * True between a connect and a disconnect event. The blood-pressure tabs start a 5000 ms scan
     * only while this is false.
     */
    private boolean isConnection;
    /**
     * Loading dialog for the most recent save request. Each response callback dismisses it if it
     * is still showing.
     */
    private ProgressDialog hud;
    /**
     * Meter-error dialog created in message 8. It is tracked together with isShowing so that only
     * one is open at a time and a disconnect can close it.
     */
    private Dialog errorDialog;
    /**
     * Chosen glucose time in Unix seconds. If the time text fails to parse, the value from the
     * previous save is sent instead.
     */
    private int user_record_dates;
    /**
     * Binds every view, installs the input validators, and creates the Bluetooth helper with a
     * listener that forwards events to mHandler. Bluetooth is initialised once, at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measure);
        member_id = getIntent().getStringExtra("id");
        tv_auto_measure = (TextView) findViewById(R.id.tv_auto_measure);
        rl_top_bg = (RelativeLayout) findViewById(R.id.rl_top_bg);
        progress = (RoundProgressBarWidthNumber) findViewById(R.id.progress);
        // Values from message 4 are plotted against this maximum of 300, so a reading of 150 is
        // half of full scale.
        progress.setMax(300);
        ibtn_about = (ImageView) findViewById(R.id.ibtn_about);
        iv_bluetooth = (ImageView) findViewById(R.id.iv_bluetooth);
        iv_battery = (ImageView) findViewById(R.id.iv_battery);
        ibtn_about.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_record).setOnClickListener(this);
        btn_start_measure = (Button) findViewById(R.id.btn_start_measure);
        btn_start_measure.setOnClickListener(this);
        findViewById(R.id.btn_save_record).setOnClickListener(this);
        findViewById(R.id.tv_subtract).setOnClickListener(this);
        findViewById(R.id.tv_plus).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        tw = (TuneWheel) findViewById(R.id.tw);
        tw.setValueChangeListener(new TuneWheel.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // Wheel values are tenths, so 61.0 is shown as "6.1". Setting this text triggers
                // the colour watcher on tvNumber.
                tvNumber.setText(String.valueOf(value/10));
            }
        });

        tv_item1 = (TextView) findViewById(R.id.tv_item1);
        tv_item2 = (TextView) findViewById(R.id.tv_item2);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_time.setOnClickListener(this);
        tv_measure_point = (TextView) findViewById(R.id.tv_measure_point);
        tv_measure_point.setOnClickListener(this);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_battery_power = (TextView) findViewById(R.id.tv_battery_power);
        tv_power = (TextView) findViewById(R.id.tv_power);
        tv_auto_measure.setOnClickListener(this);
        tv_manual_measure = (TextView) findViewById(R.id.tv_manual_measure);
        tv_manual_measure.setOnClickListener(this);
        tv_manual_measure2 = (TextView) findViewById(R.id.tv_manual_measure2);
        tv_manual_measure2.setOnClickListener(this);
        tv_auto_measure2 = (TextView) findViewById(R.id.tv_auto_measure2);
        tv_auto_measure2.setOnClickListener(this);
        et_bph = (EditText) findViewById(R.id.et_bph);
        et_bpl = (EditText) findViewById(R.id.et_bpl);
        et_hr = (EditText) findViewById(R.id.et_hr);
        ll_manual = (LinearLayout) findViewById(R.id.ll_manual);
        ll_auto = (LinearLayout) findViewById(R.id.ll_auto);
        ll_manual_glucose = (LinearLayout) findViewById(R.id.ll_manual_glucose);
        ll_tab = (LinearLayout) findViewById(R.id.ll_tab);
        ll_tab_sugar = (LinearLayout) findViewById(R.id.ll_tab_sugar);
        tv_item1.setOnClickListener(this);
        tv_item2.setOnClickListener(this);
        tv_measure_time = (TextView) findViewById(R.id.tv_measure_time);
        tv_measure_time.setOnClickListener(this);
        // Keeps the high-pressure field in 1..280. An out-of-range entry is cleared, which fires
        // this watcher again with empty text, and the isEmpty guard skips that pass.
        et_bph.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    // Example: typing 2, 8, 9 gives "289"; 289 > 280 shows the toast and empties
                    // the field. A lone "0" is cleared the same way.
                    if (Integer.parseInt(str)>280) {
                        Toast.makeText(MeasureActivity.this,"高压值不得超过280",Toast.LENGTH_LONG).show();
                        et_bph.setText("");
                    }else if(Integer.parseInt(str)==0){
                        Toast.makeText(MeasureActivity.this,"高压值必须大于0",Toast.LENGTH_LONG).show();
                        et_bph.setText("");
                    }
                }
            }
        });
        // Low pressure uses the same 1..280 bounds as high pressure. The two values are not
        // compared with each other.
        et_bpl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (Integer.parseInt(str)>280) {
                        Toast.makeText(MeasureActivity.this,"低压值不得超过280",Toast.LENGTH_LONG).show();
                        et_bpl.setText("");
                    }else if(Integer.parseInt(str)==0){
                        Toast.makeText(MeasureActivity.this,"低压值必须大于0",Toast.LENGTH_LONG).show();
                        et_bpl.setText("");
                    }
                }
            }
        });
        // Heart rate is limited to 1..160, with the same clear-and-refire behaviour as the
        // pressure fields.
        et_hr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (Integer.parseInt(str)>160) {
                        Toast.makeText(MeasureActivity.this,"心率不得超过160",Toast.LENGTH_LONG).show();
                        et_hr.setText("");
                    }else if(Integer.parseInt(str)==0){
                        Toast.makeText(MeasureActivity.this,"心率必须大于0",Toast.LENGTH_LONG).show();
                        et_hr.setText("");
                    }
                }
            }
        });
        // Colours the glucose number: below 4.4 is low, above 10 is high, and everything else is
        // normal. For example, 3.9 is low, 10.0 is normal and 10.1 is high.
        tvNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float blood_glucnose = Float.parseFloat(s.toString());
                if(blood_glucnose<4.4){
                    // At exactly 0 the wheel steps up one notch, so the number becomes 0.1 and
                    // this watcher runs again with that value.
                    if(blood_glucnose==0){
                        tw.moveOne(true);
                    }
                    tvNumber.setTextColor(getResources().getColor(R.color.blood_glucose_low));
                }else if(blood_glucnose>10){
                    tvNumber.setTextColor(getResources().getColor(R.color.blood_glucose_high));
                }else{
                    tvNumber.setTextColor(getResources().getColor(R.color.blood_glucose_normal));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        tv_measure_time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Characters 11–12 of the "yyyy-MM-dd HH:mm" text are the hour, so "... 07:30"
                // gives 7. initMeal then selects "before breakfast". This relies on the text
                // keeping that fixed layout.
                int hour = Integer.parseInt(s.toString().substring(11,13));
                initMeal(hour);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Each device callback only packs its data into a Message for mHandler; the view work
        // happens in handleMessage. The codes are 2 match, 3 connection, 4 pressure, 5 result, 7
        // battery and 8 error.
        tonzeHelper = new TonzeHelper(this, new TonzeHelper.ITonzeBLEListener() {
            @Override
            public void notSupportBLE() {

            }

            @Override
            public void notFoundDevices() {
                Log.e("notFoundDevices","没找到设备！");
            }

            @Override
            public void startScan() {

            }

            @Override
            public void matchResult(int result) {
                Message message = Message.obtain();
                message.what = 2;
                // The raw match result travels in arg1. Handler case 2 reacts only to the value 2.
                message.arg1 = result;
                mHandler.sendMessage(message);
            }

            @Override
            public void connectResult(boolean connected) {
                Message message = Message.obtain();
                message.what = 3;
                // The boolean is encoded as 1 for connected and 0 for disconnected, because arg1
                // is an int.
                message.arg1 = connected?1:0;
                mHandler.sendMessage(message);
            }

            @Override
            public void powerValue(int percent) {
                Message message = Message.obtain();
                // Battery percent goes in arg1 and is shown with a "%" suffix by case 7.
                message.what = 7;
                message.arg1 = percent;
                mHandler.sendMessage(message);
            }

            @Override
            public void meterProcessData(MeterProcessData meterProcessData) {
                // The battery request is sent on the first pressure packet after each connection,
                // not at connect time. firstComing is restored by the disconnect branch of case 3.
                if(firstComing){
                    tonzeHelper.getPower();
                    firstComing=false;
                }
                Message message = Message.obtain();
                message.what = 4;
                Bundle bundle = new Bundle();
                // The cuff pressure uses the bundle key "data", which case 4 reads back.
                bundle.putInt("data",meterProcessData.getPressureValue());
                message.setData(bundle);
                mHandler.sendMessage(message);
            }

            @Override
            public void meterResultData(MeterResultData meterResultData) {
                Message message = Message.obtain();
                message.what = 5;
                Bundle bundle = new Bundle();
                bundle.putInt("high_pressure",meterResultData.getHighPressure());
                bundle.putInt("low_pressure",meterResultData.getLowPressure());
                bundle.putInt("heart_rate",meterResultData.getHeartRate());
                // heartrate_range is 0 when the meter reports a heart rate and 1 when it does not.
                // It is forwarded unchanged as a request parameter.
                if(meterResultData.isHasHeartRate()){
                    bundle.putInt("heartrate_range",0);
                }else{
                    bundle.putInt("heartrate_range",1);
                }
                message.setData(bundle);
                mHandler.sendMessage(message);
            }

            @Override
            public void meterErrorData(String msg) {
                Log.e("meterErrorData",msg);
                // A meter error carries no data to the UI; case 8 only resets the ring and shows a
                // fixed error text.
                mHandler.sendEmptyMessage(8);
            }

            @Override
            public void meterOtherData(String msg) {
                Log.e("meterOtherData",msg);
            }

            @Override
            public void meterClose() {

            }
        });
        // Scanning is started later by the blood-pressure tabs, by disconnects and by the tip
        // dialog's button.
        tonzeHelper.initBluetooth();
    }

    /**
     * Dispatches on the clicked view id in a single if-chain. A tab's disabled state marks it as
     * selected, and that state is read back in handler case 2 and in the record branch.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.iv_back){
            finish();
        }else if(v.getId()==R.id.tv_item1){
            // Switches to blood-pressure mode. It shows the automatic panel and starts a 5000 ms
            // scan only when no meter is connected.
            isBloodGlucose=false;
            tv_item1.setEnabled(false);
            tv_item2.setEnabled(true);
            iv_bluetooth.setImageResource(R.mipmap.icon_bluetooth);
            iv_battery.setImageResource(R.mipmap.icon_battery);
            btn_start_measure.setBackgroundResource(R.drawable.btn_start_bg_selector);
            ll_tab.setVisibility(View.VISIBLE);
            ll_tab_sugar.setVisibility(View.GONE);
            tv_unit.setText("mmHg");
            tv_battery_power.setText("血压计电量");
            tv_tips.setText("如您还没有血压计，可联系药店购买，测量更便捷、准确。");
            ibtn_about.setVisibility(View.VISIBLE);
            rl_top_bg.setBackgroundResource(R.mipmap.top_background);
            tv_auto_measure.setEnabled(false);
            tv_manual_measure.setEnabled(true);
            ll_manual_glucose.setVisibility(View.GONE);
            ll_auto.setVisibility(View.VISIBLE);
            if(!isConnection) {
                tonzeHelper.scanLeDevice(5000);
            }
        }else if(v.getId()==R.id.tv_item2){
            // Switches to glucose mode and shows the automatic panel. No scan is started, and
            // starting a measurement in this mode shows a notice dialog instead.
            isBloodGlucose=true;
            tv_item2.setEnabled(false);
            tv_item1.setEnabled(true);
            iv_bluetooth.setImageResource(R.mipmap.icon_bluetooth_glucose);
            iv_battery.setImageResource(R.mipmap.icon_battery_glucose);
            btn_start_measure.setBackgroundResource(R.drawable.btn_start_bg_glucose_selector);
            ll_tab.setVisibility(View.GONE);
            ll_tab_sugar.setVisibility(View.VISIBLE);
            tv_unit.setText("mmol/L");
            tv_battery_power.setText("血糖仪电量");
            tv_tips.setText("如您还没有血糖仪，可联系药店购买，测量更便捷、准确。");
            ibtn_about.setVisibility(View.GONE);
            rl_top_bg.setBackgroundResource(R.mipmap.top_background_sugar);
            tv_auto_measure2.setEnabled(false);
            tv_manual_measure2.setEnabled(true);
            ll_manual.setVisibility(View.GONE);
            ll_auto.setVisibility(View.VISIBLE);
        }else if(v.getId()==R.id.ibtn_about){
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("prePage",1);
            startActivity(intent);
        }else if(v.getId()==R.id.tv_record){
            // Opens the record page with prePage 3 and request code 7. The result comes back
            // through onActivityResult.
            Intent intent = new Intent(this, WebViewActivity.class);
            if(member_id!=null){
                intent.putExtra("member_id",member_id);
            }else{
                WebViewBean webViewBean = (WebViewBean) SaveObjectUtils.readObject(MeasureActivity.this,"cookieBean");
                // Every cookie is checked, so when several names contain "uid" the last one wins.
                for (int i = 0; i < webViewBean.cookies.size(); i++) {
                    if(webViewBean.cookies.get(i).cookieName.contains("uid")){
                        member_id = webViewBean.cookies.get(i).cookieValue;
                    }
                }
            }
            // tv_item2 is disabled only in glucose mode. In that case the page also gets
            // isPress=false and the member id.
            if(!tv_item2.isEnabled()){
                intent.putExtra("isPress",false);
                intent.putExtra("member_id",member_id);
                Log.e("member_id",member_id);
            }
            intent.putExtra("prePage",3);
            startActivityForResult(intent,7);
        } else if (v.getId() == R.id.tv_auto_measure) {
            // Returns to the automatic blood-pressure panel, hiding both manual panels, and
            // rescans if no meter is connected.
            tv_auto_measure.setEnabled(false);
            tv_manual_measure.setEnabled(true);
            ll_manual.setVisibility(View.GONE);
            ll_manual_glucose.setVisibility(View.GONE);
            ll_auto.setVisibility(View.VISIBLE);
            if(!isConnection) {
                tonzeHelper.scanLeDevice(5000);
            }
        } else if(v.getId() == R.id.tv_manual_measure){
            tv_auto_measure.setEnabled(true);
            tv_manual_measure.setEnabled(false);
            ll_auto.setVisibility(View.GONE);
            // The manual blood-pressure time resets to now each time this tab is chosen. The
            // pattern matches what the picker writes and what other code parses.
            curTime  = Utils.getCurrentTime("yyyy-MM-dd HH:mm");
            ll_manual.setVisibility(View.VISIBLE);
            tv_time.setText(curTime);
        } else if(v.getId() == R.id.tv_auto_measure2){
            tv_auto_measure2.setEnabled(false);
            tv_manual_measure2.setEnabled(true);
            ll_manual.setVisibility(View.GONE);
            ll_manual_glucose.setVisibility(View.GONE);
            ll_auto.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.tv_manual_measure2){
            tv_auto_measure2.setEnabled(true);
            tv_manual_measure2.setEnabled(false);
            ll_auto.setVisibility(View.GONE);
            curTime  = Utils.getCurrentTime("yyyy-MM-dd HH:mm");
            ll_manual_glucose.setVisibility(View.VISIBLE);
            // Setting this text fires its watcher, which already calls initMeal with the same
            // hour. The explicit call below gives the same slot.
            tv_measure_time.setText(curTime);
            // Resets the glucose value to 6.1, which the colour watcher paints in the normal
            // colour.
            tvNumber.setText("6.1");
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            initMeal(hour);
        }else if(v.getId() == R.id.btn_start_measure){
            // In glucose mode this only shows a notice dialog. In blood-pressure mode it starts
            // the meter and clears the ring before new pressure values arrive.
            if(isBloodGlucose){
                // 弹框暂未开通页面
                View view= View.inflate(this,R.layout.dialog_no_develop,null);
                Dialog dialog = new AlertDialog.Builder(MeasureActivity.this).create();
                dialog.show();
                dialog.getWindow().setContentView(view);
            }else{
                tonzeHelper.startMeter();
                progress.setProgress(0);
            }
        }else if(v.getId() == R.id.tv_plus){
            // Steps the wheel by one notch. Its change listener then rewrites tvNumber.
            tw.moveOne(true);
        }else if(v.getId()==R.id.tv_subtract){
            tw.moveOne(false);
        }else if(v.getId() == R.id.tv_time){
            // Date-time picker for the manual blood-pressure time, preset to now. Calendar months
            // count from 0, so 1 is added.
            Calendar calendar = Calendar.getInstance();
            final DateTimePicker picker = new DateTimePicker(this,3);
            picker.setRange(2000, 2050);
            picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE  ));
            picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                @Override
                public void onDateTimePicked(String year, String month, String day,String hour,String min) {
                    // The picked fields are joined in the same "yyyy-MM-dd HH:mm" pattern that is
                    // parsed next. If parsing fails, the text is still applied below.
                    String date = year +"-"+month+"-"+day+" "+hour+":"+min;
                    SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm");
                    try {
                        Date endDate = formatter.parse(date);
                        // A future time keeps the previous text. A fresh picker opens at the
                        // current time instead, and its pick is checked and applied the same way.
                        if(endDate.getTime() > new Date().getTime()){
                            Toast toast = Toast.makeText(MeasureActivity.this, "测量时间不可选择未来时间！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            Calendar calendar = Calendar.getInstance();
                            final DateTimePicker picker = new DateTimePicker(MeasureActivity.this,3);
                            picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE  ));
                            // Passing this reuses the same anonymous listener, so picks keep being
                            // rejected until the chosen time is not in the future. The reopened
                            // picker is given no year range.
                            picker.setOnDateTimePickListener(this);
                            picker.show();
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    tv_time.setText(date);
                }
            });
            picker.show();
        }else if(v.getId() == R.id.tv_measure_time){
            // Same picker flow for the glucose time. Because tv_measure_time has a watcher,
            // applying the text also moves the meal slot to the chosen hour.
            Calendar calendar = Calendar.getInstance();
            final DateTimePicker picker = new DateTimePicker(this,3);
            picker.setRange(2000, 2050);
            picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE  ));
            picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                @Override
                public void onDateTimePicked(String year, String month, String day,String hour,String minute) {
                    String date = year +"-"+month+"-"+day+" "+hour+":"+minute;
                    SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm");
                    try {
                        Date endDate = formatter.parse(date);
                        if(endDate.getTime() > new Date().getTime()){
                            Toast toast = Toast.makeText(MeasureActivity.this, "测量时间不可选择未来时间！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            Calendar calendar = Calendar.getInstance();
                            final DateTimePicker picker = new DateTimePicker(MeasureActivity.this,3);
                            picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE  ));
                            picker.setOnDateTimePickListener(this);
                            picker.show();
                            return;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    tv_measure_time.setText(date);
                }
            });
            picker.show();
        }else if(v.getId() == R.id.tv_measure_point){
            // Lists the three slots prepared by initMeal and maps the chosen label back to its
            // code. Example: at hour 10 the choices are before breakfast, after breakfast and
            // before lunch, and choosing before lunch sets between_meals to 4.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //返回点击的选项文字
                            String selectItem = items[which];
                            tv_measure_point.setText(selectItem);
                            switch (selectItem){
                                case "睡前":
                                    between_meals=8;
                                    break;
                                case "凌晨":
                                    between_meals=1;
                                    break;
                                case "早餐前":
                                    between_meals=2;
                                    break;
                                case "早餐后":
                                    between_meals=3;
                                    break;
                                case "午餐前":
                                    between_meals=4;
                                    break;
                                case "午餐后":
                                    between_meals=5;
                                    break;
                                case "晚餐前":
                                    between_meals=6;
                                    break;
                                case "晚餐后":
                                    between_meals=7;
                                    break;
                            }
                            // The dialog is kept in a field so this item listener can dismiss it
                            // after recording the choice.
                            alertDialog.dismiss();
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }else if(v.getId() == R.id.btn_save_record){
             // 判断是否输入数据
            String bph = et_bph.getText().toString();
            // Checks high pressure, low pressure and heart rate in that order, and stops at the
            // first empty field with a toast. The watchers have already limited each non-empty
            // value to its range.
            if(TextUtils.isEmpty(bph)){
                Toast.makeText(this,"高压值不能为空",Toast.LENGTH_SHORT).show();
            }else{
                high_pressure = Integer.parseInt(bph);
                String bpl = et_bpl.getText().toString();
                if(TextUtils.isEmpty(bpl)){
                    Toast.makeText(this,"低压值不能为空",Toast.LENGTH_SHORT).show();
                }else{
                    low_pressure = Integer.parseInt(bpl);
                    String hr = et_hr.getText().toString();
                    if(TextUtils.isEmpty(hr)){
                        Toast.makeText(this,"心率值不能为空",Toast.LENGTH_SHORT).show();
                    }else{
                        heart_rate = Integer.parseInt(hr);
                        // A heartrate_range of -1 keeps that parameter out of the request. With
                        // isAutoSave false, a loading dialog is shown and no device_type is sent.
                        check_date = tv_time.getText().toString();
                        // 进行数据传送
                        postMeasureResult(false, Constant.SAVE_URL, high_pressure, low_pressure, heart_rate,-1,check_date);
                    }
                }
            }
        }else if(v.getId() == R.id.btn_save){
            // Reads the displayed glucose value, for example "6.1", and converts the measure time
            // to seconds for user_record_dates.
            float blood_glucose_value = Float.parseFloat(tvNumber.getText().toString());
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm");
            try {
                Date endDate = formatter.parse(tv_measure_time.getText().toString());
                user_record_dates = (int) (endDate.getTime()/1000);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AsyncHttpClient client = new AsyncHttpClient();
            // 客户端请求数据
            RequestParams params = new RequestParams();
            client.setEnableRedirects(true);
            // A glucose save sends the value, the time in seconds, the meal-slot code and the
            // member id as an Integer.
            params.put("blood_glucose_value", blood_glucose_value);
            params.put("user_record_dates", user_record_dates);
            params.put("between_meals",between_meals);
            if(member_id!=null) {
                params.put("member_id", Integer.valueOf(member_id));
            }else{
                WebViewBean webViewBean = (WebViewBean) SaveObjectUtils.readObject(MeasureActivity.this,"cookieBean");
                for (int i = 0; i < webViewBean.cookies.size(); i++) {
                    if(webViewBean.cookies.get(i).cookieName.contains("uid")){
                        member_id = webViewBean.cookies.get(i).cookieValue;
                    }
                }
                params.put("member_id", Integer.valueOf(member_id));
            }
            Log.e("member_id",member_id);
            hud = new ProgressDialog(MeasureActivity.this);
            hud.show();
            // The JSON reply decides the next step. When err is 0, the page opens RECORD_URL2
            // followed by the member_id returned by the server; any other err shows a save-failed
            // toast.
            client.post(this,Constant.SAVE_URL2,params,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // progress框消失
                    if(hud!=null&&hud.isShowing()) {
                        hud.dismiss();
                    }
                    try {
                        int err = response.getInt("err");
                        if(err==0){
                            Log.e("onSuccess",response.toString());
                            int member_id = response.getInt("member_id");
                            Intent intent = new Intent(MeasureActivity.this,WebViewActivity.class);
                            intent.putExtra("url",Constant.RECORD_URL2+member_id);
                            startActivity(intent);
                        }else{
                            // 保存失败
                            Toast.makeText(MeasureActivity.this,"保存失败",Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request only closes the loading dialog, and the screen stays as it was.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // progress框消失
                    if(hud!=null&&hud.isShowing()) {
                        hud.dismiss();
                    }
                }
            });

        }
    }

    /**
     * Created with no looper argument during activity construction, so it runs on the main thread
     * and every view update from the meter happens here. Each case matches a code set by the
     * helper listener.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 2:
                    Log.e("showTipDialog",msg.arg1+"");
                    // The not-connected tip appears only for match result 2, while the automatic
                    // panel is visible in blood-pressure mode.
                    if(msg.arg1==2&&needShowDialog&&ll_auto.getVisibility()==View.VISIBLE&&!tv_item1.isEnabled()) {
                        // 未连接
                        showTipDialog(null);
                    }
                    break;
                case 3:
                    // Scanning stops on every connection change, whether the meter connected or
                    // disconnected.
                    tonzeHelper.stopScanLeDevice();
                    if(msg.arg1==1){
                        Log.e("Connection","来了");
                        // 已连接
                        tv_state.setText("已连接");
                        isConnection =true;

                        needShowDialog = true;
                    }else{
                        Log.e("断开","这里1"+needShowDialog);
                        // 断开
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tonzeHelper.scanLeDevice(5000);
                            }
                        },1000);
                        if(isShowing){
                            isShowing=false;
                            errorDialog.dismiss();
                            errorDialog.cancel();
                        }
                        progress.setProgress(0);
                        tv_power.setText("");
                        firstComing=true;
                        isConnection =false;
                        // 正在连接中
                        tv_state.setText("正在连接中...");
                    }

                    break;
                case 4:
                    // Live cuff pressure is copied straight into the ring while a measurement is
                    // running.
                    int pressureValue = msg.getData().getInt("data");
                    progress.setProgress(pressureValue);
                    break;
                case 5:
                    // These locals shadow the manual-entry fields of the same names. The meter
                    // result is saved at once to MEASUREMENTS_URL with device_type 1 and no
                    // check_date.
                    int high_pressure = msg.getData().getInt("high_pressure");
                    int low_pressure = msg.getData().getInt("low_pressure");
                    int heart_rate = msg.getData().getInt("heart_rate");
                    int heartrate_range = msg.getData().getInt("heartrate_range");
                    Log.e("high_pressure",high_pressure+"    "+low_pressure+"    "+heart_rate+"      "+heartrate_range);
                    postMeasureResult(true,Constant.MEASUREMENTS_URL, high_pressure, low_pressure, heart_rate,heartrate_range,null);
                    break;
                case 7:
                    // Shows the battery percent, for example 85 as "85%". The text is cleared on
                    // disconnect.
                    tv_power.setText(msg.arg1+"%");
                    break;
                case 8:
                    // Only one error dialog is shown at a time. isShowing is cleared by that
                    // dialog's button or by the disconnect branch of case 3.
                    progress.setProgress(0);
                    // 弹出错误对话框
                    if(!isShowing) {
                        errorDialog = showTipDialog("错误，请重新测量！");
                        isShowing = true;
                    }
                    break;
            }
        }
    };
    /**
     * True while errorDialog is open. Case 8 and the disconnect branch of case 3 use it to decide
     * whether to show or close that dialog.
     */
    private boolean isShowing;

    // 根据时间判断
    /*0点到6点 凌晨*/
    /*6点到9点 早餐前*/
    /*9点到11点 早餐后*/
    /*11点到13点 午餐前*/
    /*13点到17点 午餐后*/
    /*17点到19点 晚餐前*/
    /*19点到22点 晚餐后*/
    /*22点到24点 睡前*/
    private void initMeal(int hour) {
        // Each range includes its lower hour and excludes its upper hour. For example, hour 13
        // gives "after lunch" and code 5, with choices before lunch, after lunch and before
        // dinner. The choices wrap between bedtime and early morning, and an hour outside 0..23
        // changes nothing.
        if(hour>=0&&hour<6){
            tv_measure_point.setText("凌晨");
            between_meals=1;
            items = new String[]{"睡前","凌晨","早餐前"};
        }else if(6<=hour&&hour<9){
            tv_measure_point.setText("早餐前");
            between_meals=2;
            items = new String[]{"凌晨","早餐前","早餐后"};
        }else if(9<=hour&&hour<11){
            tv_measure_point.setText("早餐后");
            between_meals=3;
            items = new String[]{"早餐前","早餐后","午餐前"};
        }else if(11<=hour&&hour<13){
            tv_measure_point.setText("午餐前");
            between_meals=4;
            items = new String[]{"早餐后","午餐前","午餐后"};
        }else if(13<=hour&&hour<17){
            tv_measure_point.setText("午餐后");
            between_meals=5;
            items = new String[]{"午餐前","午餐后","晚餐前"};
        }else if(17<=hour&&hour<19){
            tv_measure_point.setText("晚餐前");
            between_meals=6;
            items = new String[]{"午餐后","晚餐前","晚餐后"};
        }else if(19<=hour&&hour<22){
            tv_measure_point.setText("晚餐后");
            between_meals=7;
            items = new String[]{"晚餐前","晚餐后","睡前"};
        }else if(22<=hour&&hour<24){
            tv_measure_point.setText("睡前");
            between_meals=8;
            items = new String[]{"晚餐后","睡前","凌晨"};
        }
    }

    /**
     * A null message shows the layout's own not-connected text; otherwise the message replaces it.
     * The dialog cannot be cancelled, so btn_know is the only way to close it, and it is returned
     * so case 8 can keep a reference.
     */
    private Dialog showTipDialog(String msg) {
        // 显示未连接dialog
        View view= View.inflate(this,R.layout.dialog_no_bluetooth,null);
        if(msg!=null) {
            TextView textView = (TextView) view.findViewById(R.id.tv_content);
            textView.setText(msg);
        }
        final Dialog dialog = new AlertDialog.Builder(MeasureActivity.this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("Dialog","干");
        }
        dialog.getWindow().setContentView(view);
        view.findViewById(R.id.btn_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the not-connected tip queues a 4000 ms scan after 2000 ms. Closing an
                // error tip instead clears isShowing so a later error can open a new one.
                if(msg==null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tonzeHelper.scanLeDevice(4000);
                        }
                    }, 2000);
                }else{
                    isShowing=false;
                }
                dialog.dismiss();
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * Removing all callbacks and messages drops delayed rescans and queued meter events before the
     * Bluetooth helper is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHandler!=null)
            mHandler.removeCallbacksAndMessages(null);
        if(tonzeHelper!=null)
            tonzeHelper.destroyBLE();
    }
    /**
     * Shared by the manual save (isAutoSave false) and the automatic meter save. Optional parts
     * are skipped by their markers: heartrate_range when it is -1, check_date when it is null, and
     * the member id is replaced by the stored cookie header when it is null.
     */
    private void postMeasureResult(final boolean isAutoSave, final String url, int high_pressure, int low_pressure, int heart_rate, int heartrate_range, final String check_date) {
        AsyncHttpClient client = new AsyncHttpClient();
        // 客户端请求数据
        RequestParams params = new RequestParams();
        client.setEnableRedirects(true);
        params.put("high_pressure", high_pressure);
        params.put("low_pressure", low_pressure);
        params.put("heart_rate", heart_rate);
        Log.e("postMeasureResult",heartrate_range+"");
        if(isAutoSave) {
            params.put("device_type",1);
        }else{
            hud = new ProgressDialog(MeasureActivity.this);
            hud.show();
        }
        if(heartrate_range!=-1){
            params.put("heartrate_range",heartrate_range);
        }
        if(member_id!=null) {
            // Here the member id is sent as a string, while the glucose save sends it as an
            // Integer.
            params.put("member_id", member_id);
        }else{
            String cookie = PrefUtils.getString(MeasureActivity.this, "cookie", null);
            client.addHeader("cookie",cookie);
        }
        if(check_date!=null) {
            params.put("check_date", check_date);
        }
        client.post(this,url,params,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                Log.e("postMeasureResult1",statusCode+"");
                Log.e("postMeasureResult1",throwable.getMessage());
                // progress框消失
                if(hud!=null&&hud.isShowing()) {
                    hud.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // progress框消失
                if(hud!=null&&hud.isShowing()) {
                    hud.dismiss();
                }
                Log.e("postMeasureResult", responseString);
                String location=null;
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // The reply is expected to carry a "url" string. If parsing fails, location
                    // stays null and is still passed on.
                    location = (String) jsonObject.get("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(MeasureActivity.this,WebViewActivity.class);
                // An automatic save opens the returned url. A manual save opens the web page with
                // prePage 2 instead.
                if(isAutoSave){
                    intent.putExtra("url",location);
                }else{
                    intent.putExtra("prePage",2);
                }
                // The ring is reset only on success; the failure branch leaves it as it was.
                progress.setProgress(0);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 8 from the record page brings back the automatic blood-pressure panel if it
        // was hidden. The request code is not checked, and no scan is started here.
        if(resultCode==8){
            if(ll_auto.getVisibility()==View.GONE) {
                tv_auto_measure.setEnabled(false);
                tv_manual_measure.setEnabled(true);
                ll_manual.setVisibility(View.GONE);
                ll_auto.setVisibility(View.VISIBLE);
            }
        }
    }
}
