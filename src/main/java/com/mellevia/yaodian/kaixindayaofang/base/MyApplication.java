/*
 * Application class holding one static process-wide flag, isFirstMeasure, which starts true;
 * onCreate adds nothing.
 */
package com.mellevia.yaodian.kaixindayaofang.base;

import android.app.Application;

public class MyApplication extends Application {

    public static boolean isFirstMeasure = true;

    @Override
    public void onCreate() {
        super.onCreate();

    }



}
