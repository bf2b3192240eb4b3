/*
 * Serializable value object for a finished meter reading: low pressure, high pressure, heart rate,
 * and a flag telling whether a heart rate was obtained. The no-arg constructor leaves false and
 * zeros. The setters store any int unchecked, so nothing here keeps high above low or rejects
 * negative values.
 */
package com.mellevia.yaodian.kaixindayaofang.bluetooth;

import java.io.Serializable;

public class MeterResultData implements Serializable {

    private boolean hasHeartRate;//是否有心率
    private int lowPressure;//低压
    private int highPressure;//高压
    private int heartRate;//心率

    public MeterResultData(){}

    /**
     * Arguments run low pressure before high pressure: (true, 80, 120, 72) gives low 80, high 120
     * and heart rate 72, and swapping them silently stores reversed values.
     */
    public MeterResultData(boolean hasHeartRate, int lowPressure, int highPressure, int heartRate) {
        this.hasHeartRate = hasHeartRate;
        this.lowPressure = lowPressure;
        this.highPressure = highPressure;
        this.heartRate = heartRate;
    }

    public boolean isHasHeartRate() {
        return hasHeartRate;
    }

    public void setHasHeartRate(boolean hasHeartRate) {
        this.hasHeartRate = hasHeartRate;
    }

    public int getLowPressure() {
        return lowPressure;
    }

    public void setLowPressure(int lowPressure) {
        this.lowPressure = lowPressure;
    }

    public int getHighPressure() {
        return highPressure;
    }

    public void setHighPressure(int highPressure) {
        this.highPressure = highPressure;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }
}
