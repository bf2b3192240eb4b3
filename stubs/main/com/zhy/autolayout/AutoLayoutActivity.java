package com.zhy.autolayout;

import android.app.Activity;

/**
 * Stand-in for the AutoLayout library's activity (the library is not served here): a plain
 * Activity, without the library's scaling of layout sizes to the screen.
 */
public class AutoLayoutActivity extends Activity {
}
