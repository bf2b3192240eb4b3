/*
 * Builds every server address from the one HOST base, so changing HOST moves them all; callers
 * append query values such as a member id themselves.
 */
package com.mellevia.yaodian.kaixindayaofang.utils;

public class Constant {

    /** The pharmacy's web server: this machine, where the stand-in in stubs/ listens. */
    public static final String HOST = "http://localhost:8731/";

    public static final String EXPLAIN_URL = HOST + "explain";
    public static final String RESULT_URL = HOST + "result";
    public static final String RECORD_URL = HOST + "record";
    // The member id is appended.
    public static final String RECORD_URL2 = HOST + "glucose_record?member_id=";
    public static final String SAVE_URL = HOST + "save";
    public static final String SAVE_URL2 = HOST + "save_glucose";
    public static final String MEASUREMENTS_URL = HOST + "measurements";
}
