/*
 * Serializable value object for one in-progress meter reading: the current pressure value and
 * whether a heartbeat is detected at that moment. The no-arg constructor leaves false and 0. The
 * other constructor sets both at once, and the setters store any int without checks.
 */
package com.mellevia.yaodian.kaixindayaofang.bluetooth;

import java.io.Serializable;

public class MeterProcessData implements Serializable {

    private boolean hasHeartBeat;//是否有心跳
    private int pressureValue;//气压值

    public MeterProcessData(){}

    public MeterProcessData(boolean hasHeartBeat, int pressureValue) {
        this.hasHeartBeat = hasHeartBeat;
        this.pressureValue = pressureValue;
    }

    public boolean isHasHeartBeat() {
        return hasHeartBeat;
    }

    public void setHasHeartBeat(boolean hasHeartBeat) {
        this.hasHeartBeat = hasHeartBeat;
    }

    public int getPressureValue() {
        return pressureValue;
    }

    public void setPressureValue(int pressureValue) {
        this.pressureValue = pressureValue;
    }
}
